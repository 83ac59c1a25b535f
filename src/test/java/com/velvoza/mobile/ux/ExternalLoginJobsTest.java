/*
 * Drives two login paths end to end against the StandInServer that JobTestBase starts: a login
 * through an external OpenID provider, and the welcome screen's demo entry pointed at the local
 * server. The OpenID test walks the AppAuth flow by hand, from the provider button through the
 * sign-in page's redirect and back into LoginActivity. Screens built by open() are kept in
 * controllers so closeScreens can pause them. It then stops any connection thread, resets
 * ConnectionManager's static state, and restores the process-wide TLS default and system
 * properties that the tests change. await and awaitStarted poll, running the main looper between
 * checks, because connection work runs on background threads and posts its results to the main
 * thread.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.ui.WelcomeFragment;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Logging in through the stand-in identity provider (J12), and the welcome screen's "Try the demo" against the
 * stand-in as the demo server (J04).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginJobsTest extends JobTestBase {

    /**
     * Every controller built by open() in this class, paused in closeScreens; kept apart from
     * JobTestBase's own list of screens.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Captured when the test instance is built, before trustIdentityProvider replaces the JVM-wide
     * default, so closeScreens can put it back and later tests don't inherit trust in the
     * provider's certificate.
     */
    private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void closeScreens() throws InterruptedException {
        for (ActivityController<?> controller : controllers) {
            try {
                // Pausing a screen that the test already finished can throw; the exception is
                // swallowed so the remaining controllers still get paused.
                controller.pause();
            } catch (RuntimeException alreadyGone) {
                // finished by the test
            }
        }
        // Read before cancelConnections so the join below can wait, up to five seconds, for the
        // thread that was running; resetActiveStates runs only after that wait.
        Thread connecting = ConnectionManager.connectionThread;
        ConnectionManager.cancelConnections();
        if (connecting != null) {
            connecting.join(5000);
        }
        ConnectionManager.resetActiveStates();
        // Undoes trustIdentityProvider for every later HttpsURLConnection in the process.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        // Cleared so a later test's demo entry isn't pointed at this test's server port.
        System.clearProperty("demo.server.host");
        System.clearProperty("demo.server.port");
    }

    /**
     * Like JobTestBase.screen but returns the controller, which the OpenID test needs to pause the
     * flow screen and hand it a new intent; setup() creates, starts and resumes the screen.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Checks every 20 ms, running due main-looper tasks between checks; unlike
     * JobTestBase.waitFor, it fails the test with the description after 15 seconds instead of
     * returning quietly.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the intent of the first-found start of the target class from that screen, or fails
     * through await after 15 seconds.
     */
    private static Intent awaitStarted(Activity from, Class<?> target) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(target.getSimpleName(), () -> {
            // Each poll drains the whole queue, because getNextStartedActivity removes what it
            // returns: intents for other screens are dropped, and if the target started twice, the
            // later intent wins.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component and are skipped; the full class name is
                // compared, not the simple name used in the timeout message.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A browser on the phone, which the OpenID client opens the provider's sign-in page in. */
    private void installBrowser() {
        // Registers an installed package with an activity answering browsable VIEW intents for
        // http and https, the kind of activity a lookup for a browser queries the package manager
        // for.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1";
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Https connections trust the stand-in identity provider's own certificate. */
    private void trustIdentityProvider() throws Exception {
        // load(null, null) makes an empty store, which must happen before an entry can be added;
        // the trust managers built from it accept chains ending at the provider's certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("idp", standIn.idpCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // Becomes the default for every HttpsURLConnection opened afterwards in the process, until
        // closeScreens restores defaultTls.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void j12LogInThroughExternalIdentityProvider() throws Exception {
        // Supplies the app's restrictions through RestrictionsManager, configuring one server at
        // the loopback address and the server's port, with the secure-connection option off.
        Bundle restrictions = new Bundle();
        restrictions.putString("version_config", app.getString(R.string.version_app_restrictions_1_0_0));
        restrictions.putString("server_name_config", "Stand-in server");
        restrictions.putString("server_address_config", "127.0.0.1");
        restrictions.putInt("server_port_config", standIn.port());
        restrictions.putBoolean("server_secure_connection_config", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        // Installed before the login screen is built, so a browser is registered by the time the
        // provider button starts the flow.
        installBrowser();
        ServerListActivity list = open(ServerListActivity.class, new Intent(app, ServerListActivity.class)).get();
        ListView rows = list.getListView();
        // Waits until the list's adapter has at least one row, then taps the first row.
        await("the server row", () -> rows.getCount() > 0);
        shadowOf(rows).performItemClick(0);
        // The screen is built from the intent the tap recorded, so it gets the same extras the
        // list passed.
        LoginActivity login = open(LoginActivity.class, awaitStarted(list, LoginActivity.class)).get();

        // the server's OpenID configuration names the provider, which gets its own button
        String buttonText = login.getString(R.string.external_login_button_text, "example-idp");
        // The provider's button shows only once the server's OpenID configuration has been read in
        // the background, so the test waits for its text before clicking it.
        await("the provider button", () -> find(login.getWindow().getDecorView(), buttonText) != null);
        find(login.getWindow().getDecorView(), buttonText).performClick();
        // The click must start a screen for a result; the recorded request intent builds the flow
        // screen and is matched again when the result is delivered.
        ShadowActivity.IntentForResult authorization = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(authorization);

        // the OpenID client opens the sign-in page in the browser; the provider redirects back with a code
        ActivityController<AuthorizationManagementActivity> flow =
                open(AuthorizationManagementActivity.class, authorization.intent);
        // The flow screen starts a browser intent whose data is the provider's sign-in URL.
        Uri page = shadowOf(flow.get()).getNextStartedActivity().getData();
        HttpURLConnection signIn = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302's Location header can be read: it carries the
        // redirect URI with the authorization code back to the app.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location")));
        // The receiver is only created; it starts the flow screen with the redirect, and that
        // started intent is delivered to the paused flow screen as a new intent before it resumes,
        // which must finish it.
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create().get();
        flow.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        assertTrue(flow.get().isFinishing());

        // the result goes back to the login screen, which exchanges the code and logs in with the token
        trustIdentityProvider();
        // Delivers the flow screen's result code and data as the result of the original request,
        // as the system would on return.
        shadowOf(login).receiveResult(authorization.intent, shadowOf(flow.get()).getResultCode(),
                shadowOf(flow.get()).getResultIntent());
        awaitStarted(login, MainSpinnerActivity.class);
        // The session's server settings must record that this login went through the external
        // provider.
        assertTrue(app.getConnectionSession().getServerSettings().isExternalLogin());
    }

    @Test
    public void j04WelcomeTryDemo() throws Exception {
        // Points the demo entry at the local server; both properties are cleared again in
        // closeScreens.
        System.setProperty("demo.server.host", "127.0.0.1");
        System.setProperty("demo.server.port", Integer.toString(standIn.port()));
        // commit() writes synchronously, so these values are stored before ServerListActivity is
        // built and reads them.
        app.getSettings().edit().putInt("AnalyticsMode", 1).putFloat("MelnoMexShown", 3f)
                .putBoolean("BiometricsShown", true).commit();
        // Launches the list as the launcher does, with MAIN and LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ServerListActivity.class);
        ServerListActivity list = open(ServerListActivity.class, launch).get();
        // Advances the main looper clock by two seconds, so tasks posted with a delay up to that
        // long run before the fragments are searched.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Fragment welcome = null;
        // Keeps the last WelcomeFragment among the manager's fragments; if there is none, welcome
        // stays null and the assertion fails.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            welcome = fragment instanceof WelcomeFragment ? fragment : welcome;
        }
        assertNotNull(welcome);
        welcome.requireView().findViewById(R.id.btn_open_demo_server).performClick();

        // the demo entry logs in with its stored account, and the main screen opens
        awaitStarted(list, MainSpinnerActivity.class);
        // The connected session's server name has to be the app's demo server name.
        assertEquals(app.getString(R.string.demo_server_name),
                String.valueOf(app.getConnectionSession().getServerSettings().getName()));
    }
}
