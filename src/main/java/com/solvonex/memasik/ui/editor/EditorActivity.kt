/*
 * Hosts a three-page pager of library (0), photos (1) and favorites (2), and changes the toolbar,
 * search bar and tab bar to match the current page. The library search field passes typing, focus,
 * submit and deep-link queries on through sendMessage, and the pages read searchPending, the
 * search text and overlayHelper back through public accessors. When a bitmap is captured, it is
 * saved and returned to the caller as the "editor_url" result, and the activity finishes. Unless
 * the base feature is enabled, the activity keeps one interstitial ad loaded, shows it on back
 * from the library at most once a minute, and shows a limited-offer banner until the offer
 * expires.
 */
package com.solvonex.memasik.ui.editor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import databinding.ActivityEditorBinding
import databinding.ItemTabBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.solvonex.memasik.R
import com.solvonex.memasik.activity.BaseMediaActivity
import com.solvonex.memasik.activity.LimitedOfferActivity
import app.api.mapper.AnalyticsLogger
import app.api.mapper.ImageStore
import app.notification.NotificationView
import adapter.EditorPagerAdapter
import java.io.File

class EditorActivity : BaseMediaActivity() {
    /**
     * Set to true when the search button opens search on page 0 and cleared by back on page 0;
     * onPageSelected(0) reads it to show the search container again after the user returns from
     * the photos page.
     */
    private var searchOpened = false
    /**
     * Set to true by back on the library page and set to false when a search is submitted from the
     * keyboard or arrives by deep link; pages read it through isSearchPending.
     */
    private var searchPending = false
    /**
     * Null until onCreate creates it over clScreen; it is dismissed when the user moves to or back
     * from favorites.
     */
    private var overlayHelper: NotificationView? = null
    /**
     * Used only for the delayed hiding of the offer banner; onDestroy removes its pending
     * callbacks.
     */
    private val handler = Handler()
    /**
     * Holds at most one loaded ad: it is null while loading, after a failed load, and right after
     * a show, which also starts the next load.
     */
    private var interstitialAd: InterstitialAd? = null
    private lateinit var binding: ActivityEditorBinding

    /**
     * Does nothing if the intent has no "query" extra. setSearchText fires the text watchers
     * first, so on page 0 the typing message with the query goes out before the deep-link message.
     * searchOpened is left unchanged, so onPageSelected(0) does not restore this container after
     * the user leaves the page.
     */
    fun handleDeepLinkQuery() {
        val query = intent.getStringExtra("query")

        if (query != null) {
            // Установить текст запроса
            setSearchText(query)

            // Показать панель поиска
            binding.searchContainer.visibility = View.VISIBLE

            // Выполнить поиск
            binding.searchText.let {
                val text = "editor_action_query_deep_link"
                sendMessage(text, query)
            }
            searchPending = false
        }
    }

    /**
     * The caret goes to the text length, so for "cat" the selection is 3, just after the last
     * letter.
     */
    fun moveCursorToEnd() {
        val queryEnd = binding.searchText.text.toString().length
        binding.searchText.setSelection(queryEnd) // установим курсор в конец текста
    }

    fun clearSearchFocus() {
        binding.searchText.clearFocus()
    }

    /**
     * Uses the search field's window token, so the keyboard is hidden only while that field is
     * attached to a window.
     */
    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.searchText.windowToken, 0)
    }

    fun isSearchPending(): Boolean = searchPending
    fun getOverlayHelper(): NotificationView? = overlayHelper

    fun getSearchText() : String{
        return binding.searchText.text.toString()
    }

    fun setSearchText(query : String){
        binding.searchText.setText(query)
    }

    /**
     * setText fires both watchers (the typing message on page 0, and the clear button shown if the
     * text is not empty) before focus. The focus listener then sends its focus message only when
     * the field is blank, and it logs analytics either way.
     */
    fun showSearchQuery(query: String){
        binding.searchText.setText(query)
        binding.searchText.requestFocus()
        binding.searchText.showKeyboard()
    }

    /**
     * On API 29 and above the bitmap goes to MediaStore and its URI string is returned; on older
     * versions it goes to a file and its absolute path is returned. A null bitmap still gives
     * RESULT_OK, with the literal text "null" as "editor_url", so callers must check the value and
     * not only the result code.
     */
    override fun capturedBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageStore.saveBitmapToMediaStore(this, bitmap) { uri ->
                    returnUriResult(uri as Uri)
                }
            } else {
                ImageStore.saveBitmapAsync(bitmap) { file ->
                    returnFileResult(file as File)
                }
            }
        } else {
            val intent = Intent()
            intent.putExtra("editor_url", "null")
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 12 matches the LimitedOfferActivity launch in the banner click handler;
        // only RESULT_OK hides the banner.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                binding.offerBanner.root.visibility = View.GONE
            }
        }
    }

    override fun onBackPressed() {
        // The library page (0) does not finish the activity here. It closes search, may show an ad and notifies
        // the pages.
        if (binding.viewPager.currentItem == 0) {
            searchPending = true
            if (binding.searchText.isFocused) {
                binding.searchText.clearFocus()
                hideKeyboard()
            }
            if (binding.searchContainer.isVisible) {
                binding.searchContainer.visibility = View.GONE
            }
            if (searchOpened) {
                // Runs only when searchOpened is true, so it always sets it to false.
                searchOpened = !searchOpened
            }
            // showInterstitialAd does its own ad, preference and interval checks, so this call may
            // show nothing.
            showInterstitialAd()
            sendMessage("editor_on_back_pressed")
        } else if (binding.viewPager.currentItem == 2) {
            // Favorites always returns to the library (page 0) without animation and closes the
            // overlay opened for it.
            binding.viewPager.setCurrentItem(0, false)
            overlayHelper?.dismiss()
        } else {
            // Only page 1 (photos) reaches the inherited back handling.
            super.onBackPressed()
        }
    }

    /**
     * Returns the MediaStore URI as a string under "editor_url" and ends the activity.
     */
    private fun returnUriResult(uri: Uri) {
        val intent = Intent()
        intent.putExtra("editor_url", uri.toString())
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Returns the saved file's absolute path under "editor_url" and ends the activity.
     */
    private fun returnFileResult(file: File) {
        val intent = Intent()
        intent.putExtra("editor_url", file.absolutePath)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding must be assigned before any other step here, because every listener and helper
        // reads it.
        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.lifecycleOwner = this
        // The adapter has three pages even though the tab bar later shows only two tabs.
        binding.viewPager.adapter = EditorPagerAdapter(this, 3)

        if (!prefs.isBaseFeatureEnabled) {
            loadInterstitialAd()
        }

        if (!prefs.isLimitOfferBannerShown) {
            // The banner appears only if it was not dismissed before, the offer has not expired
            // and the base feature is off. The hide is posted for the remaining time: with an
            // expiry 90000 ms ahead, the banner disappears after 90 s.
            if (prefs.limitOfferExpireTime > System.currentTimeMillis() && !prefs.isBaseFeatureEnabled) {
                binding.offerBanner.root.visibility = View.VISIBLE
                handler.postDelayed({ binding.offerBanner.root.visibility = View.GONE }, prefs.limitOfferExpireTime - System.currentTimeMillis())
            }
        }

        // With swiping off, pages change only through tab taps, the favorites button and back.
        binding.viewPager.setUserInputEnabled(false)

        // tabTitle and tabIcon give "" and null for position 2, so the favorites tab gets an empty
        // custom view.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            val itemBinding = ItemTabBinding.inflate(layoutInflater)
            itemBinding.icon.setImageDrawable(tabIcon(position))
            itemBinding.title.text = tabTitle(position)
            tab.setCustomView(itemBinding.root)
        }.attach()

        // Removing the tab after attach leaves the favorites page in the pager, reachable only
        // through favoritesButton.
        binding.tabLayout.removeTabAt(2)

        overlayHelper = NotificationView.Companion.create(this, binding.clScreen)

        binding.searchButton.setOnClickListener {
            // The button's meaning follows the page: on 0 it opens search, on 1 it opens the
            // camera, and on 2 it is hidden.
            when (binding.viewPager.currentItem) {
                0 -> {
                    searchOpened = true
                    binding.searchContainer.visibility = View.VISIBLE
                    binding.searchText.requestFocus()
                    binding.searchText.showKeyboard()
                }
                1 -> {
                    AnalyticsLogger.logSimpleEvent(this, "editor_gallery_camera")
                    takeAPhoto()
                }
            }
        }

        binding.galleryButton.setOnClickListener {
            takeFromGallery("image/*")
        }

        binding.offerBanner.closeButton.setOnClickListener {
            // The saved flag stops onCreate from showing the banner again in later launches.
            prefs.setLimitOfferBannerShown(true)
            binding.offerBanner.root.visibility = View.GONE
        }

        binding.offerBanner.root.setOnClickListener {
            // restrictDoubleTap guards against starting the offer screen twice from quick taps.
            if (!restrictDoubleTap()) {
                val int = Intent(this, LimitedOfferActivity::class.java)
                startActivityForResult(int, 12)
            }
        }

        binding.favoritesButton.setOnClickListener {
            overlayHelper?.dismiss()
            binding.viewPager.setCurrentItem(2, false)
        }

        binding.backButton.setOnClickListener {
            onBackPressed()
        }

        // Every text change on page 0, including programmatic setText and clearing to "", sends
        // the full current text as a typing message.
        binding.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Не нужен
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Не нужен
            }

            override fun afterTextChanged(s: Editable) {

                if (binding.viewPager.currentItem == 0) {
                    val searchQuery = s.toString()
                    val text = "editor_on_search_typing_library"
                    sendMessage(text, searchQuery)
                }
            }
        })

        // The clear button is visible exactly while the field holds at least one character.
        binding.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Не нужен
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    binding.clearSearchButton.visibility = View.GONE
                } else {
                    binding.clearSearchButton.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Не нужен
            }
        })

        // The focus message goes out only when the trimmed text is empty, so "  " sends it and "a"
        // does not; the analytics event is logged on every focus gain.
        binding.searchText.setOnFocusChangeListener { _, hasFocus ->

            if (hasFocus) {
                if (binding.searchText.text.toString().trim().isEmpty()) {
                    sendMessage("editor_on_search_focus_library")
                }
            }

            if (hasFocus) {
                AnalyticsLogger.logEventWithParams(this, "library_search", "type", "library")
            }
        }

        // The submit message carries no text. Returning true consumes the search action, and false
        // leaves any other action to default handling.
        binding.searchText.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                sendMessage("editor_action_search_library")

                searchPending = false

                true
            } else {
                false
            }
        }

        // Selected tabs get the accent tint and a visible label; unselected tabs lose both.
        // Reselection applies the same styling as selection.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.iv_tab)
                    ?.setColorFilter(ContextCompat.getColor(this@EditorActivity, R.color.new_accent_color))
                tab?.customView?.findViewById<TextView>(R.id.tv_tab)?.visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.iv_tab)?.clearColorFilter()
                tab?.customView?.findViewById<TextView>(R.id.tv_tab)?.visibility = View.GONE
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.iv_tab)
                    ?.setColorFilter(ContextCompat.getColor(this@EditorActivity, R.color.new_accent_color))
                tab?.customView?.findViewById<TextView>(R.id.tv_tab)?.visibility = View.VISIBLE
            }
        })

        binding.clearSearchButton.setOnClickListener {
            binding.searchText.setText("")
        }

        // Each page sets its own visibility of the search container, buttons and tab bar, plus the
        // title. Leaving page 0 hides the search container but leaves searchOpened unchanged.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        if (searchOpened) {
                            binding.searchContainer.visibility = View.VISIBLE
                        }
                        binding.searchButton.visibility = View.VISIBLE
                        binding.searchButton.setImageResource(R.drawable.ic_search_editor)
                        binding.favoritesButton.visibility = View.VISIBLE
                        binding.tabLayout.visibility = View.VISIBLE
                        binding.titleText.text = getString(R.string.app_name)
                        binding.galleryButton.visibility = View.GONE
                        AnalyticsLogger.logSimpleEvent(this@EditorActivity,"editor_navigate_library")
                    }

                    1 -> {
                        binding.searchContainer.visibility = View.GONE
                        binding.searchButton.visibility = View.VISIBLE
                        binding.favoritesButton.visibility = View.GONE
                        binding.tabLayout.visibility = View.VISIBLE
                        binding.galleryButton.visibility = View.VISIBLE
                        binding.searchButton.setImageResource(R.drawable.ic_editor_photo)
                        binding.titleText.text = getString(R.string.photos)
                        AnalyticsLogger.logSimpleEvent(this@EditorActivity,"editor_navigate_gallery")
                    }

                    2 -> {
                        binding.searchContainer.visibility = View.GONE
                        binding.searchButton.visibility = View.GONE
                        binding.favoritesButton.visibility = View.GONE
                        binding.tabLayout.visibility = View.GONE
                        binding.galleryButton.visibility = View.GONE
                        binding.titleText.text = getString(R.string.favorites)
                        AnalyticsLogger.logSimpleEvent(this@EditorActivity,"editor_navigate_favorites")
                    }
                }
            }
        })

        // The listener was added after the mediator had already selected the first tab. If tab 0
        // is still selected, this call arrives as a reselect, which onTabReselected styles the
        // same way.
        val tab = binding.tabLayout.getTabAt(0)
        binding.tabLayout.selectTab(tab)
    }

    private fun tabTitle(position: Int): String {
        return when (position) {
            0 -> getString(R.string.app_name)
            1 -> getString(R.string.photos)
            else -> ""
        }
    }

    private fun tabIcon(position: Int): Drawable? {
        return when (position) {
            0 -> ContextCompat.getDrawable(this, R.drawable.ic_editor_tab_memasik)
            1 -> ContextCompat.getDrawable(this, R.drawable.ic_editor_tab_gallery)
            else -> null
        }
    }

    /**
     * On success the ad is kept for showInterstitialAd; on failure the field is cleared, and no
     * retry is made here.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /**
     * The gap is in whole seconds since the last show. For a last show at 100000 ms: at 170000 ms
     * the gap is 70, so the ad shows; at 150000 ms it is 50, so it is skipped and the loaded ad is
     * kept. A saved time of 0 means the ad was never shown, and it shows at once.
     */
    fun showInterstitialAd() {

        if (interstitialAd != null && !prefs.isBaseFeatureEnabled) {

            /// проверка интервала показа (не чаще 1 раза в 1 минуту)
            val currentTime = System.currentTimeMillis()

            val ok = (currentTime - prefs.savedAdLastTime) / 1000

            if (prefs.savedAdLastTime == 0L || ok > 60) {
                // The time is saved before showing, then the used ad is dropped and a new load
                // begins, so each loaded ad is shown at most once.
                prefs.setSavedAdLastTime(System.currentTimeMillis())

                interstitialAd?.show(this)
                interstitialAd = null
                loadInterstitialAd()
            }
        }
    }

    /**
     * Declared as a member extension, so it can be used only inside this activity; SHOW_IMPLICIT
     * asks for the keyboard without forcing it.
     */
    fun EditText.showKeyboard() {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a pending banner hide so it cannot run against a destroyed activity's views.
        handler.removeCallbacksAndMessages(null)
    }
}
