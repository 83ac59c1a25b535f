package core;

/**
 * One recorded period of a camera (a Sequence of a GetSequences response), in milliseconds.
 */
public class Recording {

    private final long startTime;
    private final long endTime;

    public Recording(long startTime, long endTime) {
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
