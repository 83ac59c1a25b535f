/*
 * A spinner that tells a listener just before it handles a click, and that reports a repeated
 * selection of the same position to its item-selected listener.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class CustomSpinner(context: Context, attrs: AttributeSet?) :
    AppCompatSpinner(context, attrs) {

    interface OnPerformClickListener {
        fun onPerformClick()
    }

    var performClickListener: OnPerformClickListener? = null

    private var lastPosition = 0

    override fun performClick(): Boolean {
        performClickListener?.onPerformClick()
        return super.performClick()
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
        // Calls onItemSelected directly when the position after the call equals the last one set
        // here; lastPosition tracks only calls made through this method.
        if (lastPosition == selectedItemPosition) {
            val listener = onItemSelectedListener
            listener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
        lastPosition = position
    }
}
