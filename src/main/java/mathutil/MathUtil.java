package mathutil;

/** Static helpers forwarding to {@link MathUtilBase}. */
public final class MathUtil extends MathUtilBase {

    /**
     * Every method here forwards its arguments unchanged to MathUtilBase and returns its result,
     * so behaviour for NaN, reversed bounds, overflow or empty ranges is whatever the base
     * defines. Changing a rule there changes it for all callers here.
     */
    public static double maxDouble(double first, double second) {
        return MathUtilBase.maxDouble(first, second);
    }

    public static float maxFloat(float first, float second) {
        return MathUtilBase.maxFloat(first, second);
    }

    public static int maxInt(int first, int second) { return MathUtilBase.maxInt(first, second); }

    public static long maxLong(long first, long second) { return MathUtilBase.maxLong(first, second); }

    public static double minDouble(double first, double second) {
        return MathUtilBase.minDouble(first, second);
    }

    public static float minFloat(float first, float second) {
        return MathUtilBase.minFloat(first, second);
    }

    public static int minInt(int first, int second) { return MathUtilBase.minInt(first, second); }

    public static long minLong(long first, long second) { return MathUtilBase.minLong(first, second); }

    public static int clampInt(int value, int min, int max) {
        return MathUtilBase.clampInt(value, min, max);
    }

    public static long wrapLong(long value, LongBounds bounds) {
        return MathUtilBase.wrapLong(value, bounds);
    }

    public static IntSpan newIntRange(int start, int end) { return MathUtilBase.newIntRange(start, end); }

    public static IntSet newIntSet(int start, int end) { return MathUtilBase.newIntSet(start,
                                                                                       end); }
}
