/*
 * Exercises the playback screens for recorded video against recordings held by standIn. Each
 * playback screen is built through screen() and passed to started(), which draws its timeline once
 * and waits until events are loaded and a video id exists. Only after that do the tests read
 * videoEvents, currentTime and waitingForData or send commands. playBackRecordedVideo goes from
 * the live view's playback item through the date picker, play, speed and pause to a time without
 * records. relatedCamerasOfAnAlarm opens an alarm's related cameras and then an investigation's
 * camera, and checks that each starts at its own start time.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.siemens.siveillancevms.R;

import java.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import videoevents.TimelineEvent;

/**
 * Playback of recorded video and of the related cameras of an alarm or investigation, against the
 * stand-in server's recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends JobTestBase {

    /**
     * The camera used for the playback property check, the live screen and the investigation
     * screen.
     */
    private static final String ENTRANCE = "a1b2c3d4-0001-4000-8000-000000000001";

    /** Lets the timeline draw once, as the screen would, so that it asks for the sequences it shows. */
    private static <A extends PlaybackActivity> A started(A a) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // A 40 pixel high bitmap is enough for the draw; the width is the laid-out timeline's, and
        // a zero width would make createBitmap throw.
        a.timeline.draw(new Canvas(Bitmap.createBitmap(a.timeline.getWidth(), 40, Bitmap.Config.ARGB_8888)));
        // Waits for both, since the tests query standIn by the video id and check coverage against
        // the events.
        waitFor(() -> a.eventsLoaded && a.videoHelper.getVideoId() != null);
        return a;
    }

    /** The intent of the next screen of the class started (skipping those the login started). */
    private static Intent nextStarted(Activity from, Class<?> screen) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Each read removes an intent from the queue, so screens the login started are used up on
        // the way; null ends the loop and makes assertNotNull report the missing screen.
        while (intent != null && !intent.getComponent().getClassName().equals(screen.getName())) {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    private static boolean covers(java.util.List<TimelineEvent> events, long time) {
        for (TimelineEvent e : events) {
            // Both ends are inclusive. With recordings from 7200 to 3000 s and from 2400 to 60 s
            // before now, now-3600 s is covered and now-2700 s falls in the gap.
            if (e.getStartTime() <= time && time <= e.getEndTime()) {
                return true;
            }
        }
        return false;
    }

    /** Types the date and time into the date picker and taps its save item, as the user does. */
    private static void pick(View picker, String date, String time) {
        ((EditText) picker.findViewById(R.id.date_picker_input)).setText(date);
        ((EditText) picker.findViewById(R.id.time_picker_input)).setText(time);
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_save_changes, 0);
        // Runs the work the save action posted, so the picker's result shows before the next
        // check.
        ShadowLooper.idleMainLooper();
    }

    /** J24: from the live view's playback item; the timeline shows the recordings; seek by date; play, speed, pause; no data. */
    @Test
    public void playBackRecordedVideo() throws Exception {
        loginAndStart();
        // The probed times lie at least 300 s from any edge of the recorded ranges, so the small
        // gap between this clock reading and standIn's does not change the result.
        long now = System.currentTimeMillis();
        // The live screen is built only after the app holds the camera's Playback property as yes.
        waitFor(() -> app.isCameraPropertyYes(ENTRANCE, "Playback"));
        FullScreenActivity live = screen(FullScreenActivity.class, new Intent(app, FullScreenActivity.class)
                .putExtra("CameraId", ENTRANCE).putExtra("CameraName", "Entrance PTZ"));
        waitFor(() -> live.playbackSupported);
        assertTrue(Shadows.shadowOf(live).clickMenuItem(R.id.item_playback));
        // nextStarted skips the intents the login started earlier.
        Intent intent = nextStarted(live, PlaybackActivity.class);
        PlaybackActivity a = started(screen(PlaybackActivity.class, intent));
        // the stand-in recorded 7200..3000 s and 2400..60 s before now
        assertTrue(covers(a.videoEvents, now - 3600_000L));
        assertFalse(covers(a.videoEvents, now - 2700_000L));

        // the date picker refuses a date before 1970 with its own message; the date and time chosen in it
        // move the timeline and the stream there
        long chosen = now - 3600_000L;
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        String time = DateFormat.getTimeInstance().format(chosen);
        a.findViewById(R.id.button_date_picker).performClick();
        ShadowLooper.idleMainLooper();
        View picker = a.findViewById(R.id.fullScreenFragmentContainer);
        // -3650 days is about ten years before 1970; 86400_000L is a long, so the product,
        // -315360000000 ms, does not overflow int.
        pick(picker, day.format(-3650 * 86400_000L), time);
        // The refusal names the earliest allowed date, epoch day 0, in the same short format.
        String refused = a.getString(R.string.msg_out_of_range_after_date_picker, day.format(0L));
        assertTrue(texts(picker).toString(), texts(picker).contains(refused));
        pick(picker, day.format(chosen), time);
        // No texts left means the picker closed after accepting the date.
        assertTrue(texts(picker).toString(), texts(picker).isEmpty());
        String videoId = a.videoHelper.getVideoId();
        // Compared in whole seconds: a chosen 1700000000123 ms and a reported 1700000000999 ms
        // both give 1700000000.
        waitFor(() -> !a.waitingForData && standIn.playbackTime(videoId) / 1000 == chosen / 1000);
        assertFalse(a.waitingForData);
        assertEquals(chosen / 1000, standIn.playbackTime(videoId) / 1000);
        assertEquals(chosen / 1000, a.currentTime / 1000);
        assertEquals(chosen / 1000, a.timeline.getCurrentTime() / 1000);

        // Exact comparisons: 0.0 while paused after the seek, 1.0 after play, 2.0 after the speed
        // button, 0.0 again after pause.
        assertEquals(0.0, standIn.playbackSpeed(videoId), 0);
        a.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> standIn.playbackSpeed(videoId) == 1.0);
        assertEquals(1.0, standIn.playbackSpeed(videoId), 0);
        a.findViewById(R.id.button_speed).performClick();
        waitFor(() -> standIn.playbackSpeed(videoId) == 2.0);
        assertEquals(2.0, standIn.playbackSpeed(videoId), 0);
        a.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> standIn.playbackSpeed(videoId) == 0.0);
        assertEquals(0.0, standIn.playbackSpeed(videoId), 0);

        // a time the camera did not record shows the no-data state
        View root = a.getWindow().getDecorView();
        assertFalse(texts(root).contains(a.getString(R.string.no_records)));
        // Calls the listener directly to seek 2700 s back, into the gap between the two
        // recordings.
        a.seekToTimeListener.onTimeSelected(now - 2700_000L);
        waitFor(() -> texts(root).contains(a.getString(R.string.no_records)));
        assertTrue(texts(root).toString(), texts(root).contains(a.getString(R.string.no_records)));
    }

    /** J28: the alarm's related cameras are listed, and a camera plays back around the alarm time. */
    @Test
    public void relatedCamerasOfAnAlarm() throws Exception {
        login("admin", "admin123");
        AlarmsFragment.Alarm alarm = app.fetchAlarm("a1a40001-0000-4000-8000-000000000001");
        Bundle cameras = new Bundle();
        // The related cameras travel in a Bundle stored under the same key, so the screen receives
        // them as a Bundle extra.
        cameras.putSerializable("RelatedCameras", alarm.relatedCameras);
        Intent intent = new Intent(app, MultiCameraActivity.class)
                .putExtra("MultiCameraFragmentType", MultiCameraActivity.ViewType.MultiCameraFragment_Events_or_Alarms)
                .putExtra("MultiCameraTitle", alarm.message).putExtra("CameraName", alarm.source)
                .putExtra("RelatedCameras", cameras).putExtra("CameraStartTime", alarm.timestamp)
                .putExtra("CameraShowLivePiP", true);
        Activity multi = screen(MultiCameraActivity.class, intent);
        View root = multi.getWindow().getDecorView();
        waitFor(() -> find(root, "Entrance PTZ") != null);
        tapGridTile(root, "Entrance PTZ");
        Intent preview = nextStarted(multi, CameraPreviewActivity.class);
        CameraPreviewActivity a = started(screen(CameraPreviewActivity.class, preview));
        waitFor(() -> !a.waitingForData);
        assertFalse(a.waitingForData);
        // The preview starts at the alarm's timestamp to the millisecond, and that time lies
        // inside a recording.
        assertEquals(alarm.timestamp, a.currentTime);
        assertTrue(covers(a.videoEvents, alarm.timestamp));
        // its small live view shows the camera's live frames (transcoded pictures) in its player view
        ImageView live = a.findViewById(R.id.livePipContainer).findViewById(com.google.android.exoplayer2.ui.R.id.exo_artwork);
        waitFor(() -> live.getDrawable() instanceof BitmapDrawable && live.isShown());
        assertTrue(live.getDrawable() instanceof BitmapDrawable && live.isShown());
        assertFalse(texts(a.findViewById(R.id.livePipContainer)).contains(a.getString(R.string.error_text_camera_not_available)));

        // an investigation's camera, as its camera grid opens it, plays from the start of the investigation
        long start = alarm.timestamp - 3700_000L;
        InvestigationCameraPreviewActivity b = started(screen(InvestigationCameraPreviewActivity.class,
                new Intent(app, InvestigationCameraPreviewActivity.class)
                        .putExtra("InvestigationId", "1e000001-0000-4000-8000-000000000001")
                        .putExtra("CameraStartTime", start).putExtra("CameraEndTime", start + 600_000L)
                        .putExtra("CameraShowRecords", true).putExtra("CameraName", "Entrance PTZ")
                        .putExtra("CameraId", ENTRANCE)));
        waitFor(() -> !b.waitingForData);
        assertFalse(b.waitingForData);
        // The investigation's start time, not the alarm's timestamp, is where playback begins.
        assertEquals(start, b.currentTime);
        assertTrue(covers(b.videoEvents, start));
    }
}
