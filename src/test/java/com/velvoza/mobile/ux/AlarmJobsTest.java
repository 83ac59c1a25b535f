/*
 * Drives the alarms tab, the alarm details screen and the assign screen as a user would, then
 * checks the alarms and filter settings the server holds afterwards. Each test logs in first, then
 * waits through `until`, which also moves the main looper's clock so delayed list loads and UI
 * posts run. The private helpers read the tab's adapter rows, pick the started activity of a
 * class, and choose spinner entries by text. The last test drives the alarm filter directly: its
 * JSON round trip, and how it reconciles with the options the server offers.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The alarm jobs of the main screen's alarms tab against the stand-in server's alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest extends RealSpinnerJobTestBase {

    /**
     * State id that the filter must report as disabled once the "Closed" box is unchecked; the
     * filter rules test reuses it.
     */
    private static final UUID CLOSED = UUID.fromString("5a7e0011-0000-4000-8000-000000000011");

    /**
     * Logs in as admin and starts the main screen with the extra set to 3, the spinner item the
     * tests treat as the alarms tab.
     */
    private MainSpinnerActivity openAlarmsTab() throws InterruptedException {
        login("admin", "admin123");
        return screen(MainSpinnerActivity.class,
                new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 3));
    }

    /** Waits, letting the main looper's clock run on too (the list loads after a short delay). */
    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each poll first advances the main looper by 100 ms, so posts delayed by the list's
        // loading run between checks.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
        // Checking again afterwards turns a wait that ended without the condition into a failure
        // at this point.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches only the activity's top-level fragments and returns the first AlarmsFragment, or
     * null when none is attached.
     */
    private static AlarmsFragment alarmsTab(MainSpinnerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmsFragment) {
                return (AlarmsFragment) f;
            }
        }
        return null;
    }

    /** The messages of the listed alarms, "more" for the row that loads the next page. */
    private static List<String> listed(AlarmsFragment tab) {
        // Rows are read in adapter order, so an index in this list is also a list view position
        // usable with performItemClick.
        List<String> out = new ArrayList<>();
        ListAdapter adapter = tab.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            AlarmsFragment.Alarm alarm = (AlarmsFragment.Alarm) adapter.getItem(i);
            out.add(alarm.alarmId == null ? "more" : alarm.message);
        }
        return out;
    }

    /**
     * Each call sends one TriggerEvent setting for the event id, so `times` calls ask the server
     * for that many triggers.
     */
    private void trigger(String eventId, int times) {
        for (int i = 0; i < times; i++) {
            MainApplication.serverClient.sendServerSetting(eventId, "TriggerEvent", null, null);
        }
    }

    @Test
    public void listPageFilterAndRefreshAlarms() throws Exception {
        login("admin", "admin123");
        // Twenty-seven triggers on top of the existing alarms push the list past one page of 30.
        trigger("0e7b0002-0000-4000-8000-000000000002", 27);
        MainSpinnerActivity activity = screen(MainSpinnerActivity.class,
                new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 3));
        AlarmsFragment tab = alarmsTab(activity);
        // a page holds 30 alarms; the row after them loads the next page
        until(() -> listed(tab).size() == 31);
        assertEquals("more", listed(tab).get(30));
        // Position 30 is the row after a full page, the one with no alarm id, so clicking it loads
        // the next page.
        tab.getListView().performItemClick(null, 30, 0);
        until(() -> listed(tab).contains("Panic button pressed"));
        assertEquals(31, listed(tab).size());

        // the filter leaves out closed alarms, and the server keeps it
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_view_filter));
        ShadowLooper.idleMainLooper();
        AlarmFilterDialog dialog = (AlarmFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("filters_dialog");
        ((CheckBox) find(dialog.getView(), "Closed")).setChecked(false);
        dialog.getView().findViewById(R.id.btnDone).performClick();
        // The row count stays at 31, a full page plus the load-more row, while no listed alarm has
        // the closed alarm's message.
        until(() -> listed(tab).size() == 31 && !listed(tab).contains("Tampering detected"));
        assertFalse(ConnectionManager.getCurrentServer().getAlarmFilter().isStateEnabled(CLOSED));

        // pulling down fetches the new alarms
        trigger("0e7b0001-0000-4000-8000-000000000001", 1);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.alarmsRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, standing in for a pull-down gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> listed(tab).contains("Start patrol triggered"));

        // my alarms: only the one assigned to admin
        ((FilterSpinner) activity.findViewById(R.id.my_alarms_selector)).setSelection(0);
        until(() -> listed(tab).toString().equals("[Motion detected]"));
        assertTrue(ConnectionManager.getCurrentServer().getAlarmFilter().isMyAlarmsOnly());
    }

    /**
     * Drains the activity's started intents in order until one targets the class. Intents skipped
     * on the way are consumed, and an AssertionError is thrown when none matches.
     */
    private static Intent started(android.app.Activity from, Class<?> target) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                return next;
            }
        }
        throw new AssertionError(target.getSimpleName() + " not started");
    }

    /**
     * Selects every position whose item equals the text, without animation, so the last match
     * wins. With no match the spinner is left unchanged.
     */
    private static void select(android.widget.Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i, false);
            }
        }
    }

    @Test
    public void handleAnAlarm() throws Exception {
        MainSpinnerActivity activity = openAlarmsTab();
        AlarmsFragment tab = alarmsTab(activity);
        until(() -> listed(tab).contains("Door forced open"));
        // acknowledging from the list's row
        View row = tab.getListAdapter().getView(listed(tab).indexOf("Motion detected"), null, tab.getListView());
        // The row's own acknowledge button acts at the server without opening details; the alarm's
        // state must then read 4.
        row.findViewById(R.id.acknowledge_button).performClick();
        assertEquals(4, app.fetchAlarm("a1a40001-0000-4000-8000-000000000001").state);

        // on a phone the details open in their own screen
        tab.getListView().performItemClick(null, listed(tab).indexOf("Door forced open"), 0);
        Intent intent = started(activity, AlarmDetailsActivity.class);
        String id = "a1a40002-0000-4000-8000-000000000002";
        assertEquals(id, intent.getStringExtra("alarmId"));
        AlarmDetailsActivity details = screen(AlarmDetailsActivity.class, intent);
        View root = details.getWindow().getDecorView();
        until(() -> texts(root).contains("Front door forced"));
        select(details.findViewById(R.id.alarm_spinnerState), "On hold");
        select(details.findViewById(R.id.alarm_spinnerPriority), "Low");
        // Choosing "On hold" and "Low" is expected to reach the server as state 9 and priority 3.
        until(() -> app.fetchAlarm(id).state == 9 && app.fetchAlarm(id).priority == 3);

        details.findViewById(R.id.playbackButton).performClick();
        // Playback must hand MultiCameraActivity the related cameras bundle, and the map item must
        // open MapActivity with the alarm's camera selected.
        assertNotNull(started(details, MultiCameraActivity.class).getBundleExtra("RelatedCameras"));
        assertTrue(shadowOf(details).clickMenuItem(R.id.item_map));
        assertEquals("a1b2c3d4-0002-4000-8000-000000000002",
                started(details, com.velvoza.mobile.map.activity.MapActivity.class).getStringExtra("SelectedCamera"));
    }

    /**
     * The large qualifier gives the dual-pane layout, in which the details open inside the main
     * screen rather than in a new activity.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "large")
    public void emergencyAlarmInlineOnDualPane() throws Exception {
        MainSpinnerActivity activity = openAlarmsTab();
        AlarmsFragment tab = alarmsTab(activity);
        until(() -> listed(tab).contains("Panic button pressed"));
        tab.getListView().performItemClick(null, listed(tab).indexOf("Panic button pressed"), 0);
        ShadowLooper.idleMainLooper();
        Fragment inline = activity.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
        // The fragment's string goes into the failure message, so a wrong type is named when this
        // fails.
        assertTrue(String.valueOf(inline), inline instanceof AlarmDetailFragment);
        View sheet = inline.getView().findViewById(R.id.standard_bottom_sheet);
        // The bottom sheet becomes visible only after the detail fragment has loaded the alarm.
        until(() -> sheet.getVisibility() == View.VISIBLE);
        // the sheet's acknowledge button acknowledges the alarm at the server
        View acknowledge = find(sheet, activity.getString(R.string.emergency_alarm_notification_acknowledge));
        assertNotNull(texts(sheet).toString(), acknowledge);
        acknowledge.performClick();
        // Acknowledging from the sheet must also reach the server, as state 4.
        until(() -> app.fetchAlarm("a1a40004-0000-4000-8000-000000000004").state == 4);
    }

    @Test
    public void assignAnAlarmToAUser() throws Exception {
        login("admin", "admin123");
        String id = "a1a40002-0000-4000-8000-000000000002";
        AlarmDetailsActivity details = screen(AlarmDetailsActivity.class,
                new Intent(app, AlarmDetailsActivity.class).putExtra("alarmId", id));
        until(() -> texts(details.getWindow().getDecorView()).contains("Front door forced"));
        // a turned phone asks for the alarm's video at the new size
        AlarmDetailFragment shown = (AlarmDetailFragment) details.getSupportFragmentManager().getFragments().get(0);
        // Waits until the player exists and the server has recorded an image size for its video,
        // so the later size comparison has a baseline.
        until(() -> shown.getPlayer() != null && standIn.imageSize(shown.getPlayer().getVideoId()) != null);
        String videoId = shown.getPlayer().getVideoId();
        String size = turnToLandscape(details, shown.getVideoContainer());
        until(() -> size.equals(standIn.imageSize(videoId)));
        // A bare ACTION_UP on the assign spinner starts AssignToActivity for a result rather than
        // opening a dropdown.
        details.findViewById(R.id.assign_to_spinner).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        AssignToActivity assign = screen(AssignToActivity.class, request);
        View list = assign.findViewById(R.id.list_view_username);
        until(() -> texts(list).contains("admin"));
        androidx.appcompat.widget.Toolbar toolbar = assign.findViewById(R.id.action_bar);
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.item_userSearch).getActionView())
                .setQuery("OPER", false);
        ShadowLooper.idleMainLooper();
        assertEquals("[operator]", texts(list).toString());
        android.widget.ListView users = (android.widget.ListView) list;
        users.performItemClick(users.getChildAt(0), 0, 0);
        assertTrue(assign.isFinishing());
        // Robolectric does not pass a finished activity's result back on its own, so the assign
        // screen's result intent is fed to the details screen by hand.
        shadowOf(details).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(assign).getResultIntent());
        assertEquals("operator", app.fetchAlarm(id).assignedTo);
    }

    @Test
    public void alarmFilterRules() throws Exception {
        login("admin", "admin123");
        UUID low = UUID.fromString("9a100003-0000-4000-8000-000000000003");
        // A random id that the server does not offer, used to check that apply drops it.
        UUID gone = UUID.randomUUID();
        alarmfilter.AlarmFilter filter = new alarmfilter.AlarmFilter(null);
        filter.setStateFiltered(CLOSED, false);
        filter.setStateFiltered(gone, false);
        filter.setPriorityFiltered(low, false);
        filter.setMyAlarmsOnly(true);
        // the JSON kept with the server gives the same filter back; unreadable JSON gives the default
        alarmfilter.AlarmFilter copy = new alarmfilter.AlarmFilter(filter.toJson());
        assertTrue(copy.isMyAlarmsOnly());
        assertFalse(copy.isStateEnabled(CLOSED) || copy.isStateEnabled(gone) || copy.isPriorityEnabled(low));
        // Unparseable JSON must give the default filter, in which the closed state is enabled.
        assertTrue(new alarmfilter.AlarmFilter("{").isStateEnabled(CLOSED));
        // applying drops the ids the server no longer offers and keeps the filter with the server
        java.util.Map<String, List<alarms.AlarmFilterItem>> options = app.fetchAlarmOptions();
        // The unknown random id keeps the filter from matching the server's options.
        assertFalse(copy.hasAllEntries(options));
        // Apply drops the unknown id, so that state counts as enabled again, keeps the closed
        // state disabled and stores the filter's JSON with the current server.
        copy.apply(null, options);
        assertTrue(copy.isStateEnabled(gone));
        assertFalse(copy.isStateEnabled(CLOSED));
        assertEquals(copy.toJson(), ConnectionManager.getCurrentServer().getAlarmFilters());
        // every option left out counts as all entries
        for (alarms.AlarmFilterItem item : options.get("States")) {
            copy.setStateFiltered(item.getId(), false);
        }
        for (alarms.AlarmFilterItem item : options.get("Priorities")) {
            copy.setPriorityFiltered(item.getId(), false);
        }
        assertTrue(copy.hasAllEntries(options));
        assertFalse(copy.hasAllEntries(null));
    }
}
