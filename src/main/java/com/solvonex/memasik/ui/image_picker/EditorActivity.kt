/*
 * Hosts a three-page editor (library, gallery, favorites) in a ViewPager2 with swiping turned off,
 * so pages change only through the two-tab TabLayout, the favorites button and back handling. Each
 * page change sets which toolbar buttons and search box are visible, sets the title and logs an
 * analytics event. Search text, focus and IME actions are passed on as named messages through
 * sendMessage, while searchShown and isDismissed record whether search is open or was closed by
 * back. A captured bitmap is saved and its location is returned to the caller under the editor_url
 * extra, which finishes the activity. Interstitial ads are loaded through AdLoadCallback only when
 * neither feature flag is on, and are shown at most about once a minute.
 */
package com.solvonex.memasik.ui.image_picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.solvonex.memasik.activity.BaseActivity
import adapter.EditorPagerAdapter
import app.api.mapper.AnalyticsLogger
import app.api.mapper.ImageStore
import views.GallerySheetController
import com.solvonex.memasik.R
import databinding.ActivityEditorBinding
import databinding.ItemTabBinding
import java.io.File

class EditorActivity : BaseActivity() {

    private lateinit var binding: ActivityEditorBinding
    private var searchShown = false
    /**
     * Read-only view of isDismissed for other classes. It becomes true when back is pressed on the
     * library page and false again after an IME search action or a deep-link query.
     */
    val isSearchDismissed get() = isDismissed
    private var isDismissed = false
    /**
     * Created in onCreate from the factory with the root layout and null before that, so callers
     * use safe calls. Only this class can replace it.
     */
    var sheetController: GallerySheetController? = null
        private set

    /**
     * Set and cleared by AdLoadCallback. Null means no ad is ready, and showInterstitialAd then
     * does nothing.
     */
    var interstitialAd: InterstitialAd? = null

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. onDestroy drops
     * all of its pending posts.
     */
    private val handler = Handler()

    /**
     * Reads and writes the search field directly and stores nothing itself. Setting it goes
     * through setText, so both TextWatchers fire: the clear button updates, and on the library
     * page the typing message is sent.
     */
    var searchQuery: String
        get() = binding.searchText.text.toString()
        set(value) {
            binding.searchText.setText(value)
        }

    /**
     * The caller receives the saved location under the editor_url extra.
     */
    override fun capturedBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            // From Android Q the bitmap goes to MediaStore and the result is a content Uri string.
            // Older versions save to a File and return its absolute path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageStore.saveBitmapToMediaStore(this, bitmap) { uri ->
                    finishWithUri(this, uri)
                }
            } else {
                ImageStore.saveBitmapAsync(bitmap) { file ->
                    finishWithFile(this, file)
                }
            }
        } else {
            // A null bitmap still finishes with RESULT_OK, but the extra holds the literal text
            // null instead of a location, so the caller must check for that string.
            setResult(Activity.RESULT_OK, Intent().putExtra("editor_url", "null"))
            finish()
        }
    }

    /**
     * Both finish helpers put the location under editor_url with RESULT_OK and close the activity.
     * They differ only in returning a Uri string or an absolute path.
     */
    private fun finishWithFile(activity: EditorActivity, file: File) {
        val result = Intent()
        result.putExtra("editor_url", file.absolutePath)
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    private fun finishWithUri(activity: EditorActivity, uri: Uri) {
        val result = Intent()
        result.putExtra("editor_url", uri.toString())
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.lifecycleOwner = this

        // Three pages: 0 is library, 1 is gallery and 2 is favorites, matching the branches in
        // onPageSelected.
        binding.viewPager.adapter = EditorPagerAdapter(
            this,
            3
        )
        // Ads are set up only when both feature flags are off. The interstitial load starts once
        // MobileAds reports initialization, so otherwise interstitialAd stays null.
        if (!prefs.isBaseFeatureEnabled() && !prefs.isExtendedFeatureEnabled()) {
            MobileAds.initialize(this) { loadInterstitialAd(this, it) }
        }
        // With swiping off, pages change only through tabs, the favorites button and back
        // handling.
        binding.viewPager.isUserInputEnabled = false
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager
        ) { tab, position -> configureTab(this, tab, position) }.attach()
        // The mediator made one tab per page. Removing the third leaves two tabs, so favorites can
        // be reached only through btnFavorites.
        binding.tabLayout.removeTabAt(2)
        sheetController = GallerySheetController.factory.create(this, binding.clScreen)
        binding.btnAction.setOnClickListener { onSearchTabClick(this, it) }
        binding.btnGallery.setOnClickListener { onGalleryClick(this, it) }
        binding.btnFavorites.setOnClickListener { onSecondaryClick(this, it) }
        binding.btnBack.setOnClickListener { onBackClick(this, it) }
        binding.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Typing is passed on only while the library page is showing; text changes on
                // other pages send nothing.
                if (binding.viewPager.currentItem == 0)
                    sendMessage("editor_on_search_typing_library", s.toString())
            }
        })

        binding.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is visible exactly when the field holds at least one character.
                // For example, clearing the field to empty hides it.
                val len = s.toString().length
                if (len == 0) {
                    binding.btnClear.visibility = View.GONE
                } else {
                    binding.btnClear.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.searchText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            onSearchFocusChanged(
                this,
                v,
                hasFocus
            )
        }
        binding.searchText.setOnEditorActionListener { v, actionId, event ->
            onSearchEditorAction(
                this,
                v,
                actionId,
                event
            )
        }

        // The selected tab shows its title and a tinted icon, while unselected tabs hide the title
        // and drop the tint, so only one title is visible at a time.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.iv_icon)?.setColorFilter(
                    ContextCompat.getColor(
                        this@EditorActivity,
                        R.color.tab_selected
                    )
                )
                tab?.customView?.findViewById<TextView>(R.id.tv_title)?.visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView?>(R.id.iv_icon)?.clearColorFilter()
                tab?.customView?.findViewById<TextView?>(R.id.tv_title)?.visibility = View.GONE
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.iv_icon)?.setColorFilter(
                    ContextCompat.getColor(
                        this@EditorActivity,
                        R.color.tab_selected
                    )
                )
                tab?.customView?.findViewById<TextView>(R.id.tv_title)?.visibility = View.VISIBLE
            }
        })

        binding.btnClear.setOnClickListener { onClearSearchClick(this, it) }
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        // The search box reappears only if the search button opened it and back
                        // has not closed it since.
                        if (searchShown) {
                            binding.searchContainer.visibility = View.VISIBLE
                        }
                        binding.btnAction.visibility = View.VISIBLE
                        // The action button is shared: it shows a search icon on library and a
                        // camera icon on gallery, and onSearchTabClick branches on the same page
                        // index.
                        binding.btnAction.setImageResource(R.drawable.ic_search)
                        binding.btnFavorites.visibility = View.VISIBLE
                        binding.tabLayout.visibility = View.VISIBLE
                        binding.tvTitle.text = getString(R.string.library)
                        binding.btnGallery.visibility = View.GONE
                        AnalyticsLogger.logEvent(this@EditorActivity, "editor_navigate_library")
                    }
                    1 -> {
                        binding.searchContainer.visibility = View.GONE
                        binding.btnAction.visibility = View.VISIBLE
                        binding.btnFavorites.visibility = View.GONE
                        binding.tabLayout.visibility = View.VISIBLE
                        binding.btnGallery.visibility = View.VISIBLE
                        binding.btnAction.setImageResource(
                            R.drawable.ic_camera
                        )
                        binding.tvTitle.text = getString(R.string.gallery)
                        AnalyticsLogger.logEvent(this@EditorActivity, "editor_navigate_gallery")
                    }
                    2 -> {
                        // Favorites hides the tab bar and the action buttons, so leaving it
                        // depends on back, which returns to page 0.
                        binding.searchContainer.visibility = View.GONE
                        binding.btnAction.visibility = View.GONE
                        binding.btnFavorites.visibility = View.GONE
                        binding.tabLayout.visibility = View.GONE
                        binding.btnGallery.visibility = View.GONE
                        binding.tvTitle.text = getString(R.string.favorites)
                        AnalyticsLogger.logEvent(this@EditorActivity, "editor_navigate_favorites")
                    }
                }
            }
        })

        // The tab listener was added after attach, so this call styles the first tab. Tab 0 is
        // already selected, so TabLayout reports it as reselected, and that applies the same tint
        // and title.
        binding.tabLayout.selectTab(binding.tabLayout.getTabAt(0))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending callback and message on this handler so that none runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The initialization status is not checked; loading starts anyway, and the callback stores
     * either the ad or null on this activity.
     */
    private fun loadInterstitialAd(activity: EditorActivity, initializationStatus: InitializationStatus) {
        InterstitialAd.load(
            activity,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            AdRequest.Builder().build(),
            AdLoadCallback(activity)
        )
    }

    private fun configureTab(activity: EditorActivity, tab: TabLayout.Tab, position: Int) {
        // Each tab gets an inflated custom view. Position 2 would get no icon and an empty title,
        // but that tab is removed right after attach.
        val b = ItemTabBinding.inflate(activity.layoutInflater)
        b.ivIcon.setImageDrawable(activity.getTabIcon(position))
        b.tvTitle.text = activity.getTabTitle(position)
        tab.customView = b.root
    }

    private fun getTabTitle(position: Int) = when (position) {
        0 -> getString(R.string.library)
        1 -> getString(R.string.gallery)
        else -> ""
    }

    private fun getTabIcon(position: Int) = when (position) {
        0 -> ContextCompat.getDrawable(this, R.drawable.ic_library)
        1 -> ContextCompat.getDrawable(this, R.drawable.ic_gallery)
        else -> null
    }

    /**
     * On library, the button opens the search box, focuses it and asks for the keyboard. On
     * gallery, the same button starts the camera. On favorites the button is hidden, and no branch
     * matches.
     */
    private fun onSearchTabClick(activity: EditorActivity, v: View) {
        when (activity.binding.viewPager.currentItem) {
            0 -> {
                activity.searchShown = true
                activity.binding.searchContainer.visibility = View.VISIBLE
                activity.binding.searchText.requestFocus()
                activity.showKeyboard(activity.binding.searchText)
            }
            1 -> {
                AnalyticsLogger.logEvent(activity, "editor_gallery_camera")
                activity.takeAPhoto()
            }
        }
    }

    private fun onGalleryClick(activity: EditorActivity, v: View) {
        activity.takeFromGallery()
    }

    /**
     * Hides the gallery sheet before jumping to favorites without a page animation.
     */
    private fun onSecondaryClick(activity: EditorActivity, v: View) {
        activity.sheetController?.hide()
        activity.binding.viewPager.setCurrentItem(2, false)
    }

    private fun onBackClick(activity: EditorActivity, v: View) {
        activity.onBackPressed()
    }

    private fun onSearchFocusChanged(activity: EditorActivity, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Gaining focus on a blank field, for example one holding only spaces, sends the focus
            // message. The analytics event below is logged on every focus gain, whatever the text.
            if (activity.binding.searchText.text.toString().trim().length == 0) {
                activity.sendMessage("editor_on_search_focus_library")
            }
        }
        if (hasFocus)
            AnalyticsLogger.logEvent(activity, "library_search", "type", "library")
    }

    /**
     * Returning true consumes the IME search action, and any other action returns false so the
     * default handling still runs. A search also clears isDismissed.
     */
    private fun onSearchEditorAction(activity: EditorActivity, v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            activity.sendMessage("editor_action_search_library")
            activity.isDismissed = false
            return true
        }
        return false
    }

    private fun onClearSearchClick(activity: EditorActivity, v: View) {
        // Setting empty text runs the TextWatchers, so the clear button hides, and on the library
        // page an empty typing message is sent.
        activity.binding.searchText.setText("")
    }

    fun showInterstitialAd() {
        if (interstitialAd != null && !prefs.isBaseFeatureEnabled()) {
            // Seconds since the last interstitial was shown; at most one per minute
            val sec =
                (System.currentTimeMillis() - prefs.getSavedAdLastTime()) / 1000
            // A saved time of 0 means no ad has been shown yet. Otherwise the integer seconds must
            // exceed 60: a last show 61,000 ms ago gives 61 and the ad shows, while 60,999 ms
            // gives 60 and it is skipped. The time is saved before show, so the next call is
            // throttled.
            if (prefs.getSavedAdLastTime() == 0L || sec > 60) {
                prefs.setSavedAdLastTime(System.currentTimeMillis())
                interstitialAd?.show(this)
            }
        }
    }

    fun clearSearchFocus() {
        binding.searchText.clearFocus()
    }

    fun applyDeepLinkQuery() {
        // Uses the query extra from the launching intent if there is one. It fills the field
        // (which fires the TextWatchers), opens the search box, sends the query as a message and
        // clears isDismissed. Without the extra, nothing changes.
        val q = intent.getStringExtra("query")
        if (q != null) {
            searchQuery = q
            binding.searchContainer.visibility = View.VISIBLE
            sendMessage("editor_action_query_deep_link", q)
            isDismissed = false
        }
    }

    fun showKeyboard(text: EditText) {
        val imm =
            text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it. Both callers request focus on
        // the field before calling this.
        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the search field's window token; flag 0 hides the keyboard without extra
        // conditions.
        imm.hideSoftInputFromWindow(binding.searchText.windowToken, 0)
    }

    fun moveCursorToEnd() {
        // A selection at the text length puts the caret after the last character, for example at 3
        // for cat.
        binding.searchText.setSelection(
            binding.searchText.text.toString().length
        )
    }

    fun setSearchQueryAndFocus(query: String) {
        // Setting the query fires the TextWatchers before focus is requested.
        searchQuery = query
        binding.searchText.requestFocus()
        showKeyboard(binding.searchText)
    }

    override fun onBackPressed() {
        // On library, back only closes search: it marks the dismissal, hides the keyboard and the
        // search box, resets searchShown, sends the back message and returns without leaving the
        // activity.
        if (binding.viewPager.currentItem == 0) {
            isDismissed = true
            if (binding.searchText.isFocused) {
                binding.searchText.requestFocus()
                hideKeyboard()
            }
            if (binding.searchContainer.visibility == View.VISIBLE) {
                binding.searchContainer.visibility = View.GONE
            }
            if (searchShown) {
                searchShown = !searchShown
            }
            sendMessage("editor_on_back_pressed")
            return
        }
        // Gallery and favorites both return to library without animation and hide the gallery
        // sheet.
        if (binding.viewPager.currentItem == 1) {
            binding.viewPager.setCurrentItem(0, false)
            sheetController?.hide()
            return
        }
        if (binding.viewPager.currentItem == 2) {
            binding.viewPager.setCurrentItem(0, false)
            sheetController?.hide()
            return
        }
        super.onBackPressed()
    }
}
