/*
 * Builds a compound row from an inflated layout with a label, a date-time text and a button. Child
 * views are found through findCachedView, and click listeners go to the inner button.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import alarmfilter.ViewIds
import com.siemens.siveillancevms.R
import java.text.DateFormat

class BookmarkTimeView : LinearLayout {
    private val viewCache = mutableMapOf<Int, View?>()

    private val dateFormat: DateFormat =
        android.text.format.DateFormat.getDateFormat(context)
    private val timeFormat: DateFormat = DateFormat.getTimeInstance()

    /**
     * The setter formats the millisecond value with the locale date format and the default time
     * format, joined by " - ". It writes the text before storing the field, so a failed cast
     * leaves the old value in place.
     */
    var time: Long = 0
        set(value) {
            val dateTimeText = "${dateFormat.format(value)} - ${timeFormat.format(value)}"
            val timeText = findCachedView(ViewIds.timeText) as TextView
            timeText.text = dateTimeText
            field = value
        }

    init {
        inflate(context, R.layout.bookmark_time_view_layout, this)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, i: Int) : super(ctx, attrs, i)

    /**
     * The listener is set only on the inner button, not on this layout.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        val button = findCachedView(ViewIds.timeButton) as Button
        button.setOnClickListener(l)
    }

    fun setLabel(label: String?) {
        val textView = findCachedView(ViewIds.labelText) as TextView
        textView.text = label
    }

    /**
     * The TextView textSize setter reads the value in scaled pixels.
     */
    fun setLabelTextSize(sizeInSp: Float) {
        val textView = findCachedView(ViewIds.labelText) as TextView
        textView.textSize = sizeInSp
    }

    fun setTimeTextSize(sizeInSp: Float) {
        val textView = findCachedView(ViewIds.timeText) as TextView
        textView.textSize = sizeInSp
    }

    /**
     * Only views that are found are stored, so an id with no view is looked up again on every
     * call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
