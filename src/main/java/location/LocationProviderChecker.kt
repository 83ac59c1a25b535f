/*
 * Reports whether any provider named in the osmdroid base class's locationSources is enabled,
 * using the system LocationManager until destroy clears it, after which the check answers false.
 */
package location

import android.content.Context
import android.location.LocationManager
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider

class LocationProviderChecker(context: Context) : GpsMyLocationProvider(context) {

    private var locMgr: LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    override fun destroy() {
        super.destroy()
        locMgr = null
    }

    fun isAnyProviderEnabled(): Boolean {
        // Any exception thrown by the lookup also yields false.
        return runCatching {
            locMgr?.let { locationManager ->
                locationSources.any { provider ->
                    locationManager.isProviderEnabled(provider)
                }
            } ?: false
        }.getOrDefault(false)
    }
}
