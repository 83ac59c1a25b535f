/*
 * Rounds to the nearest whole second through roundToLong, so an exact half such as 2.5 goes up to
 * 3 and NaN throws.
 */
package timeutil

import kotlin.math.roundToLong

/**
 * Rounds a time in seconds, as the timeline computes it from a drag, to whole seconds.
 */
object SecondsRounder {
    @JvmStatic
    fun roundSeconds(seconds: Double): Long {
        return seconds.roundToLong()
    }
}
