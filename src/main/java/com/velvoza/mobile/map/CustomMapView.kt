/*
 * Relays osmdroid scroll and zoom events to app listeners, with the view itself as the osmdroid
 * listener behind a 20 ms DelayedMapListener. A scroll that arrives after the zoom level has
 * changed is sent out as a zoom with a null event, so listeners must accept null.
 */
package com.velvoza.mobile.map

import android.content.Context
import android.util.AttributeSet
import org.osmdroid.views.MapView
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import java.util.concurrent.CopyOnWriteArraySet

class CustomMapView(context: Context, attrs: AttributeSet) : MapView(context, attrs), MapListener {

    private var zoomLevel: Double = 3.0

    /**
     * Copy-on-write set: duplicates are ignored, and a listener may be added while a dispatch is
     * iterating.
     */
    private val mapListeners = CopyOnWriteArraySet<MapEventListener>()

    init {
        attachEventTimer()
    }

    private fun attachEventTimer() {
        // DelayedMapListener is not a MapEventListener, so this call resolves to osmdroid's own
        // addMapListener, not the overload below.
        addMapListener(DelayedMapListener(this, 20))
    }

    private fun dispatchScroll(event: ScrollEvent?) {
        for (l in mapListeners) {
            l.onScroll(event)
        }
    }

    private fun dispatchZoom(event: ZoomEvent?) {
        for (l in mapListeners) {
            l.onZoom(event)
        }
    }

    fun addMapListener(mapListener: MapEventListener) {
        mapListeners.add(mapListener)
    }

    // A scroll that changed the zoom level is reported to listeners as a zoom
    override fun onScroll(event: ScrollEvent?): Boolean {
        if (zoomLevel != zoomLevelDouble) {
            dispatchZoom(null)
            zoomLevel = zoomLevelDouble
        } else {
            dispatchScroll(event)
        }
        return true
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        zoomLevel = zoomLevelDouble
        dispatchZoom(event)
        return true
    }

    interface MapEventListener : MapListener
}
