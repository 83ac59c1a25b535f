package app.video.zoom;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import app.model.VideoFrame;
import com.velvoza.mobile.video.CustomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the zoom controller fits the frames of a source to its view. */
@RunWith(RobolectricTestRunner.class)
public class VideoZoomControllerTest {

    private static VideoFrame.FrameInfo2 frame(int width, int height, int sourceWidth, int sourceHeight) {
        return new VideoFrame(null).new FrameInfo2(width, height, sourceWidth, sourceHeight);
    }

    @Test
    public void aSourceOfAnotherAspectIsFittedAnew() {
        VideoZoomController controller = new VideoZoomController(new CustomImageView(RuntimeEnvironment.getApplication(), null));
        controller.setViewSize(1600, 900, 1920, 1080, null);
        // a 16:9 source fills the 16:9 view
        controller.setBitmap(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888), frame(960, 540, 1920, 1080));
        assertEquals(1600, controller.getFittedWidth());
        // the stream switches to a 4:3 source, which is fitted to the view height
        for (int i = 0; i < 2; i++) {
            controller.setBitmap(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888), frame(480, 360, 640, 480));
        }
        assertEquals(640, controller.getSourceWidth());
        assertEquals(1200, controller.getFittedWidth());
    }
}
