/*
 * Only holds the Listener type, which adds nothing to the surface's stream listener, and the
 * private constructor allows no instances.
 */
package video;

import player.PlayerSurface;

/**
 * A direct video connection shown by a {@link PlayerSurface}.
 */
public final class VideoConnection {

    private VideoConnection() {
    }

    /**
     * The listener of a video connection is the listener of the surface that shows it.
     */
    public interface Listener extends PlayerSurface.Callbacks.StreamListener {
    }
}
