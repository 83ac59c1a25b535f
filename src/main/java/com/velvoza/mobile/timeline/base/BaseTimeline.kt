/*
 * Abstract timeline view that places times horizontally around a center time, scaled by upi units
 * per inch using the display's xdpi. Touches pass through a listener that tracks press state, then
 * into scale and gesture detectors whose listeners share these internal fields. Seeks report
 * realTime through seekToTimeListener, and SeekHandler debounces them: drags schedule a delayed
 * seek, while a release or a finished fling seeks at once.
 */
package com.velvoza.mobile.timeline.base

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Scroller
import listeners.SeekToTimeListener
import listeners.TimelineGestureCallback
import listeners.TimelineSwipeListener
import kotlin.math.max
import kotlin.math.min

/**
 * Base class for any timeline implementation
 */
abstract class BaseTimeline : View {

    // Timeline attributes
    internal val scroller: Scroller
    /**
     * Current zoom, kept between minUnitsPerInch (120) and maxUnitsPerInch (36000) by
     * setTimelineUnits and the scale listener.
     */
    internal var upi = 2400.0
    internal val maxUnitsPerInch = 120.0 * 300.0
    internal val minUnitsPerInch = 120.0

    internal val seekHandler = SeekHandler()

    internal var loop = false
    internal var scrollable = true
    internal var timelineStartTime = 0L
    internal var timelineEndTime = java.lang.Long.MAX_VALUE
    internal var timelineCurrentTime = 50000L
    internal var realTime = 50000L

    // UI attributes
    internal val paint = Paint()
    internal val rectF = RectF()

    var seekToTimeListener: SeekToTimeListener? = null

    private val innerWidth: Int
        get() = width - paddingStart - paddingEnd

    internal var scrolling = false

    private val gestureDetector: GestureDetector
    private val scaleDetector: ScaleGestureDetector
    internal var scrolled = false
    var onSwipeListener: TimelineSwipeListener? = null
    var gestureListener: TimelineGestureCallback? = null

    internal var tapEnabled = true

    /**
     * Last touch event; a cancel is replayed on it when a multi-touch gesture begins.
     */
    private lateinit var lastEvent: MotionEvent
    private var multiTouch = false

    val currentTime: Long
        get() = realTime

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        // The lambda returns View's own onTouchEvent result, and Android calls the override below
        // only when the listener returns false. On release, a drag's pending seek is sent at once
        // and the flags are reset for the next touch.
        setOnTouchListener { _: View?, event: MotionEvent ->
            if (scrollable) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    scrolling = true
                    gestureListener?.onTouchDown()
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    scrolling = false
                    if (tapEnabled) handleRelease(event)
                    tapEnabled = true
                    if (scrolled) seekHandler.cancelAndSeek(this)
                    scrolled = false
                    gestureListener?.onTouchUp()
                }
            }
            super.onTouchEvent(event)
        }
        scroller = Scroller(ctx, null, true)
        gestureDetector = GestureDetector(context, TimelineGestureListener(this)).apply {
            setIsLongpressEnabled(false)
        }
        scaleDetector = ScaleGestureDetector(context, TimelineScaleListener(this))
    }

    private fun seekToRealTime() {
        seekToTimeListener?.seekTo(realTime)
    }

    abstract fun scrollToTime(time: Long, jump: Boolean = false)

    abstract fun jumpToTime(time: Long)

    private fun timeDeltaToPixels(timeDelta: Long): Double {
        return timeDelta * context.resources.displayMetrics.xdpi / upi
    }

    fun timeToX(time: Long): Double {
        // Center of the padded area plus the scaled offset: at xdpi 400 and upi 2400, a time 6000
        // past the center lands 6000 * 400 / 2400 = 1000 px right of center. innerWidth / 2 is
        // integer division.
        return (innerWidth / 2 + paddingLeft
            + timeDeltaToPixels(time - timelineCurrentTime))
    }

    fun pixelsToTime(pixelDelta: Long): Double {
        // Inverse of timeDeltaToPixels: 200 px at xdpi 400 and upi 2400 is 200 / 400 * 2400 =
        // 1200.
        return pixelDelta / context.resources.displayMetrics.xdpi * upi
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (event.pointerCount == 1) {
            // When leaving multitouch mode, restart the gesture with a down event
            if (multiTouch && event.action != MotionEvent.ACTION_DOWN) {
                // Rewriting the event as a down sends the detector through onDown again,
                // restarting the drag from the remaining finger and the current time.
                event.action = MotionEvent.ACTION_DOWN
                gestureDetector.onTouchEvent(event)
            }
            gestureDetector.onTouchEvent(event)
        } else {
            if (!multiTouch) { // When entering multitouch mode, abort scroll etc
                // A cancel on the previous event ends any scroll the detector was tracking before
                // the second finger landed.
                lastEvent.action = MotionEvent.ACTION_CANCEL
                gestureDetector.onTouchEvent(lastEvent)
            }
        }
        lastEvent = event
        multiTouch = event.pointerCount != 1
        return true
    }

    abstract fun handleRelease(event: MotionEvent)

    /**
     * Sets the units per inch, clamped between the minimum and maximum.
     * @param setToUnitsPerInch - the requested value.
     */
    protected fun setTimelineUnits(setToUnitsPerInch: Double) {
        // For example, 50 becomes 120 and 100000 becomes 36000.
        upi = min(setToUnitsPerInch, maxUnitsPerInch)
        upi = max(upi, minUnitsPerInch)
    }

    class SeekHandler : Handler() {

        private val SEEK_MSG = 1
        private val SEEK_DELAY = 500L

        private fun hasPendingSeek(): Boolean = hasMessages(SEEK_MSG)

        private fun postSeekDelayed(runnable: Runnable): Boolean {
            // Tagging the message with SEEK_MSG lets hasMessages and removeMessages find it.
            val seekRunnable = Message.obtain(this, runnable)
            seekRunnable.what = SEEK_MSG
            return sendMessageDelayed(seekRunnable, SEEK_DELAY)
        }

        private fun runSeek(timeline: BaseTimeline?) {
            timeline?.seekToRealTime()
        }

        fun scheduleSeek(timeline: BaseTimeline?) {
            // Only one seek is pending at a time. It fires 500 ms after the first call of a burst,
            // not the last, and sends whatever realTime is at that moment.
            if (hasPendingSeek()) {
                return
            }
            postSeekDelayed { runSeek(timeline) }
        }

        fun cancelAndSeek(timeline: BaseTimeline?) {
            if (hasPendingSeek()) removeMessages(SEEK_MSG)
            timeline?.seekToRealTime()
        }
    }
}
