/*
 * Shows a grid of favorite assets fetched 100 at a time, with a search field that swaps the grid
 * for a list of text suggestions. onViewCreated wires the adapters, scroll paging and search
 * field, then shows stored favorites until the first server page replaces them. Typing and focus
 * events share one Handler and a single pendingSearch runnable. searchSuggestions switches the
 * RecyclerView to suggestionAdapter with the linear manager, while searchAssets and the back
 * message switch it back to libraryAdapter with the staggered grid. Favorite changes update
 * AppPreferences and are broadcast through baseActivity, and onMessage applies changes sent from
 * elsewhere.
 */
package app.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import databinding.LibraryBinding
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.solvonex.memasik.R
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.request.Event
import com.solvonex.memasik.api.response.Asset
import com.solvonex.memasik.api.response.AssetResponse
import com.solvonex.memasik.data.AssetEditor
import com.solvonex.memasik.data.AssetItem
import com.solvonex.memasik.data.DisplayNotificationData
import com.solvonex.memasik.fragment.ImagePickerFragment
import com.solvonex.memasik.ui.editor.EditorActivity
import app.api.mapper.AnalyticsLogger
import app.notification.NotificationView
import editor.library.LibraryAdapter
import editor.library.SuggestionAdapter
import storage.AppPreferences
import logging.Logger

class LibraryFragment : ImagePickerFragment() {

    private lateinit var binding: LibraryBinding

    /**
     * Both managers are created once and reused. The staggered one goes with libraryAdapter and
     * the linear one with suggestionAdapter, so every place that swaps the adapter also swaps the
     * manager.
     */
    private lateinit var manager: StaggeredGridLayoutManager
    private lateinit var managerLinear: LinearLayoutManager
    private lateinit var libraryAdapter: LibraryAdapter
    private lateinit var suggestionAdapter: SuggestionAdapter

    /**
     * Taken from the host activity's overlay helper; removeFromLibrary uses it to offer restoring
     * a removed favorite.
     */
    private var notifier: NotificationView? = null

    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment.
     * pendingSearch holds the one runnable queued on it, so each keystroke or focus event cancels
     * the previous one before posting. onDestroyView removes it.
     */
    private val handler = Handler()
    private var pendingSearch: Runnable? = null
    /**
     * Set to the grid position scrolled to when a preview item is tapped, and reset to -1 on each
     * first-page reload.
     */
    private var pendingPosition = -1

    private var selectedAsset: Asset? = null

    /**
     * Refreshed on every scroll event and read only by the scroll listener to tell when the end of
     * the grid is in view.
     */
    var lastVisible = 0
    var visibleCount = 0
    var itemCount = 0

    /**
     * A new page is requested only while both flags are false. canLoadMore becomes true when a
     * page request is fired and false when its response arrives, so scrolling cannot fire
     * duplicates. loading becomes true once a page comes back empty or with count under 100, which
     * stops paging until a position-0 reload clears it.
     */
    private var canLoadMore = true
    private var loading = false
    private var emptyQuery = false

    /**
     * Makes library_search_write fire only for the first non-empty debounced query; nothing in
     * this class sets it back to false.
     */
    var searchActive = false

    /**
     * Last text passed to searchSuggestions. It is null when suggestions were loaded by focusing
     * an empty field, which onSuggestionClick reads to log popular_search_choose.
     */
    private var query: String? = null

    /**
     * Created in onViewCreated; supplies the account token for every request and the locally
     * stored favorites list.
     */
    lateinit var prefs: AppPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LibraryBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prefs = AppPreferences(requireContext())

        // Two vertical columns. GAP_HANDLING_NONE stops the manager from moving items between
        // spans to fill gaps as pages are appended.
        manager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        managerLinear = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        manager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE

        binding.recyclerView.layoutManager = manager
        binding.recyclerView.itemAnimator = DefaultItemAnimator()

        notifier = (activity as EditorActivity).getOverlayHelper()

        val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        libraryAdapter = LibraryAdapter(prefs)
        suggestionAdapter = SuggestionAdapter()

        libraryAdapter.enableSelectionMode()

        // Positions are converted to Int before dispatch. The suggestion handler also receives the
        // InputMethodManager so it can hide the keyboard when a suggestion starts a search.
        libraryAdapter.setListener<LibraryAdapter>(app.api.mapper.ItemClickListener<Any?> { item, position ->
            onItemClick(item, position.toInt())
        })

        suggestionAdapter.setListener<SuggestionAdapter>(app.api.mapper.ItemClickListener<Any?> { item, position ->
            onSuggestionClick(imm, item, position.toInt())
        })

        binding.recyclerView.adapter = libraryAdapter
        // Load the next page when the end of the grid is reached
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                visibleCount = manager.childCount
                itemCount = manager.itemCount
                // findFirstVisibleItemPositions fills one entry per span, and the first span's
                // value is used. It is -1 when nothing is visible, which the check below rejects.
                lastVisible = manager.findFirstVisibleItemPositions(IntArray(2))[0]
                if (!canLoadMore && !loading) {
                    // Fires when the first visible position plus the visible child count reaches
                    // the total; for example, 90 + 12 >= 100 items.
                    if (visibleCount + lastVisible >= itemCount) {
                        if (lastVisible >= 0) {
                            // Set before the request so later scroll events skip this block until
                            // the response resets it.
                            canLoadMore = true
                            val text = binding.searchField.text?.trim()
                            // The next offset leaves out entries whose isFavorite is false. With
                            // 120 entries of which 20 are unflagged, the request starts at 100.
                            var size = 0
                            for (item in libraryAdapter.list) {
                                if (!(item as Asset).isFavorite) {
                                    size++
                                }
                            }
                            // The trimmed field text is re-sent so the next page continues the
                            // same search. Blank text pages the unfiltered favorites.
                            if (text == null || text.isEmpty()) {
                                searchAssets(itemCount - size, null)
                            } else {
                                searchAssets(itemCount - size, text.toString())
                            }
                        }
                    }
                }
            }
        })

        binding.backButton.setOnClickListener {
            onBackClick(it)
        }

        binding.searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Each edit cancels the queued runnable and posts a new one 500 ms later, so only text
            // left unchanged for half a second reaches searchSuggestions. The runnable reads the
            // Editable when it runs, and an empty trimmed string is still sent.
            override fun afterTextChanged(s: Editable) {
                val handle = handler
                val runnable = pendingSearch
                if (runnable != null) {
                    handle.removeCallbacks(runnable)
                }
                pendingSearch = Runnable {
                    val q = s.toString().trim()
                    if (q.length > 0) {
                        if (!searchActive) {
                            searchActive = true
                            AnalyticsLogger.logEvent(requireContext(), "library_search_write")
                        }
                    }
                    searchSuggestions(q)
                }
                val pending = pendingSearch
                if (pending != null) {
                    handle.postDelayed(pending, 500L)
                }
            }
        })


        binding.searchField.setOnEditorActionListener { v, actionId, event ->
            onSearchAction(v, actionId, event)
        }

        binding.searchField.setOnFocusChangeListener { v, hasFocus ->
            onSearchFocusChanged(v, hasFocus)
        }

        // Stored favorites appear at once. The position-0 request below clears them when its
        // response arrives; on error they stay.
        showFavorites()
        searchAssets()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        // Stops a queued debounced search from running after the view is destroyed.
        pendingSearch?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    /**
     * Appends the favorites kept in AppPreferences after whatever the adapter already holds.
     */
    private fun showFavorites() {
        libraryAdapter.list.addAll(
            libraryAdapter.list.size,
            prefs.favoriteAssets.favoriteAssets
        )
        libraryAdapter.notifyDataSetChanged()
    }

    /**
     * Requests up to 100 favorites starting at the offset position, optionally filtered by query.
     * Position 0 means a fresh list: the response clears the adapter and resets paging state. Any
     * other position appends to the existing list.
     */
    private fun searchAssets(position: Int = 0, query: String? = null) {
        binding.loadingView.visibility = View.VISIBLE
        emptyQuery = query == null || query.isEmpty()

        requestManager
            ?.getFavorites(
                prefs.account.token, query,
                position, 100, object : LogListener<AssetResponse>(AssetResponse::class.java) {
                    override fun error(error: VolleyError, errorCode: String) {
                        binding.loadingView.visibility = View.GONE
                        Logger.log(errorCode)
                        // Without an HTTP response, for example on a timeout, networkResponse is
                        // null and the empty view stays as it was. A 404 is shown as no favorites.
                        error.networkResponse?.let {
                            if (it.statusCode == 404) {
                                binding.emptyView.visibility = View.VISIBLE
                            } else {
                                binding.emptyView.visibility = View.GONE
                            }
                        }
                    }

                    override fun response(o: AssetResponse?) {
                        val resp = o as AssetResponse
                        binding.loadingView.visibility = View.GONE

                        // Re-arms the scroll listener for the next page.
                        canLoadMore = false

                        val embedded = resp._embedded
                        val assets = embedded?.assets
                        // A missing or empty asset list, or a count below the page size of 100,
                        // marks the last page so the scroll listener stops requesting.
                        if (assets == null || assets.isEmpty() || resp.count < 100) {
                            loading = true
                        }

                        // A first page replaces the list, dropping stored favorites or earlier
                        // results. Because this runs after the check above, loading always ends
                        // false after a position-0 response.
                        if (position == 0) {
                            libraryAdapter.clearList()
                            loading = false
                            pendingPosition = -1
                        }

                        assets?.let {
                            val arrayList = ArrayList<Asset>()
                            for (next in assets) {
                                // Uses List.contains, so Asset equality decides duplicates. Assets
                                // already shown are not added twice when a page overlaps the list.
                                if (!libraryAdapter.list.contains(next)) {
                                    arrayList.add(next)
                                }
                            }
                            if (arrayList.size > 0) {
                                libraryAdapter.list.addAll(libraryAdapter.list.size, arrayList)
                                libraryAdapter.notifyDataSetChanged()
                            }
                        }

                        // Returns from the suggestion list to the grid, restoring the staggered
                        // manager together with the adapter.
                        if (binding.recyclerView.adapter !is LibraryAdapter) {
                            binding.recyclerView.layoutManager = manager
                            binding.recyclerView.adapter = libraryAdapter
                        }

                        // The empty view follows the total list size, not the size of this page.
                        if (libraryAdapter.list.size <= 0) {
                            binding.emptyView.visibility = View.VISIBLE
                        } else {
                            binding.emptyView.visibility = View.GONE
                        }

                    }

                })
    }

    /**
     * Stores the query for onSuggestionClick, then fetches suggestions. On success the suggestion
     * list is replaced and the RecyclerView switches to it if needed. On error only the loading
     * view is hidden and the current list stays.
     */
    private fun searchSuggestions(query: String?) {
        this.query = query
        binding.loadingView.visibility = View.VISIBLE
        requestManager?.let {
            it.suggestionFavorites(query, object : LogListener<String>(String::class.java) {
                override fun error(error: VolleyError, errorCode: String) {
                    binding.loadingView.visibility = View.GONE
                }

                override fun response(o: String?) {
                    val resp = o as String
                    binding.loadingView.visibility = View.GONE
                    suggestionAdapter.clearList()
                    // The body is parsed as a JSON array of strings; ["cat","dog"] becomes two
                    // suggestion rows.
                    val items: List<String> = Gson().fromJson(resp, Array<String>::class.java).toList()
                    suggestionAdapter.list.addAll(suggestionAdapter.list.size, items)
                    suggestionAdapter.notifyDataSetChanged()
                    if (binding.recyclerView.adapter !is SuggestionAdapter) {
                        binding.recyclerView.layoutManager = managerLinear
                        binding.recyclerView.adapter = suggestionAdapter
                    }
                }

            })
        }
    }

    /**
     * Dispatches on the item's runtime type. For an Asset, its current isFavorite decides: true
     * sends an add request, while false sends a remove request and drops the row at itemPos with
     * an undo prompt. An AssetItem scrolls the grid to its position with an animated transition.
     * An AssetEditor returns the asset's URL and kind as RESULT_OK and closes the activity.
     */
    private fun onItemClick(item: Any?, itemPos: Int) {
        if (item is Asset) {
            if (item.isFavorite) {
                addFavorite(item)
            } else {
                // Kept so removeFromLibrary can attach the asset to the undo notification.
                selectedAsset = item
                removeFavorite(item)
                removeFromLibrary(itemPos)
            }
        } else if (item is AssetItem) {
            TransitionManager.beginDelayedTransition(binding.recyclerView)
            pendingPosition = item.position
            manager.scrollToPositionWithOffset(item.position, 0)
            AnalyticsLogger.logEvent(requireContext(), "editor_library_show_preview")
        } else if (item is AssetEditor) {
            AnalyticsLogger.logEvent(requireContext(), "editor_library_use_image")
            sendAssetUsedEvent(item.asset.id)
            // The extras are set on the result Intent before finish, so they reach the caller's
            // onActivityResult.
            requireActivity().setResult(Activity.RESULT_OK, Intent()
                .putExtra("editor_url", getAssetUrl(item.asset.id))
                .putExtra("editor_asset_type", item.asset.kind))
            requireActivity().finish()
        }
    }

    /**
     * Drops the row locally right away, without waiting for the server. notifyItemRangeChanged
     * rebinds the rows from pos onward so they pick up their shifted positions.
     */
    private fun removeFromLibrary(pos: Int) {
        libraryAdapter.list.removeAt(pos)
        libraryAdapter.notifyItemRemoved(pos)
        libraryAdapter.notifyItemRangeChanged(pos, libraryAdapter.list.size)

        if (libraryAdapter.list.size <= 0) {
            binding.emptyView.visibility = View.VISIBLE
        }

        // The undo action captures pos, and restoreFavorite reinserts the asset at that same
        // index. That index must still be within the list size, since add at an index past the end
        // throws IndexOutOfBoundsException.
        notifier?.showWithAsset(getString(R.string.removed_from_favorites), 19, selectedAsset)
        notifier?.setActionListener { data ->
            restoreFavorite(pos, data as DisplayNotificationData?)
        }
    }

    /**
     * On error the asset's favorite flag is toggled back and the whole list redrawn. On success
     * the asset is stored in AppPreferences and library_update_item is sent with it.
     */
    private fun addFavorite(asset: Asset) {
        requestManager?.addFavorites(prefs.account.token, asset.id, object : LogListener<String>(String::class.java) {
            override fun error(error: VolleyError, errorCode: String) {
                Logger.log("ERROR")
                asset.toggleFavorite()
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun response(o: String?) {
                AnalyticsLogger.logFragmentEventWithParams(
                    this@LibraryFragment, "library_add_to_favorites",
                    "type", asset.kind, "tab", "favorites")
                Logger.log("ADD_DONE")
                prefs.addFavoriteAsset(asset)
                baseActivity?.sendMessage("library_update_item", asset)
            }

        })
    }

    /**
     * On error the flag is toggled back and, if the row was already removed, the asset is appended
     * at the end of the list rather than at its old index. On success it is dropped from
     * AppPreferences by id.
     */
    private fun removeFavorite(asset: Asset) {
        requestManager?.removeFavorites(prefs.account.token, asset.id, object : LogListener<String>(String::class.java) {
            override fun error(error: VolleyError, errorCode: String) {
                Logger.log("ERROR")
                asset.toggleFavorite()
                if (!libraryAdapter.list.contains(asset)) {
                    libraryAdapter.list.add(asset)
                    binding.emptyView.visibility = View.GONE
                }
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun response(o: String?) {
                AnalyticsLogger.logFragmentEventWithParams(
                    this@LibraryFragment, "library_remove_from_favorites",
                    "type", asset.kind, "tab", "favorites")
                Logger.log("REM_DONE")
                prefs.removeFavoriteAsset(asset.id)
                baseActivity?.sendMessage("library_update_item", asset)
            }

        })
    }

    /**
     * Position -1 only fills the field and moves the cursor to the end; the watcher then queues a
     * suggestion fetch for that text. Any other position runs a first-page asset search for the
     * text at once.
     */
    private fun onSuggestionClick(m: InputMethodManager, item: Any?, itemPos: Int) {
        if (item is String) {
            if (itemPos == -1) {
                binding.searchField.setText(item)
                binding.searchField.setSelection(binding.searchField.text.toString().length)
                AnalyticsLogger.logEvent(requireContext(), "library_search_arrow")
            } else {
                // A null query means these suggestions were shown for an empty field.
                if (query == null) {
                    AnalyticsLogger.logEvent(requireContext(), "popular_search_choose")
                }
                binding.searchField.setText(item)
                // setText fires the TextWatcher, which queues a suggestion fetch. Cancelling it
                // here keeps the suggestion list from replacing the search results 500 ms later.
                val pendingSearch2 = pendingSearch
                if (pendingSearch2 != null) {
                    handler.removeCallbacks(pendingSearch2)
                }
                binding.searchField.clearFocus()
                m.hideSoftInputFromWindow(binding.searchField.windowToken, 0)
                searchAssets(0, item)
            }
        }
    }

    /**
     * The result is ignored, since StringListener does nothing on either outcome.
     */
    private fun sendAssetUsedEvent(id: String?) {
        requestManager?.templateEvent(Event("user-used-asset", id, null), prefs.account.token, StringListener(String::class.java))
    }

    /**
     * Builds the image URL from the asset id at a fixed size; a null id is concatenated as the
     * text "null".
     */
    fun getAssetUrl(id: String?): String {
        return "https://assets.app.example/api/v1/assets/" + id + "/image?size=1080p"
    }

    /**
     * Handles messages broadcast between screens, and unknown ones go to the superclass. Add and
     * remove match assets by id rather than equality, so a different object for the same asset is
     * still found.
     */
    override fun onMessage(message: String?, data: Any?) {
        if (message == null) return
        when (message) {
            "favorite_remove_item" -> {
                Logger.log("FAVORITE_REMOVE_ITEM")
                val asset = data as Asset
                // indexOfFirst returns -1 when the asset is absent, and then nothing is removed.
                val result = libraryAdapter.list.indexOfFirst { (it as Asset).id == asset.id }
                if (result >= 0) {
                    libraryAdapter.list.removeAt(result)
                    libraryAdapter.notifyDataSetChanged()
                }
                if (libraryAdapter.list.size <= 0 && binding.emptyView.visibility == View.GONE) {
                    binding.emptyView.visibility = View.VISIBLE
                }
            }

            "favorite_add_item" -> {
                Logger.log("FAVORITE_ADD_ITEM")
                val asset = data as Asset
                // Already present by id; returning here also skips the empty-view update.
                if (libraryAdapter.list.any { (it as Asset).id == asset.id }) {
                    return
                }
                libraryAdapter.list.add(asset)
                libraryAdapter.notifyDataSetChanged()
                if (libraryAdapter.list.size > 0 && binding.emptyView.visibility == View.VISIBLE) {
                    binding.emptyView.visibility = View.GONE
                }
            }

            "editor_on_back_pressed" -> {
                // Back first closes the search. If the field is focused with suggestions showing,
                // it hides the keyboard and restores the grid without leaving. Otherwise it logs
                // and finishes the activity. The restored grid keeps its previous contents, with
                // no new request.
                if (binding.searchField.isFocused) {
                    if (binding.recyclerView.adapter is SuggestionAdapter) {
                        binding.searchField.clearFocus()
                        binding.recyclerView.requestFocus()
                        val m = requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        m.hideSoftInputFromWindow(binding.searchField.windowToken, 0)
                        if (binding.recyclerView.adapter !is LibraryAdapter) {
                            binding.recyclerView.layoutManager = manager
                            binding.recyclerView.adapter = libraryAdapter
                        }
                        return
                    }
                }
                AnalyticsLogger.logEvent(requireContext(), "meme_search_exit")
                requireActivity().finish()
            }

            else -> super.onMessage(message, data)
        }
    }

    /**
     * The keyboard's search action runs a first-page asset search with the trimmed text, or an
     * unfiltered one when blank, and consumes the event. Other actions return false so default
     * handling proceeds.
     */
    private fun onSearchAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val q = binding.searchField.text.toString().trim()
            binding.searchField.clearFocus()

            val imm: InputMethodManager =  requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchField.windowToken, 0)

            if (q.length > 0) {
                searchAssets(0, q)
            } else {
                searchAssets()
            }
            return true
        }
        return false
    }

    /**
     * Focusing an empty field queues a suggestion fetch with a null query after 500 ms. It uses
     * the same pendingSearch slot as typing, so each one cancels the other. The search icon is
     * hidden while focused and shown again on focus loss.
     */
    private fun onSearchFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val q = binding.searchField.text.toString().trim()
            if (q.length == 0) {
                val previous = pendingSearch
                if (previous != null) {
                    handler.removeCallbacks(previous)
                }
                val runnable = Runnable {
                    runDelayedSearch()
                }
                pendingSearch = runnable
                handler.postDelayed(runnable, 500L)
            }
        }
        if (hasFocus) {
            AnalyticsLogger.logEvent(requireContext(), "library_search", "type", "library")
            binding.searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            binding.searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_small, 0, 0, 0)
        }
    }

    /**
     * The null query marks the popular-suggestions case that onSuggestionClick checks.
     */
    private fun runDelayedSearch() {
        searchSuggestions(null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        (activity as EditorActivity).onBackPressed()
    }

    /**
     * Undoes a removal: sends the add request with the notification's asset, toggles its flag and
     * reinserts it at its old index. A null data or asset makes the !! throw NullPointerException.
     */
    private fun restoreFavorite(pos: Int, data: DisplayNotificationData?) {
        val asset = data?.asset
        selectedAsset = asset
        addFavorite(asset!!)
        selectedAsset?.toggleFavorite()
        libraryAdapter.list.add(pos, selectedAsset)
        if (libraryAdapter.list.size >= 0) {
            binding.emptyView.visibility = View.GONE
        }
        if (pos == 0) {
            libraryAdapter.notifyItemInserted(pos)
            libraryAdapter.notifyItemRangeChanged(pos, libraryAdapter.list.size)
        } else {
            libraryAdapter.notifyItemInserted(pos)
            libraryAdapter.notifyItemRangeChanged(pos, libraryAdapter.list.size)
        }
    }

    companion object {
        fun create() = LibraryFragment()
    }

    /**
     * Does nothing on success or error; used for requests whose outcome is not needed, such as the
     * asset-used event.
     */
    class StringListener(c: Class<String>) : LogListener<String>(c) {
        override fun error(e: VolleyError, s: String) {}
        override fun response(o: String?) {}
    }
}
