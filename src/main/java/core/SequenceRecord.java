package core;

/**
 * One sequence of a camera's recordings, motion or audio on the timeline, in milliseconds.
 */
public class SequenceRecord {

    private final long startTime;
    private final long endTime;

    public SequenceRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
