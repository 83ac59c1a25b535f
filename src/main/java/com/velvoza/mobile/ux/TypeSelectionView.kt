/*
 * A radio group that picks between a basic and an Active Directory user type, exchanged with
 * callers as the strings "Basic" and "ActiveDirectory". Either constructor inflates the layout and
 * hooks the group. Each change of the checked button is passed to the listener as the mapped type
 * string.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.siemens.siveillancevms.R

class TypeSelectionView : ConstraintLayout {

    private lateinit var rootView: View
    private lateinit var radioGroup: RadioGroup
    private var listener: UserTypeListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        rootView = View.inflate(context, R.layout.type_selection_layout, this)
        radioGroup = rootView.findViewById(R.id.radio_group)

        // The listener is read when the event fires, so setListener may be called after inflation.
        radioGroup.setOnCheckedChangeListener { _, _ ->
            listener?.onUserTypeChanged(getSelectedUserType())
        }
    }

    /**
     * With no checked button (id -1) or an unknown id this falls back to "Basic", so only the two
     * known strings are ever returned.
     */
    fun getSelectedUserType(): String {
        return when (radioGroup.checkedRadioButtonId) {
            R.id.radio_basic_user -> "Basic"
            R.id.radio_windows_user -> "ActiveDirectory"
            else -> "Basic"
        }
    }

    /**
     * Uses the same fallback as getSelectedUserType but returns the localized label.
     */
    fun getSelectedUserTypeLabel(): String {
        return when (radioGroup.checkedRadioButtonId) {
            R.id.radio_basic_user -> resources.getString(R.string.basic_user_text)
            R.id.radio_windows_user -> resources.getString(R.string.windows_user_text)
            else -> resources.getString(R.string.basic_user_text)
        }
    }

    /**
     * Any other string leaves the current selection unchanged. When the selection does change,
     * RadioGroup.check fires the change listener, so a set listener also hears these programmatic
     * changes.
     */
    fun setUserType(userType: String) {
        val isBasicUser = userType == "Basic"
        val isWindowsUser = userType == "ActiveDirectory"

        if (isWindowsUser) {
            radioGroup.check(R.id.radio_windows_user)
        } else if (isBasicUser) {
            radioGroup.check(R.id.radio_basic_user)
        }
    }

    fun setListener(userTypeListener: UserTypeListener?) {
        this.listener = userTypeListener
    }

    interface UserTypeListener {
        fun onUserTypeChanged(userType: String)
    }

}
