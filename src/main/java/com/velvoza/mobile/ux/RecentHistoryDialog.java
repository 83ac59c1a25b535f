/*
 * Holds recorded periods as immutable start and end pairs with a natural ordering, so a collection
 * of them can be sorted into time order.
 */
package com.velvoza.mobile.ux;

/**
 * The recent recording history of a camera. The server reports it as a list of recorded periods
 * ("Sequence" elements with StartTime and EndTime), which are kept as {@link RecordingRange}s.
 */
public final class RecentHistoryDialog {

    /**
     * The private constructor keeps the outer class from being instantiated, so it serves only as
     * a namespace for RecordingRange.
     */
    private RecentHistoryDialog() {
    }

    /**
     * One recorded period, with start and end in milliseconds. Ranges sort by start time, then by
     * end time.
     */
    public static class RecordingRange implements Comparable<RecordingRange> {

        private final long start;
        private final long end;

        public RecordingRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        @Override
        public int compareTo(RecordingRange other) {
            // Long.compare is used rather than subtracting the values, which could overflow for
            // far-apart millisecond values.
            int byStart = Long.compare(start, other.start);
            // Example: (10, 30) sorts before (20, 25) by start, and (10, 30) sorts after (10, 20)
            // because the starts tie and the ends decide.
            return byStart != 0 ? byStart : Long.compare(end, other.end);
        }
    }
}
