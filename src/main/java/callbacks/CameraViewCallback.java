/*
 * With nothing overridden, a frame passes through all four defaults and is dropped by the empty
 * onVideoInfo. Overriding one link cuts the chain there, so the methods below it run only if the
 * override calls them.
 */
package callbacks;

import app.model.VideoFrame;

/**
 * Receives the decoded frames of a camera stream. Producers call onFrame. Implementers override
 * the one name they use; the defaults pass a frame down the chain onFrame, onVideoFrame,
 * onFrameReceived, onVideoInfo until it reaches the overridden one.
 */
public interface CameraViewCallback {
    default void onFrame(VideoFrame frame) {
        onVideoFrame(frame);
    }

    default void onVideoFrame(VideoFrame frame) {
        onFrameReceived(frame);
    }

    default void onFrameReceived(VideoFrame frame) {
        onVideoInfo(frame);
    }

    default void onVideoInfo(VideoFrame frame) {
    }
}
