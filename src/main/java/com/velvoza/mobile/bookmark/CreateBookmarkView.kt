/*
 * Shows a create-bookmark button that is replaced by a progress bar while saving and gets a
 * different background when rights are lacking. setState stores the state and updates both child
 * views. setEnabled passes the enabled flag on to the button and dims it, and click listeners go
 * to the button rather than the layout. Child lookups go through findCachedView, which stores each
 * view once it is found.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.siemens.siveillancevms.R
import alarmfilter.ViewIds

class CreateBookmarkView : ConstraintLayout {
    private val viewCache = mutableMapOf<Int, View?>()

    enum class ViewState {
        ENABLED_STATE,
        SAVING_STATE,
        INSUFFICIENT_RIGHTS_STATE
    }

    var currentState = ViewState.ENABLED_STATE
        private set

    init {
        initView()
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set)

    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i)

    fun setState(state: ViewState) {
        currentState = state
        updateButtonState()
    }

    private fun initView() {
       inflate(context, R.layout.create_bookmark_view_layout, this)
        updateButtonState()
    }

    /**
     * The enabled branch and the insufficient-rights branch set the visibility of both children,
     * so either one fully undoes the saving state. The saving branch leaves the button background
     * as it was.
     */
    private fun updateButtonState() {
        when (currentState) {
            ViewState.ENABLED_STATE -> {
                val createBookmarkBtn = findCachedView(ViewIds.createBookmarkButton) as Button
                createBookmarkBtn.background = ContextCompat.getDrawable(context, R.drawable.ic_create_bookmark)
                (findCachedView(ViewIds.progressIndicator) as ProgressBar).visibility = View.GONE
                createBookmarkBtn.visibility = View.VISIBLE
            }
            ViewState.SAVING_STATE -> {
                val createBookmarkBtn = findCachedView(ViewIds.createBookmarkButton) as Button
                createBookmarkBtn.visibility = View.GONE
                val indicator: ProgressBar = findCachedView(ViewIds.progressIndicator) as ProgressBar
                indicator.visibility = View.VISIBLE
            }
            else -> {
                val createBookmarkBtn = findCachedView(ViewIds.createBookmarkButton) as Button
                createBookmarkBtn.background = ContextCompat.getDrawable(context, R.drawable.ic_create_bookmark_unauthorized)
                (findCachedView(ViewIds.progressIndicator) as ProgressBar).visibility = View.GONE
                createBookmarkBtn.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reads isEnabled after super, so the button follows the layout. For example,
     * setEnabled(false) disables the button and draws it at half opacity.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val createBookmarkBtn = findCachedView(ViewIds.createBookmarkButton) as Button
        createBookmarkBtn.isEnabled = isEnabled
        createBookmarkBtn.alpha = if (isEnabled) 1F else 0.5F
    }

    /**
     * The listener goes to the button only, so a click outside the button triggers nothing.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        val createBookmarkBtn = findCachedView(ViewIds.createBookmarkButton) as Button
        createBookmarkBtn.setOnClickListener(l)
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
