/*
 * Shows a searchable asset library inside the editor and returns the picked asset to the calling
 * activity. One RecyclerView switches between a two-column staggered grid of assets and a linear
 * list of suggestions. Messages from the host activity drive it: focus and typing post a 500 ms
 * debounced suggestion request, while search actions, deep links and suggestion taps call search
 * from an empty cursor. search records lastQuery, cursor, page, loading and endReached, which the
 * scroll listener reads to request the next page, and it drops responses whose query no longer
 * matches lastQuery. Favorite changes are sent to the server, and the asset's flag is toggled back
 * if the request fails.
 */
package editor.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import databinding.LibrarySearchBinding
import com.android.volley.NetworkError
import com.android.volley.VolleyError
import com.solvonex.memasik.R
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.request.Event
import com.solvonex.memasik.api.response.Asset
import com.solvonex.memasik.api.response.AssetResponse
import com.solvonex.memasik.api.response.SuggestionResponse
import com.solvonex.memasik.data.AssetEditor
import com.solvonex.memasik.data.AssetItem
import com.solvonex.memasik.fragment.ImagePickerFragment
import com.solvonex.memasik.ui.editor.EditorActivity
import app.api.mapper.AnalyticsLogger
import storage.AppPreferences
import logging.Logger
import java.net.URLEncoder

class LibrarySearchFragment : ImagePickerFragment() {
    /**
     * Set when a response carries no nextCursor. While true, the scroll listener requests no more
     * pages.
     */
    private var endReached = false
    /**
     * Starts true so scrolling cannot page before the first response arrives. Only a successful
     * search response sets it false; the scroll listener sets it true again before each next-page
     * request.
     */
    private var loading = true
    private lateinit var suggestionAdapter: SuggestionAdapter
    /**
     * The no-argument constructor binds to the looper of the thread that constructs the fragment,
     * so the debounced runnables run on that thread.
     */
    private val handler = Handler()
    /**
     * The single debounced runnable. Each handler removes the previous one before posting or
     * searching, so only the latest request within the delay runs.
     */
    private var pendingSearch: Runnable? = null
    /**
     * Raw, unencoded text of the most recent search, or null for the unfiltered listing. Used to
     * drop stale responses and by the retry button.
     */
    private var lastQuery: String? = null
    /**
     * The argument of the last fetchSuggestions call. It is null after a focus event with no text,
     * which the suggestion tap handler counts as a popular search choice.
     */
    private var currentQuery: String? = null
    private lateinit var gridManager: GridLayoutManager
    private lateinit var linearManager: LinearLayoutManager
    private lateinit var staggeredManager: StaggeredGridLayoutManager
    private lateinit var libraryAdapter: LibraryAdapter
    /**
     * Scroll metrics, rewritten on every onScrolled call and compared there to decide when to load
     * the next page.
     */
    var firstVisiblePosition = 0
    var visibleItemCount = 0
    var totalItemCount = 0

    /**
     * Called by the adapter listener when the asset's isFavorite is already true. On failure the
     * flag is toggled back and the whole list redrawn; on success the asset is stored in prefs and
     * announced through baseActivity.
     */
    private fun addToFavorites(b: Asset) {
        requestManager?.addFavorites(
            prefs.account.token,
            b.id,
            object : LogListener<String>(String::class.java) {
                override fun error(e: VolleyError, errorCode: String) {
                    Logger.log("ERROR")
                    b.toggleFavorite()
                    binding.recyclerView.adapter?.notifyDataSetChanged()
                }

                override fun response(result: String) {
                    AnalyticsLogger.logFragmentEventWithParams(
                        this@LibrarySearchFragment,
                        "library_add_to_favorites",
                        "type",
                        b.kind,
                        "tab",
                        "library"
                    )
                    Logger.log("ADD_DONE")
                    prefs.addFavoriteAsset(b)
                    baseActivity?.sendMessage("favorite_add_item", b)
                }
            }
        )
    }

    /**
     * Encoded next-page cursor taken from the last response. An empty string asks for the first
     * page, and null follows a response that had no next cursor.
     */
    var cursor: String? = ""
    /**
     * Counts successful responses since the last first-page load, for analytics. A first page
     * resets it to 0 before it is logged, so the first page is reported as page 0 and the next one
     * as page 1.
     */
    var page = 0
    /**
     * True when the last search had null or empty text. The back handler uses it to tell a
     * filtered view from the plain library.
     */
    private var emptyQuery = false

    /**
     * A null argument fetches suggestions without text. Errors are ignored, so whatever list is
     * showing stays. A response replaces the suggestion list and puts it on screen.
     */
    private fun fetchSuggestions(g: String? = null) {
        currentQuery = g
        requestManager?.suggestionTemplates(g, prefs.account.token, object :
            LogListener<SuggestionResponse>(SuggestionResponse::class.java) {
            override fun error(error: VolleyError, errorCode: String) {
            }

            override fun response(response: SuggestionResponse) {
                // Clearing first makes the list hold only this response's suggestions; the
                // semicolon is harmless.
                suggestionAdapter.clearList();
                response._embedded?.let {
                    suggestionAdapter.list.addAll(suggestionAdapter.list.size, it.suggestions)
                    suggestionAdapter.notifyDataSetChanged()
                    // The empty view is hidden only when the response has an embedded part.
                    binding.emptyView.visibility = View.GONE
                }

                // The layout manager and adapter are swapped together because suggestions are one
                // row each, while assets use the staggered grid.
                if (binding.recyclerView.adapter !is SuggestionAdapter) {
                    binding.recyclerView.layoutManager = linearManager
                    binding.recyclerView.adapter = suggestionAdapter
                }
            }
        })
    }

    /**
     * An empty requestCursor means the first page, whose response clears the list. A null
     * searchString requests the unfiltered listing. Each request asks for 100 items.
     */
    private fun search(requestCursor: String? = "", searchString: String? = null) {
        val query = if (searchString != null) {
            // URLEncoder encodes form-style, so "funny cat" is sent as "funny+cat". lastQuery
            // keeps the raw text.
            URLEncoder.encode(searchString, "utf-8")
        } else {
            searchString
        }

        // Set before the request is sent, so the response to any earlier request in flight fails
        // the check in response().
        lastQuery = searchString
        emptyQuery = searchString == null || searchString.isEmpty()

        requestManager?.searchTemplates(query, prefs.account.token, requestCursor, 100, object : LogListener<AssetResponse>(AssetResponse::class.java) {
            override fun error(error: VolleyError, errorCode: String) {
                // Only NetworkError shows the offline view and message; every error stops the
                // refresh spinner.
                when (error) {
                    is NetworkError -> {
                        binding.noConnectionView.visibility = View.VISIBLE
                        context?.let {
                            Toast.makeText(
                                    it,
                                    it.resources.getString(R.string.No_Internet),
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                binding.swipeRefresh.isRefreshing = false
            }

            override fun response(response: AssetResponse) {
                // An answer to an earlier query (the unfiltered listing sent at start, say) that
                // arrives after a later one is dropped.
                if (searchString != lastQuery) return
                if (binding.noConnectionView.visibility == View.VISIBLE) {
                    binding.noConnectionView.visibility = View.GONE
                }

                loading = false
                val assets: List<Asset>? = response._embedded?.assets;
                // A response without nextCursor ends paging whatever cursor was sent.
                if (response._links?.nextCursor == null) {
                    endReached = true
                }

                if (requestCursor?.isEmpty() == true) {
                    // The list is cleared only when the first page arrives, so the old items stay
                    // visible until then.
                    libraryAdapter.clearList()
                    endReached = response._links?.nextCursor == null
                    // Resets the preview so no item spans the full grid width.
                    focusedPosition = -1
                    page = 0
                }

                // When the response's next link equals the cursor just sent, its assets are not
                // appended.
                if (requestCursor != response._links?.next) {
                    assets?.let {
                        val items = ArrayList<Asset>()

                        it.forEach {
                            // contains relies on Asset equality, so an asset already listed from
                            // an earlier page is skipped.
                            if (!libraryAdapter.list.contains(it)) {
                                // Only the unfiltered listing is filtered. When
                                // prefs.isCanvasEmpty() is true, stickers are left out; search
                                // results keep every asset.
                                if (searchString == null) {
                                    if (!prefs.isCanvasEmpty()) {
                                        items.add(it)
                                    } else {
                                        if (!it.isSticker) items.add(it)
                                    }
                                } else {
                                    items.add(it)
                                }
                            }
                        }

                        if (items.size > 0) {
                            libraryAdapter.list.addAll(libraryAdapter.list.size, items)
                            libraryAdapter.notifyDataSetChanged()
                        }
                    }
                }

                // Stored encoded so the scroll listener can pass it back as requestCursor; a null
                // cursor stays null.
                cursor = response._links?.nextCursor
                cursor?.let {
                    cursor = URLEncoder.encode(it, "utf-8")
                }

                Logger.log(cursor)

                // A search result always brings the library grid back, even if suggestions were
                // showing.
                if (binding.recyclerView.adapter !is LibraryAdapter) {
                    binding.recyclerView.layoutManager = staggeredManager
                    binding.recyclerView.adapter = libraryAdapter
                }

                if (libraryAdapter.list.size <= 0) {
                    binding.emptyView.visibility = View.VISIBLE
                } else {
                    binding.emptyView.visibility = View.GONE
                }

                activity?.let {
                    // Only searches with non-empty text are reported, with this page's asset count
                    // and the current page number.
                    if (searchString != null && !searchString.isEmpty()) {
                        AnalyticsLogger.logEvent(
                            it,
                            "library_search_results",
                            "results_count",
                            "${assets?.size}",
                            "search_request_text",
                            "${searchString}",
                            "page",
                            "${page}"
                        )
                    }
                }

                page++
                binding.swipeRefresh.isRefreshing = false
            }
        })
    }

    /**
     * Sends a search event; SearchEventListener ignores both outcomes.
     */
    private fun trackSearch(s: String) {
        requestManager?.templateEvent(
            Event("user-searched-assets", null, s),
            prefs.account.token,
            SearchEventListener(String::class.java)
        )
    }

    class SearchEventListener(cl: java.lang.Class<String>) : LogListener<String>(cl) {
        override fun error(error: VolleyError, errorCode: String) {
        }

        override fun response(result: String) {
        }
    }

    /**
     * The list is cleared at once. Typed text starts a fresh search from the first page; otherwise
     * the unfiltered listing starts again from the first page.
     */
    private fun reloadLibrary() {
        libraryAdapter.clearList();

        // Text comes only from an EditorActivity, so the cast below runs only when the activity is
        // one.
        val searchText = if (activity is EditorActivity) {
            val activity = (activity as EditorActivity)
            activity.getSearchText().trim().toString()
        } else {
            ""
        }

        if (searchText.isNotEmpty())
            // While the activity reports a pending search, the unfiltered listing is loaded even
            // though text is present.
            if ((activity as EditorActivity).isSearchPending())
                search("", null)
            else
                search("", searchText)
        else
            search("", null)
    }

    /**
     * Mirror of addToFavorites for an asset whose isFavorite is already false. The local record is
     * removed by id.
     */
    private fun removeFromFavorites(b: Asset) {
        requestManager?.removeFavorites(
            prefs.account.token,
            b.id,
            object : LogListener<String>(String::class.java) {
                override fun error(e: VolleyError, errorCode: String) {
                    Logger.log("ERROR")
                    b.toggleFavorite()
                    binding.recyclerView.adapter?.notifyDataSetChanged()
                }

                override fun response(result: String) {
                    AnalyticsLogger.logFragmentEventWithParams(
                        this@LibrarySearchFragment,
                        "library_remove_from_favorites",
                        "type",
                        b.kind,
                        "tab",
                        "library"
                    )
                    Logger.log("REMOVE_DONE")
                    prefs.removeFavoriteAsset(b.id)
                    baseActivity?.sendMessage("favorite_remove_item", b)
                }
            }
        )
    }

    /**
     * Records that an asset was used; AssetUsedListener ignores the reply.
     */
    private fun trackAssetUsed(id: String) {
        requestManager?.templateEvent(
            Event("user-used-asset", id, null),
            prefs.account.token,
            AssetUsedListener(String::class.java)
        )
    }

    class AssetUsedListener(cl: java.lang.Class<String>) : LogListener<String>(cl) {
        override fun error(error: VolleyError, errorCode: String) {
        }

        override fun response(result: String) {
        }
    }

    /**
     * Puts the id into a fixed URL template that asks for the 1080p image size.
     */
    fun buildAssetUrl(id: String): String {
        val url =
            "https://assets.example/api/v1/assets/${id}/image?size=1080p"

        return url
    }

    companion object {
        fun newInstance(): LibrarySearchFragment {
            return LibrarySearchFragment()
        }
    }

    /**
     * Assigned in onViewCreated; any use before that throws an uninitialized-property exception.
     */
    lateinit var prefs: AppPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // binding is lateinit, and every callback and message handler needs it assigned here
        // first.
        binding = LibrarySearchBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * Messages not handled here and not null go to the parent class.
     */
    override fun onMessage(message: String?, payload: Any?) {
        when (message) {
            "editor_on_search_focus_library" -> {
                // Focus with no text cancels any queued request and fetches suggestions without
                // text after the delay.
                pendingSearch?.let { handler.removeCallbacks(it) }
                pendingSearch = Runnable {
                    fetchSuggestions()
                    binding.headerView.visibility = View.GONE
                }

                // For example, "c", "ca" and "cat" typed less than 500 ms apart fetch suggestions
                // only for "cat".
                handler.postDelayed(pendingSearch!!, 500)
            }

            "editor_on_search_typing_library" -> {
                if (payload != null) {
                    if (payload is String) {
                        pendingSearch?.let { handler.removeCallbacks(it) }
                        pendingSearch = Runnable {
                            // Trimmed text is passed on even when empty, so currentQuery becomes
                            // "" rather than null.
                            val query = payload.trim().toString()

                            if (query.isNotEmpty()) {
                                // The first non-empty typing event of this fragment instance is
                                // reported once.
                                if (!searchTracked) {
                                    searchTracked = true

                                    AnalyticsLogger.logEvent(
                                        requireContext(),
                                        "library_search_write"
                                    )
                                }
                            }

                            fetchSuggestions(query)
                            binding.headerView.visibility = View.GONE
                        }

                        handler.postDelayed(pendingSearch!!, 500)
                    }
                }
            }

            "editor_action_query_deep_link" -> {
                val editorActivity = activity

                if (editorActivity is EditorActivity) {
                    if (payload != null) {
                        pendingSearch?.let { handler.removeCallbacks(it) }
                        // The payload must be a String; any other type makes the cast throw.
                        val query = (payload as String)

                        editorActivity.clearSearchFocus()
                        editorActivity.hideKeyboard()

                        // An empty deep-link query shows the header and the unfiltered listing;
                        // non-empty text is searched and tracked.
                        if (query.isNotEmpty()) {
                            search("", query)
                            trackSearch(query)
                        } else {
                            binding.headerView.visibility = View.VISIBLE
                            search("", null)
                        }
                    }
                }
            }

            "editor_action_search_library" -> {
                val editorActivity = activity

                if (editorActivity is EditorActivity) {
                    pendingSearch?.let { handler.removeCallbacks(it) }
                    // Same flow as a deep link, but the text comes from the activity's search
                    // field, trimmed.
                    val query = editorActivity.getSearchText().trim().toString()

                    editorActivity.clearSearchFocus()
                    editorActivity.hideKeyboard()

                    if (query.isNotEmpty()) {
                        search("", query)
                        trackSearch(query)
                    } else {
                        binding.headerView.visibility = View.VISIBLE
                        search("", null)
                    }
                }
            }

            "editor_on_back_pressed" -> {
                // For example, with suggestions showing or a non-empty search active, back returns
                // to the library; with the plain library already showing, it finishes the
                // activity.
                if (binding.recyclerView.adapter is SuggestionAdapter || !emptyQuery) {
                    binding.recyclerView.requestFocus()
                    if (emptyQuery) binding.headerView.visibility = View.VISIBLE

                    if (binding.recyclerView.adapter !is LibraryAdapter) {
                        binding.recyclerView.layoutManager = staggeredManager
                        binding.recyclerView.adapter = libraryAdapter
                    }

                    if (libraryAdapter.list.size <= 0) {
                        binding.emptyView.visibility = View.VISIBLE
                    }

                    // Leaving a filtered view reloads the unfiltered listing from the first page.
                    if (!emptyQuery) {
                        binding.headerView.visibility = View.VISIBLE
                        search("", null)
                    }
                } else {
                    // isAdded keeps requireActivity from throwing once the fragment is detached.
                    if (isAdded) {
                        AnalyticsLogger.logEvent(
                            activity,
                            "meme_search_exit"
                        )
                        requireActivity().finish()
                    }
                }
            }

            "library_update_item" -> {
                Logger.log("LIBRARY_UPDATE_ITEM")
                // The payload must be an Asset. Each list item whose id matches triggers a full
                // redraw.
                val favoriteAsset = payload as Asset;

                libraryAdapter.list.forEach {
                    val asset = it as Asset;

                    if (asset.id == favoriteAsset.id) {
                        libraryAdapter.notifyDataSetChanged()
                    }
                }
            }

            else -> if (message != null) super.onMessage(message, payload)
        }
    }

    /**
     * Position of the previewed item, or -1 for none. The grid's span lookup gives that position
     * all three columns.
     */
    private var focusedPosition = -1
    private lateinit var binding: LibrarySearchBinding
    /**
     * Makes library_search_write fire at most once per fragment instance.
     */
    private var searchTracked = false

    /**
     * prefs, layout managers and adapters are created before the first search, because its
     * callbacks use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = AppPreferences(requireContext())
        staggeredManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        gridManager = GridLayoutManager(requireContext(), 3)
        linearManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The focused item takes all 3 spans; every other item takes 1.
                if (position == focusedPosition) return 3;
                return 1;
            }
        }

        staggeredManager.spanCount = 2
        binding.recyclerView.layoutManager = staggeredManager
        // Without an animator, the many notifyDataSetChanged calls redraw at once.
        binding.recyclerView.itemAnimator = null

        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        libraryAdapter = LibraryAdapter(prefs)
        suggestionAdapter = SuggestionAdapter()

        libraryAdapter.setHasStableIds(true)
        // The activity must be an EditorActivity, or this cast throws.
        libraryAdapter.setNotifier((activity as EditorActivity).getOverlayHelper())
        // The adapter passes an Asset for a favorite change, an AssetItem for a preview and an
        // AssetEditor for a pick.
        libraryAdapter.setListener<LibraryAdapter> { obj: Any?, status: Int ->
            if (obj is Asset) {
                if (obj.isFavorite) {
                    addToFavorites(obj)
                } else {
                    removeFromFavorites(obj)
                }
            } else if (obj is AssetItem) {
                // Animates the layout change, then scrolls the previewed item to the top.
                TransitionManager.beginDelayedTransition(binding.recyclerView)
                focusedPosition = obj.position
                staggeredManager.scrollToPositionWithOffset(obj.position, 0)
                AnalyticsLogger.logEvent(
                    requireContext(),
                    "editor_library_show_preview",
                    "type",
                    obj.asset.kind
                )
            } else if (obj is AssetEditor) {
                // A status of -1 skips only the analytics event; the asset is still picked.
                if (status != -1) {
                    AnalyticsLogger.logEvent(
                        requireContext(),
                        "editor_library_use_image",
                        "type",
                        obj.asset.kind
                    )
                }

                // A null asset id throws here, before any result is set.
                obj.asset.id!!.let {
                    trackAssetUsed(it)
                    (activity as EditorActivity).showInterstitialAd()
                    // The result is set before finish(), so the caller receives the asset's URL,
                    // kind and id.
                    requireActivity().setResult(
                        Activity.RESULT_OK, Intent().putExtra(
                            "editor_url",
                            buildAssetUrl(it)
                        ).putExtra(
                            "editor_asset_type",
                            obj.asset.kind
                        ).putExtra(
                            "editor_asset_id",
                            obj.asset.id
                        )
                    )

                    requireActivity().finish()
                }
            }
        }

        // Asks the activity to show an empty query; what that does is up to the activity.
        binding.backButton.setOnClickListener {
            val compose = activity

            if (compose is EditorActivity) {
                AnalyticsLogger.logFragmentEvent(
                    this@LibrarySearchFragment,
                    "back_to_search_templates"
                )
                compose.showSearchQuery("")
            }
        }

        suggestionAdapter.setListener<SuggestionAdapter> { obj: Any?, status: Int ->
            if (obj is String) {
                // Status -1 comes from the arrow: it fills in the text and shows the query without
                // running a search here.
                if (status == -1) {
                    val compose = activity

                    if (compose is EditorActivity) {
                        compose.setSearchText(obj)
                        compose.showSearchQuery(obj)
                    }

                    AnalyticsLogger.logEvent(
                        requireContext(),
                        "library_search_arrow"
                    )
                } else {
                    // A null currentQuery means the suggestions were loaded without text, so the
                    // tap counts as a popular choice.
                    if (currentQuery == null) {
                        AnalyticsLogger.logEvent(
                            requireContext(),
                            "popular_search_choose"
                        )
                    }

                    val compose = activity

                    if (compose is EditorActivity) {
                        compose.setSearchText(obj)
                    }

                    // Cancels any queued suggestion request so it cannot switch the list back to
                    // suggestions after the search starts.
                    pendingSearch?.let { handler.removeCallbacks(it) }

                    val editorActivity = compose

                    if (editorActivity is EditorActivity) {
                        editorActivity.clearSearchFocus()
                    }

                    // Only suggestions reached from typed text record a search event.
                    if (currentQuery != null && !currentQuery!!.isEmpty()) {
                        trackSearch(obj)
                    }

                    val editor = compose

                    if (editor is EditorActivity) {
                        editor.hideKeyboard()
                    }

                    search("", obj)
                }
            }
        }

        binding.recyclerView.adapter = libraryAdapter
        // Loads the next page when the last items come into view.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                visibleItemCount = staggeredManager.childCount
                totalItemCount = staggeredManager.itemCount
                // The two-element array matches the two spans; index 0 is the first column's first
                // visible position.
                val firstVisibleItemPositions = staggeredManager.findFirstVisibleItemPositions(IntArray(2))
                firstVisiblePosition = firstVisibleItemPositions[0]

                if (!loading && !endReached) {
                    // For example, with 20 children attached, first position 85 and 100 items in
                    // total, 20 + 85 ≥ 100, so the next page is requested.
                    if (visibleItemCount + firstVisiblePosition >= totalItemCount && firstVisiblePosition >= 0) {
                        // Set before the request so later scroll events do not send the same page
                        // twice.
                        loading = true
                        val searchText = if (activity is EditorActivity) {
                            val activity = (activity as EditorActivity)
                            activity.getSearchText().trim().toString()
                        } else {
                            ""
                        }

                        if (searchText.isNotEmpty())
                            if ((activity as EditorActivity).isSearchPending())
                                // The same rule as in reloadLibrary decides between the typed text
                                // and the unfiltered listing, now with the stored cursor.
                                search(cursor, null)
                            else
                                search(cursor, searchText)
                        else
                            search(cursor, null)
                    }
                }
            }
        })

        binding.retryButton.setOnClickListener {
            // Retries the last query from the first page; null retries the unfiltered listing.
            search("", lastQuery)
        }

        // The first page of the unfiltered listing. loading is already true, so scrolling waits
        // for this response.
        search("", null)

        val activity = activity

        if (activity is EditorActivity) {
            // If this leads to a search, that search sets lastQuery after the unfiltered request,
            // so the unfiltered response is dropped.
            activity.handleDeepLinkQuery()
        }

        binding.swipeRefresh.setOnRefreshListener {
            reloadLibrary()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        // Removes the queued runnable so it cannot touch the binding after the view is destroyed.
        pendingSearch?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }
}
