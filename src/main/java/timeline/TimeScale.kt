/*
 * Each TimeScale is an immutable step of the timeline's tick marks, formatting its tick times with
 * its own date pattern; the companion holds the fixed list of steps, coarsest first.
 */
package timeline

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One step of the timeline's tick marks. Times are in seconds and the timeline's zoom is in units
 * (seconds) per inch. A scale draws ticks every duration seconds while
 * lowerBound < units per inch <= upperBound, labels them while units per inch <= ratio, and its
 * lines reach offset (0..1) of the tick band.
 */
class TimeScale(
    val duration: Int,
    val lowerBound: Double,
    val upperBound: Double,
    val ratio: Double,
    val offset: Double,
    private val pattern: String
) {

    /**
     * Formats a tick time given in seconds since the epoch in the local time zone.
     */
    fun formatValue(seconds: Long): String {
        // Builds a new formatter on each call, in the default locale and time zone; seconds are
        // multiplied by 1000 for Date.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(seconds * 1000))
    }

    /**
     * E.g. at 1000 seconds per inch, every step down to 5 minutes draws ticks (5-minute ticks 0.3
     * inches apart) and labels reach down to 15 minutes (0.9 inches apart), while the 1-minute
     * step (upper bound 600) is left out.
     */
    companion object {
        /**
         * Coarsest first: where two scales share a tick, the earlier one draws it. A step is
         * dropped once its ticks would come closer than a tenth of an inch (upperBound = 10 *
         * duration), and labelled while labels stay half an inch apart (ratio = 2 * duration).
         */
        @JvmField
        val scales: List<TimeScale> = listOf(
            TimeScale(86400, 0.0, Double.MAX_VALUE, Double.MAX_VALUE, 1.0, "dd MMM"),
            TimeScale(21600, 0.0, 216000.0, 43200.0, 0.9, "HH:mm"),
            TimeScale(3600, 0.0, 36000.0, 7200.0, 0.8, "HH:mm"),
            TimeScale(900, 0.0, 9000.0, 1800.0, 0.6, "HH:mm"),
            TimeScale(300, 0.0, 3000.0, 600.0, 0.5, "HH:mm"),
            TimeScale(60, 0.0, 600.0, 120.0, 0.4, "HH:mm"),
            TimeScale(15, 0.0, 150.0, 30.0, 0.3, "HH:mm:ss")
        )
    }
}
