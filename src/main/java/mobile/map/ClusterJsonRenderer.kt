/*
 * Turns each cluster update into one JSON string and sets it as the map's content description. The
 * string holds camera markers, cluster markers, the floored zoom level and the device-location
 * state. onClustersUpdated reads each cluster's representative marker and builds its entry through
 * markerJson, which converts map coordinates to pixels and shifts them with two shared fields.
 * navBarInset is refreshed at the start of each update. viewHeight is read once, after the anchor
 * view has been laid out.
 */
package mobile.map

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import app.map.location.LocationOverlay
import app.map.marker.CameraDirectionMarker
import app.map.marker.ClusterMarker
import app.map.marker.SelectableMarker
import app.ui.ViewUtils
import com.velvoza.mobile.map.CustomMapView
import map.cluster.MarkerClusterOverlay
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import kotlin.math.floor

internal class ClusterJsonRenderer(
    private val map: CustomMapView,
    private var anchorView: View?
) : MarkerClusterOverlay.ClusterUpdateListener {

    /**
     * Stays 0 until the posted runnable runs, so y values produced before the anchor view's layout
     * carry no height offset.
     */
    private var viewHeight = 0
    private val descriptionBuilder = StringBuilder("")
    var myLocation: LocationOverlay? = null
    var followLocation = false
    private val windowManager = map.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * pixelX reads this, so onClustersUpdated must refresh it before any marker is converted.
     */
    private var navBarInset = 0

    init {
        // Read the anchor view's height once it has been laid out.
        anchorView?.post { viewHeight = anchorView!!.height }
    }

    private fun cameraToJson(cameraMarker: CameraDirectionMarker, projection: Projection): JSONObject {
        val json = markerJson(cameraMarker, projection)
        json.put("rot", cameraMarker.rotation)
        // Field of view and depth are left out when they are not positive, so readers must treat
        // "fov" and "dep" as optional.
        if (cameraMarker.sweepAngle > 0) json.put("fov", cameraMarker.sweepAngle.toDouble())
        if (cameraMarker.range > 0) json.put("dep", cameraMarker.range.toDouble())
        json.put("nm", cameraMarker.title)
        return json
    }

    private fun clusterToJson(clusterMarker: ClusterMarker, projection: Projection): JSONObject {
        val json = markerJson(clusterMarker, projection)
        json.put("sz", clusterMarker.cluster.getSize())
        return json
    }

    /**
     * Status codes: 3 when not following or when there is no overlay, 0 when the overlay has no
     * fix, 1 when the fix is inside the visible bounding box, 2 when it is outside.
     */
    private fun locationStatus(mapProjection: Projection): Int {
        val fl = followLocation
        val loc = myLocation
        if (!fl || loc == null) return 3
        val geo = loc.location ?: return 0
        return if (mapProjection.boundingBox.contains(geo)) 1 else 2
    }

    private fun toPixels(geoPoint: GeoPoint, mapProjection: Projection): Point {
        return mapProjection.toPixels(geoPoint, null)
    }

    /**
     * Below API R this returns 0, so x values are not shifted there.
     */
    private fun navBarInsetLeft(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.currentWindowMetrics.windowInsets.getInsets(
                WindowInsets.Type.navigationBars()).left
        }
        return 0
    }

    private fun selectedFlag(marker: SelectableMarker): Int {
        return if (marker.isSelected()) 1 else 0
    }

    private fun pixelX(pt: Point): Int {
        return pt.x + navBarInset
    }

    /**
     * Example: pt.y 100, viewHeight 40 and iconHeight 30 give 100 + 40 + 15 = 155. Integer
     * division drops the half pixel of an odd icon height.
     */
    private fun pixelY(pt: Point, iconHeight: Int): Int {
        return pt.y + viewHeight + iconHeight / 2
    }

    private fun myLocationJson(mapProjection: Projection): JSONObject {
        val data = JSONObject()
        val status = locationStatus(mapProjection)
        data.put("st", status)
        // Only status 1 adds pixel and geographic coordinates; every other status sends just "st".
        if (status != 1) return data
        val loc = myLocation ?: return data
        val myLocation = loc.location ?: return data
        val pt = toPixels(myLocation, mapProjection)
        data.put("x", pixelX(pt))
        // A fixed 50 dp height stands in for the location icon, unlike markers, which use their
        // own icon's intrinsic height.
        data.put("y", pixelY(pt, ViewUtils.dpToPxInt(50)))
        data.put("lat", myLocation.latitude)
        data.put("lon", myLocation.longitude)
        return data
    }

    private fun markerToPixels(marker: SelectableMarker, mapProjection: Projection): Point {
        return toPixels(marker.position, mapProjection)
    }

    private fun markerJson(selectableMarker: SelectableMarker, mapProjection: Projection): JSONObject {
        val pt = markerToPixels(selectableMarker, mapProjection)
        val json = JSONObject()
        json.put("x", pixelX(pt))
        json.put("y", pixelY(pt, selectableMarker.icon.intrinsicHeight))
        json.put("sel", selectedFlag(selectableMarker))
        json.put("lat", selectableMarker.position.latitude)
        json.put("lon", selectableMarker.position.longitude)
        return json
    }

    private fun resetDescription() {
        descriptionBuilder.setLength(0)
    }

    override fun onClustersUpdated(clusterManager: MarkerClusterOverlay) {
        // With more than 20 markers the update is skipped, and the content description keeps its
        // previous value.
        if (clusterManager.markers.size > 20) {
            return
        }
        // Cleared on each update so the description holds only the latest JSON, not an
        // accumulation.
        resetDescription()
        val projection = map.projection
        var camerasArray = JSONArray()
        var clustersArray = JSONArray()
        navBarInset = navBarInsetLeft()
        for (cluster in clusterManager.clusters) {
            // Clusters without a representative are skipped, and representatives that are neither
            // camera nor cluster markers are dropped.
            val marker = cluster.getRepresentative() ?: continue
            if (marker is CameraDirectionMarker) {
                camerasArray.put(cameraToJson(marker, projection))
            } else if (marker is ClusterMarker) {
                clustersArray.put(clusterToJson(marker, projection))
            }
        }

        val resultJson = JSONObject()
        resultJson.put("cam", camerasArray)
        resultJson.put("cl", clustersArray)
        // Floored, so a zoom of 14.7 is reported as 14.
        val zoom = floor(map.zoomLevelDouble).toInt()
        resultJson.put("zm", zoom)
        resultJson.put("loc", myLocationJson(projection))

        val result = resultJson.toString()
        map.setContentDescription(descriptionBuilder.append(result).toString())
    }
}
