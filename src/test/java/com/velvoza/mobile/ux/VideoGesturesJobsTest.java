/*
 * Robolectric tests of the full-screen live video, driven through the UI the way a user reaches
 * it: a camera tile in the grid is tapped and the intent it starts opens FullScreenActivity.
 * Gestures are built as raw multi-pointer MotionEvents by touch and sent straight to the image
 * view, and their effect is read from the image matrix once a fresh frame has arrived. Every
 * opened screen goes into the screens list, and closeScreens takes each one through the end of its
 * lifecycle after every test. The server run by standIn reports, through ptzPosition, whether a
 * video stream is still open.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The gestures on the full-screen live video: pinch and double tap zoom the image, a swipe goes on to
 * the next camera of the grid, and picture-in-picture keeps the stream; against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGesturesJobsTest extends JobTestBase {

    /**
     * Every controller built by open is recorded here, including the next camera's screen opened
     * after a swipe, so none outlives its test.
     */
    private final List<ActivityController<FullScreenActivity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<FullScreenActivity> c : screens) {
            // Runs the remaining lifecycle steps in the platform's order: pause, then stop, then
            // destroy.
            c.pause().stop().destroy();
        }
    }

    /** Logs in, taps the camera's tile in the grid and opens the full screen it starts. */
    private ActivityController<FullScreenActivity> openCamera(String name) throws InterruptedException {
        return open(tapCameraTile(loginAndStart(), name));
    }

    private ActivityController<FullScreenActivity> open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The controller is
        // registered before the wait so it is still closed if the wait fails.
        ActivityController<FullScreenActivity> c = Robolectric.buildActivity(FullScreenActivity.class, intent).setup();
        screens.add(c);
        ImageView image = c.get().findViewById(R.id.imageView1);
        // Returns only once the view holds a bitmap, so callers can rely on shown(image) being
        // non-null.
        waitFor(() -> shown(image) != null);
        return c;
    }

    /**
     * Null while the view has no drawable or a drawable that is not a BitmapDrawable, for example
     * before the first frame.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The width the image is drawn at (its width through the image matrix) once the next frame is shown. */
    private static float drawnWidthAfterNextFrame(ImageView image) throws InterruptedException {
        Bitmap last = shown(image);
        // Compares references, so the wait ends when the view holds a different Bitmap object than
        // before.
        waitFor(() -> shown(image) != last);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // getValues fills the 3x3 matrix row by row, and MSCALE_X times the bitmap width gives the
        // on-screen width; a scale of 1.5 on a 640 pixel bitmap gives 960. Reading it after a new
        // frame checks that the zoom outlives frame replacement.
        return values[Matrix.MSCALE_X] * shown(image).getWidth();
    }

    /**
     * xy holds one x,y pair per pointer, so n is half its length and pointer i gets id i. All
     * events of a gesture share the down time, while each event is stamped with the current time.
     */
    private static void touch(View view, long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments give metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** J20: a pinch zooms the live image and frames keep the zoom; a double tap fits it again; a swipe opens the next camera. */
    @Test
    public void zoomAndSwipeLiveVideo() throws Exception {
        FullScreenActivity activity = openCamera("Warehouse").get();
        ImageView image = activity.findViewById(R.id.imageView1);
        // Baseline width, taken from a fresh frame before any gesture.
        float fitted = drawnWidthAfterNextFrame(image);

        long down = SystemClock.uptimeMillis();
        touch(image, down, MotionEvent.ACTION_DOWN, 100, 150);
        // Pointer index 1 shifted into the action marks the second finger as the one going down,
        // 50 pixels right of the first.
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 150, 150);
        // dx grows by a tenth each step (55, 60.5, 66.55, 73.2, 80.5, 88.6) and stops at 97.4, so
        // the spread widens gradually. With the lift at 190 the fingers end 90 apart, against 50
        // at the start, a ratio of 1.8.
        for (float dx = 55; dx < 90; dx *= 1.1f) {
            touch(image, down, MotionEvent.ACTION_MOVE, 100, 150, 100 + dx, 150);
        }
        touch(image, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 190, 150);
        // After the second finger lifts, the final up event carries only the first pointer.
        touch(image, down, MotionEvent.ACTION_UP, 100, 150);
        // Runs main-thread work that the gesture posted before the width is measured.
        ShadowLooper.idleMainLooper();
        float zoomed = drawnWidthAfterNextFrame(image);
        // Requires at least 30% growth, and the message shows both widths on failure.
        assertTrue(fitted + " -> " + zoomed, zoomed > fitted * 1.3f);

        // Two taps at the same point, each with its own down time and nothing between them.
        for (int tap = 0; tap < 2; tap++) {
            down = SystemClock.uptimeMillis();
            touch(image, down, MotionEvent.ACTION_DOWN, 100, 150);
            touch(image, down, MotionEvent.ACTION_UP, 100, 150);
        }
        ShadowLooper.idleMainLooper();
        // Allows one pixel of difference from the baseline.
        assertEquals(fitted, drawnWidthAfterNextFrame(image), 1f);

        // a swipe to the left opens the next camera of the grid and closes this camera's stream
        String videoId = activity.videoHelper.getVideoId();
        // Stays -1 if no camera is named Warehouse, and then (−1 + 1) % length picks index 0. With
        // duplicate names, the last match wins.
        int current = -1;
        for (int i = 0; i < app.getCameras().length; i++) {
            if (app.getCameras()[i].getName().equals("Warehouse")) {
                current = i;
            }
        }
        // The modulo wraps from the last camera to the first: with two cameras and Warehouse at
        // index 1, next is index 0.
        String next = app.getCameras()[(current + 1) % app.getCameras().length].getId();
        down = SystemClock.uptimeMillis();
        // The finger travels 210 pixels to the left, from x 250 to 40, with only 5 pixels of
        // vertical drift.
        touch(image, down, MotionEvent.ACTION_DOWN, 250, 150);
        touch(image, down, MotionEvent.ACTION_MOVE, 150, 155);
        touch(image, down, MotionEvent.ACTION_UP, 40, 155);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity consumes the recorded intent, so it is checked for null before
        // its extra is read.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(next, started.getStringExtra("CameraId"));
        // Opening through open registers the new screen so closeScreens destroys it as well.
        FullScreenActivity nextScreen = open(started).get();
        assertEquals(next, nextScreen.videoHelper.getCameraId());
        assertNotNull(shown(nextScreen.findViewById(R.id.imageView1)));
        // ptzPosition answers for any open video stream, null once it is closed
        waitFor(() -> standIn.ptzPosition(videoId) == null);
        assertNull(standIn.ptzPosition(videoId));
    }

    /** J20: leaving the screen puts the live video into picture-in-picture, where its frames keep coming. */
    @Test
    public void pictureInPictureKeepsStream() throws Exception {
        // Declares the picture-in-picture system feature on the shadow package manager, so the
        // activity can find it.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<FullScreenActivity> c = openCamera("Lobby");
        FullScreenActivity activity = c.get();
        ImageView image = activity.findViewById(R.id.imageView1);
        // userLeaving signals a user-initiated leave before the pause, which is when the screen
        // enters picture-in-picture.
        c.userLeaving().pause();
        assertTrue(activity.isInPictureInPictureMode());
        Bitmap last = shown(image);
        // A new bitmap arriving while paused shows that frames are still being decoded.
        waitFor(() -> shown(image) != last);
        assertTrue(shown(image) != last);
        // A non-null position means the server still holds the stream open.
        assertNotNull(standIn.ptzPosition(activity.videoHelper.getVideoId()));
        // Brings the screen back to resumed, so the pause in closeScreens follows a resume.
        c.resume();
    }
}
