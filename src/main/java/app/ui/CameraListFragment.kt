/*
 * Lists the cameras of one fixed view through the ItemsListFragment hooks, copying them into a
 * list and supplying the header, empty-state and load-failure texts. Its menu hides the filter
 * item. Selecting any item opens the help fragment in the parent fragment's child fragment
 * manager.
 */
package app.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import app.model.CameraModels
import app.navigation.FragmentNavigator
import com.velvoza.mobile.ux.EmptyView
import com.siemens.siveillancevms.R

class CameraListFragment : ItemsListFragment() {
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_items_list, menu)
    }

    private fun openSearch() {
        // requireParentFragment throws IllegalStateException when this fragment is not nested
        // inside another fragment.
        val navigator: FragmentManager = requireParentFragment().childFragmentManager
        FragmentNavigator.showHelpFragment(navigator)
    }

    /**
     * Every menu item, whatever its id, opens help and consumes the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        openSearch()
        return true
    }

    /**
     * Runs each time the menu is prepared. The null check covers a menu that lacks the filter
     * item.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val filterMenu = menu.findItem(R.id.item_filter)
        if (filterMenu != null) {
            filterMenu.setVisible(false)
        }
    }

    /**
     * The no-cameras-on-server state is reported only when no filter is applied.
     */
    public override fun getEmptyState(hasFilter: Boolean): EmptyView.State {
        return if (hasFilter) EmptyView.State.UNKNOWN else EmptyView.State.NO_CAMERAS_ON_SERVER
    }

    /**
     * A null result from the application passes through as null; otherwise the cameras are copied
     * into a new ArrayList.
     */
    public override fun loadCameras(): ArrayList<CameraModels.CameraItem>? {
        val cameras = vApp.getCamerasForView("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5")
        if (cameras != null) {
            return cameras.toCollection(ArrayList<CameraModels.CameraItem>())
        }
        return null
    }

    public override fun getHeaderText(): String? {
        return getString(R.string.view_title_allcameras)
    }

    public override fun getLoadFailedText(): String {
        return getString(R.string.unable_to_retrieve_cameras)
    }

    override fun hasFolder(): Boolean {
        return true
    }
}
