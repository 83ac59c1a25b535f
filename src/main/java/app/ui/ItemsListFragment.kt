/*
 * Lists the camera groups, views and cameras of one folder, or of the top level when no folder id
 * is given, and sends taps to folder, view or full-screen camera screens. onCreate reads the
 * arguments and starts loading. A worker thread fills items through loadCameras and populateItems,
 * then finishLoading runs on the UI thread to rebuild the adapter and refresh the empty and
 * failure views. The loading flag is shared by both threads, so a new load is refused while one
 * runs. The options menu offers search, filter and map, and the map action is checked
 * asynchronously in lifecycleScope.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.manager.createHolder
import app.manager.showSnackbar
import app.manager.showWithOkButton
import app.model.CameraModels.CameraGroup
import app.model.CameraModels.CameraItem
import app.navigation.FragmentNavigator
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.EmptyView
import com.velvoza.mobile.ux.ListDataItem
import com.velvoza.mobile.ux.LoadingFailedView
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.ScrollableListFragment
import com.siemens.siveillancevms.R
import kotlinx.coroutines.launch

open class ItemsListFragment : ScrollableListFragment(), ReconnectCallback {

    /**
     * Passed as openedFromScreen when the map activity is opened.
     */
    val tabName : String = "ViewsTab"

    private lateinit var emptyView: EmptyView
    private lateinit var loadingFailedView: LoadingFailedView

    /**
     * Set by loadCameras on the worker thread. It stays null when there is no session or no view
     * for folderId, and the header text, empty state and onReconnected all read it.
     */
    private var folder: CameraGroup? = null
    private var folderId: String? = null
    /**
     * When true, no options menu is inflated and the toolbar shows a back arrow. It is also passed
     * on to showFolder, so nested folders keep it.
     */
    private var afterSearch: Boolean = false
    /**
     * True from the start of a worker thread until finishLoading runs on the UI thread. Both
     * loadItemsIfNeeded and reloadList return early while it is set.
     */
    private var loading: Boolean = false

    /**
     * The same list instance is refilled on each load and handed to a new FilteredItemsAdapter in
     * setupAdapter.
     */
    private val items = ArrayList<ListDataItem>()
    private var adapter: FilteredItemsAdapter? = null
    private var listHeader: TextView? = null
    private var liveAllowed = false
    private var mapMenuItem: MenuItem? = null
    /**
     * Read from the PendingLive argument, used once in onViewCreated, then cleared.
     */
    private var pendingLiveId: String? = null

    protected lateinit var vApp: MainApplication

    /**
     * Runs on the worker thread. Items are cleared only while the fragment has a context. A null
     * list, as loadCameras returns when there is no session, leaves items empty.
     */
    private fun populateItems(list: ArrayList<CameraItem>?) {
        val context = getContext()
        if (context == null) {
            return
        }
        items.clear()
        if (list == null) {
            return
        }
        for(item in list) {
            items.add(ListDataItem(item, requireContext()))
        }
    }

    /**
     * Only ALL_ITEMS_HIDDEN and NO_ITEMS_IN_FOLDER trigger an action; any other state does
     * nothing.
     */
    private fun handleEmptyViewAction() {
        val parent = parentFragment as ContainerFragment
        if (emptyView.state == EmptyView.State.ALL_ITEMS_HIDDEN) {
            showFilterDialog()
        } else if (emptyView.state == EmptyView.State.NO_ITEMS_IN_FOLDER) {
            parent.hasHiddenItems() // goes back one folder
        }
    }

    /**
     * Opens the first session camera whose id matches, at list position 0. If the session is null
     * it returns silently. If no camera matches, an alert is posted on the UI thread.
     */
    private fun openPendingLiveCamera() {
        if (pendingLiveId == null) {
            return
        }
        val cameras = vApp.connectionSession?.allCameras ?: return
        for (item in cameras) {
            if (item.getId() == pendingLiveId) {
                openCamera(item.getId(), 0)
                return
            }
        }

        val activity = getActivity()
        if (activity != null) {
            activity.runOnUiThread { // Tell the user the camera is missing or not permitted
                val alertMessage = getString(R.string.missing_camera_or_no_permissions)
                showWithOkButton(activity, alertMessage)?.show()
            }
        }
    }

    /**
     * When the parent is a ContainerFragment, its isMenuShown value is copied. Otherwise the last
     * value set by setMenuVisibility is kept.
     */
    private fun checkContainerState(): Boolean {
        val parent = parentFragment
        if (parent is ContainerFragment) {
            liveAllowed = parent.isMenuShown
        }
        return liveAllowed
    }

    /**
     * Does nothing unless some connection exists. It then sets loading, disables the views and
     * starts a thread. If the activity is null when the thread ends, finishLoading is skipped.
     */
    private fun loadItemsIfNeeded() {
        if (loading) {
            return
        }
        if (ConnectionManager.isAnyConnected()) {
            loading = true
            updateSpinner()
            // The thread name uses the runtime class, so this class yields "ItemsListFragment
            // items loading" and each subclass gets its own name.
            val thread = Thread({
                populateItems(loadCameras())
                val activity = getActivity()
                if (activity != null) {
                    activity.runOnUiThread {
                        finishLoading()
                    }
                }
            }, javaClass.simpleName + " items loading")
            thread.start()
        }
    }

    /**
     * Re-applies the adapter filter to the existing items without reloading. It is skipped while
     * loading because finishLoading builds a new adapter and updates the views itself.
     */
    private fun reloadList() {
        if (loading) {
            return
        }
        adapter?.applyFilter()
        updateViewStates()
    }

    /**
     * Loading is cleared first so that updateSpinner re-enables the views. The header is read
     * after loadCameras has set folder, and setupAdapter comes last to wrap the filled items and
     * set the empty state.
     */
    private fun finishLoading() {
        loading = false
        updateSpinner()
        updateHeader()
        setupAdapter()
    }

    /**
     * Passing true hides the failure view and resets the empty view to UNKNOWN before the new load
     * starts.
     */
    private fun reloadItems() {
        updateViewStates(true)
        loadItemsIfNeeded()
    }

    private fun openFolder(id: String) {
        val fragmentManager = requireParentFragment().childFragmentManager
        FragmentNavigator.showFolder(id, fragmentManager, afterSearch)
    }

    private fun openView(id: String) {
        val currentSession = vApp.connectionSession
        val requireActivity = requireActivity()
        FragmentNavigator.openCameraItem(id, currentSession, requireActivity)
    }

    /**
     * itemsSize is the count of all cameras, or 1 when vApp.getCameras() returns null. For
     * example, 12 cameras with a tap on row 3 passes 12 and 3.
     */
    private fun openCamera(id: String, position: Int) {
        val itemsCount = vApp.getCameras()
        val itemsSize = if (itemsCount != null) itemsCount.size else 1

        val currentSession = vApp.connectionSession
        val requireActivity = requireActivity()
        FragmentNavigator.openFullScreenCamera(id, currentSession, requireActivity, itemsSize, position)
    }

    private fun showFilterDialog() {
        val fragmentManager = requireParentFragment().childFragmentManager
        FragmentNavigator.showSimpleFragment(fragmentManager)
    }

    private fun openSearch() {
        val fragmentManager = requireParentFragment().childFragmentManager
        FragmentNavigator.showHelpFragment(fragmentManager)
    }

    /**
     * Only an availability value of exactly true continues; both null and false show a snackbar.
     * The map item shows a spinner during the check and the fetch, and an empty camera list shows
     * a dialog instead of the map.
     */
    private fun openMap() {
        lifecycleScope.launch {
            // Show progress indicator
            applyLoadingIndicator(true)

            // Check map availability
            val available = vApp.mapDataProvider.checkAndSetAvailable()
            if (available != true) {
                // Hide progress indicator
                applyLoadingIndicator(false)
                showSnackbar(requireActivity(), getString(R.string.err_msg_unable_to_retrieve_data))
                return@launch
            }

            // Try to fetch map coordinates and hide spinner
            val cameras = vApp.mapDataProvider.getAllMapCameras()
            applyLoadingIndicator(false)

            // Check result. If list is empty, show info dialog. Otherwise show map presentation
            if (cameras.size == 0) {
                showNoCamerasDialog()
            } else {
                FragmentNavigator.openMapActivity(requireActivity(), openedFromScreen = tabName)
            }
        }
    }

    /**
     * Skips the work while a check is already running, and changes the menu only when the
     * container menu is shown. The map item is hidden only when availability is false, so a null
     * result leaves it visible.
     */
    private fun updateMapIconVisibility(menu: Menu) {
        lifecycleScope.launch {
            if (vApp.mapDataProvider.isChecking()) return@launch
            val available = vApp.mapDataProvider.checkAndSetAvailable()
            val menuShown = checkContainerState()
            if (menuShown) {
                mapMenuItem = menu.findItem(R.id.item_map)
                mapMenuItem?.isVisible = available != false
            }
        }
    }

    /**
     * An action view replaces the item's icon with the loading layout, and setting null restores
     * the icon.
     */
    private fun applyLoadingIndicator(loading: Boolean) {
        if (loading) {
            mapMenuItem?.setActionView(R.layout.menu_item_loading)
        } else {
            mapMenuItem?.setActionView(null)
        }
    }

    /**
     * The null listener lets the OK button simply close the dialog, which is shown through the
     * holder in the child fragment manager.
     */
    private fun showNoCamerasDialog() {
        val wrapper = createHolder()
        val builder = ViewUtils.createDialogBuilder(requireContext(), -1).setTitle(R.string.map_dlg_no_cameras_title)
            .setMessage(R.string.map_dlg_no_cameras_description)
            .setPositiveButton(R.string.dlgOKBtn, null as DialogInterface.OnClickListener?)
            .setIcon(android.R.drawable.ic_dialog_info)
        wrapper.showBuilderInManager(builder, childFragmentManager)
    }

    /**
     * Returns when the fragment is detached. Otherwise each completed load gets a fresh adapter
     * over the shared items list.
     */
    private fun setupAdapter() {
        if (activity == null) {
            return
        }
        val activity = requireActivity()
        adapter = FilteredItemsAdapter(activity, items)
        listAdapter = adapter
        updateViewStates()
    }

    /**
     * The header is hidden when there is no folder id. Its text may be null before the first load
     * sets folder.
     */
    private fun updateHeader() {
        val header = listHeader ?: return
        header.text = getHeaderText()
        header.visibility = if (hasFolder()) View.VISIBLE else View.GONE
    }

    /**
     * Needs loadingLayout, which is set in onViewCreated. A load started from onCreate therefore
     * has no effect here until onViewCreated calls this again.
     */
    private fun updateSpinner() {
        if (loadingLayout == null) {
            return
        }
        if (loading) {
            disableViews(null)
        } else {
            enableViews(null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (afterSearch) {
            return
        }
        inflater.inflate(R.menu.menu_items_list, menu)
        attachSlidingButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_items_list, container, false)
    }

    /**
     * Runs on the worker thread and stores the resolved view in folder as a side effect. It
     * returns null when there is no session or no view is found.
     */
    open fun loadCameras(): ArrayList<CameraItem>? {
        val currentSession = vApp.connectionSession
        val view = if (currentSession == null) null else currentSession.getView(folderId)
        folder = view
        return view?.getCameras()
    }

    open fun getHeaderText(): String? {
        val folder = folder
        return folder?.getName()
    }

    open fun getLoadFailedText(): String {
        return getString(R.string.unable_to_retrieve_views)
    }

    /**
     * With both folder and folderId set, hidden items give ALL_ITEMS_HIDDEN, while a null adapter
     * or no hidden items gives NO_ITEMS_IN_FOLDER. At the top level the state is
     * NO_ITEMS_ON_SERVER.
     */
    open fun getEmptyState(loadingFailed: Boolean): EmptyView.State {
        return if (loadingFailed) {
            EmptyView.State.UNKNOWN
        } else if (folder != null && folderId != null) {
            if (adapter?.hasHiddenItems() != true) {
                EmptyView.State.NO_ITEMS_IN_FOLDER
            } else {
                EmptyView.State.ALL_ITEMS_HIDDEN
            }
        } else {
            EmptyView.State.NO_ITEMS_ON_SERVER
        }
    }

    open fun hasFolder(): Boolean {
        return folderId != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_search -> {
                openSearch()
                return true
            }
            // Unlike search and filter, this branch falls through to the super call after openMap.
            R.id.item_map -> {
                openMap()
            }
            R.id.item_filter -> {
                showFilterDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.item_filter)
        if (item != null) {
            val hiddenIds = ConnectionManager.getCurrentServer().filters
            // The filter icon switches to its active drawable when the server stores hidden ids.
            if (hiddenIds != null && !hiddenIds.isEmpty()) {
                item.setIcon(resources.getDrawable(R.drawable.ic_filter_active, this.requireContext().theme))
            }
        }

        updateMapIconVisibility(menu)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        liveAllowed = menuVisible
    }

    /**
     * Reloads only when no folder has been loaded.
     */
    override fun onReconnected() {
        if (folder == null) {
            reloadItems()
        }
    }

    /**
     * The loading layout is set before updateSpinner, so a load started in onCreate shows disabled
     * views. emptyView and loadingFailedView are assigned before reloadList, whose
     * updateViewStates reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            requireActivity().invalidateOptionsMenu()
        }

        setLoadingLayout(view.findViewById(R.id.loading))
        updateSpinner()

        val mainSpinnerActivity = activity as? MainSpinnerActivity
        if (mainSpinnerActivity != null) {
            if (afterSearch) {
                mainSpinnerActivity.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_BACK_ARROW)
            } else {
                mainSpinnerActivity.setToolbarMode(MainSpinnerActivity.ToolbarMode.DEFAULT)
            }
        }

        listHeader = view.findViewById(R.id.listHeader)
        updateHeader()

        emptyView = view.findViewById(android.R.id.empty)
        emptyView.actionListener = View.OnClickListener {
            handleEmptyViewAction()
        }

        loadingFailedView = view.findViewById(R.id.items_list_loading_failed)
        loadingFailedView.titleText = getLoadFailedText()
        loadingFailedView.button.setOnClickListener {
            loadingFailedView.visibility = View.GONE
            reloadItems()
        }

        openPendingLiveCamera()
        // Cleared so that recreating the view does not reopen the same camera.
        pendingLiveId = null

        reloadList()
    }

    /**
     * Rows of other types are ignored. position is the row index within the adapter.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val item = l.adapter.getItem(position) as ListDataItem
        val type = item.type
        if (type == ListDataItem.ItemType.FOLDER) {
            openFolder(item.id)
            return
        }
        if (type == ListDataItem.ItemType.VIEW) {
            openView(item.id)
            return
        }
        if (type == ListDataItem.ItemType.CAMERA) {
            openCamera(item.id, position)
            return
        }
    }

    /**
     * A true argument only resets the views for a reload. Otherwise the failure view shows when
     * there is no session or no viewsByGroup.
     */
    open fun updateViewStates(@Suppress("SameParameterValue") loadingFailed: Boolean = false) {
        if (loadingFailed) {
            loadingFailedView.visibility = View.GONE
            emptyView.state = EmptyView.State.UNKNOWN
            return
        }

        val currentSession = vApp.connectionSession
        // The safe call yields null when the session is null, so a missing session and missing
        // groups both count as a failed load.
        if (currentSession?.viewsByGroup == null) {
            loadingFailedView.visibility = View.VISIBLE
            emptyView.state = getEmptyState(true)
        } else {
            loadingFailedView.visibility = View.GONE
            emptyView.state = getEmptyState(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            folderId = getString("FOLDER_ID")
            afterSearch = getBoolean("AFTER_SEARCH")
            pendingLiveId = getString("PendingLive")
        }

        vApp = requireActivity().application as MainApplication
        // Loading starts before the view exists. vApp must be assigned first because loadCameras
        // reads vApp.connectionSession.
        loadItemsIfNeeded()
    }
}
