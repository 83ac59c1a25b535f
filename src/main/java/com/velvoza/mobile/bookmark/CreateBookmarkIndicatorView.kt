/*
 * Shows the outcome of saving a bookmark on a circular progress indicator: a spinning ring while
 * saving, and a full ring with a success or failure background and colour afterwards. setState
 * stores the state and redraws. Construction inflates the layout and draws the first state, which
 * is SAVING_STATE. Child lookups go through findCachedView, which stores each view once it is
 * found.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.siemens.siveillancevms.R
import alarmfilter.ViewIds

class CreateBookmarkIndicatorView : ConstraintLayout {
    private val viewCache = mutableMapOf<Int, View?>()

    enum class IndicatorState {
        SAVING_STATE,
        SUCCESS_STATE,
        FAIL_STATE
    }

    /**
     * The private setter leaves setState as the only way to change the state, so every change is
     * redrawn.
     */
    var currentState = IndicatorState.SAVING_STATE
        private set

    /**
     * The init block runs after the superclass constructor, so context is ready for inflation.
     */
    init {
        initView()
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set)

    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i)

    fun setState(state: IndicatorState) {
        currentState = state
        updateIndicator()
    }

    private fun initView() {
        inflate(context, R.layout.create_bookmark_indicator_view_layout, this)
        updateIndicator()
    }

    private fun updateIndicator() {
        when (currentState) {
            IndicatorState.SAVING_STATE -> {
                val indicator = findCachedView(ViewIds.progressIndicator) as CircularProgressIndicator
                indicator.background = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_indicator)
                // Indeterminate mode makes the ring spin without showing any progress value.
                indicator.isIndeterminate = true
                indicator.setIndicatorColor(ContextCompat.getColor(context, R.color.progress_color))
            }
            IndicatorState.SUCCESS_STATE -> {
                val indicator = findCachedView(ViewIds.progressIndicator) as CircularProgressIndicator
                indicator.background = ContextCompat.getDrawable(context, R.drawable.ic_indicator_success)
                indicator.isIndeterminate = false
                // Setting progress to 100 in determinate mode draws the ring as complete.
                indicator.progress = 100
                indicator.setIndicatorColor(ContextCompat.getColor(context, R.color.success_operation))
            }
            else -> {
                val indicator = findCachedView(ViewIds.progressIndicator) as CircularProgressIndicator
                indicator.background = ContextCompat.getDrawable(context, R.drawable.ic_indicator_failure)
                indicator.isIndeterminate = false
                indicator.progress = 100
                indicator.setIndicatorColor(ContextCompat.getColor(context, R.color.failure_operation))
            }
        }
    }

    /**
     * A null result is never stored, so a view that appears later is still found on the next call.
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

    companion object
}
