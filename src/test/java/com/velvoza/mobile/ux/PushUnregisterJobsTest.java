/*
 * Checks that deleting a server from the list withdraws its push registration. The test points the
 * app's push client at standIn through a system property and hands the messaging service a token.
 * It then stores a server, turns push on in the server's details, logs in on a connection thread,
 * and deletes the server through the row menu and its confirmation dialog. standIn records each
 * push-service request as a verb followed by a key, so the test compares the whole recorded list:
 * after login, and again after the delete.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.pushnotifications.MyFirebaseMessagingService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** J44: deleting a server from the list takes back its push registration at the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushUnregisterJobsTest extends JobTestBase {

    @After
    public void clearSetting() {
        // Runs even when the test fails, so no later test in the same JVM inherits the loopback
        // push address.
        System.clearProperty("push.service.address");
    }

    @Test
    public void deletingAServerUnregistersItsPush() throws Exception {
        // Set before the token and the login, so both the registration and the later
        // unregistration are sent to standIn's port.
        System.setProperty("push.service.address", "http://127.0.0.1:" + standIn.port());
        // Gives the app a push token before login, which is when the register request is expected.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token");
        // a server the user added by its address, on the server list
        ServerInfo added = new ServerInfo(0, "Stand-in", "", "", "", ServerInfo.FLAG_ENABLED, "", "", null, "", "", 0,
                "", "");
        // The only address is standIn's loopback port, so login traffic and push traffic reach the
        // same recording server.
        added.addAddress(new ServerAddress("127.0.0.1", standIn.port(), -1));
        ServerStore store = new ServerStore(app);
        // The returned row id opens the details form through EXTRA_UID, and the saved copy is read
        // back by it.
        long id = store.insertServer(added);
        // The list is on screen before the details form opens over it, as when the user edits from
        // the list.
        screen(ServerListActivity.class, new Intent(app, ServerListActivity.class));

        // the user turns on push in the server's details, then logs in
        ServerDetailsForm form = screen(ServerDetailsForm.class,
                new Intent(app, ServerDetailsForm.class).setAction(Intent.ACTION_EDIT).putExtra(Intent.EXTRA_UID, id));
        // Turns push on for this server; the save that follows writes it, so the copy read back
        // below carries the setting into login.
        form.findViewById(R.id.push_notifications_layout).performClick();
        form.findViewById(R.id.btn_save_server_info).performClick();
        ServerInfo stored = store.getServer(id);
        store.close();
        // Credentials go on the read-back copy, not on added, so the connection uses the saved
        // push setting.
        stored.setLoginDetails("admin", "admin123", false);
        ConnectionManager.ConnectionThread thread = new ConnectionManager.ConnectionThread(stored, app);
        thread.start();
        // Waits at most ten seconds; if login has not finished by then, the assertion below fails
        // instead of hanging.
        thread.join(10000);
        // The key standIn is expected to log: the app's push id, a space, then the server id in
        // lower case.
        String key = app.getPushUuid() + " " + stored.getServerId().toLowerCase();
        // Exactly one request so far: a register for this server and nothing else.
        assertEquals(List.of("register " + key), standIn.pushServiceRequests());

        // on the server list, delete it from the row menu and confirm
        ServerListActivity list = screen(ServerListActivity.class, new Intent(app, ServerListActivity.class));
        // rowOf finds the row by its shown name; its menu button opens the popup that the next
        // line drives.
        list.getListView().getChildAt(rowOf(list, "Stand-in")).findViewById(R.id.menu_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete_server, 0);
        // Lets the menu action post the confirmation dialog before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The unregister may arrive after the click returns, so the test polls until a second
        // request is recorded.
        waitFor(() -> standIn.pushServiceRequests().size() > 1);
        // Order matters: the unregister for the same key must follow the original register, with
        // no other request sent.
        assertEquals(List.of("register " + key, "unregister " + key), standIn.pushServiceRequests());
    }
}
