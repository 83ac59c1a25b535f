/*
 * A spinner that remembers the last position passed to setSelection and can re-apply its adapter
 * and that position through refresh. configure stores the adapter and listener, sets the drop-down
 * layout, and then refreshes.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.siemens.siveillancevms.R

class FilterSpinner(context: Context, attributeSet: AttributeSet) : AppCompatSpinner(context, attributeSet) {
    var arrayAdapter: ArrayAdapter<String>? = null
    var itemSelectedListener: AdapterView.OnItemSelectedListener? = null
    /**
     * This starts at 0, so the first refresh selects the first entry.
     */
    var lastSelectedTypePosition = 0

    override fun setSelection(position: Int) {
        super.setSelection(position)
        lastSelectedTypePosition = position
    }

    fun refresh() {
        adapter = arrayAdapter

        // Toggle the listener; when it ends up detached, reattach it after the selection is applied
        onItemSelectedListener = if (onItemSelectedListener == null) itemSelectedListener else null
        // If the listener was attached on entry, this selection runs with it detached and it is
        // reattached on a later pass of the message loop. If the listener was null on entry, it is
        // attached first and sees this selection.
        setSelection(lastSelectedTypePosition)
        if (onItemSelectedListener == null) {
            post { onItemSelectedListener = itemSelectedListener }
        }
    }

    fun configure(aListener: AdapterView.OnItemSelectedListener, adapter: ArrayAdapter<String>) {
        arrayAdapter = adapter
        itemSelectedListener = aListener

        arrayAdapter?.setDropDownViewResource(R.layout.spinner_drop_down_view)
        refresh()
    }
}
