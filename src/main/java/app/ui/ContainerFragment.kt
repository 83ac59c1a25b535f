package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.bookmarks.cameras.BookmarksFragment
import app.navigation.FragmentNavigator
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.AllCamerasGridFragment
import com.siemens.siveillancevms.R

/**
 * Hosts a child fragment chosen by the "ContainerMode" argument (cameras list, cameras grid,
 * bookmarks or items list) and forwards options menu and reconnect events to its children.
 * The folders opened on its back stack are stored in the session.
 */
class ContainerFragment : Fragment(), FilterState, ReconnectCallback {
    /**
     * Each call pops the top folder off the child back stack when one exists, so each
     * call that returns true goes back one level.
     */
    override fun hasHiddenItems(): Boolean =
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else {
            false
        }

    /**
     * Filtering means at least one folder is open on the child back stack.
     */
    override fun isFiltering(): Boolean =
        childFragmentManager.backStackEntryCount > 0

    private lateinit var mainApp: MainApplication
    private val separator = ","
    private var containerMode: String

    /**
     * Visibility last passed to [setMenuVisibility].
     */
    private var menuVisible = false

    init {
        containerMode = ""
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mainApp = requireActivity().application as MainApplication
        // Keep track of back stack changes so the folder path gets saved
        childFragmentManager.addOnBackStackChangedListener { onFolderStackChanged(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_container, container, false)

        // Pick the correct fragment to show
        val folderFragment: Fragment = when (arguments?.getString("ContainerMode")) {
            "CamerasList" -> CameraListFragment()
            "CamerasGrid" -> AllCamerasGridFragment()
            "BookmarksList" -> BookmarksFragment()
            else -> ItemsListFragment()
        }

        val tag: String = when (arguments?.getString("ContainerMode")) {
            "BookmarksList" -> "bookmarks_list"
            "CamerasList" -> "cameras_list"
            "CamerasGrid" -> "cameras_grid"
            else -> "item_list"
        }

        // A missing argument becomes the string "null", since toString() on a null String? returns
        // that text.
        containerMode = arguments?.getString("ContainerMode").toString()
        arguments?.getString("FOLDER_ID")?.let {
            val bundle = Bundle().apply {
                putString("FOLDER_ID", it)
            }
            // Each of these keys assigns a whole new Bundle, so when several are present only the
            // last one set reaches the child: PendingLive wins over PendingBookmark, which wins
            // over FOLDER_ID.
            folderFragment.arguments = bundle
        }

        arguments?.getString("PendingBookmark")?.let {
            val bundle = Bundle().apply {
                putString("PendingBookmark", it)
            }
            folderFragment.arguments = bundle
        }

        arguments?.getString("PendingLive")?.let {
            val bundle = Bundle().apply {
                putString("PendingLive", it)
            }
            folderFragment.arguments = bundle
        }

        // The root child is not put on the back stack; only folders opened afterwards are.
        childFragmentManager.beginTransaction().replace(R.id.fragment_container_root_layout, folderFragment, tag).commit()

        // Now take care of the folders structure: reopen each folder of the stored path
        arguments?.getString("FOLDER_PATH")?.let { folderPath ->
            val folderIds: List<String> = folderPath.split(separator)
            for (folderId in folderIds) {
                FragmentNavigator.showFolder(folderId, childFragmentManager, false)
            }
        }
        return view
    }

    //endregion

    /**
     * Forwards the reconnect to the child fragments that handle it.
     */
    override fun onReconnected() {
        // Only children that implement ReconnectCallback are notified.
        for (fragment in childFragmentManager.fragments) {
            if (fragment is ReconnectCallback) fragment.onReconnected()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        for (fragment in childFragmentManager.fragments) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        for (fragment in childFragmentManager.fragments) {
            // The first child that handles the item stops the loop.
            if (fragment.onOptionsItemSelected(item)) return true
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        for (fragment in childFragmentManager.fragments) {
            fragment.onPrepareOptionsMenu(menu)
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Kept so isMenuShown can report the last value passed in.
        this.menuVisible = menuVisible
    }

    override fun onDestroyOptionsMenu() {
        for (fragment in childFragmentManager.fragments) {
            fragment.onDestroyOptionsMenu()
        }
    }

    /**
     * The UserVisibleHint is overridden so that the bookmarks list inside this
     * container receives the same hint.
     *
     * @param isVisibleToUser True for visible, False for not visible
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // childFragmentManager throws before this fragment is attached, and the hint can arrive
        // before that.
        if (isAdded) {
            val fragment = childFragmentManager.findFragmentByTag("bookmarks_list")
            if (fragment != null && fragment.isAdded) {
                fragment.setUserVisibleHint(isVisibleToUser)
            }
        }
    }

    /**
     * The first entry of the child fragment list, or null when there are no children.
     */
    val topFragment: Fragment? get() = if (childFragmentManager.fragments.size > 0) childFragmentManager.fragments[0] else null

    /**
     * @return the visibility last set through [setMenuVisibility]
     */
    val isMenuShown: Boolean
        get() = this.menuVisible

    /**
     * Whenever the folders backstack changes the names of its entries, joined by the
     * separator, are stored in the session.
     */
    private fun saveFolderNames() {
        // Example: entries named "12" and "34" give "12,34"; entries with no name are skipped, and
        // an empty stack stores "".
        val nbOfPages = childFragmentManager.backStackEntryCount
        var currentPath = ""
        for (pageIdx in 0 until nbOfPages) {
            val entry = childFragmentManager.getBackStackEntryAt(pageIdx)
            val name = entry.name
            if (name != null) {
                if (currentPath.isNotEmpty()) {
                    currentPath += separator
                }
                currentPath += name
            }
        }
        // Nothing is stored when there is no session.
        mainApp.connectionSession?.serverDescription = currentPath
    }

    companion object {
        /**
         * Called each time the fragments backstack changes.
         */
        private fun onFolderStackChanged(fragment: ContainerFragment) {
            fragment.saveFolderNames()
        }
    }
}
