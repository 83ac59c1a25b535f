/*
 * Checks the main screen's search and camera grid after login. The search test types queries into
 * the toolbar SearchView; through assertUnder it checks that each result appears below the heading
 * of its own kind while no heading of the other kind is shown. It then covers a query with no
 * results and a submitted query landing in the search history. The grid test taps a camera tile
 * and expects a full-screen camera activity to be started.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import com.siemens.siveillancevms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The browsing jobs of the main screen, from login against the stand-in server to what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest extends JobTestBase {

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
        // After the search opens, waits until the window shows any text at all before the first
        // query is typed.
        waitFor(() -> false == texts(root).isEmpty());
        // each result stands under its own heading: a camera under Cameras, a view under Views
        assertUnder(root, search, "Lobb", "Cameras (1)", "Lobby", "Views (");
        // Front is expected to match only a view, so no Cameras heading may appear.
        assertUnder(root, search, "Fron", "Views (1)", "Front", "Cameras (");
        // a keyword finds the cameras with that capability: the Warehouse camera has a microphone
        assertUnder(root, search, "audio", "Cameras (1)", "Warehouse", "Views (");
        search.setQuery("zzzz", false);
        ShadowLooper.idleMainLooper();
        // A query matching nothing must both clear the earlier results and show the empty-search
        // message.
        assertTrue(texts(root).toString(), !texts(root).contains("Lobby"));
        assertTrue(texts(root).toString(), texts(root).contains(activity.getString(R.string.empty_state_desc_no_search_results)));
        // submitting opens the first match and keeps the query in the search history
        search.setQuery("Lobb", true);
        ShadowLooper.idleMainLooper();
        // Only index 0 of the history is checked, and it must hold the submitted query.
        assertEquals("Lobb", app.getSearchHistory().get(0));
    }

    /**
     * Sets the query without submitting and waits for the result text. heading must then come
     * before result in the window's text order, and any text starting with otherHeading fails;
     * "Views (" therefore rejects that heading whatever count follows it.
     */
    private static void assertUnder(View root, androidx.appcompat.widget.SearchView search, String query,
            String heading, String result, String otherHeading) throws InterruptedException {
        search.setQuery(query, false);
        waitFor(() -> texts(root).contains(result));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains(heading) && shown.indexOf(heading) < shown.indexOf(result));
        assertTrue(shown.toString(), shown.stream().noneMatch(text -> text.startsWith(otherHeading)));
    }

    @Test
    public void cameraGrid() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        // the grid shows the cameras, and tapping one's tile opens it in full screen
        Intent started = tapCameraTile(activity, "Warehouse");
        View root = activity.getWindow().getDecorView();
        assertTrue(texts(root).toString(), texts(root).contains("Lobby"));
        assertNotNull(started);
        // The tile's intent must name FullScreenActivity as its component.
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
    }
}
