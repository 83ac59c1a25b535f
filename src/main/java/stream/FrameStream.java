/*
 * Non-instantiable holder of Listener, which adds no methods to PlayerSurface.Playback.Listener
 * and can be passed wherever that type is expected.
 */
package stream;

import player.PlayerSurface;

/**
 * A stream of video frames shown by a {@link PlayerSurface}.
 */
public final class FrameStream {

    private FrameStream() {
    }

    /**
     * The listener of a frame stream is the listener of the surface that shows it.
     */
    public interface Listener extends PlayerSurface.Playback.Listener {
    }
}
