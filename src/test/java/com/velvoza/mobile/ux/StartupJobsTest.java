/*
 * Runs the app's start-up and login flows from the launcher intent under Robolectric, on its own
 * setup rather than a shared base class. Each test starts a standIn server from the stub data file
 * and writes managed-configuration restrictions naming it, so the list starts with that server.
 * openOver opens each screen and pauses the one beneath, and waitForStarted catches started
 * intents while running the main looper for up to fifteen seconds. The first-run tests read the
 * shown step from the list's fragments. tearDown unblocks a PIN wait, cancels connections and
 * resets static flags, because that state outlives a test.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.melnomex.MelnoMexFragment;
import app.ui.BaseSplashFragment;
import app.ui.BiometricEnrollmentFragment;
import app.ui.ConsentFragment;
import app.ui.SplashScreenFragment;
import app.ui.WelcomeFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start-up jobs, each from the launcher screen against the stand-in server on a free loopback port, to which
 * the app's managed configuration points.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private static final String SERVER_NAME = "Stand-in server";

    /**
     * Started afresh for each test and stopped in tearDown.
     */
    private StandInServer standIn;
    private Context context;
    /**
     * The controller of the current list screen, kept so tests can resume or destroy the list.
     */
    private ActivityController<ServerListActivity> listController;
    /**
     * Every screen opened, so tearDown can pause all of them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back for the addresses and
        // restrictions.
        standIn = new StandInServer(new File("stubs/server/data.xml"), 0);
        standIn.start();
        context = RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        // The restrictions version string comes from resources; the remaining keys describe one
        // plain-http server at standIn.
        restrictions.putString("version_config", context.getString(R.string.version_app_restrictions_1_0_0));
        restrictions.putString("server_name_config", SERVER_NAME);
        restrictions.putString("server_address_config", "127.0.0.1");
        restrictions.putInt("server_port_config", standIn.port());
        restrictions.putBoolean("server_secure_connection_config", false);
        // Set before any launch, so the first list already sees the restrictions.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    @After
    public void tearDown() throws InterruptedException {
        // paused screens stop listening to the connection layer, whose listeners are static
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the test
            }
        }
        // Read first, so the same thread can be joined below whatever cancelConnections does to
        // the field.
        Thread connecting = ConnectionManager.connectionThread;
        // A connection thread may be waiting on pinLock for a PIN decision; setting pinAccepted to
        // false and notifying releases it as refused, so the join below does not hang.
        synchronized (ConnectionManager.ConnectionThread.pinLock) {
            ConnectionManager.ConnectionThread.pinAccepted = false;
            ConnectionManager.ConnectionThread.pinLock.notifyAll();
        }
        ConnectionManager.cancelConnections();
        if (connecting != null) {
            // Waits up to five seconds for the thread to end, so it cannot touch the next test's
            // state.
            connecting.join(5000);
        }
        // These are static fields that outlive the test, so they are reset by hand here.
        ConnectionManager.resetActiveStates();
        MainApplication.skipStartupAuthentication = false;
        MainApplication.offlineMode = false;
        ((MainApplication) context).disconnect();
        // Stopped last, once nothing should still be talking to it.
        standIn.stop();
    }

    /** A server stored on the phone, at the stand-in's address, without credentials. */
    private long storeServer(String name, int flags) {
        ServerInfo server = new ServerInfo(0, name, "", "", "", flags, "", "", null, "", "", 0, "", "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", standIn.port(), -1));
        // setAddresses gives the server a single loopback address at standIn's port.
        server.setAddresses(addresses);
        ServerStore store = new ServerStore(context);
        long id = store.insertServer(server);
        store.close();
        return id;
    }

    private ServerListActivity launch() {
        // A launcher intent, like the one a tap on the app icon sends, so the list runs its
        // start-up flow.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, ServerListActivity.class);
        listController = Robolectric.buildActivity(ServerListActivity.class, launch).setup();
        controllers.add(listController);
        ShadowLooper.idleMainLooper();
        return listController.get();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is fifteen seconds of wall time; the looper is idled before each check, so
        // posted UI work runs while background threads answer.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // A short sleep lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Opens the started screen over the one that started it, which Android then pauses. */
    private <T extends Activity> T openOver(Activity under, Class<T> type, Intent intent) {
        // Pauses the screen underneath before the new one is set up, the order Android uses when a
        // screen covers another.
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == under) {
                controller.pause();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Each poll drains the whole queue of started intents; the last one for target wins and all
     * others are dropped.
     */
    private static Intent waitForStarted(Activity from, Class<?> target) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(target.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View row(ServerListActivity list, String name) {
        // rowOf returns -1 for an unlisted name; the assertion turns that into a named failure
        // before getChildAt would return null.
        int position = JobTestBase.rowOf(list, name);
        assertTrue(name + " is listed", position >= 0);
        return list.getListView().getChildAt(position);
    }

    private static void chooseFromRowMenu(ServerListActivity list, String name, int itemId) {
        row(list, name).findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checks the item exists first, because performIdentifierAction on an absent id only
        // returns false and the test would go on silently.
        assertNotNull(popup.getMenu().findItem(itemId));
        popup.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** From the list, tap the stand-in row: the server is probed and the login screen opens. */
    private LoginActivity openLogin(ServerListActivity list) throws InterruptedException {
        ListView listView = list.getListView();
        int position = JobTestBase.rowOf(list, SERVER_NAME);
        assertTrue(position >= 0);
        // waitForStarted covers the probe that runs before the login screen starts.
        shadowOf(listView).performItemClick(position);
        Intent login = waitForStarted(list, LoginActivity.class);
        return openOver(list, LoginActivity.class, login);
    }

    private static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username_input)).setText(user);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        // Runs the click's posted work; server answers may still arrive later, so callers wait on
        // the result they expect.
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence errorOf(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    @Test
    public void j11LogInWithUserNameAndPassword() throws Exception {
        ServerListActivity list = launch();
        LoginActivity login = openLogin(list);

        logIn(login, "", "admin123");
        // An empty user name is refused on the form itself, with the error on the user-name field.
        assertEquals(login.getString(R.string.username_error_msg), String.valueOf(errorOf(login, R.id.username_layout)));

        logIn(login, "admin", "wrong");
        // A wrong password is known only once the server answers, so the test waits for the
        // password field's error.
        waitFor("the wrong-password message", () -> errorOf(login, R.id.password_layout) != null);
        assertEquals(login.getString(R.string.error_username_password),
                String.valueOf(errorOf(login, R.id.password_layout)));

        logIn(login, "admin", "admin123");
        waitForStarted(login, MainSpinnerActivity.class);
        // A successful login opens the main screen and finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void j13SecondStepPin() throws Exception {
        ServerListActivity list = launch();
        LoginActivity login = openLogin(list);
        // This user's login leads to the PIN screen instead of the main screen, as awaited next.
        logIn(login, "operator", "operator123");
        Intent pinIntent = waitForStarted(login, SecondStepVerificationActivity.class);
        SecondStepVerificationActivity pin = openOver(login, SecondStepVerificationActivity.class, pinIntent);
        TextView error = pin.findViewById(R.id.PINErrorMsg);
        // The error line stays hidden until a wrong code is entered.
        assertEquals(View.GONE, error.getVisibility());

        ((EditText) pin.findViewById(R.id.editCodeVerification)).setText("1234");
        pin.findViewById(R.id.loginButton).performClick();
        // The first code is expected to be refused: the hidden error line becomes visible with the
        // wrong-code text.
        waitFor("the wrong-PIN error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(pin.getString(R.string.msg_wrong_verification_code), error.getText().toString());

        ((EditText) pin.findViewById(R.id.editCodeVerification)).setText("4711");
        // The second code is expected to complete the login: the main screen starts and the PIN
        // screen finishes.
        pin.findViewById(R.id.loginButton).performClick();
        waitForStarted(pin, MainSpinnerActivity.class);
        assertTrue(pin.isFinishing());
    }

    @Test
    public void j05ServerListRowMenu() throws Exception {
        String stored = "Stored server";
        // A user-stored server next to the managed one, so row actions can act on it while the
        // managed row stays.
        storeServer(stored, ServerInfo.FLAG_ENABLED);

        ServerListActivity list = launch();
        assertTrue(JobTestBase.rowOf(list, SERVER_NAME) >= 0);
        assertTrue(JobTestBase.rowOf(list, stored) >= 0);

        // favourite
        row(list, stored).findViewById(R.id.imageDefaultServer).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the icon makes the row the default, confirmed by a toast naming it.
        assertEquals(list.getString(R.string.msg_server_set_default, stored), ShadowToast.getTextOfLatestToast());

        // connect: the login screen opens, and logging in connects the row
        chooseFromRowMenu(list, stored, R.id.item_connect_server);
        Intent loginIntent = waitForStarted(list, LoginActivity.class);
        LoginActivity login = openOver(list, LoginActivity.class, loginIntent);
        logIn(login, "admin", "admin123");
        waitForStarted(login, MainSpinnerActivity.class);
        // The login intent carries the server's row id as the ServerId extra; -1 is returned only
        // if the extra is missing.
        long id = loginIntent.getLongExtra("ServerId", -1);
        assertTrue(ConnectionManager.isConnected(id));

        // disconnect, back on the list
        listController.resume();
        ShadowLooper.idleMainLooper();
        chooseFromRowMenu(list, stored, R.id.item_disconnect_server);
        // Disconnect takes effect at once, with no wait.
        assertFalse(ConnectionManager.isConnected(id));

        // edit
        chooseFromRowMenu(list, stored, R.id.edit_server);
        Intent edit = waitForStarted(list, ServerDetailsForm.class);
        // Edit opens the details form in edit mode for the same row id.
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(id, edit.getLongExtra(Intent.EXTRA_UID, -1));

        // delete, after the confirmation
        chooseFromRowMenu(list, stored, R.id.delete_server);
        // Delete first shows a confirmation; only its positive button removes the row.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the stored server is gone; the managed row remains.
        assertEquals(-1, JobTestBase.rowOf(list, stored));
        assertTrue(JobTestBase.rowOf(list, SERVER_NAME) >= 0);
    }

    /** The start-up step the screen shows now. */
    private static BaseSplashFragment step(ServerListActivity list) {
        // Idles first so pending fragment transactions are committed; among added splash fragments
        // that are not being removed, the last one in the manager's list is returned, and null
        // means no start-up step is showing.
        ShadowLooper.idleMainLooper();
        BaseSplashFragment shown = null;
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseSplashFragment && fragment.isAdded() && !fragment.isRemoving()) {
                shown = (BaseSplashFragment) fragment;
            }
        }
        return shown;
    }

    private static void click(BaseSplashFragment step, int buttonId) {
        step.requireView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The splash stays two seconds, then the flow goes on. */
    private static void passSplash(ServerListActivity list) {
        assertTrue(step(list) instanceof SplashScreenFragment);
        // Advances the main looper's clock by two seconds, running the splash's delayed step
        // without real waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void j01FirstRunFlow() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        // FLAG_DEFAULT marks this server as the one auto-login opens at the end of the flow.
        long autoLoginId = storeServer("Stored server", ServerInfo.FLAG_ENABLED | ServerInfo.FLAG_DEFAULT);
        MainApplication app = (MainApplication) context;
        ServerListActivity list = launch();

        passSplash(list);
        assertTrue(step(list) instanceof ConsentFragment);
        // Answering later moves the flow on without recording consent.
        click(step(list), R.id.consent_later);

        assertTrue(step(list) instanceof MelnoMexFragment);
        // isMelnoMexShown turns true only once this step is skipped.
        assertFalse(app.isMelnoMexShown());
        click(step(list), R.id.skipBtn);
        assertTrue(app.isMelnoMexShown());

        assertTrue(step(list) instanceof BiometricEnrollmentFragment);
        click(step(list), R.id.btn_skip);

        // with stored servers this is the first run, so no welcome: the flow ends with auto-login, which opens the
        // server marked for it, here on the login screen
        assertNull(step(list));
        // The login intent's ServerId must be the id storeServer returned.
        assertEquals(autoLoginId, waitForStarted(list, LoginActivity.class).getLongExtra("ServerId", -1));
    }

    @Test
    public void j46EnrolmentInTheFirstRunFlowLocksUntilOneUnlock() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        MainApplication app = (MainApplication) context;
        ServerListActivity list = launch();
        passSplash(list);
        click(step(list), R.id.consent_later);
        click(step(list), R.id.skipBtn);

        // enrol with a recognised finger: the lock screen follows at once
        click(step(list), R.id.btn_enroll);
        // A successful prompt on the enrol step records enrolment, and the lock screen appears
        // right after.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(app.isBiometricsEnrolled());
        // LockedScreen is the tag the lock fragment is looked up by.
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("LockedScreen"));

        // one recognised finger opens the app
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        // A second success removes the lock, and the app does not fall back to offline mode.
        assertNull(list.getSupportFragmentManager().findFragmentByTag("LockedScreen"));
        assertFalse(MainApplication.offlineMode);
    }

    @Test
    public void j02Consent() throws Exception {
        MainApplication app = (MainApplication) context;
        ServerListActivity list = launch();
        passSplash(list);
        click(step(list), R.id.consent_decline);
        // A decline stores analytics mode -1; an accept, below, stores 1.
        assertEquals(-1, app.getAnalyticsMode());
        assertTrue(step(list) instanceof MelnoMexFragment);
        // Destroying the list ends this start, so the next launch runs the flow again from the
        // splash.
        listController.pause().stop().destroy();

        // declined consent is asked again on the next start
        list = launch();
        passSplash(list);
        click(step(list), R.id.consent_accept);
        assertEquals(1, app.getAnalyticsMode());
        assertTrue(step(list) instanceof MelnoMexFragment);
    }

    @Test
    public void j04Welcome() throws Exception {
        // only the demo entry, with consent, promo and biometrics behind: the welcome follows the splash
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        ((MainApplication) context).getSettings().edit().putInt("AnalyticsMode", 1)
                .putFloat("MelnoMexShown", 3f).putBoolean("BiometricsShown", true).commit();
        // The settings are committed before launch, so the flow reads them when it starts.
        ServerListActivity list = launch();
        passSplash(list);
        assertTrue(step(list) instanceof WelcomeFragment);
        click(step(list), R.id.btn_add_server);
        // The welcome's add-server button opens discovery.
        waitForStarted(list, ServerDiscoveryActivity.class);
    }
}
