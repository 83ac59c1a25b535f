/*
 * Shows UserInfoFragment in the base dialog with its toolbar hidden. It keeps its own view cache,
 * which replaces the base lookup and is cleared whenever the view is destroyed.
 */
package app.userinfo

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

class HiddenToolbarDialog : BaseDialogFragment() {

    private val viewCache = mutableMapOf<Int, View>()

    override fun createInnerFragment(): Fragment? {
        return UserInfoFragment()
    }

    override fun setupToolbar(toolbar: Toolbar) {
        toolbar.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }
}
