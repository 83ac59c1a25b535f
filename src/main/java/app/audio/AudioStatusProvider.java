package app.audio;

/**
 * Starts (isActive) and stops the audio of the screen; each reports whether it acted.
 */
public interface AudioStatusProvider {
    boolean isActive();
    boolean stopAudio();
}
