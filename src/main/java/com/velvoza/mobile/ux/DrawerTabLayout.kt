/*
 * A TabLayout that keeps the nearest enclosing DrawerLayout locked open while a finger is down on
 * it, and unlocks the drawer again on up or cancel. onInterceptTouchEvent and onTouchEvent both
 * pass the action to handleTouchAction. The drawerLocked flag keeps a gesture seen by both paths
 * to one setDrawerLockMode call. The ancestor search runs once, on first use, and its result is
 * kept even when it is null.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout

class DrawerTabLayout @JvmOverloads constructor(
    context : Context,
    attrs: AttributeSet
) : TabLayout(context, attrs) {

    // Nearest enclosing DrawerLayout, if any
    private val drawerHolder: DrawerLayout? by lazy {
        var current = parent
        while (current != null && current !is DrawerLayout) {
            current = current.parent
        }
        // The loop ends either at a DrawerLayout or at null, so this cast cannot fail.
        current as DrawerLayout?
    }
    private var drawerLocked = false
    /**
     * The action is null when the event is null; any other action, such as ACTION_MOVE, leaves the
     * lock state as it is.
     */
    private fun handleTouchAction(action: Int?) {
        when (action) {
            MotionEvent.ACTION_DOWN   -> lockDrawer()
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP     -> unlockDrawer()
            else                      -> return
        }
    }

    private fun getDrawer(): DrawerLayout? { return drawerHolder }

    private fun lockDrawer() {
        if(!drawerLocked) {
            getDrawer()?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            drawerLocked = true
        }
    }

    private fun unlockDrawer() {
        if(drawerLocked) {
            getDrawer()?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerLocked = false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        handleTouchAction(event?.action)
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        handleTouchAction(event?.action)
        return super.onTouchEvent(event)
    }
}
