/*
 * Pinch-zooms the timeline by making upi inversely proportional to the finger span, measured
 * against the span at gesture start.
 */
package com.velvoza.mobile.timeline.base

import android.view.ScaleGestureDetector
import kotlin.math.max
import kotlin.math.min

internal class TimelineScaleListener(private val timeline: BaseTimeline) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private var startUpi = 1.0
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (timeline.scrollable) {
            timeline.upi = max(
                timeline.minUnitsPerInch,
                min(timeline.maxUnitsPerInch, startUpi / detector.currentSpanX)
            )
            timeline.invalidate()
        }
        return super.onScale(detector)
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        timeline.tapEnabled = false
        if (timeline.scrollable) {
            // Storing upi times the span lets onScale divide by the new span: upi 2400 at span 200
            // gives 480000, and spreading to 400 gives 1200, clamped to 120..36000.
            startUpi = timeline.upi * detector.currentSpanX
        }
        return super.onScaleBegin(detector)
    }

}
