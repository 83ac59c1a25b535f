package app.bookmarks.cameras

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import alarmfilter.ViewIds
import app.userinfo.BaseDialogFragment
import com.siemens.siveillancevms.R

/**
 * Hosts BookmarksFilterFragment and closes once the fragment reports a saved filter.
 */
open class BookmarksFilterDialog : BaseDialogFragment(),
    BookmarksFilterFragment.FilterResultListener {

    companion object {
        fun create(): BookmarksFilterDialog {
            return BookmarksFilterDialog()
        }
    }

    override fun createInnerFragment(): Fragment {
        return BookmarksFilterFragment.create()
    }

    override fun onBack() {
        // At getBackStackEntryCount() 1, the filter menu, close icon and title are set again.
        if (getChildFragmentManager().getBackStackEntryCount() == 1) {
            configureFilterToolbar()
        }
    }

    override fun setupToolbar(toolbar: Toolbar) {
        toolbar.setNavigationOnClickListener { v ->
            onCloseClick(v)
        }
    }

    override fun onFilterResult() {
        // Passes the result on to getTargetFragment() with the filter request code, then dismisses. Throws if
        // getTargetFragment() is null.
        val target = getTargetFragment()
        target!!.onActivityResult(
            BookmarksFilterFragment.FILTER_RESULT_REQUEST_CODE,
            Activity.RESULT_OK,
            null
        )
        dialog?.dismiss()
    }

    private fun onCloseClick(v: View) {
        // From getBackStackEntryCount() 2 upwards, popBackStack() is called instead of closing.
        if (getChildFragmentManager().getBackStackEntryCount() >= 2) {
            getChildFragmentManager().popBackStack()
        } else {
            dialog?.dismiss()
        }
    }

    private fun configureFilterToolbar() {
        val actionBar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        actionBar.inflateMenu(R.menu.filter_views_menu)
        actionBar.setNavigationIcon(R.drawable.close_white)
        actionBar.title = getString(R.string.filter_bookmarks_screen_title)
    }
}
