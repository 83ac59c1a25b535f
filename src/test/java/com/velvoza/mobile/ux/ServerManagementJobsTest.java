package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ux.activities.AddServerManuallyActivity;
import com.velvoza.mobile.ux.activities.RedirectUrlActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The server-management jobs, each from the server list against the stand-in server, which also answers the
 * discovery search and stands in for the address book (both pointed at it by their settings).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagementJobsTest extends JobTestBase {

    /**
     * The name the server reports in discovery and in the address book; the tests look for it
     * among the list's rows.
     */
    private static final String SERVER_NAME = "Stand-in server";
    /**
     * The id the server's address book knows, used both for adding by id and in the invite link.
     */
    private static final String SERVER_ID = "6f1c3c55-2a1e-4c55-9b9f-0d2c3a4b5e61";

    /**
     * Screens built through open(), in the order they were opened, so index 0 is a test's first
     * screen. They are only paused after the test, unlike the base class's screens, which are
     * destroyed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void pointSettingsAtStandIn() {
        // Sends the discovery search to the loopback address at the server's discovery port.
        System.setProperty("upnp.group", "127.0.0.1");
        System.setProperty("upnp.port", String.valueOf(standIn.discoveryPort()));
        // Address book queries go to the server's own port.
        System.setProperty("addressbook.url", "http://127.0.0.1:" + standIn.port() + "/api/v1/GetServerConfiguration");
    }

    @After
    public void pauseScreens() {
        // A screen that the test already finished or destroyed can throw when paused, which the
        // catch absorbs.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause();
            } catch (RuntimeException alreadyGone) {
                // finished by the test
            }
        }
        // The properties last for the whole JVM, so they are cleared so that later tests do not
        // inherit them.
        System.clearProperty("upnp.group");
        System.clearProperty("upnp.port");
        System.clearProperty("addressbook.url");
    }

    /**
     * Builds, sets up and resumes the screen, keeps its controller for pausing after the test and
     * lets queued main-thread work run.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private ServerListActivity launch() {
        return open(ServerListActivity.class, new Intent(app, ServerListActivity.class));
    }

    /**
     * Takes queued started intents until one names the target class, waiting up to fifteen
     * seconds, and fails with the target's name if none does. The one-element array holds the
     * match because the lambda can only assign into it, not to a local variable.
     */
    private static Intent started(Activity from, Class<?> target) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains the queue, skipping intents for other screens, and stops at the
            // first match, so intents started after it stay queued.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertTrue(target.getSimpleName() + " started", found[0] != null);
        return found[0];
    }

    /** The server names the list shows, once laid out as the next frame would. */
    private static List<String> rows(ServerListActivity list) {
        // Only rows that a 1080x1920 layout places are read, so names below that height are left
        // out.
        ListView listView = layOut(list.getListView());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView title = listView.getChildAt(i).findViewById(R.id.title);
            names.add(String.valueOf(title.getText()));
        }
        return names;
    }

    /** The add-server button of the list opens discovery, which the list awaits with request code 1. */
    private Intent openDiscovery(ServerListActivity list) throws InterruptedException {
        list.findViewById(R.id.add_server_button).performClick();
        return started(list, ServerDiscoveryActivity.class);
    }

    /**
     * Returns the class name of the activity that the manifest's intent filters pick for the
     * intent, with no flags.
     */
    private String resolve(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void j06DiscoverAndSaveServer() throws Exception {
        ServerListActivity list = launch();
        Intent discoveryIntent = openDiscovery(list);
        ServerDiscoveryActivity discovery = open(ServerDiscoveryActivity.class, discoveryIntent);
        ListView found = discovery.getListView();
        // More than two rows means the headings and at least one server have arrived.
        waitFor(() -> found.getAdapter().getCount() > 2);
        // row 1 is the first server under the heading of servers not yet stored
        TextView title = found.getAdapter().getView(1, null, found).findViewById(R.id.title);
        assertEquals(SERVER_NAME, String.valueOf(title.getText()));
        shadowOf(found).performItemClick(1);
        // clickMenuItem returns true only when the screen handled the save item.
        assertTrue(shadowOf(discovery).clickMenuItem(R.id.item_save_changes));
        assertTrue(discovery.isFinishing());
        // The list does not get the discovery screen's result by itself under Robolectric, so it
        // is handed over here with the request's own intent.
        shadowOf(list).receiveResult(discoveryIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(list).toString(), rows(list).contains(SERVER_NAME));
    }

    /**
     * Fills the manual-add form with the name "Manual server", plain http, and the given address
     * and port, and returns the form for chaining.
     */
    private AddServerManuallyActivity fill(AddServerManuallyActivity add, String address, int port) {
        // the name is typed key by key, its space too
        EditText name = add.findViewById(R.id.server_name_input);
        name.setText("");
        for (char key : "Manual server".toCharArray()) {
            name.append(String.valueOf(key));
        }
        add.onItemClick(null, null, 1, 1); // plain http
        ((EditText) add.findViewById(R.id.server_address_input)).setText(address);
        ((EditText) add.findViewById(R.id.server_port_input)).setText(String.valueOf(port));
        return add;
    }

    @Test
    public void j07AddServerManually() throws Exception {
        ServerListActivity list = launch();
        Intent discoveryIntent = openDiscovery(list);
        ServerDiscoveryActivity discovery = open(ServerDiscoveryActivity.class, discoveryIntent);
        discovery.findViewById(R.id.btn_add_server_manually).performClick();
        AddServerManuallyActivity add = fill(open(AddServerManuallyActivity.class,
                started(discovery, AddServerManuallyActivity.class)), "127.0.0.1", standIn.port());

        // Continue shows its arrow before the whole label
        Spanned shown = (Spanned) ((TextView) add.findViewById(R.id.continue_button).findViewById(R.id.button)).getText();
        // The arrow must be the one image span of the label.
        ImageSpan[] arrow = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, arrow.length);
        assertEquals(0, shown.getSpanStart(arrow[0]));
        // Everything after the arrow, trimmed of spaces, must be the full Continue label.
        assertEquals(add.getString(R.string.btn_continue_login), shown.toString().substring(shown.getSpanEnd(arrow[0])).trim());

        // Continue probes the configuration and opens the login screen for the entered server
        add.findViewById(R.id.continue_button).findViewById(R.id.button).performClick();
        started(add, LoginActivity.class);
        assertEquals("http://127.0.0.1:" + standIn.port() + "/", app.getCurrentServer().getUrl());

        // Save stores it, and the list shows it
        add.findViewById(R.id.save_button).performClick();
        // Save closes the form, and the list is then told the discovery screen succeeded.
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(discoveryIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(list).toString(), rows(list).contains("Manual server"));
    }

    /** Turned while the discard question shows, the form is made anew without the question, which it cannot rebuild. */
    @Test
    public void j07TurnedDiscardQuestionCloses() throws Exception {
        // Back on a filled form asks whether to discard the entries.
        fill(open(AddServerManuallyActivity.class, new Intent()), "127.0.0.1", standIn.port()).onBackPressed();
        ShadowLooper.idleMainLooper();
        // The form is the first screen this test opened, so it sits at index 0.
        ActivityController<?> form = controllers.get(0);
        // The question is a dialog fragment under the tag "FragmentDialogWrapper".
        assertNotNull(((AddServerManuallyActivity) form.get()).getSupportFragmentManager().findFragmentByTag("FragmentDialogWrapper"));
        AddServerManuallyActivity turned = (AddServerManuallyActivity) form.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("FragmentDialogWrapper"));
        // The rebuilt form must reach the resumed state rather than stop part way.
        assertEquals(Lifecycle.State.RESUMED, turned.getLifecycle().getCurrentState());
    }

    /**
     * Types the id, taps submit and returns the same form for the next call.
     */
    private ServerAddByIDActivity submitId(ServerAddByIDActivity form, String id) {
        ((EditText) form.findViewById(R.id.id_editServerID)).setText(id);
        form.findViewById(R.id.submitButton).performClick();
        return form;
    }

    @Test
    public void j07AddressErrors() throws Exception {
        // An empty address gets the required-field error on the address layout without any
        // connection attempt.
        AddServerManuallyActivity empty = fill(open(AddServerManuallyActivity.class, new Intent()), "", standIn.port());
        empty.findViewById(R.id.continue_button).findViewById(R.id.button).performClick();
        assertEquals(empty.getString(R.string.edit_server_address_error_required),
                String.valueOf(((TextInputLayout) empty.findViewById(R.id.server_address_layout)).getError()));

        // Binding port 0 gets a free port; the socket closes at the end of the block, so nothing
        // listens there afterwards.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // a malformed address and one nobody answers at both end in the connection error
        for (AddServerManuallyActivity add : new AddServerManuallyActivity[] {
                fill(open(AddServerManuallyActivity.class, new Intent()), "bad:address", standIn.port()),
                fill(open(AddServerManuallyActivity.class, new Intent()), "127.0.0.1", closedPort)}) {
            add.findViewById(R.id.continue_button).findViewById(R.id.button).performClick();
            View root = add.getWindow().getDecorView();
            String message = add.getString(R.string.msg_error_connecting);
            // the probe gives up after its wait of five seconds, which can last up to ten; the clock runs on so
            // that the snackbar before this one can leave
            for (int i = 0; i < 8 && !texts(root).contains(message); i++) {
                // Each pollUntil runs at most 200 rounds of 20 ms sleep plus 500 ms of looper
                // clock, about 4 s of real time and 100 s of clock; with up to 8 rounds, that is
                // at most about 32 s of real time.
                pollUntil(() -> texts(root).contains(message));
            }
            assertTrue(texts(root).toString(), texts(root).contains(message));
            // A failed probe must not open the login screen.
            assertNull(shadowOf(add).getNextStartedActivity());
        }
        // The empty address must not have started anything either.
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void j08AddServerById() throws Exception {
        ServerListActivity list = launch();
        Intent discoveryIntent = openDiscovery(list);
        ServerDiscoveryActivity discovery = open(ServerDiscoveryActivity.class, discoveryIntent);
        discovery.findViewById(R.id.btn_add_server_id).performClick();
        ServerAddByIDActivity form = submitId(open(ServerAddByIDActivity.class,
                started(discovery, ServerAddByIDActivity.class)), SERVER_ID);
        // The form finishes by itself once the address book has answered for the id.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(list).receiveResult(discoveryIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(list).toString(), rows(list).contains(SERVER_NAME));
    }

    @Test
    public void j08IdErrors() throws Exception {
        // a wrong length is refused before any query; an id the address book does not know gets its message
        ServerAddByIDActivity form = submitId(open(ServerAddByIDActivity.class, new Intent()), "1234");
        // An id of the wrong length brings up the error text at once.
        assertEquals(View.VISIBLE, form.findViewById(R.id.IDErrorText).getVisibility());
        submitId(form, "00000000-0000-4000-8000-000000000000");
        TextView status = form.findViewById(R.id.id_lblABSStatus);
        String unknown = form.getString(R.string.add_server_with_id_unknown_id);
        // The unknown id gets its message from the address book's answer, so the test waits for
        // the status text.
        waitFor(() -> unknown.contentEquals(status.getText()));
        assertEquals(unknown, String.valueOf(status.getText()));
        // An unknown id leaves the form open for another try.
        assertFalse(form.isFinishing());
    }

    /** A server stored on the phone, at the stand-in's address, without credentials. */
    private long storeServer(String name) {
        // Empty user and password, with the server enabled and all notification flags at 0.
        ServerInfo stored = new ServerInfo(0, name, "", "", "", ServerInfo.FLAG_ENABLED, "", "", null, "", "", 0, "", "");
        stored.setAddress(new ServerAddress("127.0.0.1", standIn.port(), -1));
        ServerStore store = new ServerStore(app);
        // The store is closed after the insert; the screens read the server back by its returned
        // id.
        long id = store.insertServer(stored);
        store.close();
        return id;
    }

    @Test
    public void j09EditServerDetailsAndAddresses() throws Exception {
        long id = storeServer("Old name");
        ServerListActivity list = launch();
        // Opens the edit form for the stored id directly, without a tap on the row.
        list.openServerDetails(id);
        Intent edit = started(list, ServerDetailsForm.class);
        ServerDetailsForm form = open(ServerDetailsForm.class, edit);
        ((EditText) form.findViewById(R.id.editServerName)).setText("New name");
        ((Switch) form.findViewById(R.id.chkbox_secure_connection)).setChecked(true);
        ((Switch) form.findViewById(R.id.chkbox_auto_login)).setChecked(true);

        // the addresses: add one
        form.findViewById(R.id.server_connections_layout).performClick();
        Intent connectionsIntent = started(form, ServerConnectionsActivity.class);
        ServerConnectionsActivity connections = open(ServerConnectionsActivity.class, connectionsIntent);
        connections.findViewById(R.id.btn_add_address).performClick();
        Intent addressIntent = started(connections, ConnectionsDetailsActivity.class);
        ConnectionsDetailsActivity address = open(ConnectionsDetailsActivity.class, addressIntent);
        ((EditText) address.findViewById(R.id.server_address)).setText("localhost");
        ((EditText) address.findViewById(R.id.server_secure_port)).setText("8082");
        // Submitting the new address closes the address screen; its result is then handed to the
        // address list and from there to the edit form.
        address.findViewById(R.id.submitButton).performClick();
        assertTrue(address.isFinishing());
        shadowOf(connections).receiveResult(addressIntent, Activity.RESULT_OK, null);
        // The new address must show in the address list before the form is saved.
        assertTrue(texts(connections.findViewById(R.id.connections_lst)).contains("localhost"));
        shadowOf(form).receiveResult(connectionsIntent, Activity.RESULT_OK, null);

        form.findViewById(R.id.btn_save_server_info).performClick();
        assertTrue(form.isFinishing());
        // The list is told the edit succeeded and must then show the new name.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(list).toString(), rows(list).contains("New name"));

        // shown again
        ServerDetailsForm again = open(ServerDetailsForm.class, edit);
        assertEquals("New name", ((EditText) again.findViewById(R.id.editServerName)).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.chkbox_secure_connection)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.chkbox_auto_login)).isChecked());
        List<String> shown = texts(open(ServerConnectionsActivity.class, connectionsIntent)
                .findViewById(R.id.connections_lst));
        // Reopened, the address list must show both the stored address and the added one.
        assertTrue(shown.toString(), shown.contains("127.0.0.1") && shown.contains("localhost"));
    }

    /** Alarms switched off with "my alarms" chosen (notification flags 0x4 and 0x8): saving keeps the choice. */
    @Test
    public void j09SaveKeepsMyAlarmsWithAlarmsOff() throws Exception {
        // The twelfth argument holds the notification flags.
        ServerInfo stored = new ServerInfo(0, "Quiet", "", "", "", ServerInfo.FLAG_ENABLED, "", "", null, "", "",
                0x4 | 0x8, "", "");
        stored.setAddress(new ServerAddress("127.0.0.1", standIn.port(), -1));
        ServerStore store = new ServerStore(app);
        long id = store.insertServer(stored);
        ServerListActivity list = launch();
        list.openServerDetails(id);
        ServerDetailsForm form = open(ServerDetailsForm.class, started(list, ServerDetailsForm.class));
        form.findViewById(R.id.btn_save_server_info).performClick();
        assertTrue(form.isFinishing());
        // The store stays open across the save, so it reads the server as the form saved it.
        assertTrue(store.getServer(id).hasNotificationFlag(0x4 | 0x8));
        store.close();
    }

    @Test
    public void j10ManagedServerAddedOnce() throws Exception {
        // Managed app restrictions describing a server; the version key takes the app's own
        // version string for this format.
        Bundle restrictions = new Bundle();
        restrictions.putString("version_config", app.getString(R.string.version_app_restrictions_1_0_0));
        restrictions.putString("server_name_config", "Managed server");
        restrictions.putString("server_address_config", "127.0.0.1");
        restrictions.putInt("server_port_config", standIn.port());
        restrictions.putBoolean("server_secure_connection_config", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        // Opening the list the first time adds the managed server.
        launch();
        // The first list is destroyed so that the second launch reads the restrictions again on a
        // fresh screen.
        controllers.get(0).pause().stop().destroy();
        List<String> names = rows(launch());
        // The second launch must not add the same managed server a second time.
        assertEquals(names.toString(), 1, names.stream().filter("Managed server"::equals).count());
    }

    @Test
    public void j14ChangePassword() throws Exception {
        // The stored server has no credentials, so tapping it opens the login screen.
        storeServer(SERVER_NAME);
        ServerListActivity list = launch();
        // The row is tapped at the index where rows() lays out the server's name.
        shadowOf(list.getListView()).performItemClick(rows(list).indexOf(SERVER_NAME));
        Intent loginIntent = started(list, LoginActivity.class);
        // The list is paused, as it would be once the login screen covers it.
        controllers.get(0).pause();
        LoginActivity login = open(LoginActivity.class, loginIntent);
        ((EditText) login.findViewById(R.id.username_input)).setText("expired");
        ((EditText) login.findViewById(R.id.password_input)).setText("expired123");
        login.findViewById(R.id.login_button).findViewById(R.id.button).performClick();

        // the server wants a new password: the login screen offers the change, which opens the server's page
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button accepts the password change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The address, with the query left out, must be the server's ChangePassword page.
        assertEquals("http://127.0.0.1:" + standIn.port() + "/ChangePassword", page.buildUpon().clearQuery().toString());
        assertEquals("expired", page.getQueryParameter("Username"));
        assertEquals("vmsmobile://serverslist", page.getQueryParameter("ReturnUrl"));

        // the page's last screen comes back to the app, which brings the login screen to the front again
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("vmsmobile://changepassword"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route the changepassword link to the redirect screen.
        assertEquals(RedirectUrlActivity.class.getName(), resolve(back));
        RedirectUrlActivity redirect = open(RedirectUrlActivity.class, back);
        // The redirect screen starts the login screen and then finishes itself.
        started(redirect, LoginActivity.class);
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void j43DeepLinks() throws Exception {
        // an invitation adds its server through the address book
        Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("vmsmobile://invite?serverid=" + SERVER_ID))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route the invite link to the server list.
        assertEquals(ServerListActivity.class.getName(), resolve(invite));
        ServerListActivity list = open(ServerListActivity.class, invite);
        String added = list.getString(R.string.msgServerAdded, SERVER_NAME);
        // The toast with the added server's name shows that the address book lookup has finished.
        waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(list).toString(), rows(list).contains(SERVER_NAME));
        // The first list is taken out of the controllers and destroyed, so the later list opens as
        // a new screen and the first one is not paused again after the test.
        controllers.remove(0).pause().stop().destroy();

        // the servers-list link ends the session and shows the list
        login("admin", "admin123");
        assertTrue(ConnectionManager.isAnyConnected());
        Intent serversList = new Intent(Intent.ACTION_VIEW, Uri.parse("vmsmobile://serverslist"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ServerListActivity.class.getName(), resolve(serversList));
        list = open(ServerListActivity.class, serversList);
        // Opening the list through the serverslist link must leave no connection open.
        assertFalse(ConnectionManager.isAnyConnected());
        assertTrue(rows(list).toString(), rows(list).contains(SERVER_NAME));
    }
}
