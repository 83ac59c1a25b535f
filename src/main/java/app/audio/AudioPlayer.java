/*
 * Contract for an audio player fed by camera audio sources: callers set primary and secondary
 * sources and a source mode, start live audio with resume or recorded audio with playVideo, and
 * end it with stop, pause or release.
 */
package app.audio;

import com.google.android.exoplayer2.source.MediaSource;

public interface AudioPlayer {
    interface LoadingListener {
        void setLoading(boolean isLoading);
    }

    /**
     * The player hands built media sources out through prepare and asks for a reset through
     * restart.
     */
    public interface PlayerControl {
        void prepare(MediaSource mediaSource);

        void restart();
    }

    void playVideo(String videoId, String videoAudioId);

    void release();

    void setPrimarySource(AudioSourceItem audioSource);

    void setSecondarySource(AudioSourceItem audioSource);

    void setSourceMode(int sourceMode);

    void resume();

    void onSourcePrepared(MediaSource mediaSource);

    void updateStream(AudioSourceItem audioSource, AudioSourceItem secondarySource);

    void stop();

    boolean isReady();

    void stopAndCloseStream();

    void setLoadingListener(LoadingListener loadingListener);

    void setPlayerControl(PlayerControl player);

    void pause();
}
