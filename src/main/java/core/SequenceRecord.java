package core;

/**
 * One sequence of a camera's recordings, motion or audio on the timeline, in milliseconds: a recorded period as
 * the timeline shows it.
 */
public class SequenceRecord extends Recording {

    public SequenceRecord(long startTime, long endTime) {
        super(startTime, endTime);
    }
}
