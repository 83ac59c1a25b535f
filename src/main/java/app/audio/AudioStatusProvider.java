package app.audio;

/**
 * Starts (startAudio) and stops the audio of the screen; each reports whether it acted.
 */
public interface AudioStatusProvider {
    boolean startAudio();
    boolean stopAudio();
}
