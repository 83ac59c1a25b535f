package app.navigation

import kotlin.math.abs

/**
 * Numeric tolerance helper for floating-point comparisons.
 */
object NumericTolerance {

    /**
     * Checks whether two numeric values are equal within the specified absolute tolerance.
     *
     * @param localized The first value.
     * @param reference The value to compare against.
     * @param delta The maximum allowed absolute difference (exclusive).
     * @return true if the absolute difference between the values
     * is less than [delta], false otherwise.
     */
    fun isWithinTolerance(localized: Double, reference: Double, delta: Double): Boolean {
        // The comparison is strict, so a delta of zero or less never matches, and a NaN operand
        // always gives false.
        return abs(localized - reference) < delta
    }
}
