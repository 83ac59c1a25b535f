package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import logging.Logger
import app.navigation.FragmentNavigator
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.EmptyView
import com.velvoza.mobile.ux.ListDataItem
import com.velvoza.mobile.ux.LoadingLayout
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.ScrollableListFragment
import com.siemens.siveillancevms.R

class SearchFragment : ScrollableListFragment(), ReconnectCallback, SearchView.OnQueryTextListener {
    val showsSearchBar: Boolean
        get() = true

    private val cameraItems = ArrayList<ListDataItem>()
    private val viewItems = ArrayList<ListDataItem>()
    private val folderItems = ArrayList<ListDataItem>()

    private lateinit var mainApp: MainApplication
    private var resultsAdapter: SearchAdapter? = null
    private lateinit var searchView: SearchView
    private lateinit var emptyView: EmptyView

    private var loadingItems = false
    private var lastQuery = ""

    private val logTag: String = SearchFragment::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainApp = requireActivity().application as MainApplication
        // Loading starts before the view exists; updateLoadingState() does nothing until
        // loadingLayout is set, so onViewCreated applies the flag again.
        startLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.invalidateOptionsMenu()
        setLoadingLayout(view.findViewById<LoadingLayout>(R.id.loading))
        // Applies any loading already started in onCreate, disabling the views until
        // finishLoading() runs.
        updateLoadingState()
        
        val currentActivity = activity
        if (currentActivity is MainSpinnerActivity) {
            currentActivity.setToolbarMode(MainSpinnerActivity.ToolbarMode.SEARCH)
        }
        
        emptyView = view.findViewById(android.R.id.empty)
        // The SearchView belongs to the activity's toolbar, not to this fragment's layout, so it
        // outlives this view.
        searchView = requireActivity().findViewById(R.id.search_widget)
        searchView.setOnQueryTextListener(this)

        // The close button is taken out of its parent, so the query can't be cleared with it.
        val closeButton = searchView.findViewById<View>(R.id.search_close_btn)
        if (closeButton is ImageView) {
            val parent = closeButton.parent
            if (parent is ViewGroup) {
                parent.removeView(closeButton)
            }
        }

        searchView.requestFocus()
        searchView.isIconified = false

        // A query that is empty or only whitespace is not restored. Passing false keeps setQuery
        // from submitting it.
        if (!lastQuery.isBlank()) {
            searchView.setQuery(lastQuery, false)
            emptyView.state = EmptyView.State.NO_SEARCH_RESULTS
        }
    }

    /**
     * Start loading data needed for the search (in order to build the ListAdapter).
     * This may need some time so that this is done on a background thread.
     * The screen will be displayed with a "Loading" animation while such work is being done.
     */
    private fun startLoading() {
        // The flag keeps a second loading thread from starting while one is running. With no
        // connection nothing loads; onReconnected retries while resultsAdapter is still null.
        if (loadingItems) return
        if (ConnectionManager.isAnyConnected()) {
            loadingItems = true
            updateLoadingState()
            Thread({ loadItemsInBackground(this@SearchFragment) }, SearchFragment::class.java.simpleName + " items loading").start()
        }
    }

    /**
     * The data needed by the search is loaded in the background.
     * When it completes, this method is called on the main thread
     * to inform that it can now proceed with its initialization.
     */
    private fun finishLoading() {
        // The flag must be cleared before updateLoadingState() so that the views get enabled, not
        // disabled.
        loadingItems = false
        updateLoadingState() // Displays the content as all items are loaded
        refreshResults()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val item = l.adapter.getItem(position) as ListDataItem
        // TITLE rows only head sections and open nothing.
        if (item.type == ListDataItem.ItemType.TITLE) return
        onItemSelected(item)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        Logger.log(logTag, "OnQueryText submit: $query")
        val item = resultsAdapter?.getFirstItem()
        if (item != null) {
            onItemSelected(item)
            return true
        }
        // With no adapter or no results, false leaves the submit to the SearchView's default
        // handling.
        return false
    }

    /**
     * Called when the user has selected a particular result item.
     * Saves the query to the search history and opens the item (camera, view or folder).
     */
    private fun onItemSelected(item: ListDataItem) {
        // A RECENT item first copies its text into the query, so the history entry below is that
        // text. RECENT then matches no branch and opens nothing.
        if (item.type == ListDataItem.ItemType.RECENT) {
            searchView.setQuery(item.title, false)
        }
        saveSearchHistory(searchView.query.toString().trim())
        when (item.type) {
            ListDataItem.ItemType.CAMERA -> openCamera(item)
            ListDataItem.ItemType.FOLDER -> openFolder(item)
            ListDataItem.ItemType.VIEW -> openView(item)
            else -> { }
        }
    }

    /**
     * Opens the selected camera.
     */
    private fun openCamera(item: ListDataItem) {
        FragmentNavigator.openFullScreenCamera(
            item.id,
            mainApp.connectionSession,
            requireActivity()
        )
    }

    /**
     * Opens a folder by displaying its contents.
     */
    private fun openFolder(item: ListDataItem) {
        FragmentNavigator.showFolder(item.id, requireParentFragment().childFragmentManager, true)
    }

    /**
     * Opens the selected view item.
     */
    private fun openView(item: ListDataItem) {
        FragmentNavigator.openCameraItem(
            item.id,
            mainApp.connectionSession,
            requireActivity()
        )
    }

    /**
     * Builds the ListAdapter which is used to feed list items to the UI.
     */
    private fun refreshResults() {
        val connectionSession = mainApp.connectionSession
        // Detached or without a session, no adapter is built and resultsAdapter stays as it was.
        if (activity == null || connectionSession == null) return

        val ptzCamAudioContext = SearchAdapter.SearchContext(
            cameraItems, viewItems, folderItems,
            connectionSession.ptzCameraIds,
            connectionSession.microphonesByCamera.keys.toHashSet(),
            connectionSession.speakersByCamera.keys.toHashSet()
        )
        val adapter = SearchAdapter(requireActivity(), ptzCamAudioContext)
        resultsAdapter = adapter

        adapter.setHistory(buildRecentItems())
        // Filtering runs asynchronously; the callback runs once results are published, ignores the
        // count and sets the empty view's state.
        applyFilter(searchView.query.toString()) {
            emptyView.state = EmptyView.State.NO_SEARCH_RESULTS
        }

        // Trigger the swap to the internal List view
        listAdapter = adapter
    }

    /**
     * Checks the loadingItems flag and updates the internal visual state
     * depending on the value that it finds.
     */
    private fun updateLoadingState() {
        if (loadingLayout == null) return
        if (loadingItems) disableViews(null) else enableViews(null)
    }

    private fun saveSearchHistory(query: String) {
        mainApp.addSearchHistory(query)
        resultsAdapter?.setHistory(buildRecentItems())
    }

    /**
     * Starts the filtering process used to find which items to display.
     */
    private fun applyFilter(query: String, callback: ((Int) -> Unit)?) {
        val filter: Filter = resultsAdapter?.filter ?: return
        // The query is trimmed, so "  door " and "door" filter alike.
        filter.filter(query.trim(), callback?.let { listener -> Filter.FilterListener { count -> listener(count) } })
    }

    /**
     * Builds up a new list of RECENT items which are used to
     * present the history of searches.
     */
    private fun buildRecentItems(): List<ListDataItem> = mainApp.searchHistory.map {
        ListDataItem(ListDataItem.ItemType.RECENT, it)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        Logger.log(logTag, "==> Searching for: \"${newText.trim()}\"")
        applyFilter(newText, null)
        // Returning false leaves the SearchView's own handling of the text change in place.
        return false
    }

    override fun onReconnected() {
        // On reconnect we start loading data again if needed.
        // The adapter is the item that helps us determine that.
        // If the adapter is not null, we do nothing while if it is null
        // we need to start loading data again.
        if (resultsAdapter == null) startLoading()
    }

    override fun onDestroyView() {
        // The keyboard is hidden while the focused view still has a window token.
        val currentFocus = requireActivity().currentFocus
        if (currentFocus != null) {
            val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
        // Saved because the SearchView outlives this view; onViewCreated puts it back.
        lastQuery = searchView.query.toString()
        super.onDestroyView()
    }

    companion object {
        /**
         * All items must be loaded before we can start comparing them against the search query.
         * Here we only fill the Lists with View, Camera and Folder items that will be the source
         * of search results.
         */
        private fun loadItemsInBackground(fragment: SearchFragment) {
            val cams = fragment.mainApp.connectionSession?.views ?: ArrayList()
            val allCams = fragment.mainApp.connectionSession?.allCameras ?: ArrayList()

            // Only fill the lists while the fragment still has a context
            if (fragment.context != null) {
                for (item in cams) {
                    fragment.cameraItems.add(ListDataItem(item, fragment.requireContext()))
                }
                for (item in allCams) {
                    fragment.viewItems.add(ListDataItem(item, fragment.requireContext()))
                }
                for (item in fragment.mainApp.connectionSession?.viewCameras ?: ArrayList()) {
                    fragment.folderItems.add(ListDataItem(item, fragment.requireContext()))
                }
            }

            // Return to UI thread for final UI adjustments
            val activity = fragment.activity
            // Without an activity, finishLoading() never runs and loadingItems stays true.
            activity?.runOnUiThread { onItemsLoaded(fragment) }
        }

        /**
         * Called on the main thread as a final step of the items loading.
         */
        private fun onItemsLoaded(fragment: SearchFragment) {
            fragment.finishLoading()
        }
    }
}
