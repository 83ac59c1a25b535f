/*
 * Wraps one DateTimePickerFragment as the dialog's inner fragment, hides the dialog toolbar, and
 * exposes that same instance so callers can configure it.
 */
package app.userinfo

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

class DateTimePickerContainer : BaseDialogFragment() {

    private val pickerFragment = DateTimePickerFragment()

    override fun createInnerFragment(): Fragment = pickerFragment

    override fun setupToolbar(toolbar: Toolbar) {
        toolbar.visibility = View.GONE
    }

    fun getPicker() = pickerFragment

}
