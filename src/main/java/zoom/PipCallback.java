/*
 * A single-method interface, so Java and Kotlin lambdas can implement it.
 */
package zoom;

/**
 * Told the pixel size of each decoded frame, so a picture-in-picture view can keep its aspect.
 */
public interface PipCallback {
    void onFrameSize(int width, int height);
}
