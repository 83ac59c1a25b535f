package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alarmfilter.ServerAddress;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The browsing jobs of the main screen, from login against the stand-in server to what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {

    private StandInServer standIn;
    private MainApplication app;

    @Before
    public void startStandIn() throws Exception {
        standIn = new StandInServer(new File("stubs/server/data.xml"), 0);
        standIn.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStandIn() {
        app.disconnect();
        standIn.stop();
    }

    private MainSpinnerActivity loginAndStart() throws InterruptedException {
        ServerInfo server = new ServerInfo(0, "Stand-in", "", "admin", "admin123", ServerInfo.FLAG_ENABLED, "", "",
                null, "", "", 0, "", "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", standIn.port(), -1));
        server.setAddresses(addresses);
        // the app's start: the server list loads the preferences and sets up the connection manager
        Robolectric.buildActivity(ServerListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // as LoginActivity connects: the connection thread logs in, stores the server and makes it current
        ConnectionManager.ConnectionThread thread = new ConnectionManager.ConnectionThread(server, app);
        thread.start();
        thread.join(10000);
        ShadowLooper.idleMainLooper();
        assertNotNull(app.getConnectionSession());
        Intent intent = new Intent(app, MainSpinnerActivity.class);
        MainSpinnerActivity activity = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void searchCamerasAndViews() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Views"));
        // the search icon of the views list opens the search in the toolbar
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_search));
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.SearchView search = activity.findViewById(R.id.search_widget);
        assertEquals(View.VISIBLE, search.getVisibility());
        waitFor(() -> false == texts(root).isEmpty());
        search.setQuery("Lobb", false);
        waitFor(() -> texts(root).contains("Lobby"));
        assertTrue(texts(root).toString(), texts(root).contains("Lobby"));
        search.setQuery("zzzz", false);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(root).toString(), !texts(root).contains("Lobby"));
        assertTrue(texts(root).toString(), texts(root).contains(activity.getString(R.string.empty_state_desc_no_search_results)));
        // submitting opens the first match and keeps the query in the search history
        search.setQuery("Lobb", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Lobb", app.getSearchHistory().get(0));
    }

    @Test
    public void cameraGrid() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        View root = activity.getWindow().getDecorView();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        waitFor(() -> texts(root).contains("Lobby"));
        assertTrue(texts(root).toString(), texts(root).contains("Warehouse"));
        // tapping the camera's tile opens it in full screen
        View tile = find(activity.findViewById(R.id.view_pager), "Warehouse");
        while (!(tile.getParent() instanceof android.widget.GridView)) {
            tile = (View) tile.getParent();
        }
        android.widget.GridView grid = (android.widget.GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
    }
}
