/*
 * Adapts VideoChannelListener to shorter names. Its two defaults pass the videoId on unchanged as
 * channelId, so implementers override only onFrame and onChannelClosed.
 */
package callbacks;

import app.model.VideoFrame;

/**
 * A video channel listener named by channel: frames go to onFrame and the end of the channel to
 * onChannelClosed.
 */
public interface FrameListener extends VideoChannelListener {
    void onFrame(String channelId, VideoFrame frame);

    void onChannelClosed(String channelId);

    @Override
    default void onVideoFrame(String videoId, VideoFrame frame) {
        onFrame(videoId, frame);
    }

    @Override
    default void onVideoChannelClosed(String videoId) {
        onChannelClosed(videoId);
    }
}
