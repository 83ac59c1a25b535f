/*
 * A three-button row whose buttons stand for a bookmark's start, event and end times, in that
 * index order. Each button is labelled with its time over its date and has a matching icon.
 * Assigning one of the three time properties rewrites that button's label, and the selected
 * button's time can be read or written through getSelectedTime and setSelectedTime.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.siemens.siveillancevms.R
import java.text.DateFormat

class BookmarkTimesButtonsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                 defStyleAttr: Int = R.attr.buttonsLayoutStyle,
                                 defStyleRes: Int = R.style.BookmarkTimesButtonsLayoutDefaultStyle)
: ButtonsLayout(context, attrs, defStyleAttr, defStyleRes){

    /**
     * Defaults to 3, one button per time; the base class reads it through the overridden
     * getButtonsCount.
     */
    private var buttonsCount = 3

    private val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    private val timeFormat: DateFormat = DateFormat.getTimeInstance()

    var startTime: Long = 0
        set(value) {
            field = value
            refreshButtonText(0)
        }

    var eventTime: Long = 0
        set(value) {
            field = value
            refreshButtonText(1)
        }

    var endTime: Long = 0
        set(value) {
            field = value
            refreshButtonText(2)
        }

    private fun refreshButtonText(index: Int) {
        // Before the buttons exist, that is before first attachment to a window, nothing is
        // updated here; the label is built from the current value when the button is created.
        val buttonView = getButtonView(index) ?: return
        val viewHolder = buttonView.tag as ButtonLayoutViewHolder
        viewHolder.textView.text = getButtonText(index)
    }

    override fun getButtonText(index: Int): String {
        val time = when (index) {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> 0L
        }

        // Time, a line break, then the date; an index outside 0 to 2 formats 0L, the start of the
        // epoch.
        return "${timeFormat.format(time)}\n${dateFormat.format(time)}"
    }

    override fun getButtonsCount(): Int {
        return buttonsCount
    }

    fun getSelectedTime(): Long? {
        return when (selectedIndex) {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> null
        }
    }

    override fun getButtonIcon(index: Int): Drawable? {
        return when(index) {
            0 -> context.getDrawable(R.drawable.ic_bmk_start_time)
            1 -> context.getDrawable(R.drawable.ic_bmk_event_time)
            2 -> context.getDrawable(R.drawable.ic_bmk_end_time)
            else -> null
        }
    }

    override fun setButtonsCount(buttonsCount: Int) {
        this.buttonsCount = buttonsCount
    }

    /**
     * With no selection, or a selected index outside 0 to 2, the value is dropped.
     */
    fun setSelectedTime(l: Long) {
        when (selectedIndex) {
            0 -> startTime = l
            1 -> eventTime = l
            2 -> endTime = l
        }
    }
}
