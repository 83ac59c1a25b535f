package com.velvoza.mobile.map

import android.content.Context
import android.util.AttributeSet
import org.osmdroid.views.MapView
import p9.a_2
import p9.c_2
import p9.d_2
import p9.e_2
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Scroll events that change the zoom are reported to listeners as zoom events, so listeners never
 * see a zoom as a plain scroll.
 */
class CustomMapView(context: Context, attrs: AttributeSet) : MapView(context, attrs), c_2 {

    private var zoomLevel: Double = 3.0

    /**
     * A listener added twice is kept once, and each dispatch loop walks a snapshot, so listeners
     * may be added during dispatch.
     */
    private val mapListeners = CopyOnWriteArraySet<MapEventListener>()

    init {
        attachEventTimer()
    }

    private fun attachEventTimer() {
        n(a_2(this, 20))
    }

    private fun dispatchScroll(event: d_2?) {
        for (l in mapListeners) {
            l.g(event)
        }
    }

    private fun dispatchZoom(event: e_2?) {
        for (l in mapListeners) {
            l.H(event)
        }
    }

    fun addMapListener(mapListener: MapEventListener) {
        mapListeners.add(mapListener)
    }

    // A scroll that changed the zoom level is reported to listeners as a zoom
    override fun g(event: d_2?): Boolean {
        if (zoomLevel != zoomLevelDouble) {
            // The scroll event is not passed on, so the zoom is reported with null.
            dispatchZoom(null)
            zoomLevel = zoomLevelDouble
        } else {
            dispatchScroll(event)
        }
        return true
    }

    override fun H(event: e_2?): Boolean {
        zoomLevel = zoomLevelDouble
        dispatchZoom(event)
        return true
    }

    interface MapEventListener : c_2
}
