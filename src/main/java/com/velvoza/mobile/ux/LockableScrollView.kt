package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A ScrollView whose scrolling can be switched off.
 */
class LockableScrollView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet) :
    ScrollView(ctx, attrs) {

    /**
     * Whether scrolling is allowed; enabled by default.
     */
    private var scrollingEnabled = true

    /**
     * Takes effect on the next event. A drag already in progress keeps receiving moves, because
     * onTouchEvent checks only ACTION_DOWN.
     */
    fun setScrollingEnabled(value: Boolean) {
        Log.d("BOP", "scroll status -" + value)
        scrollingEnabled = value
    }


    /**
     * Does not intercept touches while scrolling is disabled.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) =
        if (!scrollingEnabled) false else super.onInterceptTouchEvent(ev)

    /**
     * Ignores a down event while scrolling is disabled.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) =
        if (ev.action == MotionEvent.ACTION_DOWN && !scrollingEnabled) {
            // This is always false here, so the down event is not consumed and the rest of that
            // gesture is not delivered to this view.
            scrollingEnabled
        } else super.onTouchEvent(ev)

}
