package com.velvoza.mobile.ux;

import static org.junit.Assert.assertNotNull;

import alarmfilter.ServerAddress;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared set-up of the job tests: the stand-in server on a free loopback port, a login through the app's
 * connection thread after the launcher screen has started, and lookups of what the screen shows.
 */
public abstract class JobTestBase {

    protected StandInServer standIn;
    protected MainApplication app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        standIn = new StandInServer(new File("stubs/server/data.xml"), 0);
        standIn.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // the connection state is kept for the whole process: each test starts connected, as a new process does
        ConnectivityStateReceiver.markConnected();
    }

    /** Closes the screens opened through screen(), so that their streams end before the stand-in stops. */
    @After
    public void stopStandIn() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // closed by the test
            }
        }
        // the session is closed, so the end of streams that still run is no connection lost for a later test
        ConnectivityStateReceiver.markClosed();
        app.disconnect();
        standIn.stop();
    }

    /** Builds and resumes the screen, and keeps it for closing after the test. */
    protected <T extends Activity> T screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Starts the launcher screen and logs in as the given user, as LoginActivity's connection thread does. */
    protected void login(String user, String password) throws InterruptedException {
        ServerInfo server = new ServerInfo(0, "Stand-in", "", user, password, ServerInfo.FLAG_ENABLED, "", "",
                null, "", "", 0, "", "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", standIn.port(), -1));
        server.setAddresses(addresses);
        Robolectric.buildActivity(ServerListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ConnectionManager.ConnectionThread thread = new ConnectionManager.ConnectionThread(server, app);
        thread.start();
        thread.join(10000);
        ShadowLooper.idleMainLooper();
        assertNotNull(app.getConnectionSession());
    }

    /** Logs in as admin and opens the main screen, as a successful login does. */
    protected MainSpinnerActivity loginAndStart() throws InterruptedException {
        login("admin", "admin123");
        return screen(MainSpinnerActivity.class, new Intent(app, MainSpinnerActivity.class));
    }

    /** Shows the main screen's cameras tab, taps the camera's tile in the grid and returns the intent it starts. */
    protected static Intent tapCameraTile(MainSpinnerActivity main, String name) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(name));
        tapGridTile(main.findViewById(R.id.view_pager), name);
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** Taps the tile of the grid under the view that shows the text, as a finger on it does. */
    protected static void tapGridTile(View under, String text) {
        View tile = find(under, text);
        assertNotNull(texts(under).toString(), tile);
        while (!(tile.getParent() instanceof GridView)) {
            tile = (View) tile.getParent();
        }
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** The index of the server list's row that shows the name, with the rows laid out; -1 when none does. */
    protected static int rowOf(ServerListActivity list, String name) {
        ListView listView = layOut(list.getListView());
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView title = listView.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }


    /** Lays out the list's rows of its current data on a phone's screen, as the next frame would, and returns it. */
    protected static ListView layOut(ListView listView) {
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 1920);
        return listView;
    }

    /** Waits up to fifteen seconds for background work (a busy machine's), running the main looper in between. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper's clock on while the app polls or retries in its delayed messages, until the condition holds. */
    protected static void pollUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    /** Turns the screen to landscape, a change it handles itself, and gives the size ("320x235") its video box then has. */
    protected static String turnToLandscape(Activity screen, View videoBox) {
        android.content.res.Configuration turned = new android.content.res.Configuration(screen.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(turned);
        ShadowLooper.idleMainLooper();
        return videoBox.getWidth() + "x" + videoBox.getHeight();
    }

    /** The first visible text view under the view that shows exactly the text. */
    protected static View find(View view, String text) {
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

    /** The texts of the visible text views under the view. */
    protected static List<String> texts(View view) {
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
}
