/*
 * Checks that after login, the start navigation downloads the server's large logo into the app's
 * co-branding directory. It also checks that the main screen then draws that logo in the empty
 * cells of a camera grid. The test waits for the file, opens the second tab, climbs from the Lobby
 * tile to its GridView, and takes the first child ImageView holding a bitmap.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import app.startup.StartupNavigator;
import com.google.android.material.tabs.TabLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ConnectionManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's co-branding logo: downloaded at the start after login and shown in the empty cells of a view's grid.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrandingJobsTest extends JobTestBase {

    @Test
    public void coBrandingLogoFillsEmptyCells() throws Exception {
        login("admin", "admin123");
        ServerListActivity list = screen(ServerListActivity.class, new Intent(app, ServerListActivity.class));
        // The test expects the start navigation to fetch the logo; the file name comes from the
        // current server on ConnectionManager.
        new StartupNavigator(app, list).navigateOnStart();
        File logo = new File(app.getCobraDirectory(), ConnectionManager.getCurrentServer().getLargeLogoFile());
        // The download runs asynchronously, so the test polls for the file to exist.
        waitFor(logo::exists);
        assertTrue(logo.getPath(), logo.exists());

        // "All cameras" has three cameras, so its grid is padded with empty cells, every other pair showing the logo
        MainSpinnerActivity main = screen(MainSpinnerActivity.class, new Intent(app, MainSpinnerActivity.class));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> find(main.findViewById(R.id.view_pager), "Lobby") != null);
        View tile = find(main.findViewById(R.id.view_pager), "Lobby");
        // Climbs from the Lobby text up to the grid that holds all the cells.
        while (!(tile instanceof GridView)) {
            tile = (View) tile.getParent();
        }
        GridView grid = (GridView) tile;
        Bitmap shown = null;
        // Stops at the first child that is an ImageView holding a BitmapDrawable; children of any
        // other kind give null and the loop moves on.
        for (int i = 0; i < grid.getChildCount() && shown == null; i++) {
            View cell = grid.getChildAt(i);
            Drawable d = cell instanceof ImageView ? ((ImageView) cell).getDrawable() : null;
            shown = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        }
        // the stand-in's large logo is 256 px square (its small one 64)
        assertNotNull("no empty cell shows the logo", shown);
        // Both sides must be 256 px, so a cell showing the 64 px small logo would fail.
        assertEquals(256, shown.getWidth());
        assertEquals(256, shown.getHeight());
    }
}
