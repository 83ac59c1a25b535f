/*
 * Opens screens for the app by committing fragment transactions into fixed container views,
 * showing dialog fragments, or starting activities with intents that carry extras. Several methods
 * pick the form from the host. A large screen, checked through ScreenUtils, or a
 * MainSpinnerActivity that has a drawer layout gets a dialog or in-place content, and other cases
 * replace a full-screen container. Most transactions are added to the back stack, so back returns
 * to the previous screen. The object keeps no state beyond the tag used to find an existing
 * date-time picker.
 */
package app.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.bookmarks.cameras.BookmarkAddCamerasFragment
import app.bookmarks.cameras.BookmarksFilterDialog
import app.bookmarks.cameras.BookmarksFilterFragment
import app.map.fragment.CameraListFragment
import app.model.CameraModels
import app.ui.FilterViewsFragment
import app.ui.ItemsListFragment
import app.ui.SearchFragment
import app.userinfo.DateTimePickerContainer
import app.userinfo.DateTimePickerFragment
import app.userinfo.HiddenToolbarDialog
import app.userinfo.UserInfoFragment
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.map.activity.MapActivity
import com.velvoza.mobile.ux.CanvasGridFragment
import com.velvoza.mobile.ux.CanvasSpinnerActivity
import com.velvoza.mobile.ux.FullScreenActivity
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.ViewDataItem
import com.siemens.siveillancevms.R
import java.util.ArrayList

/**
 * FragmentNavigator class is not instantiated
 * It provides helper functions to navigate to/on fragments
 */
object FragmentNavigator {

    // helper function for showing the add-cameras fragment with the given target fragment
    fun showTargetFragment(
        fragmentManager: FragmentManager,
        targetFragment: Fragment,
        activity: FragmentActivity,
        tag: String?
    ) {
        //if large screen, change placement of fragment
        val replacementViewId =
            if (ScreenUtils.isLargeScreen(activity)) R.id.dialogInnerFragmentHolder else R.id.fragment_container_root_layout
        // Request code 11 identifies results this fragment delivers to targetFragment. On large
        // screens it goes into the dialog's inner holder instead of the root layout.
        val filterListFragment = BookmarkAddCamerasFragment.newInstance(tag)
        filterListFragment.setTargetFragment(targetFragment, 11)
        fragmentManager.beginTransaction()
            .replace(replacementViewId, filterListFragment)
            .addToBackStack(null)
            .commit()

    }

    /**
     * Method used to navigate to bookmarks filter
     * As there is a drawer layout at the time uses MainSpinnerActivity we show as dialog
     * Without drawer layout we show fragment full screen
     */
    @JvmStatic
    fun showBookmarksFilter(
        fragmentManager: FragmentManager,
        activity: FragmentActivity
    ) {
        // Both branches use the last fragment held by the manager as the target, with request code
        // 10, so the manager must already hold at least one fragment or the index lookup throws.
        if (activity is MainSpinnerActivity && activity.hasDrawerLayout()) {
            val filterDialog = BookmarksFilterDialog.create()
            filterDialog.setTargetFragment(
                fragmentManager.fragments[fragmentManager.fragments.size - 1],
                10
            )
            // A non-cancelable dialog cannot be dismissed by back or by touching outside it, so it
            // must close itself.
            filterDialog.isCancelable = false
            filterDialog.show(fragmentManager, null)
        } else {
            val bookmarksFtlr = BookmarksFilterFragment.create()
            bookmarksFtlr.setTargetFragment(
                fragmentManager.fragments[fragmentManager.fragments.size - 1],
                10
            )
            // The "bookmarks_filter" tag lets this fragment be found later through
            // findFragmentByTag.
            fragmentManager.beginTransaction()
                .replace(R.id.fragment_container_root_layout, bookmarksFtlr, "bookmarks_filter")
                .addToBackStack(null)
                .commit()
        }
    }

    fun openFullScreenCamera(
        id: String,
        session: MainApplication.ConnectionSession?,
        activity: FragmentActivity,
        cameraCount: Int = 1,
        cameraCurrent: Int = 0
    ) {
        // Does nothing when the session is null or no camera has this id. Otherwise the camera's
        // name, id and size, the caller's count and position (defaulting to a single camera at 0)
        // and a true InvokedFromSearch flag go into the extras. isResumeAfterPush is cleared on
        // the application before FullScreenActivity starts.
        session?.allCameras?.find { it.id == id }?.let {
            val extras = Bundle()
            extras.putString("CameraName", it.name)
            extras.putString("CameraId", it.id)
            extras.putInt("CameraWidth", it.width)
            extras.putInt("CameraHeight", it.height)
            extras.putInt("CameraCount", cameraCount)
            extras.putInt("CameraCurrent", cameraCurrent)
            extras.putBoolean("InvokedFromSearch", true)
            (activity.application as MainApplication).isResumeAfterPush = false
            val newIntent = Intent(activity, FullScreenActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtras(extras)
            activity.startActivity(newIntent)
        }
    }

    @JvmStatic
    fun showDateTimePicker(
        activity: FragmentActivity,
        selectionListener: DateTimePickerFragment.SelectionListener?,
        dismissListener: DateTimePickerFragment.DismissListener?,
        initialTime: Long?,
        minTime: Long?,
        maxTime: Long?,
        rangeRestriction: DateTimePickerFragment.RangeRestriction?,
        mode: DateTimePickerFragment.PickerMode?
    ) {
        // Uses the activity's own support fragment manager, so the picker is placed at activity
        // level rather than inside a child fragment.
        val fragmentManager = activity.supportFragmentManager
        showDateTimePickerDialog(
            fragmentManager,
            activity,
            selectionListener,
            dismissListener,
            initialTime,
            minTime,
            maxTime,
            rangeRestriction,
            mode
        )
    }

    /**
     * The same tag both detects an existing picker and registers a new one, so a second call while
     * a picker is showing returns early.
     */
    private const val DATE_TIME_PICKER_TAG = "DATE_TIME_PICKER"

    /**
     * Method used to navigate to date picker dialog or date picker fragment
     * for large screen
     * for other screens
     */
    fun showDateTimePickerDialog(
        fragmentManager: FragmentManager,
        activity: FragmentActivity,
        selectionListener: DateTimePickerFragment.SelectionListener?,
        dismissListener: DateTimePickerFragment.DismissListener?,
        initialTime: Long?,
        minTime: Long?,
        maxTime: Long?,
        rangeRestriction: DateTimePickerFragment.RangeRestriction?,
        mode: DateTimePickerFragment.PickerMode?
    ) {
        // Make sure only one instance of selector
        if (fragmentManager.findFragmentByTag(DATE_TIME_PICKER_TAG) != null) return

        val largeScreen = ScreenUtils.isLargeScreen(activity)

        // Only large screens get the DateTimePickerContainer dialog, and there the picker it
        // exposes is the one configured below. Other screens get a standalone
        // DateTimePickerFragment.
        val dialog = if (largeScreen) {
            DateTimePickerContainer()
        } else {
            null
        }

        val picker = dialog?.getPicker() ?: DateTimePickerFragment()

        picker.setSelectionListener(selectionListener)
        picker.setDismissListener(dismissListener)
        // Null arguments are skipped, so the picker keeps its own defaults for those settings.
        if (initialTime != null) picker.setInitialTime(initialTime)
        if (minTime != null) picker.setMinTime(minTime)
        if (maxTime != null) picker.setMaxTime(maxTime)
        if (rangeRestriction != null) picker.setRangeRestriction(rangeRestriction)
        if (mode != null) picker.setMode(mode)

        // The dialog and the full-screen fragment are both registered under the shared tag. Only
        // the full-screen form is added to the back stack, so back removes it.
        if (largeScreen) {
            dialog?.show(fragmentManager, DATE_TIME_PICKER_TAG)
        } else {
            fragmentManager.beginTransaction()
                .replace(R.id.fullScreenFragmentContainer, picker, DATE_TIME_PICKER_TAG)
                .addToBackStack(null)
                .commit()
        }

    }

    // helper function to navigate to location settings screen
    fun openLocationSettings(context: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
            // Android requires it when starting an activity from such a context.
            context.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            // No activity handles this settings screen; nothing is opened
        }
    }

    /**
     * Opens the security settings screen.
     */
    fun openSecuritySettings(context: Context) {
        try {
            // Uses the same new-task flag and the same silent handling of a missing settings
            // activity as the location settings call.
            context.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            // No activity handles this settings screen; nothing is opened
        }
    }

    fun showSimpleFragment(fragmentManager: FragmentManager) {
        val fragment = FilterViewsFragment()
        // Replaces the root container with a new FilterViewsFragment and adds the change to the
        // back stack.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_root_layout, fragment)
            .addToBackStack(null)
            .commit()
    }


    fun showFolder(id: String, fragmentManager: FragmentManager, afterSearch: Boolean) {
        val args = Bundle()
        args.putString("FOLDER_ID", id)
        args.putBoolean("AFTER_SEARCH", afterSearch)
        val subFolderFragment = ItemsListFragment()
        subFolderFragment.arguments = args

        // The four animations are the enter and exit animations, then the pop-enter and pop-exit
        // animations used when back reverses the change. The back-stack entry is named by the
        // folder id unless afterSearch, so popBackStack with that id can return to this level.
        fragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_bottom,
                R.anim.slide_out_top,
                R.anim.slide_in_top,
                R.anim.slide_out_bottom
            )
            .replace(R.id.fragment_container_root_layout, subFolderFragment)
            .addToBackStack(if (afterSearch) null else id)
            .commit()
    }

    //Open Map Activity
    @JvmStatic
    fun openMapActivity(
        activity: FragmentActivity,
        selectedCamera: String? = null,
        openedFromScreen: String? = null
    ) {

        val intent = Intent(activity, MapActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an existing MapActivity in the task has the activities
        // above it closed and receives this intent, instead of a new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Null extras are left out of the intent rather than stored as nulls.
        selectedCamera?.let { intent.putExtra("SelectedCamera", it) }
        openedFromScreen?.let { intent.putExtra("OpenedFromScreen", it) }
        activity.startActivity(intent)
    }

    fun showCameraListFragment(
        fragmentManager: FragmentManager,
        camerasList: ArrayList<CameraModels.CameraItem>,
        listener: CameraListFragment.CameraListListener?, forceNotShowAllCamerasOption: Boolean
    ) {
        // The fragment gets the list, manager and listener through its constructor, and it is
        // placed in the map fragment container with a back-stack entry.
        val cameraListFragment =
            CameraListFragment(camerasList, fragmentManager, listener, forceNotShowAllCamerasOption)
        fragmentManager.beginTransaction()
            .replace(R.id.map_fragment_container, cameraListFragment)
            .addToBackStack(null)
            .commit()
    }

    fun showHelpFragment(fragmentManager: FragmentManager) {
        // Despite the method name, this shows a SearchFragment in the root container.
        val searchFragment = SearchFragment()
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_root_layout, searchFragment)
            .addToBackStack(null)
            .commit()
    }

    fun showOptionsDialog(fragmentManager: FragmentManager, activity: FragmentActivity) {
        // Uses the same drawer test as the bookmarks filter. The drawer case shows a
        // non-cancelable dialog without a tag, and the other case replaces the full-screen
        // container with user info.
        if (activity is MainSpinnerActivity && activity.hasDrawerLayout()) {
            val fragment: DialogFragment = HiddenToolbarDialog()
            fragment.isCancelable = false
            fragment.show(fragmentManager, null)
        } else {
            val userInfoFragment = UserInfoFragment()
            fragmentManager.beginTransaction()
                .replace(R.id.fullScreenFragmentContainer, userInfoFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    fun openCameraItem(id: String, session: MainApplication.ConnectionSession?, activity: FragmentActivity) {
        // Returns when the session is null or no view has this id. A match that is not a CameraGroup
        // throws ClassCastException.
        val group = session?.views?.find { it.id == id } as CameraModels.CameraGroup? ?: return
        // A group counted as one camera opens its first item in full screen with the default count
        // and position.
        if (group.count == 1) {
            val cameraId = group.items[0].id
            openFullScreenCamera(cameraId, session, activity)
        } else {
            // In a drawer activity the drawer closes and the main drawer content is replaced
            // without a back-stack entry, so back does not return to the previous content.
            if (activity is MainSpinnerActivity && activity.hasDrawerLayout()) {
                activity.closeDrawer()
                val fragment =
                    CanvasGridFragment(group.name, group.id, group.count)
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.mainDrawerActivityContent,
                        fragment,
                        "CanvasGridFragment"
                    ).commit()
            } else {
                // Otherwise the group's name, id and count go to CanvasSpinnerActivity as a
                // ViewDataItem under the "Item" extra, with its second field null.
                val item = ViewDataItem(
                    group.name,
                    null,
                    group.id,
                    group.count
                )
                val newIntent = Intent(activity, CanvasSpinnerActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("Item", item)
                activity.startActivity(newIntent)
            }
        }
    }
}
