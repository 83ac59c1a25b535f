package app.map.marker

import android.view.MotionEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 *
 * An osmdroid {@code Overlay} implementation for receiving various touch related events on the map.
 */
class MarkerGestureListener(private val callback: Callback) : Overlay() {

    /**
     * The callback's Boolean is returned as this overlay's result for the tap.
     */
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView) = callback.onSingleTap(e.toGeoPoint(mapView))

    override fun onLongPress(e: MotionEvent, mapView: MapView) = callback.onLongPress(e.toGeoPoint(mapView))

    /**
     * Converts the event's screen pixels to map coordinates with the current projection.
     * Fractional pixel positions are truncated first.
     */
    private fun MotionEvent.toGeoPoint(mapView: MapView): GeoPoint =
        mapView.getProjection().fromPixels(x.toInt(), y.toInt()) as GeoPoint //coordinates to GeoPoint

    interface Callback {

        fun onLongPress(geoPoint: GeoPoint): Boolean
        fun onSingleTap(geoPoint: GeoPoint): Boolean
    }
}
