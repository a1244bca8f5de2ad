/*
 * Shows the device's photos in a two-column staggered grid and returns the image the user picks to
 * the calling activity. loadGalleryIfPermitted is the single entry point. It checks storage
 * permission, queries MediaStore on the IO dispatcher, and then, on the main thread, toggles the
 * empty view and installs a new GalleryAdapter. Every permission request goes through
 * permissionLauncher, whose callback re-runs that load, so granting access refreshes the grid. The
 * running load is kept in loadJob, which is cancelled before each new load and when the view is
 * destroyed.
 */
package gallery

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.solvonex.memasik.data.GalleryItem
import com.solvonex.memasik.fragment.ImagePickerFragment
import com.solvonex.memasik.ui.editor.EditorActivity
import databinding.GalleryBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.api.mapper.AnalyticsLogger
import app.api.mapper.PermissionUtils

class GalleryPickerFragment : ImagePickerFragment(), ActivityCompat.OnRequestPermissionsResultCallback {
    private lateinit var binding: GalleryBinding

    // Currently selected position
    private var selectedIndex = -1

    private lateinit var manager: StaggeredGridLayoutManager

    /**
     * Holds the current background load so that a newer load or onDestroyView can cancel it.
     */
    private var loadJob: Job? = null


    /**
     * Registered as a property initializer, so the launcher exists before the fragment starts. The
     * callback ignores the result map and checks the permission again.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            loadGalleryIfPermitted()
        }

    /**
     * If permission is missing, it only shows the empty view. Otherwise it hides the permission
     * prompt, updates the manage-access button on Android 14+, and starts a fresh load.
     */
    private fun loadGalleryIfPermitted() {
        val granted = PermissionUtils.hasStoragePermission(requireContext())
        if (granted) {
            binding.permissionLayout.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Selected-photos access without full READ_MEDIA_IMAGES means only part of the
                // gallery is visible, so the button is offered to request access again.
                if (PermissionUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) &&
                    !PermissionUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_MEDIA_IMAGES)
                ) {
                    binding.manageAccessButton.visibility = View.VISIBLE
                    binding.manageAccessButton.setOnClickListener(::onRequestPermissionClick)
                } else {
                    binding.manageAccessButton.visibility = View.GONE
                }
            }
            val resolver = requireContext().contentResolver
            // Cancels any earlier load so two loads cannot both set an adapter on the grid.
            loadJob?.cancel()
            // This scope is not tied to the fragment's lifecycle, which is why the job is stored
            // and cancelled explicitly.
            loadJob = CoroutineScope(Dispatchers.IO).launch {
                val loadedItems = queryGalleryItems(resolver)
                // Views may only be touched on the main thread, so the empty-view toggle and the
                // adapter swap happen here.
                withContext(Dispatchers.Main) {
                    Logger.instance.log("list size=${loadedItems.size}")
                    if (loadedItems.isEmpty()) {
                        binding.emptyView.visibility = View.VISIBLE
                    } else {
                        binding.emptyView.visibility = View.GONE

                    }
                    // A new adapter is built on each load, which resets its per-item state to
                    // match the new list.
                    val adapter = GalleryAdapter(loadedItems)
                    adapter.setListener<GalleryAdapter> { item: Any?, position: Int ->
                        handleSelection(item, position)

                    }
                    binding.recyclerView.adapter = adapter
                }

            }
        } else {
            binding.emptyView.visibility = View.VISIBLE
        }


    }

    /**
     * Asks for both full and selected-photos access again, so the system dialog lets the user
     * widen or change the selection.
     */
    private fun onRequestPermissionClick(view: View) {
        permissionLauncher.launch(
            arrayOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        )
    }

    private fun onRefreshClick(view: View) {
        requestMediaPermissions()

    }

    /**
     * Chooses permission names by API level: Android 14+ asks for images plus selected-photos
     * access, Android 13 asks for images only, and older versions ask for external storage read.
     */
    private fun requestMediaPermissions() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                // Android 14+ — ask for selected-photos + fallback
                permissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                )
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                // Android 13
                permissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    )
                )
            }

            else -> {
                // Android 12 or lower
                permissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            }
        }
    }

    companion object {
        fun newInstance(): GalleryPickerFragment {
            return GalleryPickerFragment()
        }
    }


    /**
     * Returns one GalleryItem per image row, newest first by DATE_ADDED, each holding the image's
     * content URI as a string. A null cursor yields an empty list.
     */
    suspend fun queryGalleryItems(resolver: ContentResolver): List<GalleryItem> =
        withContext(Dispatchers.IO) {

            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE
            )

            // From Android Q, the external volume is addressed by name; older versions use the
            // fixed external URI.
            val collection =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                else
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI

            val items = mutableListOf<GalleryItem>()

            val cursor = resolver.query(
                collection,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )

            // use closes the cursor even if reading a row throws. getColumnIndexOrThrow throws if
            // a projected column is missing.
            cursor?.use {
                val idCol = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val mimeCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)

                while (it.moveToNext()) {
                    val id = it.getLong(idCol)
                    // The item URI is the collection URI with the row id appended, for example id
                    // 42 gives the collection URI followed by "/42".
                    val uri = ContentUris.withAppendedId(collection, id)

                    val name = it.getString(nameCol)
                    val size = it.getLong(sizeCol)
                    val mime = it.getString(mimeCol)
                    items.add(GalleryItem(uri.toString(), false))
                }
            }

            items
        }


    /**
     * A GalleryItem records the selection and scrolls that tile to the top of the grid. A String
     * is taken as the chosen image link and returned to the caller under "editor_url", after which
     * the activity finishes. Any other item is ignored.
     */
    private fun handleSelection(item: Any?, position: Int) {
        if (item is GalleryItem) {
            AnalyticsLogger.logEvent(requireContext(), "editor_gallery_add_image")
            // Animates the layout change the scroll causes, inside the grid.
            TransitionManager.beginDelayedTransition(binding.recyclerView)


            selectedIndex = position
            manager.scrollToPositionWithOffset(position, 0)

        } else if (item is String) {
            AnalyticsLogger.logEvent(requireContext(), "editor_gallery_use_image")
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("editor_url", item))
            requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GalleryBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // manager is lateinit and handleSelection scrolls it, so it must be set here before any
        // selection can arrive.
        manager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Strategy 2 is StaggeredGridLayoutManager's move-items-between-spans gap handling, which
        // closes gaps left by tiles of uneven height.
        manager?.setGapStrategy(2)

        binding?.recyclerView?.layoutManager = manager
        binding?.recyclerView?.itemAnimator = null

        // Inside EditorActivity, the prompt is shown whenever legacy storage read is not granted.
        // loadGalleryIfPermitted below hides it again when PermissionUtils reports access.
        if (activity != null && activity!! is EditorActivity) {
            val hasGalleryPermission =
                ContextCompat.checkSelfPermission(
                    requireActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            if (hasGalleryPermission != PackageManager.PERMISSION_GRANTED) {
                binding.permissionLayout.visibility = View.VISIBLE

            }
        }

        binding?.recyclerView?.itemAnimator = null

        binding.requestPermissionButton.setOnClickListener { onRefreshClick(it)}


        // Runs once the views are wired, so the grid is filled at once if access is already
        // granted.
        loadGalleryIfPermitted()
    }




    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Cancelling before super stops a pending load from updating views that are being torn down.
     */
    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }


}
