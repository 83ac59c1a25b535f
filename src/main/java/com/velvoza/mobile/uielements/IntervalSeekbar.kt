/*
 * A LinearLayout that pairs a row of text labels with a SeekBar whose progress is an index into a
 * list of interval strings. The child views are inflated in onFinishInflate, so this view must
 * come from XML inside an Activity. setIntervals adds the labels and sets the SeekBar range.
 * setListener wires the SeekBar callbacks, which report the string at the current index.
 */
package com.velvoza.mobile.uielements

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.siemens.siveillancevms.R

class IntervalSeekbar(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    /**
     * Set by setIntervals. setProgress and the progress callback read it, so setIntervals must
     * come first.
     */
    private lateinit var intervalList: List<String>
    private var listener: OnIntervalSelectedListener? = null

    private lateinit var layout: LinearLayout
    private lateinit var bar: SeekBar

    val viewCache = mutableMapOf<Int, View>()

    interface OnIntervalSelectedListener {
        fun onIntervalSelected(value: String)
    }

    /**
     * The cast fails if the context is not an Activity.
     */
    private val activity get() = context as Activity

    /**
     * A weight of 1 on every label gives each one an equal share of the space left over in the
     * row.
     */
    private fun applyEqualWeight(child: View) {
        child.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            weight = 1f
        }

    }

    private fun createLabel(interval: String): TextView {
        return (LayoutInflater.from(context).inflate(R.layout.seekbar_with_intervals_labels, null)
            .findViewById<View>(R.id.textViewInterval) as TextView).apply {
                // Gives each label its own id instead of the id from the template.
                id = View.generateViewId()
                text = interval
            }
    }

    private fun alignFirstLabel() {
        (layout.getChildAt(0) as TextView).gravity = Gravity.START
    }

    private fun alignLastLabel() {
        (layout.getChildAt(layout.childCount - 1) as TextView).gravity = Gravity.END
    }

    /**
     * Covers indices 1 to childCount - 2. With four labels that is 1 and 2; with two labels there
     * are none.
     */
    private fun centerMiddleLabels() {
        val params = LayoutParams(3, 8).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }

        for (i in 1 until layout.childCount - 1) {
            (layout.getChildAt(i) as TextView).gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * With a single label, the first and last are the same view, so the final call leaves it at
     * END.
     */
    private fun applyLabelGravity() {
        alignFirstLabel()
        centerMiddleLabels()
        alignLastLabel()
    }

    /**
     * Labels are added only while the row is empty, so later calls keep the labels that already
     * exist.
     */
    private fun populateLabels(items: List<String>) {
        if (layout.childCount == 0) {
            items.forEach {
                val view = createLabel(it).apply {
                    applyEqualWeight(this)
                }
                layout.addView(view)
            }
        }
    }

    /**
     * Integer thumb offset. Example: width 220 with 10 px padding on each side gives a 200 px
     * track, so progress 1 of max 4 gives 200*1/4 + 10 = 60.
     */
    private fun getThumbX(seekBar: SeekBar): Int {
        if (seekBar.max == 0) return seekBar.paddingLeft
        return (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) *
                seekBar.progress / seekBar.max + seekBar.paddingLeft
    }

    private fun attachSeekBarListener() {
        var startPosition = 0
        var stopPosition = 0

        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for programmatic changes too, including setProgress and the tap step below.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                listener?.onIntervalSelected(intervalList[progress])
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                startPosition = getThumbX(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                stopPosition = getThumbX(seekBar)
                // A tap without dragging steps to the neighbouring interval
                if (startPosition == stopPosition) {
                    // At max it steps back: with max 3, progress 3 becomes 2, while progress 1
                    // becomes 2.
                    seekBar.progress = if (seekBar.progress == seekBar.max) seekBar.progress - 1
                    else seekBar.progress + 1
                }
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val view = activity.layoutInflater.inflate(R.layout.interval_seekbar, this)
        layout = view.findViewById(R.id.intervals)
        bar = view.findViewById(R.id.seekbar)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) applyLabelGravity()
    }

    override fun setEnabled(enabled: Boolean) {
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i)?.isEnabled = enabled
        }
        bar.isEnabled = enabled
        bar.isClickable = enabled
        super.setEnabled(enabled)
    }

    fun setIntervals(intervals: List<String>) {
        if (intervals.isEmpty()) throw RuntimeException("Interval list must not be empty")

        intervalList = intervals
        populateLabels(intervals)

        // Five intervals give max 4, so progress 0..4 indexes the list directly.
        bar.max = intervals.size - 1
    }

    fun setListener(listener: OnIntervalSelectedListener) {
        // Replaces any earlier SeekBar listener, so repeated calls do not stack.
        attachSeekBarListener()
        this.listener = listener
    }

    /**
     * Matches ignoring case, and the last match wins. With no match the index is 0.
     */
    fun setProgress(option: String) {
        var selectedIndex = 0
        intervalList.forEachIndexed { index, interval ->
            if (interval.equals(option, ignoreCase = true)) selectedIndex = index
        }
        bar.progress = selectedIndex
    }

}
