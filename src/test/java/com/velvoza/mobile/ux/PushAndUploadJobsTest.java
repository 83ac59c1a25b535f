package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.camera.core.ImageAnalysis;
import androidx.fragment.app.Fragment;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import standin.camera.JpegFrame;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J39 (push the phone camera as live video) and J40 (upload a video file), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndUploadJobsTest extends JobTestBase {

    /**
     * JUnit gives each test a fresh folder for the files it uploads and deletes the folder after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by openVideoPush; tests that never open the push screen leave it null.
     */
    private ActivityController<VideoPushActivity> push;

    @After
    public void closePush() {
        // JUnit runs this subclass @After before the base class's, so the push screen is torn down
        // while the server still runs.
        if (push != null) {
            // Pause, stop and destroy follow the lifecycle order; calling destroy alone on a
            // resumed screen would skip the earlier steps.
            push.pause().stop().destroy();
        }
    }

    /** From the main screen's sliding action button to the video push screen. */
    private VideoPushActivity openVideoPush() throws InterruptedException {
        // Grants camera, fine and coarse location and microphone to the app before any screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Robolectric lists no cameras by default, so one with a back-facing lens is built here.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registered under id "0", it becomes the only camera the camera manager reports.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        MainSpinnerActivity main = loginAndStart();
        main.findViewById(R.id.action_button).performClick();
        // Robolectric only records the intent the action button started, so the push screen is
        // built from that intent here.
        push = Robolectric.buildActivity(VideoPushActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return push.get();
    }

    @Test
    public void j39PushesCameraFramesWithLocationAndSoundBookmarksAndStops() throws Exception {
        // Turns location sending on in the push preferences before the screen opens.
        app.getSharedPreferences("VideoPushPref_", 0).edit().putBoolean("VideoPushLocation", true).commit();
        VideoPushActivity activity = openVideoPush();
        activity.findViewById(R.id.button_videoPush).performClick();
        // Tapping push opens a stream on the server; the wait ends once the server lists it.
        waitFor(() -> !standIn.pushStreams().isEmpty());

        // No camera device under Robolectric: a JPEG picture goes to the app's own frame analyzer.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        // The analyzer's constructor is looked up with the fragment as its one parameter and made
        // accessible, because the test cannot reach the class otherwise.
        Constructor<?> make = Class.forName(VideoPushFragment.class.getName() + "$FrameAnalyzer")
                .getDeclaredConstructor(VideoPushFragment.class);
        make.setAccessible(true);
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) make.newInstance(fragment);
        // The same small byte array is wrapped as a 640x480 frame each time.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Each round reports a fresh GPS fix stamped now, then sends one frame, until a frame
        // arrives with a location.
        waitFor(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.1);
            fix.setLongitude(11.6);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            analyzer.analyze(new JpegFrame(jpeg, 640, 480));
            // The stream text has the form "N frames, M located", so an ending of " 0 located"
            // means no frame has carried a location yet.
            return !standIn.pushStreams().get(0).endsWith(" 0 located");
        });
        // Both counts must be positive, as in "12 frames, 3 located".
        assertTrue(standIn.pushStreams().toString(), standIn.pushStreams().get(0).matches("[1-9]\\d* frames, [1-9]\\d* located"));
        // with both location providers out of service, the frames go on without a location
        Field tracker = VideoPushFragment.class.getDeclaredField("locationListener");
        tracker.setAccessible(true);
        LocationListener location = (LocationListener) tracker.get(fragment);
        location.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        location.onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        // For "12 frames, 3 located" this gives counts[0] = "12" and counts[1] = "3 located".
        String[] counts = standIn.pushStreams().get(0).split(" frames, ");
        waitFor(() -> {
            analyzer.analyze(new JpegFrame(jpeg, 640, 480));
            // The first word is the frame count; it must pass the earlier count by more than two,
            // for example from 12 to 15, so several frames have gone through after the outage.
            return Integer.parseInt(standIn.pushStreams().get(0).split(" ")[0]) > Integer.parseInt(counts[0]) + 2;
        });
        // The located count stays as it was, so none of the later frames carried a location.
        assertTrue(standIn.pushStreams().toString(), standIn.pushStreams().get(0).endsWith(", " + counts[1]));

        // the microphone button sends the phone's sound along
        activity.findViewById(R.id.btnAudioPush).performClick();
        // Once sound flows, the stream text gains a trailing count of sound bytes.
        waitFor(() -> standIn.pushStreams().get(0).endsWith("sound bytes"));
        assertTrue(standIn.pushStreams().toString(), standIn.pushStreams().get(0).matches(".* located, [1-9]\\d* sound bytes"));

        // The bookmark menu item brings up the bookmark text field and its send button.
        shadowOf(activity).clickMenuItem(R.id.bookmark);
        ((EditText) activity.findViewById(R.id.videoPush_BookmarkText)).setText("Pushed from the phone");
        activity.findViewById(R.id.button_videoPushSend).performClick();
        // The server records the bookmark's text in parentheses.
        assertTrue(standIn.bookmarks().toString(), standIn.bookmarks().toString().contains("(Pushed from the phone)"));

        // This button ends the push, and the server then drops the stream from its list.
        activity.findViewById(R.id.button_videoPushImageView).performClick();
        waitFor(() -> standIn.pushStreams().isEmpty());
        assertTrue(standIn.pushStreams().isEmpty());
    }

    /** The settings row that shows the title, as the list lays it out now. */
    private static View settingsRow(ListView rows, String title) {
        // Lays the list out first, so that rows for its current data exist to be searched.
        View row = find(layOut(rows), title);
        assertNotNull(texts(rows).toString(), row);
        // Climbs from the found text view to the list's direct child, so the caller can look up
        // that row's own seek bar or toggle.
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void j45QualityChosenInThePushSettingsStaysWhenAnotherSettingChanges() throws Exception {
        VideoPushActivity activity = openVideoPush();
        SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", 0);
        shadowOf(activity).clickMenuItem(R.id.item_settings_page);
        // The push screen is paused, as it would be once the settings screen covers it.
        push.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        ListView rows = settings.get().findViewById(R.id.settings_list);
        // No quality is stored before the seek bar is moved.
        assertFalse(prefs.contains("JPEGQuality"));

        // Quality "Medium", then location on: the list is drawn again and still shows and keeps "Medium"
        ((SeekBar) settingsRow(rows, "Quality").findViewById(R.id.seekbar)).setProgress(1);
        // Seek bar position 1 must store a JPEG quality of 50.
        assertEquals(50, prefs.getInt("JPEGQuality", -1));
        settingsRow(rows, "Send location").findViewById(R.id.settings_toggle_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("VideoPushLocation", false));
        // The Quality row is looked up again, because the list was redrawn, and its seek bar must
        // still be at position 1.
        assertEquals(1, ((SeekBar) settingsRow(rows, "Quality").findViewById(R.id.seekbar)).getProgress());

        // back on the push screen, which encodes its frames with the stored quality
        settings.pause().stop().destroy();
        // After the push screen resumes, its fragment's private jpegQuality field must hold the
        // stored 50.
        push.resume();
        Field quality = VideoPushFragment.class.getDeclaredField("jpegQuality");
        quality.setAccessible(true);
        assertEquals(50, quality.getInt(activity.getSupportFragmentManager().getFragments().get(0)));
    }

    /** Picks the file in the push screen's "Upload footage" menu and waits for the app's message. */
    private String upload(VideoPushActivity activity, File file) throws InterruptedException {
        // Keeps the dialog shown so far, so the wait can tell a new dialog from an older one, such
        // as the previous upload's result.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.item_upload_footage);
        // The upload menu item must start a GET_CONTENT picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker with the file's URI, as a chosen file would come back.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits for a dialog newer than the one kept above that is showing and no longer shows the
        // please-wait text, which leaves only the final message.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.please_wait)) == null);
        assertNotNull(ShadowDialog.getLatestDialog());
        // Joins every visible text of the dialog with newlines so the callers can search it.
        return String.join("\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void j40UploadsVideoFileInChunks() throws Exception {
        VideoPushActivity activity = openVideoPush();
        // The seed 7 gives the same 300000 bytes on every run.
        byte[] bytes = new byte[300000];
        new java.util.Random(7).nextBytes(bytes);
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), bytes);

        String shown = upload(activity, clip);

        assertTrue(shown, shown.contains(activity.getString(R.string.file_uploaded)));
        // The server reports the file name and the bytes received out of the total.
        assertEquals("[clip.mp4: 300000 of 300000]", standIn.footageUploads().toString());
    }

    @Test
    public void j40RefusesTooLargeFileAndWrongType() throws Exception {
        VideoPushActivity activity = openVideoPush();
        File big = folder.newFile("long.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 101 * 1024 * 1024 = 105906176 bytes.
            f.setLength(101L * 1024 * 1024); // sparse: nothing is written
        }
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "not a video".getBytes());

        String tooLarge = upload(activity, big);
        // The same screen takes both uploads; the dialog check in upload keeps the two messages
        // apart.
        String wrongType = upload(activity, notes);

        assertTrue(tooLarge, tooLarge.contains(activity.getString(R.string.error_uploading_file_size_over_limit)));
        assertTrue(wrongType, wrongType.contains(activity.getString(R.string.error_uploading_file_type_not_allowed)));
        // Neither refused file may reach the server.
        assertTrue(standIn.footageUploads().isEmpty());
    }

    /** Turned, the push screen is made anew and shows its one push fragment, not a second one on top. */
    @Test
    public void j39TurnedScreenKeepsOnePushFragment() throws Exception {
        openVideoPush();
        // Recreating the screen is what a turn of the phone does to a screen that does not handle
        // the change itself.
        push.recreate();
        ShadowLooper.idleMainLooper();
        // Only instances of VideoPushFragment are counted, so other fragments on the screen do not
        // matter.
        assertEquals(1, push.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof VideoPushFragment).count());
    }
}
