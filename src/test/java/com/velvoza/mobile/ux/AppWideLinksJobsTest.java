/*
 * Drives two app-wide paths end to end under Robolectric: sharing a live camera and handling a
 * push message. Sharing asks the server for a link and hands it out through a chooser that wraps
 * an ACTION_SEND. The push message becomes a posted notification. Each test then feeds the
 * resulting intent into ServerListActivity, either the link as ACTION_VIEW or the notification's
 * saved content intent, and checks that the activity it starts carries the right camera or alarm
 * id. Login, screen building, polling with waitFor and the standIn server records are all
 * inherited from JobTestBase.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.pushnotifications.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * App-wide jobs against the stand-in server: share links and push notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWideLinksJobsTest extends JobTestBase {

    /**
     * Fixed ids sent in the push data; ALARM_ID must come back unchanged in the extras of the
     * screen the notification opens.
     */
    private static final String SERVER_ID = "6f1c3c55-2a1e-4c55-9b9f-0d2c3a4b5e61";
    private static final String ALARM_ID = "a1a40001-0000-4000-8000-000000000001";

    /** Logs in and opens the camera's full screen from its tile in the grid. */
    private FullScreenActivity openCamera(String name) throws InterruptedException {
        // loginAndStart must run first so the camera grid exists; tapCameraTile yields the intent
        // the tapped tile started, and screen turns it into the running full-screen activity.
        return screen(FullScreenActivity.class, tapCameraTile(loginAndStart(), name));
    }

    @Test
    public void shareLiveCameraAndOpenTheLink() throws Exception {
        FullScreenActivity live = openCamera("Warehouse");
        // Read before sharing, so that the shared link and the intent opened from it can both be
        // checked against the camera actually on screen.
        String cameraId = live.videoHelper.getCameraId();

        // sharing asks the server for the link and hands it on with ACTION_SEND
        assertTrue(shadowOf(live).clickMenuItem(R.id.item_share));
        // getNextStartedActivity consumes what it returns, so every poll drains all started
        // intents into this list; the chooser may then be found even if other activities were
        // started first.
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            for (Intent i = shadowOf(live).getNextStartedActivity(); i != null; i = shadowOf(live).getNextStartedActivity()) {
                started.add(i);
            }
            return started.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        });
        // The chooser is taken from the collected list, not from the shadow, because the polling
        // loop has already consumed the started intents.
        Intent chooser = started.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().orElse(null);
        // The message prints every started intent, so a missing chooser shows what was started
        // instead.
        assertNotNull(started.toString(), chooser);
        // The chooser carries the real send intent in EXTRA_INTENT, and the link text travels in
        // that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // Server-side check: the first link that standIn handed out must contain the id of the
        // camera being shared.
        assertTrue(standIn.sharedLinks().toString(), standIn.sharedLinks().get(0).contains(cameraId));

        // opening the link opens that camera
        ServerListActivity list = screen(ServerListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Opening the link starts the camera at once, with no polling, and the camera id travels
        // in the PendingLive extra.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(cameraId, opened.getStringExtra("PendingLive"));
    }

    @Test
    public void pushNotificationRegistersAndOpensItsAlarm() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The token is set before login, so the login has a token to register the device with on
        // the server.
        service.onNewToken("push-token");
        login("admin", "admin123");
        // the login registered the device for notifications on the server
        assertTrue(standIn.notificationDevices().toString(), standIn.notificationDevices().containsKey(app.getPushUuid()));

        // a message from the messaging service shows a notification
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("ServerId", SERVER_ID).addData("Title", "Alarm").addData("Message", "Motion detected")
                .addData("Category", "1").addData("Targets", ALARM_ID).build());
        // There is no wait here: the test expects the notification to be posted by the time
        // onMessageReceived returns.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Motion detected", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // opening it opens that alarm
        ServerListActivity list = screen(ServerListActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent());
        // The alarm screen is started later, so it is awaited with peek, which consumes nothing
        // until an intent carrying the alarmId extra is waiting.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null
                && shadowOf(list).peekNextStartedActivity().getStringExtra("alarmId") != null);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ALARM_ID, opened.getStringExtra("alarmId"));
        // The 0 default makes a missing StartupSpinnerItemId extra fail against the expected 3.
        assertEquals(3, opened.getIntExtra("StartupSpinnerItemId", 0));
    }
}
