/*
 * Shows the current server's camera views as a multi-choice list and saves the unchecked ones as
 * hidden camera ids. Loading starts in onCreate, and again on reconnect while the list is empty. A
 * background thread reads views from the connection session into items, then finishLoading on the
 * UI thread builds the adapter and checks each row the server reports as visible. The loading flag
 * keeps a second load from starting and picks between disabling and enabling views in the loading
 * layout. Saving is triggered from the options menu and writes the server record through
 * ServerStore.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import alarmfilter.ServerStore
import app.model.CameraModels
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.ListDataItem
import com.velvoza.mobile.ux.LoadingLayout
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.ScrollableListFragment
import com.siemens.siveillancevms.R

class FilterViewsFragment : ScrollableListFragment(), ReconnectCallback {

    private lateinit var mainApplication: MainApplication
    private var loading = false
    /**
     * Rows built from the loaded views; index i here is list position i, for both checking and
     * saving.
     */
    private var items = ArrayList<ListDataItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainApplication = requireActivity().application as MainApplication
        startLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onReconnected() {
        // A non-empty adapter means an earlier load already succeeded, so no reload is started.
        if ((listAdapter?.count ?: 0) != 0) {
            return
        }
        startLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let { currentActivity ->
            currentActivity.invalidateOptionsMenu()
        }

        setLoadingLayout(view.findViewById<LoadingLayout>(R.id.loading))
        refreshEmptyState()

        (activity as? MainSpinnerActivity)?.let { spinnerActivity ->
            spinnerActivity.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_CLOSE_ICON)
        }

        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_views_menu, menu)
        attachSlidingButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_save_changes) {
            saveSelection()
            return mainApplication.settings.edit().commit()
        }
        return super.onOptionsItemSelected(item)
    }

    fun isMultiSelectEnabled(): Boolean = true

    private fun refreshEmptyState() {
        // Before onViewCreated there is no loading layout, so nothing is updated; onViewCreated
        // calls this again once it exists.
        loadingLayout ?: return

        if (loading) {
            disableViews(null)
        } else {
            enableViews(null)
        }
    }

    private fun startLoading() {
        if (loading) {
            return
        }

        // With no connection nothing loads and loading stays false, so onReconnected can retry
        // later.
        if (ConnectionManager.isAnyConnected()) {
            loading = true
            refreshEmptyState()

            Thread(
                { loadItemsInBackground() },
                javaClass.simpleName + " items loading"
            ).start()
        }
    }

    private fun loadItemsInBackground() {
        val session = mainApplication.connectionSession
        // A null session gives a null list, which leaves items empty.
        val cameraItems = session?.let { it.views }

        populateItems(cameraItems)

        // finishLoading touches views, so it is posted to the UI thread; with no activity it is
        // skipped.
        activity?.runOnUiThread { finishLoading() }
    }

    private fun finishLoading() {
        loading = false
        refreshEmptyState()
        restoreCheckedItems()
    }

    private fun populateItems(list: ArrayList<CameraModels.CameraItem>?) {
        context ?: return

        // Cleared before the null check, so a missing list also drops rows from an earlier load.
        items.clear()
        list ?: return

        for (item in list) {
            val newItem = ListDataItem(item, requireContext())
            items.add(newItem)
        }
    }

    private fun restoreCheckedItems() {
        activity ?: return
        // With no items no adapter is installed.
        if (items.isEmpty()) {
            return
        }

        val listActivity = requireActivity()
        listAdapter = ItemsAdapter(listActivity, items)

        for (i in items.indices) {
            val view = items[i]
            val isChecked = ConnectionManager.getCurrentServer().isCameraVisible(view.id)
            listView.setItemChecked(i, isChecked)
        }
    }

    private fun saveSelection() {
        // Keys are list positions, which match indexes in items because the adapter was built from
        // items.
        val checked = listView.checkedItemPositions
        val hiddenCameraIds = ArrayList<String>()

        // Entries left unchecked are stored as hidden.
        for (i in 0 until checked.size()) {
            if (!checked.valueAt(i)) {
                val itemId = items[checked.keyAt(i)].id
                hiddenCameraIds.add(itemId)
            }
        }

        val serverInfo = ConnectionManager.getCurrentServer()
        serverInfo.setHiddenCameraIds(hiddenCameraIds)

        // The store is opened for this save only and closed right after the server record is
        // updated.
        val store = ServerStore(requireContext())
        store.updateServer(serverInfo)
        store.close()
    }
}
