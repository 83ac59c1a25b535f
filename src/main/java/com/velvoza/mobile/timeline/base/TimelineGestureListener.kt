/*
 * Turns single-finger drags and flings into timeline moves through jumpToTime, and into seeks
 * through the timeline's SeekHandler. onDown records the center time and stops any running
 * scroller or fling animation, so each new touch starts from where the timeline stands.
 */
package com.velvoza.mobile.timeline.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import timeutil.SecondsRounder

internal class TimelineGestureListener(private val timeline: BaseTimeline) : GestureDetector.SimpleOnGestureListener() {
    private var scrollStartTime = 0.0
    private var downTimelineTime = 0L
    private val animator: ValueAnimator = ValueAnimator()
    private fun cancelAnimator() {
        if (animator.isStarted || animator.isRunning) {
            animator.cancel()
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        scrollStartTime = timeline.timelineCurrentTime.toDouble()
        downTimelineTime = timeline.timelineCurrentTime
        timeline.scroller.forceFinished(true)
        cancelAnimator()
        ViewCompat.postInvalidateOnAnimation(timeline)
        return true
    }

    override fun onFling(
        e1: MotionEvent,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        if (timeline.scrollable) {
            // The timeline keeps moving after the finger leaves and slows to a stop within a
            // second; the distance is half a second of the fling speed. Playback seeks to where it
            // stops. A new touch cancels it in onDown.
            val startSeconds = timeline.timelineCurrentTime.toDouble()
            // Half a second of velocity, in pixels, turned into timeline units: velocityX -2000
            // px/s gives 1000 px, which at xdpi 400 and upi 2400 adds 6000. A leftward fling moves
            // forward.
            val deltaSeconds = timeline.pixelsToTime((-velocityX / 2).toLong())
            cancelAnimator()
            // Clearing the old listeners keeps earlier flings' update and end handlers from
            // stacking on the shared animator.
            animator.removeAllUpdateListeners()
            animator.removeAllListeners()
            animator.setFloatValues(0f, 1f)
            animator.duration = 1000L
            animator.interpolator = DecelerateInterpolator()
            animator.addUpdateListener { a ->
                val seconds = startSeconds + deltaSeconds * (a.animatedValue as Float)
                timeline.jumpToTime(SecondsRounder.roundSeconds(seconds) * 1000 + 500)
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                // Android's Animator also calls onAnimationEnd after cancel, so a fling stopped by
                // a new touch still seeks.
                override fun onAnimationEnd(animation: Animator) {
                    timeline.seekHandler.cancelAndSeek(timeline)
                }
            })
            animator.start()
        }
        return true
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        timeline.tapEnabled = false
        if (timeline.scrollable) {
            timeline.scrolled = true
            timeline.onSwipeListener?.onSwipe()
            // e1 is the gesture's down event, so the offset is the total drag since onDown, added
            // to the time captured there, not the incremental distanceX. Dragging left moves later
            // in time.
            val timeDelta = scrollStartTime +
                timeline.pixelsToTime((e1.x - e2.x).toLong())
            timeline.jumpToTime(SecondsRounder.roundSeconds(timeDelta) * 1000 + 500)
            timeline.seekHandler.scheduleSeek(timeline)
        }
        return true
    }
}
