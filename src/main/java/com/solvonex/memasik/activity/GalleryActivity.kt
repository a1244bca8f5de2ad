/*
 * Lets the user pick an image from the device's photos, the system picker or the camera, and
 * returns it to the caller in a "uri" extra with RESULT_OK. onCreate sets up a two-column grid and
 * the buttons, and shows the permission panel when media access is missing. It then calls
 * loadGallery, which queries MediaStore on an IO thread and binds a GalleryAdapter on the main
 * thread. Permission requests go through one launcher whose callback either reloads the grid or
 * goes on to a pending gallery pick. uiScope runs the loading work and is cancelled in onDestroy.
 */
package com.solvonex.memasik.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.transition.TransitionManager
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.api.mapper.ImageStore
import app.api.mapper.PermissionUtils
import databinding.ActivityGalleryBinding
import com.solvonex.memasik.data.GalleryItem
import gallery.GalleryAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

class GalleryActivity : BaseActivity() {

    /**
     * Kept as a field so handleSelection can scroll the chosen item to the top of the grid.
     */
    private lateinit var  manager:StaggeredGridLayoutManager
    private val mode: Int = 1
    private val limit: Int=5
    private lateinit var binding: ActivityGalleryBinding
    private lateinit var adapter: GalleryAdapter
    /**
     * Starts at -1, meaning no item is selected, and is updated on each GalleryItem tap.
     */
    private var selectedPosition: Int = -1
    /**
     * When true, a granted permission result opens the system picker instead of only reloading the
     * grid.
     */
    private var pendingGalleryPick = false
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main is the default
     * dispatcher for UI work.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Registered as a property initializer because launchers must exist before the activity
     * starts. The result map is passed on, but handlePermissionResult decides from a fresh
     * hasStoragePermission check.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handlePermissionResult(result)
    }

    /**
     * Check if the app has access to media.
     */
    private fun hasStoragePermission(): Boolean {
        return PermissionUtils.hasStoragePermission(this)
    }

    /**
     * Request the minimum media permissions needed.
     */
    private fun requestStoragePermissions() {
        // On Android 14 and later both permissions are requested so the user may grant access to
        // only some photos. Version 13 uses the image permission, and earlier versions use the
        // storage permission.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                // Android 14+
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                // Android 13+
                permissionLauncher.launch(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                )
            }
            else -> {
                // Android 12 and below
                permissionLauncher.launch(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                )
            }
        }
    }

    /**
     * Finish with the chosen URI or path
     */
    private fun finishWithUri(uri: Uri) {
        val i = Intent()
        // The caller reads the "uri" key, and here it holds a content URI string.
        i.putExtra("uri", uri.toString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    private fun finishWithFile(file: File) {
        // fallback for Android < 10
        val i = Intent()
        // The same key carries a plain file path here, so callers must accept both forms.
        i.putExtra("uri", file.absolutePath)
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * Load gallery images in background + update UI
     */
    private fun loadGallery() {
        // Returns silently, so the caller decides whether the permission panel is shown.
        if (!hasStoragePermission()) return

        binding.permissionLayout.visibility = View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val visualMediaGranted = PermissionUtils.hasPermissions(
                this,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
            val imageMediaGranted = PermissionUtils.hasPermissions(
                this,
                Manifest.permission.READ_MEDIA_IMAGES
            )

            // Only user-selected photos are granted, so a button lets the user widen access.
            if (visualMediaGranted && !imageMediaGranted) {
                binding.manageAccessButton.visibility = View.VISIBLE
                binding.manageAccessButton.setOnClickListener { requestMediaPermissions(it) }
            } else {
                binding.manageAccessButton.visibility = View.GONE
            }
        }

        // The query runs off the main thread, and all view changes are switched back to Main.
        uiScope.launch(Dispatchers.IO) {
            val list: List<GalleryItem> = queryImages(contentResolver)

            withContext(Dispatchers.Main) {
                Logger.d("list size=" + list.size)

                if (list.isEmpty()) {
                    binding.emptyView.visibility = View.VISIBLE
                } else {
                    binding.emptyView.visibility = View.GONE
                }

                // Each load builds a new adapter that replaces the old one, so the listener is
                // attached again each time.
                adapter = GalleryAdapter(list)
                adapter.setListener<GalleryAdapter> { selected: Any, position: Int -> handleSelection(selected,position) }
                binding.recyclerView.adapter = adapter

                binding.permissionLayout.visibility = View.GONE
            }
        }
    }

/**
 * The suppression allows Android 14 constants, and the only caller is the button shown on 14 and
 * later.
 */
@SuppressLint("InlinedApi")
private fun requestMediaPermissions(view:View) {
    val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    )
    permissionLauncher.launch(permissions)
}

private fun pickFromGallery(view:View) {
    takeFromGallery("image/*")
}

private fun takePhoto(view:View) {
    takeAPhoto()
}

private fun closeActivity(view:View) {
    this@GalleryActivity.onBackPressed()
}

private fun requestPermissions(view:View){
    requestStoragePermissions()
}

@SuppressLint("InlinedApi")
private fun handlePermissionResult(permissionMap:Map<String,Boolean>)
{
    if (!hasStoragePermission()) {
        binding.permissionLayout.visibility = View.VISIBLE
    }
    else
    {
        // With a pending pick, the grid is loaded only if the panel was still up. The flag is then
        // cleared before the picker opens, so later results just reload.
        if(pendingGalleryPick)
        {
            if(binding.permissionLayout.visibility==View.VISIBLE) {
                loadGallery()
            }
            pendingGalleryPick = false
            takeFromGallery("image/*")

        }
        else {
            loadGallery()
        }
    }

}

/**
 * A GalleryItem tap scrolls that item to the top with an animated transition. A String is treated
 * as the chosen URI and returned at once, and other types are ignored.
 */
private fun handleSelection(selected: Any, position: Int) {
    when (selected) {
        is GalleryItem -> {
            TransitionManager.beginDelayedTransition(binding.recyclerView)
            selectedPosition = position
           manager.scrollToPositionWithOffset(position,0)
        }
        is String -> {
            val i = Intent()
            i.putExtra("uri", selected)
            setResult(Activity.RESULT_OK, i)
            finish()
        }
    }

}


override fun capturedBitmap(bitmap: Bitmap?) {
    if (bitmap != null) {
        // From Android 10 the bitmap is saved to MediaStore and returned as a Uri. Older versions
        // save it to a file and return the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageStore.saveBitmapToMediaStore(this, bitmap) { uri ->
                finishWithUri(uri as Uri)
            }
        } else {
            ImageStore.saveBitmapAsync(bitmap) { file ->
                finishWithFile(file as File)
            }
        }
    } else {
        val intent = Intent()
        // A missing bitmap still ends with RESULT_OK, but the extra holds the text "null", so
        // callers must check for it.
        intent.putExtra("uri", "null")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}


override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful result for request code 434 closes this activity, and it does so with no
    // data. All other results go only to super.
    if (resultCode == RESULT_OK && requestCode == 434) {
        setResult(RESULT_OK)
        finish()
    }
}


override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityGalleryBinding.inflate(layoutInflater)
    setContentView(binding.root)
    binding.lifecycleOwner = this

     // Two vertical columns, with items of varying height.
     manager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    manager.setGapStrategy(2)
    binding.recyclerView.layoutManager = manager
    binding.recyclerView.itemAnimator = null // remove default animations


    binding.galleryButton.setOnClickListener { pickFromGallery(it) }
    binding.cameraButton.setOnClickListener { takePhoto(it) }
    binding.closeButton.setOnClickListener { closeActivity(it) }

    // Handle permissions
    if (!hasStoragePermission()) {
        binding.permissionLayout.visibility = View.VISIBLE
    }

    binding.requestPermissionButton.setOnClickListener {requestPermissions(it)}
    loadGallery()
}

override fun onDestroy() {
    uiScope.cancel()
    super.onDestroy()
}


override fun selectedFile(file: File?) {
    // A null file throws at the !! operator. A file that does not exist leaves the activity open
    // with no result.
    if (file!!.exists()) {
        val i = Intent()
        i.putExtra("uri", file.absolutePath)
        setResult(RESULT_OK, i)
        finish()
    }
}

/**
 * Returns one GalleryItem per image, newest first by DATE_ADDED, each with its content URI string
 * and false. A null cursor gives an empty list.
 */
suspend fun queryImages(resolver: ContentResolver): List<GalleryItem> {
    return withContext(Dispatchers.IO) {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE
        )

        // From Android 10 the external volume is named explicitly. Earlier versions use the fixed
        // external URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val list = mutableListOf<GalleryItem>()
        val cursor = resolver.query(collection, projection, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")
        // use closes the cursor even if reading a column throws.
        cursor?.use {
            val idCol = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val mimeTypeCol = it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            while (it.moveToNext()) {
                val id = it.getLong(idCol)
                val name = it.getString(nameCol)
                val size = it.getLong(sizeCol)
                val mimeType = it.getString(mimeTypeCol)
                // The row id is appended to the collection URI, so id 42 gives the collection URI
                // ending in /42.
                val uri = ContentUris.withAppendedId(collection, id)

                // Add media to list
                list.add(GalleryItem(uri.toString(), false))
            }
        }

        list // Return the list of gallery items
    }
}

}
