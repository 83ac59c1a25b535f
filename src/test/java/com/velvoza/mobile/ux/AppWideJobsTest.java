/*
 * Checks behaviour that spans the whole app rather than one tab, using Robolectric screens, shadow
 * system services and the test server. Screens are opened through open, which sets up the
 * activity, records its controller in order and idles the main looper. Some tests rely on that
 * order and take controller 0 or 1 for the first or second screen opened. The @After method takes
 * every recorded controller down and resets static state the app keeps for the whole process, so
 * one test's lock or offline flag does not carry into the next. startProcessLifecycle must run
 * before a test that depends on the app seeing foreground and background changes.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import app.settings.item.Setting;
import app.startup.StartupNavigator;

import com.siemens.siveillancevms.R;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.services.SwipedFromRecentService;
import com.velvoza.mobile.ux.activities.AboutActivity;
import com.velvoza.mobile.ux.activities.SettingsActivity;

import standin.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * App-wide jobs: settings, the biometric lock, a system language change, closing the tasks when the app is
 * swiped from the recents list, and the connection-lost dialog with its reconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWideJobsTest extends JobTestBase {

    /**
     * Controllers in the order open created them; tests read them back by index.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            try {
                // A controller the test already destroyed may throw when taken down again; the
                // exception is swallowed so the others are still closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // closed by the test
            }
        }
        // the process-wide observer outlives this test's application
        app.registerLifecycleListener(null);
        // offlineMode is a static field, so it would otherwise carry into the next test.
        MainApplication.offlineMode = false;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // Idling after setup runs the work the new screen posted before the test reads it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private SettingsActivity openSettings(String source) {
        // The source extra, keyed by Setting's simple class name, decides which settings the
        // screen lists, such as "Main" or "VideoPush".
        return open(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra(Setting.class.getSimpleName(), source)).get();
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Setting) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    /** The settings row with the title, bound as the list binds it. */
    private static View row(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        // getView binds a fresh row for the title's position, so it works whether or not the list
        // has laid that row out.
        return adapter.getView(titles(list).indexOf(title), null, list);
    }

    private Intent launchIntent() {
        // The package's launch intent starts the same activity a launcher would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void drainStartedActivities() {
        // Empties the queue of started activities so the next one read comes from the test's own
        // action.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens
        }
    }

    @Test
    public void settingsAreShownStoredAndApplied() {
        ServerListActivity list = open(ServerListActivity.class, launchIntent()).get();
        // Launching starts other screens; draining them means the next started activity comes from
        // the settings menu item.
        drainStartedActivities();
        assertTrue(shadowOf(list).clickMenuItem(R.id.item_settings_page));
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).get();
        ListView rows = settings.findViewById(R.id.settings_list);
        List<String> shown = titles(rows);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Keep alive", "Hide demo server", "Frame rate",
                "Help", "Client version")));
        // Resolution appears only in the video push settings, as the end of this test checks.
        assertFalse(shown.toString(), shown.contains("Resolution"));

        // a toggle is stored, and leaving the screen hands it to the app, where the video screens read it
        row(rows, "Keep alive").findViewById(R.id.settings_toggle_button).performClick();
        assertTrue(app.getSettings().getBoolean("KeepAlive", false));
        // The toggle writes the preference at once, but app.isKeepAlive changes only when the
        // settings screen pauses. Controller 1 is that screen, and resume brings it back for the
        // taps that follow.
        assertFalse(app.isKeepAlive());
        controllers.get(1).pause();
        assertTrue(app.isKeepAlive());
        controllers.get(1).resume();

        // help opens the help page, the version row the about screen
        row(rows, "Help").performClick();
        ShadowLooper.idleMainLooper();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The link resource is formatted with the language tag "en-US".
        assertEquals(app.getString(R.string.help_link, "en-US"), help.getDataString());
        row(rows, "Client version").performClick();
        ShadowLooper.idleMainLooper();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutScreen = open(AboutActivity.class, about).get();
        assertTrue(texts(aboutScreen.getWindow().getDecorView()).toString(),
                texts(aboutScreen.getWindow().getDecorView()).contains("Client version"));

        // the video push screen shows its own settings
        ListView pushRows = openSettings("VideoPush").findViewById(R.id.settings_list);
        List<String> pushShown = titles(pushRows);
        assertTrue(pushShown.toString(), pushShown.contains("Resolution"));
        assertFalse(pushShown.toString(), pushShown.contains("Keep alive"));
    }

    /**
     * AppInitializer and ProcessLifecycleOwner are held once per JVM while Robolectric makes an application per test:
     * start them afresh, as the manifest's InitializationProvider does when the process starts.
     */
    private void startProcessLifecycle() throws Exception {
        Field instance = AppInitializer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing sInstance makes AppInitializer run its initializers again for this test's
        // application.
        instance.set(null, null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // Counters go to 0 and the pause and stop flags to true, the values a fresh owner starts
        // with, so the first activity start moves the process to started.
        for (String name : new String[] {"startedCounter", "resumedCounter", "pauseSent", "stopSent"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, name.endsWith("Counter") ? (Object) 0 : (Object) true);
        }
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        // Creating the provider runs the manifest's initializers, which attach
        // ProcessLifecycleOwner to this application.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
    }

    @Test
    public void biometricLockEnrolledFromSettingsRelocksOnReturn() throws Exception {
        startProcessLifecycle();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        SettingsActivity settings = openSettings("Main");
        // Index 0, because the settings screen is the first one this test opens.
        ActivityController<?> screen = controllers.get(0);
        ListView rows = settings.findViewById(R.id.settings_list);

        // the toggle enrols once the biometric prompt succeeds
        row(rows, "Biometric lock").findViewById(R.id.settings_toggle_button).performClick();
        ShadowLooper.idleMainLooper();
        // Enrolment completes only once the prompt's session succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(app.isBiometricsEnrolled());

        // to the background and back: the lock screen covers the app until the prompt succeeds
        screen.pause().stop();
        // ProcessLifecycleOwner reports the process stopped only after a short delay; idling one
        // second lets that report arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While the app is in the background offlineMode is set.
        assertTrue(MainApplication.offlineMode);
        screen.restart().resume();
        ShadowLooper.idleMainLooper();
        // On return the lock screen fragment covers the screen until the prompt succeeds again.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("LockedScreen"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("LockedScreen"));
        assertFalse(MainApplication.offlineMode);
    }

    @Test
    public void languageChangeRestartsTheApp() {
        ActivityController<ServerListActivity> list = open(ServerListActivity.class, launchIntent());
        drainStartedActivities();
        // with a screen in front the app restarts at once
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // in the background the restart waits until the server list shows again
        list.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // In the background nothing starts; the app only records that a restart is needed.
        assertTrue(app.needsReset());
        list.resume();
        // Resuming the server list runs the deferred restart, marks it with the ResetNeeded extra
        // and clears the flag.
        restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("ResetNeeded", false));
        assertFalse(app.needsReset());
    }

    @Test
    public void swipingFromRecentsClosesTheTasks() {
        open(ServerListActivity.class, launchIntent());
        // Starting the server list starts SwipedFromRecentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SwipedFromRecentService.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured intent so onTaskRemoved can be called directly.
        SwipedFromRecentService service = Robolectric.buildService(SwipedFromRecentService.class, started).create().get();
        ActivityManager.AppTask video = ShadowAppTask.newInstance();
        // The activity manager is given one app task whose finishAndRemove state can be checked.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Arrays.asList(video));

        // without picture-in-picture the tasks stay
        service.onTaskRemoved(launchIntent());
        assertFalse(((ShadowAppTask) Shadow.extract(video)).isFinishedAndRemoved());
        // With picture-in-picture reported as supported, removing the task is expected to finish
        // the app's other tasks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        service.onTaskRemoved(launchIntent());
        assertTrue(((ShadowAppTask) Shadow.extract(video)).isFinishedAndRemoved());
    }

    @Test
    public void connectionLostShowsTheDialogAndReconnectsWhenTheServerIsBack() throws Exception {
        // tapCameraTile returns the intent the "Warehouse" tile starts, and the full-screen video
        // is opened from it.
        FullScreenActivity video = open(FullScreenActivity.class, tapCameraTile(loginAndStart(), "Warehouse")).get();
        ImageView image = video.findViewById(R.id.imageView1);
        // The first decoded frame shows the live stream is running before the server is stopped.
        waitFor(() -> image.getDrawable() != null);
        // The port is kept so the server can come back at the same address.
        int port = standIn.port();
        // the user stayed signed in, so the app may log in again on its own
        ConnectionManager.getCurrentServer().setLoginDetails("admin", "admin123", true);

        // the server stops: its live stream ends and the connection-lost dialog shows
        standIn.stop();
        String title = video.getString(R.string.dlgConnectionLostTitle);
        // The wait is repeated up to four times, ending early once a ProgressDialog is the latest
        // dialog.
        for (int i = 0; i < 4 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(texts(lost.getWindow().getDecorView()).toString(), texts(lost.getWindow().getDecorView()).contains(title));

        // back at the same address: the app logs in again on its own and the dialog closes
        standIn = new StandInServer(new File("stubs/server/data.xml"), port);
        standIn.start();
        pollUntil(() -> !lost.isShowing());
        assertFalse(lost.isShowing());
        // The receiver reports the connection as connected again, and a session exists again.
        assertEquals(ConnectivityStateReceiver.ConnectionState.CONNECTED, ConnectivityStateReceiver.getState());
        assertNotNull(app.getConnectionSession());
    }

    private static Intent networkChange(boolean connected) {
        // Builds the CONNECTIVITY_ACTION broadcast around a Wi-Fi NetworkInfo that is always
        // available; the connected flag sets both its detailed state and whether it counts as
        // connected.
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
    }

    @Test
    public void networkLossReachesTheReceiverThatTheStartRegisters() throws Exception {
        MainSpinnerActivity main = loginAndStart();
        // navigateOnStart registers the connectivity receiver that the broadcasts below must
        // reach.
        new StartupNavigator(app, main).navigateOnStart();
        app.sendBroadcast(networkChange(false));
        ShadowLooper.idleMainLooper();
        // A disconnected network is expected to show the connection-lost progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());

        // the network is back: the session is found alive and the dialog closes
        app.sendBroadcast(networkChange(true));
        pollUntil(() -> !lost.isShowing());
        assertFalse(lost.isShowing());
        assertEquals(ConnectivityStateReceiver.ConnectionState.CONNECTED, ConnectivityStateReceiver.getState());
    }
}
