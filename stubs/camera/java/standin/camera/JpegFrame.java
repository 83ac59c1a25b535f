// Stand-in for a camera frame: the phone's camera is a device that does not exist under Robolectric, so
// tests hand this JPEG picture to the app's own frame analyzer in place of a frame from CameraX.
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public class JpegFrame implements ImageProxy {
    private final byte[] jpeg;
    private final int width;
    private final int height;
    private Rect crop;

    public JpegFrame(byte[] jpeg, int width, int height) {
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
        this.crop = new Rect(0, 0, width, height);
    }

    @Override public void close() { }
    @Override public Rect getCropRect() { return crop; }
    @Override public void setCropRect(Rect rect) { crop = rect; }
    @Override public int getFormat() { return ImageFormat.JPEG; }
    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    /**
     * Null here, unlike CameraX, whose ImageProxy always gives non-null ImageInfo with the frame's
     * rotation and timestamp; reading the rotation from this frame throws.
     */
    @Override public ImageInfo getImageInfo() { return null; }
    @Override public Image getImage() { return null; }

    @Override
    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] { new PlaneProxy() {
            private final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        } };
    }
}
