/*
 * Background step of a source switch: stops the stream named by the last path segment of the old
 * URL on the server, then resumes the player with the new sources.
 */
package app.audio;

import callbacks.ErrorCallback;
import callbacks.ResultCallback;
import logging.Logger;
import app.model.CameraModels;
import com.velvoza.mobile.MainApplication;

/**
 * Keeps the player, the old stream URL and the new sources fixed for the run.
 */
class StreamUpdateTask implements Runnable {
    final ExoAudioPlayer player;
    final String url;
    final AudioSourceItem primarySource;
    final AudioSourceItem secondarySource;

    StreamUpdateTask(ExoAudioPlayer exoPlayer, String url, AudioSourceItem primarySource, AudioSourceItem secondarySource) {
        this.player = exoPlayer;
        this.url = url;
        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
    }

    /**
     * Each branch ends in resumeWithSources: after the stop call succeeds or fails, or at once
     * when the URL is null, its last segment is empty or there is no server client, so the switch
     * goes ahead even when stopping fails.
     */
    @Override
    public void run() {
        if (this.url != null) {
            // A URL ending in /stream/abc gives abc.
            final String guid = this.url.substring(this.url.lastIndexOf("/") + 1);
            if (guid != null && !guid.isEmpty()) {
                if (MainApplication.serverClient != null) {
                    MainApplication.serverClient.stopStream(guid, new ResultCallback() {
                        @Override
                        public void onResult(final CameraModels cameraModels) {
                            Logger.debug(player.logTag, "Successfully stopped stream");
                            player.resumeWithSources(StreamUpdateTask.this.primarySource, StreamUpdateTask.this.secondarySource);
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(final CameraModels cameraModels) {
                            if (cameraModels != null && cameraModels.getErrorMessage() != null) {
                                Logger.error(player.logTag, "Failed at stopping stream:" + cameraModels.getErrorMessage());
                            } else {
                                Logger.error(player.logTag, "Failed at stopping stream with unknown error");
                            }
                            player.resumeWithSources(StreamUpdateTask.this.primarySource, StreamUpdateTask.this.secondarySource);
                        }
                    });
                } else {
                    this.player.resumeWithSources(this.primarySource, this.secondarySource);
                }
            } else {
                this.player.resumeWithSources(this.primarySource, this.secondarySource);
            }
        } else {
            this.player.resumeWithSources(this.primarySource, this.secondarySource);
        }
    }
}
