package mathutil;

import kotlin.ranges.ClosedRange;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** Static helpers forwarding to {@link RangesKt} (Kotlin ranges). */
public final class MathUtil {

    /**
     * Every method here forwards its arguments unchanged to RangesKt and returns its result,
     * so behaviour for NaN, reversed bounds, overflow or empty ranges is whatever the base
     * defines. Changing a rule there changes it for all callers here.
     */
    public static double maxDouble(double first, double second) {
        return RangesKt.coerceAtLeast(first, second);
    }

    public static float maxFloat(float first, float second) {
        return RangesKt.coerceAtLeast(first, second);
    }

    public static int maxInt(int first, int second) { return RangesKt.coerceAtLeast(first, second); }

    public static long maxLong(long first, long second) { return RangesKt.coerceAtLeast(first, second); }

    public static double minDouble(double first, double second) {
        return RangesKt.coerceAtMost(first, second);
    }

    public static float minFloat(float first, float second) {
        return RangesKt.coerceAtMost(first, second);
    }

    public static int minInt(int first, int second) { return RangesKt.coerceAtMost(first, second); }

    public static long minLong(long first, long second) { return RangesKt.coerceAtMost(first, second); }

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static long wrapLong(long value, ClosedRange<Long> bounds) {
        return RangesKt.coerceIn(value, bounds);
    }

    public static IntRange newIntRange(int start, int end) { return RangesKt.until(start, end); }

    public static IntProgression newIntSet(int start, int end) { return RangesKt.downTo(start,
                                                                                       end); }
}
