package app.map.location

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Shows the device's own location on the map.
 */
class LocationOverlay(provider: IMyLocationProvider, map: MapView) : MyLocationNewOverlay(provider, map) {

    /** The last location fix, or null while there is none. */
    val location: GeoPoint?
        get() = myLocation
}
