/*
 * Drives the live full-screen camera view end to end: each test logs in through the inherited
 * helpers, taps a camera's grid tile and builds FullScreenActivity from the intent that tap
 * started. It then acts on the screen through views, menu items and touch events. Results are read
 * back from the screen (drawables, overlay texts, toasts, dialogs) and from what standIn recorded:
 * PTZ positions, stream bytes and triggered outputs. The controller is kept in a field so the
 * After method can pause, stop and destroy the screen after every test.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.siemens.siveillancevms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The live video jobs, from the camera grid after login against the stand-in server to what the full
 * screen shows and what the stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoJobsTest extends JobTestBase {

    /**
     * Set by openCamera and read by closeCamera; it stays null when a test fails before openCamera
     * assigns it.
     */
    private ActivityController<FullScreenActivity> controller;

    /** Logs in, taps the camera's tile in the grid and opens the full screen it starts. */
    private FullScreenActivity openCamera(String name) throws InterruptedException {
        // loginAndStart gives the main screen, and tapCameraTile returns the intent its tap
        // started, so the full screen opens from exactly what the app itself would send.
        Intent started = tapCameraTile(loginAndStart(), name);
        // setup runs create, start, resume and makes the window visible in order, so the views
        // looked up by id exist once the caller gets the activity.
        controller = Robolectric.buildActivity(FullScreenActivity.class, started).setup();
        // Runs whatever the lifecycle posted to the main looper, so the test starts from a settled
        // screen.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @org.junit.After
    public void closeCamera() {
        // Tears down in lifecycle order, so the screen's video work ends before the next test
        // starts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns the bitmap behind the view, or null while it shows nothing or a drawable of another
     * kind; callers compare results by reference to tell one frame from the next.
     */
    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void watchLiveVideo() throws Exception {
        // commit writes synchronously, so the setting is stored before openCamera builds the
        // screen.
        app.getSettings().edit().putBoolean("VideoDiagnosticsOverlay", true).commit();
        FullScreenActivity activity = openCamera("Warehouse");
        ImageView image = activity.findViewById(R.id.imageView1);
        // The first non-null bitmap counts as the first frame.
        waitFor(() -> shown(image) != null);
        Bitmap first = shown(image);
        assertNotNull(first);
        // Passes only once the view holds a different Bitmap object, which shows frames keep
        // arriving rather than one picture staying up.
        waitFor(() -> shown(image) != first);
        assertTrue(shown(image) != first);
        // the diagnostics overlay tells the frame rate and the frames' resolution
        View overlay = activity.findViewById(R.id.videoOverlay);
        // The pattern accepts any numbers, such as "Resolution 640x480"; when nothing matches, the
        // message lists every overlay text.
        assertTrue(texts(overlay).toString(), texts(overlay).stream().anyMatch(t -> t.matches("Resolution \\d+x\\d+")));
        // The character class allows dots and commas, so both "FPS 12.5" and a decimal-comma form
        // like "FPS 12,5" match.
        assertTrue(texts(overlay).toString(), texts(overlay).stream().anyMatch(t -> t.matches("FPS [\\d.,]+")));
        // the screenshot is saved from the frame shown (into a stream standing in for the media store's file)
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        // Registers one shared buffer for image ids 1 to 3 on the primary external volume, so the
        // bytes land in it whichever of those ids the saved image's URI ends with.
        for (long id = 1; id < 4; id++) {
            org.robolectric.Shadows.shadowOf(app.getContentResolver()).registerOutputStreamSupplier(android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), id), () -> saved);
        }
        // Asserting the result makes the test fail when the activity did not handle the screenshot
        // item.
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_screenshot));
        ShadowLooper.idleMainLooper();
        // The toast text is the failure message; String.valueOf turns a missing toast into "null",
        // which fails the startsWith check.
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()),
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Screenshot saved to "));
        // A non-empty buffer shows image bytes were written, not only that the toast appeared.
        assertTrue(saved.size() > 0);
    }

    @Test
    public void controlPtzCamera() throws Exception {
        FullScreenActivity activity = openCamera("Entrance PTZ");
        ImageView image = activity.findViewById(R.id.imageView1);
        waitFor(() -> shown(image) != null);
        // Read after the first frame; standIn's PTZ records are looked up by this id.
        String videoId = activity.videoHelper.getVideoId();
        // the bottom bar holds only controls that act: PTZ, its presets, screenshot and map are the menu's items
        View bar = (View) activity.findViewById(R.id.item_push_to_talk).getParent();
        assertTrue(texts(bar).toString(), java.util.Collections.disjoint(texts(bar),
                java.util.Arrays.asList("PTZ", activity.getString(R.string.menu_ptz_presets), "Screenshot", "Map")));
        // the PTZ item shows the move buttons, which move the camera
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_ptz));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_ptz_left).performClick();
        // standIn stores the move's name, so "Left" there shows the command reached the server.
        waitFor(() -> "Left".equals(standIn.ptzPosition(videoId)));
        assertEquals("Left", standIn.ptzPosition(videoId));
        // the presets come from the camera's stream properties; picking one moves the camera there
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_ptz_presets));
        ShadowLooper.idleMainLooper();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // The sheet's list fills after it opens, so the test waits for one preset label before
        // checking the whole set.
        waitFor(() -> find(sheet, "Parking") != null);
        assertTrue(texts(sheet).toString(), texts(sheet).containsAll(java.util.Arrays.asList("Door", "Gate", "Parking")));
        View preset = find(sheet, "Parking");
        // Climbs from the label to the direct child of the RecyclerView, so the click lands on the
        // whole list item as a user's tap would; a label outside any RecyclerView would make the
        // walk fail with an exception.
        while (!(preset.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            preset = (View) preset.getParent();
        }
        preset.performClick();
        // A preset move is recorded as "Preset " followed by the preset's name.
        waitFor(() -> "Preset Parking".equals(standIn.ptzPosition(videoId)));
        assertEquals("Preset Parking", standIn.ptzPosition(videoId));
    }

    @Test
    public void listenToCameraAudio() throws Exception {
        FullScreenActivity activity = openCamera("Warehouse");
        String microphoneId = "a1b2c3d4-0003-4000-8000-0000000000b1";
        View sound = activity.findViewById(R.id.item_sound);
        assertNotNull(sound);
        // Checked as visible, not merely inflated, so the taps below act on a control the user
        // could see.
        assertEquals(View.VISIBLE, sound.getVisibility());
        // The first tap starts the audio stream and the second stops it; the count falling back to
        // 0 shows standIn's record of that stream ended.
        sound.performClick();
        waitFor(() -> standIn.streamBytes("Audio", microphoneId) > 0);
        assertTrue(standIn.streamBytes("Audio", microphoneId) > 0);
        sound.performClick();
        waitFor(() -> standIn.streamBytes("Audio", microphoneId) == 0);
        assertEquals(0, standIn.streamBytes("Audio", microphoneId));
    }

    @Test
    public void pushToTalk() throws Exception {
        // Granted before the screen opens, so the press below does not stop at a permission
        // request.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        FullScreenActivity activity = openCamera("Lobby");
        String speakerId = "a1b2c3d4-0002-4000-8000-0000000000a1";
        View talk = activity.findViewById(R.id.item_push_to_talk);
        assertEquals(View.VISIBLE, talk.getVisibility());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2)); // past the press debounce
        long now = android.os.SystemClock.uptimeMillis();
        // Only the down event is sent here, so the button stays pressed while the test waits for
        // speaker bytes to reach standIn.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor(() -> standIn.streamBytes("Speaker", speakerId) > 0);
        assertTrue(standIn.streamBytes("Speaker", speakerId) > 0);
        // The up event keeps the down time and is stamped 3000 ms later, making the press a
        // three-second hold.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 3000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // The view is cast to the app's push-to-talk icon to read whether its stream is still
        // active after release.
        waitFor(() -> !((com.velvoza.mobile.PushToTalk.PushToTalkIcon) talk).isStreamActive());
        assertTrue(!((com.velvoza.mobile.PushToTalk.PushToTalkIcon) talk).isStreamActive());
    }

    @Test
    public void triggerOutputFromLiveView() throws Exception {
        FullScreenActivity activity = openCamera("Entrance PTZ");
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_outputs));
        ShadowLooper.idleMainLooper();
        // The started intent's class is checked before an activity is built from it.
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(OutputsActivity.class.getName(), started.getComponent().getClassName());
        OutputsActivity outputs = Robolectric.buildActivity(OutputsActivity.class, started).setup().get();
        View root = outputs.getWindow().getDecorView();
        waitFor(() -> find(root, "Gate relay") != null);
        android.widget.ListView list = outputs.findViewById(R.id.outpust_list_view);
        View row = find(list, "Gate relay");
        // Climbs to the ListView's direct child, because getPositionForView and performItemClick
        // take the row itself.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one the row tap opened; its positive button sends the trigger.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !standIn.triggered().isEmpty());
        // Only the prefix is checked, since standIn appends a time after " at " that differs from
        // run to run.
        assertTrue(standIn.triggered().toString(), standIn.triggered().get(0).startsWith("Gate relay at "));
    }
}
