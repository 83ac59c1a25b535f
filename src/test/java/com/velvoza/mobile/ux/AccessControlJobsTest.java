/*
 * Drives the main screen's access tab through Robolectric against the test server's access data.
 * It lists and filters events, opens event, door and access-request details, and sends door and
 * request commands whose effect is checked both on screen and in the server's stored properties.
 * Each test logs in with loginAndStart. Then openAccessList picks the access tab and, if asked, a
 * list in the events selector, and tapRow waits for that list to settle and returns the Intent the
 * tapped row starts. The test builds that details activity itself and keeps its controller in
 * details, which the @After method takes down.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.siemens.siveillancevms.R;

import alarmfilter.EventFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The access-control jobs of the main screen's access tab, against the stand-in's access data.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessControlJobsTest extends RealSpinnerJobTestBase {

    /**
     * Id of the door whose DoorState property the door tests read back from the server; granting
     * the access request is expected to change this same door's state.
     */
    private static final String DOOR = "d0000001-0000-4000-8000-000000000001";
    /**
     * Id of the pending access request whose Answer property is read back after granting or
     * denying it.
     */
    private static final String REQUEST = "e0000003-0000-4000-8000-000000000003";

    /** The details screen a test opened; closing it ends its live video. */
    private ActivityController<? extends Activity> details;

    /**
     * Runs after every test, including those that never opened a details screen, hence the null
     * check.
     */
    @After
    public void closeDetails() {
        if (details != null) {
            // The controller goes through pause, stop and destroy in lifecycle order; idling the
            // main looper afterwards runs whatever the teardown posted before the next test
            // begins.
            details.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the access tab on its doors, events (1) or requests (2) list. */
    private View openAccessList(MainSpinnerActivity activity, int list) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // Tabs are matched by their shown label rather than their position, and every tab whose
        // text equals the access label is selected.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (activity.getString(R.string.tab_access).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // Selecting a tab posts its work to the main looper; idling runs it before the wait for
        // the "Doors" text.
        ShadowLooper.idleMainLooper();
        waitFor(() -> texts(root).contains("Doors"));
        // With 0 the selector is left as the tab opened it, which callers use for the doors list;
        // 1 and 2 change it.
        if (list > 0) {
            ((FilterSpinner) activity.findViewById(R.id.events_selector)).setSelection(list);
            ShadowLooper.idleMainLooper();
        }
        return root;
    }

    /** Taps the list row showing the text, once the list has loaded, and returns the screen it starts. */
    private Intent tapRow(MainSpinnerActivity activity, View root, String text) throws InterruptedException {
        // The loop keeps the last AccessControlListFragment found among the attached fragments;
        // its LoadingLayout tells when the list's fetch has finished.
        AccessControlListFragment fragment = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof AccessControlListFragment ? (AccessControlListFragment) f : fragment;
        }
        LoadingLayout loading = fragment.getLoadingLayout();
        // Both conditions must hold: the row text alone does not show that the loading layout has
        // gone.
        waitFor(() -> find(root, text) != null && !loading.isVisible());
        // Drains every activity started so far, such as those from login, so the intent returned
        // at the end is the one this tap starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens
        }
        View row = find(root, text);
        // find can return a view nested inside the row; climbing parents reaches the direct child
        // of the ListView, which getPositionForView and performItemClick need.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // peekNextStartedActivity does not consume the queue, so the get on the next line returns
        // the same intent the wait saw.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tapButton(View root, String text) {
        View button = find(root, text);
        // On failure the message lists every text on screen, showing what was there instead of the
        // button.
        assertNotNull(text + " in " + texts(root), button);
        button.performClick();
    }

    @Test
    public void eventsAreListedFilteredAndShownWithPlayback() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        // 1 selects the events list.
        View root = openAccessList(activity, 1);
        waitFor(() -> texts(root).contains("Access denied"));
        assertTrue(texts(root).toString(), texts(root).contains("Access granted"));

        // the filter leaves out the denied events, and the server's entry keeps the filter
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_filter));
        ShadowLooper.idleMainLooper();
        DialogFragment filters = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filters_dialog");
        View dialog = filters.getDialog().getWindow().getDecorView();
        // Tapping the "Access denied" entry turns that event type off in the dialog; the change
        // only takes effect when Done is pressed.
        tapButton(dialog, "Access denied");
        dialog.findViewById(R.id.btnDone).performClick();
        // The wait needs both conditions, so it does not end on a list that is still empty.
        waitFor(() -> !texts(root).contains("Access denied") && texts(root).contains("Access granted"));
        assertFalse(texts(root).toString(), texts(root).contains("Access denied"));
        assertTrue(texts(root).toString(), texts(root).contains("Access granted"));
        // The shared EventFilter now reports this state id as disabled, showing that the choice
        // was stored and not only applied to the shown list.
        assertFalse(EventFilter.getCurrent().isStateEnabled(UUID.fromString("ec000002-0000-4000-8000-000000000002")));

        // the event's details, and its camera played back from the event's time
        Intent details = tapRow(activity, root, "Access granted");
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Built from the captured intent and kept in the field so closeDetails tears it down.
        this.details = Robolectric.buildActivity(EventDetailsActivity.class, details).setup();
        Activity shown = this.details.get();
        ShadowLooper.idleMainLooper();
        View page = shown.getWindow().getDecorView();
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList("Front door", "Valid card", "Jane Doe", "Lobby")));
        shown.findViewById(R.id.playbackButton).performClick();
        Intent playback = shadowOf(shown).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("a1b2c3d4-0002-4000-8000-000000000002", playback.getStringExtra("CameraId"));
        // The playback start must equal the event timestamp carried in the details intent; the
        // defaults 0 and -1 differ, so a missing extra on either side fails the check.
        assertEquals(details.getLongExtra("EVENT_ITEM_TIMESTAMP", 0), playback.getLongExtra("CameraStartTime", -1));
    }

    @Test
    public void doorCommandChangesTheShownState() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        // 0 leaves the selector alone, so the doors list shows.
        View root = openAccessList(activity, 0);
        Intent door = tapRow(activity, root, "Front door");
        assertEquals(DoorDetailsActivity.class.getName(), door.getComponent().getClassName());
        details = Robolectric.buildActivity(DoorDetailsActivity.class, door).setup();
        Activity shown = details.get();
        View page = shown.getWindow().getDecorView();
        // The door state arrives from the server after the screen is set up, so the test waits for
        // it before reading the page.
        waitFor(() -> texts(page).contains("Closed, Locked"));
        // the door's live camera, its state and its commands
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList("Lobby", "Closed, Locked", "Unlock", "Lock", "Open")));
        android.widget.ImageView video = shown.findViewById(R.id.imageView1);
        // Live video counts as shown once a decoded bitmap has been set on the image view.
        waitFor(() -> video.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(video.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        tapButton(page, "Open");
        waitFor(() -> texts(page).contains("Open, Unlocked"));
        assertTrue(texts(page).toString(), texts(page).contains("Open, Unlocked"));
        // The server stores the state without the space the screen shows, as "Open,Unlocked"
        // against "Open, Unlocked".
        assertEquals("Open,Unlocked", standIn.accessProperty(DOOR, "DoorState"));
        tapButton(page, "Lock");
        waitFor(() -> texts(page).contains("Closed, Locked"));
        assertEquals("Closed,Locked", standIn.accessProperty(DOOR, "DoorState"));
    }

    /** Opens the pending access request from the requests list. */
    private View openRequest() throws InterruptedException {
        MainSpinnerActivity activity = loginAndStart();
        // 2 selects the requests list.
        View root = openAccessList(activity, 2);
        Intent request = tapRow(activity, root, "Access request");
        assertEquals(AccessRequestDetailsActivity.class.getName(), request.getComponent().getClassName());
        details = Robolectric.buildActivity(AccessRequestDetailsActivity.class, request).setup();
        View page = details.get().getWindow().getDecorView();
        // The request page shows its door's state; waiting for it means the details have finished
        // loading.
        waitFor(() -> texts(page).contains("Closed, Locked"));
        return page;
    }

    @Test
    public void accessRequestIsGranted() throws Exception {
        View page = openRequest();
        // The request's title and description are expected to sit in one text view, joined by a
        // newline.
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList("Access request\nVisitor at the door", "Jane Doe")));
        tapButton(page, "Grant access");
        waitFor(() -> texts(page).contains("Open, Unlocked"));
        // Granting records the answer on the request and also changes the door's DoorState.
        assertEquals("Grant", standIn.accessProperty(REQUEST, "Answer"));
        assertEquals("Open,Unlocked", standIn.accessProperty(DOOR, "DoorState"));
    }

    @Test
    public void failedCommandShowsTheMessage() throws Exception {
        View page = openRequest();
        tapButton(page, "Deny access");
        // The first answer is awaited at the server before the second tap, so the refusal that
        // follows is for an answered request.
        waitFor(() -> "Deny".equals(standIn.accessProperty(REQUEST, "Answer")));
        // an answered request takes no second answer: the server refuses it and the screen says so
        tapButton(page, "Grant access");
        // A progress dialog shows while the command runs; once the latest dialog is no longer one,
        // the result dialog has taken its place.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message is the formatted resource with "Building access" as its argument.
        assertEquals(page.getContext().getString(R.string.accessControlDoorActionDisabledMessage, "Building access"),
                shadowOf(dialog).getMessage().toString());
        // The refused second answer leaves the stored answer as it was.
        assertEquals("Deny", standIn.accessProperty(REQUEST, "Answer"));
    }
}
