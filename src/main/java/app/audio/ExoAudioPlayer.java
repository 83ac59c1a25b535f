/*
 * Plays camera audio in an ExoPlayer. resume or playVideo starts a background request for a stream
 * URL, builds a progressive media source from it and passes that to the PlayerControl, while stop,
 * updateStream and release ask the server to stop the current stream, named by the last path
 * segment of its URL. Each background request starts only while the volatile ready flag is set and
 * clears it until done; reportError, release and resumeWithSources set it back too. A 5 second
 * timer runs while the player buffers and reports a network error if it fires, and player
 * callbacks re-request or restart the stream.
 */
package app.audio;

import android.net.Uri;

import callbacks.ErrorCallback;
import callbacks.ResultCallback;
import logging.Logger;
import app.model.CameraModels;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the {@link AudioPlayer} interface that plays the audio
 * stream through an ExoPlayer instance.
 */
public class ExoAudioPlayer implements AudioPlayer {

        /**
         * Listener used to indicate whether the audio source is loading
         */
        public LoadingListener loadingListener;

        /**
         * Reference to the exo player
         */
        private ExoPlayer exoPlayer = null;

        /**
         * Log tag for writing to the logs of the application
         */
        String logTag = "NonSwappableExoPlayerAudioImplementation";

        /**
         * Url for the stream
         */
        private String streamUrl = null;

        /**
         * Handles buffering for the player.
         */
        private LoadControl loadControl = null;

        /**
         * Helps select the tracks on the audio stream to play
         */
        private ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        /**
         * Helps select the tracks on the audio stream to play
         */
        private TrackSelector trackSelector = new DefaultTrackSelector(MainApplication.getAppContext(), trackSelectionFactory);

    /**
     * NEW until the player first reports ready, PLAYING after that, STOPPED after stop, release,
     * updateStream or reportError; onLoadingChanged re-requests the stream only while PLAYING.
     */
    private enum PlaybackState { NEW, PLAYING, STOPPED }

    private PlaybackState state = PlaybackState.NEW;

    /**
     * Timeout in case the play request is not fulfilled
     */
    private Timer timeoutTimer = null;

    /**
     * Task scheduled on timeoutTimer; startTimeout and cancelTimeout replace or clear both
     * together under the object lock.
     */
    private TimerTask timeoutTask = null;

    /**
     * Reference to a listener that is informed about issues in audio playback
     */
    private WeakReference<AudioErrorListener> errorListener = null;

    /**
     * Guard for background requests: closeStream, fetchAudioStream and updateStream start a thread
     * only while this is true and clear it first, so a second call during a request does nothing.
     * Volatile because worker threads set it back.
     */
    private volatile boolean ready = true;

    /**
     * Set by stopAndCloseStream and cleared by resume, playVideo and updateStream; when a
     * requested stream URL arrives while it is set, the stream is closed on the server instead of
     * played.
     */
    private boolean pendingRestart = false;

    /**
     * Cleared when a stream request starts and set by reportError; if an error such as the timeout
     * is reported before the URL arrives, the media source is built but not handed to the player
     * control.
     */
    private boolean errorOccurred = false;

    /**
     * Sources used by the next stream request; which one is asked for depends on sourceMode and on
     * whether videoId is set.
     */
    private AudioSourceItem primarySource;

    private AudioSourceItem secondarySource;

    /**
     * 0 for Multiple cameras, 1 for primary, 2 for secondary
     */
    private int sourceMode = 1;

    /**
     * Counts load-finished events since the last fetchAudioStream; the first only ends the initial
     * load, later ones start the timeout.
     */
    private int loadCompleteCount = 0;

    /**
     * Last media source built from a stream URL, kept so restartAudio can prepare it again.
     */
    private MediaSource mediaSource;

    /**
     * Set by playVideo; when non-null the stream request asks for recorded audio of this video,
     * otherwise for live audio.
     */
    private String videoId = null;
        /**
         * Passed along with videoId to the recorded-audio requests.
         */
        private String videoExtra = null;

        /**
         * True while ExoPlayer reports state 3; read by the audio-session listener.
         */
        private volatile boolean playingNow = false;

        /**
         * Copied from playingNow when the audio session id changes; false means the session
         * changed while not ready, so the next ready state checks the buffer and may restart.
         */
        private volatile boolean playerReady = true;

        /**
         * Receives media sources to prepare and restart requests; stop and reportError call
         * restart on it directly.
         */
        private PlayerControl playerControl;

        /**
         * Buffer durations for the load control; never null after construction.
         */
        private AudioPlayerConfig config;

        /**
         * Creates the player with the given buffer configuration
         * @param config buffer configuration, the defaults are used when null
         * @param errorListener listener informed about playback errors
         */
        public ExoAudioPlayer(AudioPlayerConfig config, final AudioErrorListener errorListener) {

            // A null config falls back to a new AudioPlayerConfig with its default values.
            if(config != null){
                this.config = config;
            }else {
                this.config = new AudioPlayerConfig();
            }


            // Held weakly, so the player does not keep the listener alive; reportError skips the
            // callback once it has been collected.
            this.errorListener = new WeakReference<>(errorListener);

            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }

            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
            // Argument order is min buffer, max buffer, buffer before playback and buffer before
            // playback after a rebuffer; with the default config that is 10, 200, 10 and 10 ms.
            builder.setBufferDurationsMs(this.config.getMinBufferMs(), this.config.getMaxBufferMs(), this.config.getPlaybackBufferMs(), this.config.getMinBufferMs());
            builder.setAllocator(new DefaultAllocator(true, 1));
            loadControl = builder.build();

            // The player is built with the track selector and load control set up above.
            exoPlayer = new ExoPlayer.Builder(MainApplication.getAppContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

            //Add listeners to the player
            exoPlayer.addListener(new Player.Listener() {

                // Playback errors are only logged here; the error listener is reached only through
                // reportError.
                @Override
                public void onPlayerError(PlaybackException error) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onPlayerError");
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters params) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onPlaybackParametersChanged");
                }

                // When loading stops while PLAYING, updateStream stops the current stream and
                // fetches a new one; since updateStream sets STOPPED, this runs once until the
                // player is ready again. From the second load-finished event after a fetch the
                // timeout restarts: count 1 does nothing, counts 2 and 3 each start a 5 second
                // timer.
                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onLoadingChanged - is loading : " + isLoading);
                    if (state == PlaybackState.PLAYING && !isLoading) {
                        updateStream(primarySource, secondarySource);
                    }
                    if (!isLoading) {
                        loadCompleteCount++;
                        if (loadCompleteCount > 1) {
                            startTimeout();
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onRepeatModeChanged");
                }

                // Besides the logging, state 3 moves the lifecycle to PLAYING; the timeout runs
                // only while buffering, so staying in state 2 for over 5 seconds reports a network
                // error.
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onPlayerStateChanged");
                    Logger.debug(ExoAudioPlayer.this.logTag, "onPlayerStateChanged - playWhenReady: " + playWhenReady);
                    Logger.debug(ExoAudioPlayer.this.logTag, "onPlayerStateChanged - playbackState: " + playbackState);
                    // playback state 2 is buffering, 3 is ready
                    playingNow = playbackState == 3;
                    if (playbackState != 2) {
                        cancelTimeout();
                    } else {
                        startTimeout();
                    }
                    if (playbackState == 3) {
                        state = PlaybackState.PLAYING;
                        // After an audio session change while not ready, the first ready state
                        // checks the buffered content: under 500 ms, say 300, calls restartAudio,
                        // while 800 leaves playback running. playerReady is set first so the check
                        // runs once per change.
                        if (!playerReady) {
                            playerReady = true;
                            long contentBufferPosition = exoPlayer.getContentBufferedPosition();
                            Logger.debug(ExoAudioPlayer.this.logTag, "Player not ready on audio session. Content buffer position is: " + contentBufferPosition);
                            if (contentBufferPosition < 500) {
                                restartAudio();
                            }
                        }
                    }
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    Logger.debug(ExoAudioPlayer.this.logTag, "onTracksChanged");
                }
            });

            // Records whether the player was ready at the moment the audio session id changed.
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onAudioSessionIdChanged(int audioSessionId) {
                    playerReady = playingNow;
                }
            });
        }

        /**
         * Asks the server on a new thread to stop the current stream, identified by the text after
         * the last slash of streamUrl; does nothing while another request holds ready.
         */
        private void closeStream() {
            Logger.debug(this.logTag, "closeAudioStream called");
            // Captured before the thread starts, so later changes to streamUrl do not change which
            // stream is stopped.
            final String url = this.streamUrl;
            if (this.ready) {
                this.ready = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            // A URL ending in /audio/abc gives abc; a URL ending in a slash gives
                            // an empty string and no stop is sent.
                            String guid = url.substring(url.lastIndexOf("/") + 1);
                            if (guid == null || guid.isEmpty()) {
                                ExoAudioPlayer.this.ready = true;
                                return;
                            }
                            if (MainApplication.serverClient != null) {
                                MainApplication.serverClient.stopStream(guid, new ResultCallback() {
                                    @Override
                                    public void onResult(final CameraModels cameraModels) {
                                        Logger.debug(ExoAudioPlayer.this.logTag, "Successfully stopped stream");
                                    }
                                }, new ErrorCallback() {
                                    @Override
                                    public void onError(final CameraModels cameraModels) {
                                        if (cameraModels != null && cameraModels.getErrorMessage() != null) {
                                            Logger.error(ExoAudioPlayer.this.logTag, "Failed at stopping stream:" + cameraModels.getErrorMessage());
                                        } else {
                                            Logger.error(ExoAudioPlayer.this.logTag, "Failed at stopping stream with unknown error");
                                        }
                                    }
                                });
                            }
                            // ready is set back once stopStream has returned, without waiting for
                            // its result callbacks, and also when serverClient is null.
                            ExoAudioPlayer.this.ready = true;
                            return;
                        }
                        ExoAudioPlayer.this.ready = true;
                    }
                }).start();
            }
        }

        /**
         * Starts a stream request for the current sources; the timeout starts first, so a request
         * that never leads to playback reports a network error after 5 seconds.
         */
        private void fetchAudioStream() {
            startTimeout();
            Logger.debug(this.logTag, "getAudioStream called");
            // Resetting the counter makes the next load-finished event count as the first of this
            // stream.
            this.loadCompleteCount = 0;
            // With no source at all an error is reported at once instead of starting a request.
            if (this.primarySource == null && this.secondarySource == null) {
                Logger.error(this.logTag, "AudioSource not found");
                reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
            } else if (this.ready) {
                this.ready = false;
                fetchStreamUrl();
            }
        }

        /**
         * Replaces any pending timeout with one that calls reportError with the network message
         * after 5000 ms; synchronized with cancelTimeout so timer and task are swapped together.
         * Each call creates a new Timer.
         */
        private synchronized void startTimeout() {
            cancelTimeout();
            this.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.debug(ExoAudioPlayer.this.logTag, "AudioPlayer has stopped");
                    reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
                }
            };
            this.timeoutTimer = new Timer();
            Logger.debug(this.logTag, "Starting the timeout timer");
            this.timeoutTimer.schedule(this.timeoutTask, 5000);
        }

        /**
         * End of the current 5 second restart window and the number of restarts counted inside it.
         */
        private long restartWindowEndMs;
        private int restartAttempts;

        /**
         * Allows two restarts per 5 second window: a call after the window ends opens a new one
         * and resets the count, the first two calls in a window restart the player control and
         * prepare the saved mediaSource again, the third reports an error. Calls at 0, 1000 and
         * 2000 ms restart, restart and report; a call at 6000 ms restarts again. Without a player
         * control the attempt is counted but nothing restarts.
         */
        private synchronized void restartAudio() {
            long curTime = System.currentTimeMillis();
            if (curTime > this.restartWindowEndMs) {
                this.restartWindowEndMs = 5000 + curTime;
                this.restartAttempts = 0;
            }
            if (curTime < this.restartWindowEndMs) {
                this.restartAttempts++;
                if (this.restartAttempts <= 2) {
                    if (this.playerControl != null) {
                        Logger.debug(this.logTag, "Restarting audio");
                        this.playerControl.restart();
                        this.playerControl.prepare(this.mediaSource);
                        return;
                    }
                    return;
                }
                reportError(MainApplication.getAppContext().getString(R.string.investigation_error));
            }
        }

        /**
         * Called by StreamUpdateTask once the old stream is stopped; ready is set back first so
         * fetchAudioStream is not blocked by the update that cleared it, then the new sources are
         * stored and a fresh request starts.
         */
        final void resumeWithSources(AudioSourceItem source, AudioSourceItem secondarySource) {
            this.ready = true;
            this.primarySource = source;
            this.secondarySource = secondarySource;
            resume();
        }

        /**
         * Runs the stream request on a new thread: shows loading, asks the application for a URL
         * chosen by videoId and sourceMode, then reports an error, closes the stream if
         * pendingRestart was set meanwhile, or builds a media source and passes it to the player
         * control.
         */
        private void fetchStreamUrl() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExoAudioPlayer.this.errorOccurred = false;
                    if (ExoAudioPlayer.this.loadingListener != null) {
                        ExoAudioPlayer.this.loadingListener.setLoading(true);
                    }

                    CameraModels cameraModels = null;
                    // Recorded audio: mode 0 asks for both sources together, 1 for the primary, 2
                    // for the secondary, 3 stops without a request, and any other value uses the
                    // primary if set, else the secondary.
                    if (ExoAudioPlayer.this.videoId != null) {
                        switch (ExoAudioPlayer.this.sourceMode) {
                            case 0:
                                cameraModels = ((MainApplication) MainApplication.getAppContext()).requestAudioForCameras(new String[]{ExoAudioPlayer.this.primarySource.getId(), ExoAudioPlayer.this.secondarySource.getId()}, ExoAudioPlayer.this.videoId, ExoAudioPlayer.this.videoExtra);
                                break;
                            case 1:
                                cameraModels = ((MainApplication) MainApplication.getAppContext()).requestAudioForCamera(ExoAudioPlayer.this.primarySource.getId(), ExoAudioPlayer.this.videoId, ExoAudioPlayer.this.videoExtra);
                                break;
                            case 2:
                                cameraModels = ((MainApplication) MainApplication.getAppContext()).requestAudioForCamera(ExoAudioPlayer.this.secondarySource.getId(), ExoAudioPlayer.this.videoId, ExoAudioPlayer.this.videoExtra);
                                break;
                            // Mode 3 clears loading and ready itself because it returns before the
                            // common reset below.
                            case 3:
                                if (ExoAudioPlayer.this.loadingListener != null) {
                                    ExoAudioPlayer.this.loadingListener.setLoading(false);
                                }
                                ExoAudioPlayer.this.ready = true;
                                stop();
                                return;
                            default:
                                if (ExoAudioPlayer.this.primarySource != null) {
                                    cameraModels = ((MainApplication) MainApplication.getAppContext()).requestAudioForCamera(ExoAudioPlayer.this.primarySource.getId(), ExoAudioPlayer.this.videoId, ExoAudioPlayer.this.videoExtra);
                                } else {
                                    cameraModels = ((MainApplication) MainApplication.getAppContext()).requestAudioForCamera(ExoAudioPlayer.this.secondarySource.getId(), ExoAudioPlayer.this.videoId, ExoAudioPlayer.this.videoExtra);
                                }
                                break;
                        }
                    } else if (ExoAudioPlayer.this.primarySource != null) {
                        // Live audio uses the primary source when set, otherwise the secondary.
                        cameraModels = ((MainApplication) MainApplication.getAppContext()).requestLiveAudio(ExoAudioPlayer.this.primarySource.getId());
                    } else {
                        cameraModels = ((MainApplication) MainApplication.getAppContext()).requestLiveAudio(ExoAudioPlayer.this.secondarySource.getId());
                    }
                    // ready is set back as soon as the request has returned, before its result is
                    // checked.
                    ExoAudioPlayer.this.ready = true;
                    try {
                        // A null result, a missing or empty URL, or the literal text Error counts
                        // as failure; error code 25 maps to the insufficient-rights message and
                        // anything else to the network message.
                        if (cameraModels == null || cameraModels.getStreamUrl() == null || cameraModels.getStreamUrl().isEmpty() || cameraModels.getStreamUrl().equals("Error")) {
                            if (cameraModels != null && cameraModels.getErrorCode() == 25) {
                                ExoAudioPlayer.this.reportError(MainApplication.getAppContext().getString(R.string.msg_insufficient_rights));
                            } else {
                                ExoAudioPlayer.this.reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
                            }
                            if (ExoAudioPlayer.this.loadingListener != null) {
                                ExoAudioPlayer.this.loadingListener.setLoading(false);
                                return;
                            }
                            return;
                        }
                        ExoAudioPlayer.this.streamUrl = cameraModels.getStreamUrl();
                        // stopAndCloseStream was called while the request ran, so the new stream
                        // is closed on the server instead of played.
                        if (ExoAudioPlayer.this.pendingRestart) {
                            ExoAudioPlayer.this.closeStream();
                            ExoAudioPlayer.this.pendingRestart = false;
                        } else {
                            Logger.debug(ExoAudioPlayer.this.logTag, ExoAudioPlayer.this.streamUrl);
                            // Builds a progressive media source for the URL with the default data
                            // source and extractors.
                            MediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(MainApplication.getAppContext(), Util.getUserAgent(MainApplication.getAppContext(), "MP3 Stream App")), new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(ExoAudioPlayer.this.streamUrl)));
                            ExoAudioPlayer.this.mediaSource = mediaSource;
                            // Skipped when reportError ran since the request started, such as
                            // after a timeout; the source is still kept in mediaSource.
                            if (!ExoAudioPlayer.this.errorOccurred) {
                                Logger.debug(ExoAudioPlayer.this.logTag, "Preparing audio player...");
                                if (ExoAudioPlayer.this.playerControl != null) {
                                    ExoAudioPlayer.this.playerControl.prepare(ExoAudioPlayer.this.mediaSource);
                                }
                            } else {
                                Logger.debug(ExoAudioPlayer.this.logTag, "Stream received but audio has been stopped or error has occurred");
                            }
                        }
                        if (ExoAudioPlayer.this.loadingListener != null) {
                            ExoAudioPlayer.this.loadingListener.setLoading(false);
                        }
                    } catch (Exception e1) {
                        // Exceptions while handling the result are only logged.
                        Logger.debug(ExoAudioPlayer.this.logTag, "Audio player preparing not successful. " + e1.getMessage());
                    }
                }
            }).start();
        }

        /**
         * Moves to STOPPED, frees ready, resets the player control, clears loading and marks
         * errorOccurred before notifying the listener; the timeout is cancelled only when the
         * listener is still reachable. Runs on the timer thread and worker threads as well as the
         * caller's.
         */
        private void reportError(String message) {
            this.state = PlaybackState.STOPPED;
            this.ready = true;

            // A NoSuchElementException from the player control is logged and error handling
            // continues.
            try {
                this.playerControl.restart();
            } catch (NoSuchElementException e) {
                Logger.error("Test Automation", "Error with No Such Element exception occurred");
            }

            if (this.loadingListener != null) {
                this.loadingListener.setLoading(false);
            }
            this.errorOccurred = true;
            if (this.errorListener != null && this.errorListener.get() != null) {
                this.errorListener.get().onError(message);
                cancelTimeout();
            }
        }

        /**
         * Cancels and drops both timer and task; safe to call when none is pending, since each is
         * checked for null.
         */
        private synchronized void cancelTimeout() {
            Logger.debug(this.logTag, "Stopping the timeout timer");
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer.purge();
                this.timeoutTimer = null;
            }
            if (this.timeoutTask != null) {
                this.timeoutTask.cancel();
                this.timeoutTask = null;
            }
        }

        /**
         * ready is set first so closeStream is not skipped by a request in flight; setting
         * exoPlayer to null turns later pause and onSourcePrepared calls into no-ops.
         */
        @Override
        public void release() {
            this.state = PlaybackState.STOPPED;
            this.ready = true;
            cancelTimeout();
            closeStream();
            if (this.exoPlayer != null) {
                this.exoPlayer.stop();
                this.exoPlayer.release();
                this.exoPlayer = null;
            }
        }

        /**
         * Only stored; takes effect on the next stream request.
         */
        @Override
        public void setPrimarySource(AudioSourceItem cameraAudioSource) {
            this.primarySource = cameraAudioSource;
        }

        /**
         * True when no background request currently holds the guard.
         */
        @Override
        public boolean isReady() {
            return this.ready;
        }

        /**
         * Takes effect on the next recorded-audio request; fetchStreamUrl shows how each value is
         * handled.
         */
        @Override
        public void setSourceMode(int sourceMode) {
            this.sourceMode = sourceMode;
        }

        /**
         * Starts live audio, or recorded audio if playVideo set a videoId earlier, and clears
         * pendingRestart so the new stream is played rather than closed.
         */
        @Override
        public void resume() {
            Logger.debug(this.logTag, "Resume audio called");
            this.pendingRestart = false;
            fetchAudioStream();
        }

        /**
         * Prepares the ExoPlayer with the given source and starts playback as soon as it is ready.
         */
        @Override
        public void onSourcePrepared(MediaSource mediaSource) {
            if (this.exoPlayer != null) {
                this.exoPlayer.setPlayWhenReady(true);
                this.exoPlayer.prepare(mediaSource);
                Logger.debug(this.logTag, "Audio player prepared.");
            }
        }

        /**
         * Marks the state STOPPED and, when no request is running, starts the timeout and a
         * StreamUpdateTask that stops the old stream and then resumes with the given sources.
         * While a request is running the sources passed here are not stored.
         */
        @Override
        public void updateStream(AudioSourceItem primarySource, AudioSourceItem secondarySource) {
            Logger.debug(this.logTag, "updateAudioStream called");
            // Captured so the task stops the stream that was playing before the switch.
            final String url = this.streamUrl;
            this.state = PlaybackState.STOPPED;
            this.pendingRestart = false;
            if (this.ready) {
                startTimeout();
                this.ready = false;
                new Thread(new StreamUpdateTask(this, url, primarySource, secondarySource)).start();
            }
        }

        @Override
        public void setSecondarySource(AudioSourceItem cameraAudioSource) {
            this.secondarySource = cameraAudioSource;
        }

        /**
         * Cancels the timeout, closes the server stream and resets the player control; the
         * ExoPlayer itself is not stopped here. Expects a player control to be set.
         */
        @Override
        public void stop() {
            cancelTimeout();
            closeStream();
            this.state = PlaybackState.STOPPED;
            this.playerControl.restart();
        }

        /**
         * Only stops the ExoPlayer; the server stream is not closed, and resume requests a new
         * one.
         */
        @Override
        public void pause() {
            if (this.exoPlayer != null) {
                this.exoPlayer.stop();
                Logger.debug(this.logTag, "Audio player stopped.");
            }
        }


        /**
         * Setting pendingRestart before stop makes a URL that arrives from a request still running
         * be closed instead of played.
         */
        @Override
        public void stopAndCloseStream() {
            this.pendingRestart = true;
            stop();
        }

        @Override
        public void setLoadingListener(LoadingListener loadingListener) {
            this.loadingListener = loadingListener;
        }

        @Override
        public void setPlayerControl(PlayerControl playerControl) {
            this.playerControl = playerControl;
        }

        /**
         * Stores the video ids for recorded audio and starts a request; a null videoId reports a
         * network error instead and leaves the stored ids unchanged.
         */
        @Override
        public void playVideo(String videoId, String videoAudioId) {
            Logger.debug(this.logTag, "Resume playback audio called");
            this.pendingRestart = false;
            if (videoId != null) {
                this.videoId = videoId;
                this.videoExtra = videoAudioId;
                fetchAudioStream();
                return;
            }
            Logger.error(this.logTag, "Resume playback audio called without video ID!");
            reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
        }

}
