package app.audio;

/**
 * Reports whether audio is active and whether it can be played.
 */
public interface AudioStatusProvider {
    boolean isActive();
    boolean canPlay();
}
