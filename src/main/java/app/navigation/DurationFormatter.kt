/*
 * Turns a millisecond duration into display text in three forms: a localized days, hours and
 * minutes phrase built from plural resources, a plain English hours, minutes and seconds phrase,
 * and a clock string. Each form splits the value with TimeUnit conversions and keeps only the
 * remainder below the next larger unit. The largest unit is not capped: days in the first form,
 * hours in the other two.
 */
package app.navigation

import android.content.Context
import app.manager.LocaleMapper
import com.siemens.siveillancevms.R
import java.util.concurrent.TimeUnit

object DurationFormatter {

    /**
     * Returns an empty string when context is null, and seconds are never shown. For example, 90
     * 061 000 ms gives days 1, hours 25 % 24 = 1 and minutes 1501 % 60 = 1, with the trailing
     * second dropped. When days, hours and minutes are all zero, as for 45 000 ms, the
     * less-than-a-minute resource is returned instead.
     */
    fun formatDurationWithUnits(context: Context?, assetDuration: Long) : String {
        var duration = ""

        if (context != null) {
            val locale = LocaleMapper.currentLocale(context)
            // stays true only while no unit has a positive value
            var lessThanMinute = false
            //days
            val days = TimeUnit.MILLISECONDS.toDays(assetDuration)
            // Each count and label starts with a space and stays empty when its unit is zero, so
            // the format resource gets blank arguments for missing units.
            var daysCountStr = ""
            var daysLabel = ""
            if (days > 0) {
                daysCountStr = " ${String.format(locale, "%d", days)}"
                daysLabel = " ${context.resources?.getQuantityString(R.plurals.numberOfDays, days.toInt())}"
            } else {
                lessThanMinute = true
            }

            //hours
            val hrs = TimeUnit.MILLISECONDS.toHours(assetDuration) % TimeUnit.DAYS.toHours(1)
            var hoursCountStr = ""
            var hoursLabel = ""
            if (hrs > 0) {
                hoursCountStr = " ${String.format(locale, "%d", hrs)}"
                hoursLabel = " ${context.resources?.getQuantityString(R.plurals.numberOfHours, hrs.toInt())}"
                // A positive hour or minute clears the flag that a zero day count set. When days
                // is positive the flag is never set.
                lessThanMinute = false
            }

            // minutes
            val min = TimeUnit.MILLISECONDS.toMinutes(assetDuration) % TimeUnit.HOURS.toMinutes(1)
            var minutesCountStr = ""
            var minutesLabel = ""
            if (min > 0) {
                minutesCountStr = " ${String.format(locale, "%d", min)}"
                minutesLabel = " ${context.resources?.getQuantityString(R.plurals.numberOfMinutes, min.toInt())}"
                lessThanMinute = false
            }

            // Asset duration less than a minute
            duration = if (lessThanMinute) {
                " ${context.getString(R.string.duration_less_than_a_minute)}"
            } else {
                // All six arguments are always passed, including the empty ones, in the order
                // days, hours, minutes.
                context.getString(
                    R.string.duration_with_text_up_to_days,
                    daysCountStr,
                    daysLabel,
                    hoursCountStr,
                    hoursLabel,
                    minutesCountStr,
                    minutesLabel
                )
            }
        }
        return duration
    }

    /**
     * Builds unlocalized text, so 3 723 000 ms gives "1 hours 2 minutes 3 seconds". Hours are not
     * capped at 24, zero units are skipped, and anything under one second yields an empty string.
     */
    @JvmStatic
    fun formatDurationCompact(duration: Long) : String {
        var assetDuration = ""

        // hours
        val hrs = TimeUnit.MILLISECONDS.toHours(duration)
        if (hrs > 0) assetDuration += "$hrs hours "

        // minutes
        val min = TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1)
        if (min > 0) assetDuration += "$min minutes "

        // seconds
        val sec = TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
        if (sec > 0) assetDuration += "$sec seconds"

        // Trimming removes the space left after hours or minutes when the later units are zero.
        return assetDuration.trim()
    }

    /**
     * Hours are not capped, so 90 061 000 ms gives 25:01:01, while 61 000 ms has zero hours and
     * gives 01:01.
     */
    @JvmStatic
    fun formatClock(context: Context, duration: Long) : String {
        /**
         * Format: (xx:xx:xx) if hours is greater than 0
         *         (xx:xx) if hours is 0
         */
        val locale = LocaleMapper.currentLocale(context)
        return if (TimeUnit.MILLISECONDS.toHours(duration) > 0) {
            String.format(
                locale,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
            )
        } else {
            // hours equals 0
            String.format(
                locale,
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
            )
        }
    }

}
