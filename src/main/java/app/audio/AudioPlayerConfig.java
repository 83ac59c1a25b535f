package app.audio;

/**
 * Buffer durations in milliseconds; only the min, max and playback values have getters, so only
 * those can be read by the player.
 */
public class AudioPlayerConfig {

private String configTag = "AudioPlayerConfigurator";

private int startBufferMs = 100;
private int minBufferMs = 10;
private int maxBufferMs = 200;
private int playbackBufferMs = 10;
private int rebufferMs = 200;
private int timeoutMs = 2000;

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    /**
     * Return the min buffer size
     * @return minBufferMs - the minimum buffer size
     */
    public int getMinBufferMs() {
        return minBufferMs;
    }

    /**
     * Returns the playback buffer time
     * @return playbackBufferMs - the playback buffer time in ms
     */
    public int getPlaybackBufferMs() {
        return playbackBufferMs;
    }
}
