/*
 * Robolectric tests of the main screen after loginAndStart. They browse the views tree by finding
 * rows through the texts shown, open a view's camera grid in CanvasSpinnerActivity and recreate
 * it, filter views, and use the user panel to disconnect and to log out. Results are checked in
 * the started intents, in ConnectionManager's static state, in the servers stored by ServerStore,
 * and in standIn's count of logged-in sessions.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import alarmfilter.ServerStore;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The views list and the user panel of the main screen, from login against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndUserJobsTest extends JobTestBase {

    @Test
    public void browseFoldersOpenViewAndFilterViews() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        View root = activity.getWindow().getDecorView();
        // Read from the string resources, so the test follows whatever name the app shows.
        String privateFolder = activity.getString(R.string.private_folder_name);
        // the views list starts at the root of the server's views tree
        waitFor(() -> texts(root).contains("Default view"));
        // On failure, the message lists every text on screen.
        assertTrue(texts(root).toString(), texts(root).contains(privateFolder));
        // a folder lists its own views; back returns to the root
        clickRow(root, privateFolder);
        waitFor(() -> texts(root).contains("Front"));
        // Checks that the folder's views replace the root list rather than being added to it.
        assertTrue(texts(root).toString(), texts(root).contains("Front") && !texts(root).contains("Default view"));
        // Back moves up one folder level instead of leaving the screen.
        activity.onBackPressed();
        waitFor(() -> texts(root).contains("Default view"));
        // a view with two cameras opens their grid
        clickRow(root, "Default view");
        // Opening a view starts a separate activity, whose intent is checked here.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CanvasSpinnerActivity.class.getName(), started.getComponent().getClassName());
        View grid = screen(CanvasSpinnerActivity.class, started).getWindow().getDecorView();
        waitFor(() -> texts(grid).contains("Lobby") && texts(grid).contains("Warehouse"));
        assertTrue(texts(grid).toString(), texts(grid).contains("Lobby") && texts(grid).contains("Warehouse"));
        // turned, the screen is made anew with one grid of the view's cameras
        ActivityController<CanvasSpinnerActivity> turned = Robolectric.buildActivity(CanvasSpinnerActivity.class, started)
                .setup().recreate();
        // recreate() mimics a configuration change. Counting fragments with the grid_fragment id
        // shows that the restored screen holds one grid, not one restored grid plus a new one.
        try {
            View again = turned.get().getWindow().getDecorView();
            waitFor(() -> texts(again).contains("Lobby"));
            assertTrue(texts(again).toString(), texts(again).contains("Lobby") && texts(again).contains("Warehouse"));
            assertEquals(1, turned.get().getSupportFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment.getId() == R.id.grid_fragment).count());
        } finally {
            // In finally, so the recreated screen is destroyed even when an assertion fails.
            turned.pause().stop().destroy();
        }
        // the filter hides the unchecked view from the list
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_filter));
        waitFor(() -> texts(root).contains("Front"));
        clickRow(root, "Default view");
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_save_changes));
        activity.onBackPressed();
        // Both conditions together make the wait end only after the hidden row is gone.
        waitFor(() -> texts(root).contains(privateFolder) && !texts(root).contains("Default view"));
        assertFalse(texts(root).toString(), texts(root).contains("Default view"));
    }

    @Test
    public void userPanelDisconnectsAndLogsOut() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        // the user item of the toolbar opens the panel of the signed-in user and server
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_user_info));
        ShadowLooper.idleMainLooper();
        View panel = activity.findViewById(R.id.fullScreenFragmentContainer);
        // The panel shows the user name and the server name.
        assertTrue(texts(panel).toString(), texts(panel).contains("admin") && texts(panel).contains("Stand-in"));
        // disconnect ends the session at the server and returns to the server list
        find(panel, "Disconnect").performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("Disconnected", false));
        // ConnectionManager keeps its state statically, so this holds for the whole app.
        assertFalse(ConnectionManager.isAnyConnected());
        // The session ends at the server asynchronously, so the count is polled.
        waitFor(() -> standIn.loggedInSessions() == 0);
        assertEquals(0, standIn.loggedInSessions());

        // log out of a stored stay-signed-in session asks first, then also forgets the stored password
        activity = loginAndStart();
        ServerInfo server = ConnectionManager.getCurrentServer();
        // Stores the server with saved login details and the session flag, so the log out has a
        // stored password to forget.
        server.setLoginDetails("admin", "admin123", true);
        server.setFlags(ServerInfo.FLAG_SESSION, true);
        new ServerStore(app).addServer(server);
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_user_info));
        ShadowLooper.idleMainLooper();
        find(activity.findViewById(R.id.fullScreenFragmentContainer), "Log out").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("LogOut", false));
        // The stored copy of the server remains, but its password is cleared.
        assertEquals("", new ServerStore(app).getServer(server.getId()).getPassword());
        waitFor(() -> standIn.loggedInSessions() == 0);
        assertEquals(0, standIn.loggedInSessions());
    }

    /** Clicks the list row that shows the text, as a tap does. */
    private static void clickRow(View root, String text) {
        View row = find(root, text);
        // Climbs from the text view to the row that is the list's direct child. A text outside any
        // list climbs past the window root, and the cast fails there.
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // Calls the list's item click listener with row, position and id, as a tap would, but
        // without touch events.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs the work the click posted, so callers see its result at once.
        ShadowLooper.idleMainLooper();
    }
}
