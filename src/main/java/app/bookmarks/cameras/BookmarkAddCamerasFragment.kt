/*
 * Lets the user pick cameras from a list for a bookmark filter, showing selected cameras above all
 * cameras. Each section has a header that can also float at the top or bottom of the screen.
 * Cameras load on a background thread started in onCreate, and the adapter is built on the UI
 * thread once they are in. The view setup and the adapter setup can finish in either order, so
 * setupRecyclerAdapter runs from both and waits until both exist. Each selection change, filter
 * run or scroll goes through refreshSelection or updateFloatingHeaders to recompute header texts,
 * buttons and visibility. The chosen IDs return to the target fragment as a comma-joined string in
 * onStop.
 */
package app.bookmarks.cameras

import alarmfilter.ServerStore
import alarmfilter.ViewIds
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.manager.createSnackbar
import app.model.CameraModels
import app.navigation.ScreenUtils
import app.ui.ConnectionBannerManager
import app.ui.ViewUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.CheckableItemsListAdapter
import com.velvoza.mobile.ux.LoadingLayout
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.siemens.siveillancevms.R

class BookmarkAddCamerasFragment : Fragment(R.layout.fragment_bookmarks_add_cameras),
    SearchView.OnQueryTextListener, Filter.FilterListener {
    private lateinit var vApp: MainApplication
    private var loadingCameras = false
    private var adapter: CheckableItemsListAdapter? = null
    private lateinit var floatingHeaderSelectedItems: FloatingHeader
    private lateinit var floatingHeaderAllItemsTop: FloatingHeader
    private lateinit var floatingHeaderAllItemsBottom: FloatingHeader
    private lateinit var loading: LoadingLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    private lateinit var searchView: SearchView
    private lateinit var layoutSearch: AppBarLayout
    private lateinit var layoutContainer: CoordinatorLayout
    private lateinit var layoutList: ViewGroup
    private lateinit var connectionWatcher: ConnectionBannerManager
    private var initialCameraIds: String? = null
    /**
     * Snackbar currently on screen, kept so dismissWarning can hide it.
     */
    private var warningSnackbar: Snackbar? = null
    /**
     * Set only by setupRecyclerAdapter, so only that warning is persisted on dismiss, not the one
     * from onCameraClick.
     */
    private var warningShown: Boolean = false

    private lateinit var textSelected: String
    private lateinit var textSelectedOutOf: String
    private lateinit var textAll: String
    private lateinit var textAllOutOf: String
    private lateinit var textSelectAll: String
    private lateinit var textDeselectAll: String
    private lateinit var textDismissWarning: String
    /**
     * Upper limit on selected cameras, set in onCreate to 250 or 4 depending on server support.
     */
    private var maxSelectableCameras: Int = 0
    private var warningText: String = ""

    private val scrollDelayMs = 300L
    /**
     * Filled off the UI thread by loadCameras, then handed to the adapter as its backing list.
     */
    private val cameras = ArrayList<CheckableItemsListAdapter.ListDataItemCamera>()
    /**
     * One instance serves as scroll, layout-change and app-bar offset listener, so onDestroyView
     * can unregister it from all three.
     */
    private val scrollListener = ScrollListener()

    /**
     * Hides the snackbar in all cases. Only when warningShown is set does it also set flag 128 on
     * the current server and save it through ServerStore.
     */
    private fun dismissWarning() {
        warningSnackbar?.dismiss()
        if (warningShown && context != null) {
            val server = ConnectionManager.getCurrentServer()
            // A null server is still passed to updateServer.
            server?.setFlag(128, true)
            val storage = ServerStore(requireContext())
            storage.updateServer(server)
            storage.close()
            warningShown = false
        }
    }

    /**
     * Headers are refreshed before notifyDataSetChanged so the adapter binds the new header texts.
     * The floating headers are updated scrollDelayMs (300 ms) later, after the list has had time
     * to lay out its changed rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun refreshSelection() {
        updateHeaders()
        adapter?.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed(
            { updateFloatingHeaders() },
            scrollDelayMs
        )
    }

    /**
     * Runs on the UI thread after the loading thread finishes. It clears the loading state and
     * builds the adapter from the filled cameras list.
     */
    private fun onCamerasLoaded() {
        loadingCameras = false
        updateLoadingState()
        initAdapter()
    }

    /**
     * Positions that match the deselect-all or select-all header rows act as headers. A tap on
     * their Button changes the whole selection, and a tap elsewhere on the row scrolls. If adapter
     * is null, both branch values are null, never match an Int, and the tap falls to
     * onCameraClick.
     */
    private fun onItemClicked(view: View, position: Int) {
        when (position) {
            adapter?.getDeselectAllPosition() -> {
                if (view is Button) deselectAllCameras()
                else scrollToNextSection()
            }
            adapter?.getSelectAllPosition() -> {
                if (view is Button) selectAllCameras()
                else scrollToPreviousSection()
            }
            else -> onCameraClick(position)
        }
    }

    /**
     * Returns early if the fragment is detached. A null list just leaves cameras empty.
     */
    private fun loadCameras(allCameras: ArrayList<CameraModels.CameraItem>?) {
        context ?: return
        cameras.clear()
        // Running number starting at 1 for each camera in list order, e.g. the third camera gets
        // 3.
        var id = 1
        allCameras?.forEach { camera ->
            cameras.add(CheckableItemsListAdapter.ListDataItemCamera(camera.name, camera.id, id++))
        }
    }

    /**
     * Comma-joined IDs, e.g. ids a, b become "a,b", which is the format preselectCameras splits.
     * With no adapter the extra is null.
     */
    private fun returnSelectedCameras() {
        val selectedList = adapter?.getSelectedCameraIds()
        val selectedIds = selectedList?.joinToString(",")

        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_CAMERA_IDS, selectedIds)

        targetFragment?.onActivityResult(
            REQUEST_CODE_ADD_CAMERAS, android.app.Activity.RESULT_OK, resultIntent
        )
    }

    /**
     * Scrolls to the row just above the select-all header.
     */
    private fun scrollToPreviousSection() {
        adapter?.getSelectAllPosition()?.let { position ->
            scrollToPosition(position - 1)
        }
    }

    private fun scrollToNextSection() {
        adapter?.getDeselectAllPosition()?.let { position ->
            scrollToPosition(position)
        }
    }

    /**
     * If the target is more than 10 rows from the first visible row, it jumps to 10 rows short of
     * it first, so the smooth scroll covers at most about 10 rows. Example: first visible 0,
     * target 50 jumps to 40, then glides to 50.
     */
    private fun scrollToPosition(position: Int?) {
        position ?: return
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePosition < (position - 10)) {
            layoutManager.scrollToPositionWithOffset(position - 10, 0)
        } else if (firstVisiblePosition > position + 10) {
            layoutManager.scrollToPositionWithOffset(position + 10, 0)
        }
        smoothScroller.targetPosition = position
        // Posted so the smooth scroll starts after the jump above has taken effect.
        Handler(Looper.getMainLooper()).post {
            layoutManager.startSmoothScroll(smoothScroller)
        }
    }

    private fun selectAllCameras() {
        adapter?.selectAll()
        refreshSelection()
    }

    private fun configureActivityToolbar() {
        val activity = activity
        if (activity is MainSpinnerActivity) {
            activity.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_BACK_ARROW)
            activity.setToolbarTitle(getString(R.string.filter_bookmarks_add_cameras_screen_title))
        }
    }

    private fun showWarningSnackbar() {
        val view = requireView()
        // Indefinite length, so it stays until its action calls dismissWarning.
        warningSnackbar = createSnackbar(view, warningText, BaseTransientBottomBar.LENGTH_INDEFINITE, textDismissWarning, { dismissWarning() })
        warningSnackbar?.show()
    }

    private fun setupRecyclerAdapter() {
        // Called from both onViewCreated and initAdapter, and does nothing until both the view and
        // the adapter exist.
        if (!::recyclerView.isInitialized || adapter == null) return
        recyclerView.adapter = adapter

        // The warning is only shown when the list holds more cameras than the limit and the
        // session does not report supportsBookmarkCameraIds (a null session counts as no).
        if (cameras.size > maxSelectableCameras) {
            val hasNewFilters =
                vApp.connectionSession?.supportsBookmarkCameraIds() ?: false
            if (!hasNewFilters) {
                warningShown = true
                showWarningSnackbar()
            }
        }
    }

    /**
     * The selected header always floats. At most one of the two all-items headers is shown,
     * depending on where the select-all row sits relative to the screen.
     */
    private fun updateFloatingHeaders() {
        val adapter = adapter ?: return
        val selectAllPosition = adapter.getSelectAllPosition()
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val fullyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val positionLast = layoutManager.findLastVisibleItemPosition()

        // Negative positions mean nothing is laid out yet, so the visibilities are left unchanged.
        if (fullyVisibleItemPosition < 0 || positionLast < 0) {
            return
        }

        floatingHeaderSelectedItems.rootView.visibility = View.VISIBLE
        floatingHeaderAllItemsTop.rootView.visibility = View.INVISIBLE
        floatingHeaderAllItemsBottom.rootView.visibility = View.INVISIBLE

        val view = recyclerView.findViewHolderForAdapterPosition(selectAllPosition)?.itemView
        // The select-all row is off screen. At or before the first fully visible row plus one
        // means it has scrolled above, so the top header shows. At or after the last visible row
        // means it is below, so the bottom header shows.
        if (view == null) {
            if (selectAllPosition <= fullyVisibleItemPosition + 1) {
                floatingHeaderAllItemsTop.rootView.visibility = View.VISIBLE
            } else if (selectAllPosition >= positionLast) {
                floatingHeaderAllItemsBottom.rootView.visibility = View.VISIBLE
            }
            return
        }

        val viewHeaderTop = floatingHeaderAllItemsTop.rootView.top
        // The bottom header's top minus layoutList.top, so it can be compared with the row's top.
        val viewHeaderBottom = floatingHeaderAllItemsBottom.rootView.top - layoutList.top

        if (view.top <= viewHeaderTop) {
            floatingHeaderAllItemsTop.rootView.visibility = View.VISIBLE
        } else if (view.top >= viewHeaderBottom) {
            floatingHeaderAllItemsBottom.rootView.visibility = View.VISIBLE
        }
    }

    private fun updateAllItemsHeaders(adapter: CheckableItemsListAdapter, hasSearchText: Boolean) {
        if (!::floatingHeaderAllItemsTop.isInitialized || !::floatingHeaderAllItemsBottom.isInitialized) return

        // While searching, the title shows the visible count against the total, e.g. 3 of 20.
        // Otherwise it shows just the total.
        val headerText = if (hasSearchText) {
            String.format(textAllOutOf, adapter.getVisibleAllItemCount(), cameras.size)
        } else {
            String.format(textAll, cameras.size)
        }

        val unselectedCount = adapter.unselectedItems
        // Select all is offered only if every camera could be selected within the limit. Example
        // with limit 4: 1 selected + 3 unselected = 4 shows it, while 1 + 4 = 5 hides it.
        val showSelectAll = unselectedCount > 0 &&
            adapter.selectedCount + unselectedCount <= maxSelectableCameras

        listOf(floatingHeaderAllItemsTop, floatingHeaderAllItemsBottom).forEach {
            it.titleView.text = headerText
            it.actionButton.visibility = if (showSelectAll) View.VISIBLE else View.GONE
        }
        adapter.setSelectAllHeader(headerText, showSelectAll)
    }

    private fun updateSelectedHeader(adapter: CheckableItemsListAdapter, hasSearchText: Boolean) {
        if (!::floatingHeaderSelectedItems.isInitialized) return
        val headerText = if (hasSearchText) String.format(
            textSelectedOutOf, adapter.getVisibleSelectedItemCount(), adapter.selectedCount
        ) else String.format(textSelected, adapter.selectedCount)

        // Deselect all is shown only when at least one selected camera survives the current
        // filter.
        val showDeselectAll = adapter.getVisibleSelectedItemCount() > 0

        floatingHeaderSelectedItems.titleView.text = headerText
        floatingHeaderSelectedItems.actionButton.visibility =
            if (showDeselectAll) View.VISIBLE else View.GONE
        adapter.setDeselectAllHeader(headerText, showDeselectAll)
    }

    private fun updateHeaders() {
        // Any non-empty query switches both headers to their "out of" formats.
        val hasSearchText = searchView.query.isNotEmpty()
        adapter?.let {
            updateSelectedHeader(it, hasSearchText)
            updateAllItemsHeaders(it, hasSearchText)
        }
    }

    /**
     * Preselection runs before refreshSelection so the first header texts already count the
     * preselected cameras.
     */
    private fun initAdapter() {
        activity ?: return
        adapter = CheckableItemsListAdapter(
            requireActivity(),
            cameras,
            object : CheckableItemsListAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    onItemClicked(view, position)
                }
            },
        )
        setupRecyclerAdapter()
        preselectCameras()
        refreshSelection()
    }

    private fun updateLoadingState() {
        // Can run from onCreate via loadCamerasIfNeeded before the view exists. In that case
        // onViewCreated applies the state later.
        if (!::loading.isInitialized) return
        if (loadingCameras) {
            loading.visibility = View.VISIBLE
            layoutSearch.visibility = View.GONE
        } else {
            loading.visibility = View.GONE
            layoutSearch.visibility = View.VISIBLE
        }
    }

    private fun deselectAllCameras() {
        adapter?.deselectAll()
        refreshSelection()
    }

    /**
     * Must run after the text fields are set in onViewCreated, because it reads textDeselectAll
     * and textSelectAll. On large screens each header gets the tablet divider background.
     */
    private fun setupFloatingHeaders(view: View) {
        floatingHeaderSelectedItems = FloatingHeader(view.findViewById(R.id.floatingHeader1))
        floatingHeaderAllItemsTop = FloatingHeader(view.findViewById(R.id.floatingHeader2))
        floatingHeaderAllItemsBottom = FloatingHeader(view.findViewById(R.id.floatingHeader3))

        floatingHeaderSelectedItems.run {
            // Tapping the selected header's title jumps down to the all-cameras section.
            titleView.setOnClickListener { scrollToNextSection() }
            actionButton.setOnClickListener { deselectAllCameras() }
            actionButton.text = textDeselectAll
            if (ScreenUtils.isLargeScreen(context)) {
                setBackground(
                    ContextCompat.getDrawable(
                        requireContext(), R.drawable.list_bg_top_divider_tablet
                    )
                )
            }
        }

        // The top and bottom all-items headers get identical listeners and text, since either can
        // stand for the same section.
        listOf(floatingHeaderAllItemsTop, floatingHeaderAllItemsBottom).forEach { header ->
            header.run {
                titleView.setOnClickListener { scrollToPreviousSection() }
                actionButton.setOnClickListener { selectAllCameras() }
                actionButton.text = textSelectAll
                if (ScreenUtils.isLargeScreen(context)) {
                    setBackground(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.list_bg_top_divider_tablet
                        )
                    )
                }
            }
        }
        updateHeaders()
    }

    private fun setupSearchView(view: View) {
        searchView = view.findViewById(R.id.searchView)
        searchView.setOnQueryTextListener(this)
        // Keeps the field expanded instead of collapsing to an icon. The margins below adjust the
        // search view's built-in child views, and missing ones are skipped.
        searchView.setIconifiedByDefault(false)

        searchView.findViewById<ImageView>(R.id.search_mag_icon)?.let {
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                marginStart = ViewUtils.dpToPxInt(0)
                marginEnd = ViewUtils.dpToPxInt(16)
            }
        }
        searchView.findViewById<View>(R.id.search_plate)?.let {
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                marginStart = ViewUtils.dpToPxInt(4)
                marginEnd = ViewUtils.dpToPxInt(4)
            }
        }
        searchView.findViewById<View>(R.id.search_src_text)?.setPadding(0, 0, 0, 0)
        searchView.findViewById<View>(R.id.search_close_btn)?.setPadding(0, 0, 0, 0)
    }

    /**
     * Preselects cameras based on [initialCameraIds] parameter.
     */
    private fun preselectCameras() {
        initialCameraIds?.let {
            val ids = it.split(",")
            ids.forEach { id ->
                val camera = cameras.find { camera -> camera.id == id }
                if (camera != null) adapter?.selectCamera(camera)
            }
        }
    }

    private fun loadCamerasIfNeeded() {
        // Prevents a second loading thread while one is running. With no connection, nothing loads
        // and the list stays empty.
        if (loadingCameras) return

        if (ConnectionManager.isAnyConnected()) {
            loadingCameras = true
            updateLoadingState()
            Thread({
                loadCameras(vApp.connectionSession?.allCameras)
                // If the fragment has no activity by then, the result is dropped and the adapter
                // is never built.
                activity?.runOnUiThread { onCamerasLoaded() }
            }, BookmarkAddCamerasFragment::class.java.simpleName + " items loading").start()
        }
    }

    private fun onCameraClick(position: Int) {
        val item =
            adapter?.getItemAt(position) as? CheckableItemsListAdapter.ListDataItemCamera ?: return

        // Deselecting is always allowed. Selecting needs room under the limit, e.g. with limit 4
        // and 4 selected, a fifth tap shows the warning instead.
        val canSelect = item.selected || adapter!!.selectedCount < maxSelectableCameras
        if (!canSelect) {
            showWarningSnackbar()
            return
        }

        adapter?.toggleCamera(item)
        refreshSelection()
    }

    override fun onQueryTextSubmit(s: String?): Boolean {
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(searchText: String): Boolean {
        // Filtering runs through the adapter's Filter. When it ends, onFilterComplete refreshes
        // headers for the new visible set.
        adapter?.filter?.filter(searchText.trim(), this)
        return true
    }

    override fun onFilterComplete(count: Int) {
        refreshSelection()
    }

    override fun onDestroyView() {
        // Unregisters the listeners added in onViewCreated, since the views are about to go away.
        layoutSearch.removeOnOffsetChangedListener(scrollListener)
        recyclerView.removeOnScrollListener(scrollListener)
        floatingHeaderAllItemsBottom.rootView.removeOnLayoutChangeListener(scrollListener)
        ViewUtils.hideKeyboard(activity)
        super.onDestroyView()
    }

    override fun onPause() {
        // Paired with attach in onResume, so the banner manager only follows this fragment while
        // it is resumed.
        connectionWatcher.detach()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        connectionWatcher.attach(activity)
    }

    override fun onStop() {
        // Runs on every stop, so the target fragment receives the current selection each time this
        // screen leaves view.
        returnSelectedCameras()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isLargeScreen = ScreenUtils.isLargeScreen(activity)
        // On large screens the screen is shown inside a parent fragment, so that fragment's
        // toolbar is reset. Otherwise the activity's toolbar is configured.
        if (isLargeScreen) {
            parentFragment?.view?.apply {
                findViewById<Toolbar>(ViewIds.toolbar)?.menu?.clear()
                findViewById<Toolbar>(ViewIds.toolbar)
                    ?.setNavigationIcon(R.drawable.ic_icons_navigation_back)
                findViewById<Toolbar>(ViewIds.toolbar)?.title =
                    getString(R.string.filter_bookmarks_add_cameras_screen_title)
            }
        } else {
            activity?.invalidateOptionsMenu()
            configureActivityToolbar()
        }

        layoutList = view.findViewById(R.id.layoutList)
        layoutSearch = view.findViewById(R.id.layoutSearch)
        layoutContainer = view.findViewById(R.id.container)
        if (ScreenUtils.isLargeScreen(context)) {
            layoutContainer.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(), R.color.filters_tablet_background
                )
            )
            layoutSearch.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.filters_tablet_background)
            )
        } else {
            layoutSearch.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.windowBackground)
            )
        }

        loading = view.findViewById(R.id.loading)
        updateLoadingState()

        smoothScroller = TopSmoothScroller(context)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Covers the case where cameras loaded before the view was created.
        setupRecyclerAdapter()

        // Loaded before setupSearchView and setupFloatingHeaders, which read these lateinit
        // strings.
        textSelected = getString(R.string.bookmark_filters_cameras_add_selected)
        textSelectedOutOf = getString(R.string.bookmark_filters_cameras_add_selected_out_of)
        textAll = getString(R.string.bookmark_filters_cameras_add_all)
        textAllOutOf = getString(R.string.bookmark_filters_cameras_add_all_out_of)
        textSelectAll = getString(R.string.bookmark_filters_cameras_add_select_all)
        textDeselectAll = getString(R.string.bookmark_filters_cameras_add_deselect_all)
        textDismissWarning = getString(R.string.bookmark_filters_cameras_add_warning_dismiss_text)

        setupSearchView(view)
        setupFloatingHeaders(view)

        layoutSearch.addOnOffsetChangedListener(scrollListener)
        recyclerView.addOnScrollListener(scrollListener)
        floatingHeaderAllItemsBottom.rootView.addOnLayoutChangeListener(scrollListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initialCameraIds = it.getString(EXTRA_CAMERA_IDS)
        }

        // The limit and warning text depend on whether the session reports
        // supportsBookmarkCameraIds. A null session is treated as not supported.
        vApp = requireActivity().application as MainApplication

        val hasNewFilters =
            vApp.connectionSession?.supportsBookmarkCameraIds() ?: false

        maxSelectableCameras = if (hasNewFilters) {
            250
        } else {
            4
        }

        warningText = if (hasNewFilters) {
            getString(R.string.bookmark_filters_cameras_add_warning)
        } else {
            getString(R.string.bookmark_filters_cameras_add_warning_old_server)
        }

        connectionWatcher = ConnectionBannerManager.getInstance(activity)

        // Loading starts here, before any view exists, so it can overlap view creation.
        loadCamerasIfNeeded()
    }

    /**
     * Wraps one floating header layout, exposing its title text and action button.
     */
    class FloatingHeader(val rootView: View) {
        val titleView: TextView = rootView.findViewById(R.id.title)
        val actionButton: Button = rootView.findViewById(R.id.action)

        fun setBackground(drawable: Drawable?) {
            rootView.background = drawable
        }
    }

    /**
     * Recomputes the floating headers on any movement that can shift the select-all row relative
     * to them.
     */
    inner class ScrollListener : RecyclerView.OnScrollListener(),
        View.OnLayoutChangeListener, AppBarLayout.OnOffsetChangedListener {

        private var verticalOffset: Int = 0

        override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
            // Repeated offsets are ignored by comparing with the last value seen.
            if (offset != verticalOffset) {
                verticalOffset = offset
                updateFloatingHeaders()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Horizontal-only scrolls cannot move the section rows, so they are skipped.
            if (dy != 0) {
                updateFloatingHeaders()
            }
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Only a change in the bottom header's bottom edge triggers an update.
            if (bottom != oldBottom) {
                updateFloatingHeaders()
            }
        }
    }

    /**
     * Scrolls so the target row ends up at the top of the list rather than just inside it.
     */
    private class TopSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }

    companion object {
        private const val EXTRA_CAMERA_IDS = "search_camera_ids"
        private const val REQUEST_CODE_ADD_CAMERAS = 11

        /**
         * The IDs go into the arguments, which onCreate reads back under EXTRA_CAMERA_IDS.
         */
        fun newInstance(cameraIds: String?): BookmarkAddCamerasFragment {
            return BookmarkAddCamerasFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_CAMERA_IDS, cameraIds)
                }
            }
        }
    }
}
