/*
 * Tests the camera map in two ways. cameraMap runs the whole path from the views list: the map
 * opens once map data arrives and clusters its markers. A tapped marker opens an info window with
 * live pictures, and tapping that window opens the live view; the camera list recentres the map,
 * and the location button asks for permission and then follows the device. clustersByZoom builds a
 * bare MapView of fixed size with three markers and reads cluster sizes at several zooms, so the
 * clustering rule is checked without server data. The helpers at the end draw the map before
 * reading clusters and look markers up by title.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import app.map.marker.CameraDirectionMarker;
import app.map.marker.SelectableMarker;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.map.CustomMapView;
import com.velvoza.mobile.map.activity.MapActivity;
import com.velvoza.mobile.map.location.CenterLocationImageButton;
import map.cluster.MarkerCluster;
import map.cluster.MarkerClusterOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The camera map, opened from the views list against the stand-in's map data.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobTestBase {

    @Test
    public void cameraMap() throws Exception {
        MainSpinnerActivity main = loginAndStart();
        // The map item is clicked only once the views list shows, so the menu acts on a loaded
        // screen.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Views"));
        shadowOf(main).clickMenuItem(R.id.item_map);
        // A one-element array lets the lambda store the intent it read, since a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        // the views list opens the map once the stand-in's map data lists cameras
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(MapActivity.class.getName()));
        assertEquals(MapActivity.class.getName(), started[0].getComponent().getClassName());
        MapActivity activity = screen(MapActivity.class, started[0]);
        CustomMapView map = activity.findViewById(R.id.map_view);
        // clusters() draws the map each time it is called, so each pass of the wait sees clusters
        // made from the markers placed so far.
        waitFor(() -> !clusters(map).isEmpty());
        // the tiles come from the stand-in's own tile server
        String tileUrl = ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(0L);
        assertTrue(tileUrl, tileUrl.startsWith("http://127.0.0.1:" + standIn.port() + "/Tiles/0/0/0.png"));
        List<SelectableMarker> cameras = new ArrayList<>();
        for (MarkerCluster cluster : clusters(map)) {
            // Collects the markers of every cluster into one list, so each camera is counted once
            // whichever cluster holds it.
            cameras.addAll(cluster.getMarkers$mobile());
        }
        // Entrance PTZ and Lobby, 48 m apart, share a cluster; Warehouse keeps its field of view
        assertEquals(3, cameras.size());
        assertEquals(2, clusters(map).size());
        CameraDirectionMarker warehouse = (CameraDirectionMarker) marker(cameras, "Warehouse");
        // The sweep is 0.2 of a full turn, 0.2 × 360 = 72 degrees, allowing 0.01 either way.
        assertEquals(0.2 * 360, warehouse.getSweepAngle(), 0.01);
        // tapping a camera opens its info window with its live video
        android.graphics.Point at = map.getProjection().toPixels(warehouse.getPosition(), null);
        // A down at time 0 and an up 10 ms later at the same point make a short tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Advances one second of simulated time on the main looper, so delayed tap handling also
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(warehouse.isSelected());
        assertTrue(warehouse.getInfoWindow().isOpen());
        View info = warehouse.getInfoWindow().getView();
        // The window shows the camera's title in capitals.
        assertTrue(texts(info).toString(), texts(info).contains("WAREHOUSE"));
        // the window's live view shows the stand-in's live frames (transcoded pictures) in its player view
        ImageView picture = info.findViewById(com.google.android.exoplayer2.ui.R.id.exo_artwork);
        // isShown also requires every ancestor to be visible and attached, so a bitmap in a hidden
        // window does not pass.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && picture.isShown());
        assertTrue(picture.getDrawable() instanceof BitmapDrawable && picture.isShown());
        // Rules out a window that shows a picture next to the camera-not-available error.
        assertFalse(texts(info).contains(app.getString(R.string.error_text_camera_not_available)));
        // tapping the camera in the window opens its live view
        info.findViewById(R.id.map_marker_info_root).performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        // The window's tap starts the main screen with the camera id under "PendingLive"; that
        // screen then starts the full screen itself.
        assertEquals(warehouse.getCameraId(), live.getStringExtra("PendingLive"));
        MainSpinnerActivity liveHost = screen(MainSpinnerActivity.class, live);
        Intent[] full = new Intent[1];
        // Each read removes an intent from the queue, so intents of other classes are skipped
        // until one for FullScreenActivity comes.
        waitFor(() -> (full[0] = shadowOf(liveHost).getNextStartedActivity()) != null
                && full[0].getComponent().getClassName().equals(FullScreenActivity.class.getName()));
        assertEquals(warehouse.getCameraId(), full[0].getStringExtra("CameraId"));
        // the camera list centres the map on the chosen camera and selects it
        activity.findViewById(R.id.map_camera_list_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        View row = find(list, "Lobby");
        // The item id passed is 0; the row and its position are what the list's click handling
        // receives.
        list.performItemClick(row, list.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
        SelectableMarker lobby = marker(cameras, "Lobby");
        assertTrue(lobby.isSelected());
        assertTrue(!warehouse.isSelected());
        // distanceToAsDouble gives metres, so the map centre must lie within 1 m of the Lobby
        // marker.
        assertEquals(0, ((GeoPoint) map.getMapCenter()).distanceToAsDouble(lobby.getPosition()), 1);
        // the location button asks for the permission, then centres the map on the device
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabled before the tap, so the shadow location manager reports GPS as available.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.center_location_button).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric shows no system dialog, so the test takes the request, grants its
        // permissions and calls onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array holds only zeros, and 0 is PERMISSION_GRANTED, so every requested
        // permission is reported granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        CenterLocationImageButton button = activity.findViewById(R.id.center_location_button);
        // The fix is sent only after the button reports it is centred.
        waitFor(button::isCentered);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.68);
        here.setLongitude(12.58);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        GeoPoint device = new GeoPoint(55.68, 12.58);
        // Within 1 m of the simulated fix at 55.68, 12.58 counts as centred on the device.
        waitFor(() -> ((GeoPoint) map.getMapCenter()).distanceToAsDouble(device) < 1);
        assertEquals(0, ((GeoPoint) map.getMapCenter()).distanceToAsDouble(device), 1);
    }

    /**
     * Markers merge into a cluster when they lie within the cluster size (100 px from zoom 15 up) of the
     * cluster's first marker, so a closer zoom splits them; none merge above the zoom threshold.
     */
    @Test
    public void clustersByZoom() {
        // A fixed 320 by 470 pixel layout makes pixel distances, and so the clusters, the same on
        // every run.
        MapView map = new MapView(app);
        map.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 320, 470);
        MarkerClusterOverlay overlay = new MarkerClusterOverlay(map);
        // 48 m and 118 m from the first marker
        for (double[] at : new double[][] {{55.6761, 12.5683}, {55.6763, 12.5690}, {55.6758, 12.5701}}) {
            SelectableMarker marker = new SelectableMarker(map);
            marker.setPosition(new GeoPoint(at[0], at[1]));
            overlay.addMarker(marker);
        }
        // At zoom 16 all three markers share one cluster. At 17 the pixel distances double: the
        // 118 m marker leaves and the 48 m one stays. With the threshold set to 16, zoom 17 lies
        // above it and every marker stands alone.
        assertEquals("[3]", sizes(overlay, map, 16));
        assertEquals("[2, 1]", sizes(overlay, map, 17));
        overlay.setClusterZoomThreshold(16);
        assertEquals("[1, 1, 1]", sizes(overlay, map, 17));
    }

    /**
     * Sets the zoom and a fixed centre, tells the overlay the zoom changed, then computes clusters
     * straight from the map; the sizes come back as a string such as "[2, 1]" in the order
     * computeClusters returns them, so the expected strings fix that order too.
     */
    private static String sizes(MarkerClusterOverlay overlay, MapView map, double zoom) {
        map.getController().setZoom(zoom);
        map.getController().setCenter(new GeoPoint(55.6761, 12.5690));
        overlay.onZoom(null);
        List<Integer> sizes = new ArrayList<>();
        for (MarkerCluster cluster : overlay.computeClusters$mobile(map)) {
            sizes.add(cluster.getSize$mobile());
        }
        return sizes.toString();
    }

    /**
     * Returns the first marker whose title equals the given one, or null; callers cast or use the
     * result at once, so a missing title fails right there.
     */
    private static SelectableMarker marker(List<SelectableMarker> markers, String title) {
        for (SelectableMarker m : markers) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    private static List<MarkerCluster> clusters(CustomMapView map) {
        // Draws into a throwaway bitmap of the map's size before reading, so the overlays have had
        // a draw pass; the map must already be laid out, because a zero width or height makes
        // createBitmap throw.
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof MarkerClusterOverlay) {
                return ((MarkerClusterOverlay) overlay).getClusters();
            }
        }
        // An empty list when the map holds no cluster overlay.
        return new ArrayList<>();
    }
}
