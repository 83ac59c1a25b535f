/*
 * Shows a grid of cameras on top of CanvasGridFragment, and only loads, shows cells or reports
 * foreground while the parent ContainerFragment's menu is shown (or there is no such parent). The
 * flow is: onViewCreated binds the empty and loading-failed views, then menu creation calls
 * checkPendingLive. That loads the canvas and may start live mode, which swaps in a fresh
 * instance. onCanvasLoadFinished clears the load flag and picks which status view is visible.
 * Three flags are shared across these callbacks: loadRequested, isActive and hasLoaded.
 */
package com.velvoza.mobile.ux

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import app.navigation.FragmentNavigator
import app.ui.ContainerFragment
import com.siemens.siveillancevms.R

class AllCamerasGridFragment : CanvasGridFragment("", "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5", 0) {

    private lateinit var emptyView: EmptyView
    private lateinit var loadingFailedView: LoadingFailedView
    /**
     * True from a passed loadCanvas gate until onCanvasLoadFinished, so overlapping load requests
     * are dropped.
     */
    private var loadRequested = false
    /**
     * Guards startLive and stopLive so each acts once per transition; onPause and onResume also
     * set it, but only while the parent is ready.
     */
    private var isActive = false
    /**
     * Set only when loadCanvas gets past its gate, so a blocked load is retried on the next menu
     * creation.
     */
    private var hasLoaded = false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_items_list, menu)
        // Menu creation is what triggers the first load and the live start.
        checkPendingLive()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_grid_all_cameras, container, false)

    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
        resumeLive()
    }

    /**
     * A missing or non-ContainerFragment parent counts as ready, so a standalone instance is never
     * blocked.
     */
    private fun isParentReady(): Boolean =
        (parentFragment as? ContainerFragment)?.isMenuShown ?: true

    private fun checkPendingLive() {
        if (!hasLoaded) loadCanvas()
        val pendingLive = arguments?.getString("PendingLive")
        // A non-empty "PendingLive" argument suppresses startLive; a missing or empty one starts
        // it.
        if (pendingLive.isNullOrEmpty()) startLive()
    }

    private fun resumeLive() = stopLive()

    private fun stopLive() {
        // No-op when not active, so repeated menu teardowns do not refresh or stop videos twice.
        if (!isActive) return
        refreshGrid()
        stopAllVideosAsync()
        isActive = false
    }

    private fun startLive() {
        if (isActive) return
        // Set before replacing, so a second call on this instance does not replace it again.
        isActive = true
        replaceWithNewFragment()
    }

    private fun openSearch() {
        val fm = requireParentFragment().childFragmentManager
        FragmentNavigator.showHelpFragment(fm)
    }

    /**
     * Picks among three states. Empty cameras with null viewsByGroup shows the loading-failed
     * view; empty cameras with non-null viewsByGroup shows the empty view; non-empty cameras hides
     * both. It leaves the views untouched when there is no session or the activity has a
     * drawer_layout.
     */
    private fun updateEmptyState() {
        if (activity != null) {
            val app = app
            if (app != null) {
                val session = app.connectionSession ?: return
                if (activity?.findViewById<View?>(R.id.drawer_layout) != null) {
                    return
                }
                if (cameras.isNullOrEmpty()) {
                    if (session.viewsByGroup == null) {
                        emptyView.visibility = View.GONE
                        loadingFailedView.visibility = View.VISIBLE
                    } else {
                        emptyView.visibility = View.VISIBLE
                        loadingFailedView.visibility = View.GONE
                    }
                } else {
                    emptyView.visibility = View.GONE
                    loadingFailedView.visibility = View.GONE
                }
            }
        }
    }

    override fun setScreenTitle(title: String?) {
        val burgMenu = view?.findViewById<View?>(R.id.burg_menu)
        val drawer = activity?.findViewById<View?>(R.id.drawer_layout)
        // The title and drawer button are used only when both views exist; otherwise the embedded
        // action bar view is detached from its parent instead.
        if (burgMenu != null && drawer != null) {
            (view?.findViewById<View?>(R.id.screen_title) as? TextView)?.text = title
            (view?.findViewById<View?>(R.id.burg_menu) as? ImageButton)?.setOnClickListener {
                val drawerLayout = activity?.findViewById<View?>(R.id.drawer_layout) as? DrawerLayout
                drawerLayout?.openDrawer(Gravity.START)
            }
            return
        }
        val afv = view?.findViewById<View?>(R.id.action_bar_fragment)
        if (afv != null) {
            (afv.parent as ViewGroup).removeView(afv)
        }
    }

    override fun loadCanvas() {
        // A skipped call leaves hasLoaded false, so checkPendingLive will try again later.
        if (loadRequested || !isParentReady()) return
        loadRequested = true
        disableViews(null)
        super.loadCanvas()
        hasLoaded = true
    }

    override fun onCellShown(position: Int) {
        if (!isParentReady()) return
        super.onCellShown(position)
    }

    override fun isInForeground(): Boolean {
        return super.isInForeground() && isParentReady()
    }

    override fun openOutputsActivity(addBusyFlagToCanvas: Boolean) {
        // The argument is ignored; true is always passed on.
        super.openOutputsActivity(true)
    }

    override fun onCanvasLoadFinished() {
        super.onCanvasLoadFinished()
        // Cleared so the retry button or the next menu creation can load again.
        loadRequested = false
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so the
        // view changes happen on the UI thread.
        activity?.runOnUiThread { this.updateEmptyState() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onPause() {
        super.onPause()
        if (isParentReady()) isActive = false
    }

    override fun onResume() {
        super.onResume()
        if (isParentReady()) isActive = true
    }

    override fun replaceWithNewFragment() {
        if (!isParentReady()) return
        val drawer = activity?.findViewById<View?>(R.id.drawer_layout)
        // A drawer host replaces the activity's main content with a tag; otherwise the parent's
        // child container is replaced, untagged. Either way the new instance starts with all flags
        // false.
        if (drawer != null) {
            // Not null here, since the drawer was just found through it.
            activity!!.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.mainDrawerActivityContent,
                    AllCamerasGridFragment(),
                    "AllCamerasGridFragment"
                ).commit()
        } else {
            val fm = requireParentFragment().childFragmentManager
            fm.beginTransaction().replace(
                R.id.fragment_container_root_layout,
                AllCamerasGridFragment()
            )
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.item_search -> {
            openSearch()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.item_filter)?.isVisible = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forces the menu callbacks to run again now that this view exists.
        activity?.invalidateOptionsMenu()
        setLoadingLayout(view.findViewById(R.id.loading))
        emptyView = view.findViewById(R.id.canvas_empty_content)
        emptyView.state = EmptyView.State.NO_CAMERAS_ON_SERVER
        loadingFailedView = view.findViewById(R.id.canvas_loading_failed)
        // The retry hides the failed view first; loadCanvas may still ignore the call while a load
        // is pending or the parent is not ready.
        loadingFailedView.button.setOnClickListener {
            loadingFailedView.visibility = View.GONE
            loadCanvas()
        }
        val gridview: GridView? = view.findViewById(R.id.gridview)
        gridview?.isNestedScrollingEnabled = true
        val msa = activity as? MainSpinnerActivity
        // The toolbar is reset only for an activity without a drawer and a ready parent.
        if (msa != null
            && !msa.hasDrawerLayout()
            && isParentReady()
        ) msa.setToolbarMode(MainSpinnerActivity.ToolbarMode.DEFAULT)
    }

    companion object
}
