/*
 * A frame that inflates a layout named by its slideLayout attribute and turns touches on the video
 * area into tap and horizontal swipe callbacks. dispatchTouchEvent first lets the video container
 * handle the event. Otherwise it tests whether the touch lies on that container's area, shifted by
 * the scroller offset and, on large screens with sliding enabled, by the toolbar height. It
 * records the down position and classifies the up as a tap or a swipe. Events it does not claim go
 * on to normal dispatch, and the frame itself never consumes touches.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import com.siemens.siveillancevms.R
import kotlin.math.abs
import app.navigation.ScreenUtils
import alarmfilter.StyleableIds

class VideoOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface SwipeListener {
        fun onSwipe(moveForward: Boolean)
        fun onTopTap()
    }

    private val layout: ConstraintLayout
    private val slideContainer: View
    private val videoContainer: View
    private val scroller: ScrollView
    private var startX: Float? = null
    private var touchListener: SwipeListener? = null
    private var startY: Float? = null
    private var startScrollY: Int? = null
    private val slideEnabled: Boolean


    init {
        val a = context.obtainStyledAttributes(attrs, StyleableIds.VideoOverlayView)

        val slideLayout = a.getResourceId(R.styleable.VideoOverlayView_slideLayout, 0)
        slideEnabled = a.getBoolean(R.styleable.VideoOverlayView_slideEnabled, false)

        // The inflated layout must contain slideContainer, videoContainer and
        // videoOverlayScroller. It is inflated unattached and added explicitly below.
        layout = LayoutInflater.from(context).inflate(slideLayout, this, false) as ConstraintLayout
        a.recycle()

        slideContainer = layout.findViewById(R.id.slideContainer)
        videoContainer = layout.findViewById(R.id.videoContainer)
        scroller = layout.findViewById(R.id.videoOverlayScroller)

        addView(layout)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false keeps the frame from claiming touches itself; gestures are recognised in
        // dispatchTouchEvent instead.
        return false
    }

    private fun isTouchOnView(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.x > view.left && motionEvent.x < view.right) {
            var toolbarHeight = 0
            if (ScreenUtils.isLargeScreen(context) && slideEnabled) {
                toolbarHeight = getToolbarPixelHeight()
                // Touches on the action bar never count as on the view
                if (motionEvent.y < toolbarHeight) return false
            }
            // Example: top 300, scrollY 100 and toolbar 56 give a lower bound of 256; the bottom
            // edge is shifted the same way.
            return motionEvent.y > (view.top - scroller.scrollY) + toolbarHeight && motionEvent.y < (view.bottom - scroller.scrollY) + toolbarHeight
        }
        return false
    }

    private fun getToolbarPixelHeight(): Int {
        val typedValue = TypedValue()
        // Resolves the theme's actionBarSize to pixels, or 0 when the theme does not define it.
        return if (context.theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        } else {
            0
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val handled = videoContainer.dispatchTouchEvent(ev)
        if (handled) return handled
        if (isTouchOnView(videoContainer, ev)) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = ev.x
                    startY = ev.y
                    startScrollY = scroller.scrollY
                }

                MotionEvent.ACTION_UP -> {
                    if (startX != null && startY != null) {
                        val dx: Float = startX!! - ev.x
                        val dy: Float = startY!! - ev.y
                        // A tap counts only if the scroller did not move during the gesture;
                        // otherwise the swipe test below still runs.
                        if (isTap(startX!!, ev.x, startY!!, ev.y)) {
                            if (scroller.scrollY == startScrollY) {
                                touchListener?.onTopTap()
                                return true
                            }
                        }
                        // Example: down at x 400, up at 250 gives dx 150, above 100 and larger
                        // than any smaller |dy|, so a leftward finger move calls onSwipe(false); a
                        // rightward move gives a negative dx and onSwipe(true).
                        if (abs(dx) > abs(dy) && abs(dx) > 100) {
                            if (dx < 0) {
                                touchListener?.onSwipe(true)
                                return true
                            } else if (dx > 0) {
                                touchListener?.onSwipe(false)
                                return true
                            }
                        }
                    }
                }
            }
        } else {
            startX = null
            startY = null
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setViewTouchListener(listener: SwipeListener) {
        this.touchListener = listener
    }

    /**
     * Both axes may move up to 200 pixels, with exactly 200 still counting as a tap.
     */
    private fun isTap(startX: Float, endX: Float, startY: Float, endY: Float): Boolean {
        val diffX = abs(startX - endX)
        val diffY = abs(startY - endY)
        val tapThreshold = 200
        return !(diffX > tapThreshold || diffY > tapThreshold)
    }
}
