/*
 * Exposes three styleable arrays as plain static fields through @JvmField, so Java code reads them
 * without getters.
 */
package alarmfilter

import com.siemens.siveillancevms.R

/**
 * Styleable arrays of the custom views that read their attributes by position.
 */
object StyleableIds {
    @JvmField val loadingFailedView: IntArray = R.styleable.LoadingFailedView
    @JvmField val VideoOverlayView: IntArray = R.styleable.VideoOverlayView
    @JvmField val SlidingActionButton: IntArray = R.styleable.SlidingActionButton
}
