/*
 * Both methods take the channel's videoId, so one listener can serve several channels.
 */
package callbacks;

import app.model.VideoFrame;

/**
 * Receives what a video channel reads: each frame, and the end of the channel.
 */
public interface VideoChannelListener {
    void onVideoFrame(String videoId, VideoFrame frame);

    void onVideoChannelClosed(String videoId);
}
