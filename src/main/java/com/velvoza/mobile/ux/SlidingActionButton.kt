/*
 * A floating action button that slides down out of view while an attached list scrolls toward
 * later items and slides back when it scrolls back. Scroll callbacks from the ScrollableListView
 * given to setSlidingHandler drive slideIn and slideOut. These animate translationY and also
 * toggle the list's scroll flag, so the button's visibility and that flag change together. isShown
 * stops an animation from restarting for a state already reached.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AbsListView
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import alarmfilter.StyleableIds
import app.ui.ScrollableListView

class SlidingActionButton : FloatingActionButton, AbsListView.OnScrollListener {

    private val interpolator = AccelerateDecelerateInterpolator()
    private val animDuration: Long = 200
    private var slideEnabled: Boolean = true
    private var isShown: Boolean = true
    private var slidingHidden: Boolean = false
    private var slidingHandler: ScrollableListView? = null
    private var lastFirstVisibleItem: Int = 0
    private var scrollState: Int = 0
    /**
     * The slide-out distance is computed once, on first use, from BottomSpaceSupplier.
     */
    private val translationValue:Number by lazy {
        BottomSpaceSupplier(this).invoke()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, StyleableIds.SlidingActionButton)
        // Index 0 of the styleable; when false the button never slides out, though slideIn still
        // works. Defaults to true.
        slideEnabled = a.getBoolean(0, true)
        a.recycle()
    }

    private fun slideIn() {
        if (isShown) return
        isShown = true
        ViewCompat.animate(this).setInterpolator(interpolator).setDuration(animDuration).translationY(0f)
        slidingHandler?.setScrollEnabled(true)
    }

    private fun slideOut() {
        if (isShown.not() || slideEnabled.not()) return
        isShown = false
        ViewCompat.animate(this).setInterpolator(interpolator).setDuration(animDuration).translationY(translationValue.toFloat())
        slidingHandler?.setScrollEnabled(false)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (slidingHidden) return
        // While idle and past the first item, callbacks only resync the stored position without
        // moving the button; at item 0 the comparison still runs, so the button can reappear at
        // the top.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItem > 0) {
            lastFirstVisibleItem = firstVisibleItem
            return
        }
        // Example: first visible item going from 3 to 5 slides out, 5 to 4 slides in, and an
        // unchanged value does nothing.
        if (firstVisibleItem > lastFirstVisibleItem) {
            slideOut()
        } else if (firstVisibleItem < lastFirstVisibleItem) {
            slideIn()
        }
        lastFirstVisibleItem = firstVisibleItem
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        this.scrollState = scrollState
    }

    fun setSlidingHandler(handler: ScrollableListView?) {
        slidingHandler?.removeScrollListener(this)
        slidingHandler = handler
        // A null handler counts as refreshing, so the button hides and no listener is attached.
        slidingHidden = slidingHandler?.isRefreshing() ?: true
        if (slidingHidden) {
            slideOut()
            return
        }
        slidingHandler?.addScrollListener(this)

        lastFirstVisibleItem = slidingHandler?.scrollPosition ?: 0
        // At the top of the list scrolling is re-enabled, which makes the next line slide the
        // button in.
        if (lastFirstVisibleItem == 0) slidingHandler?.setScrollEnabled(true)
        if (slidingHandler?.isScrollEnabled() == true) slideIn() else slideOut()
    }
}
