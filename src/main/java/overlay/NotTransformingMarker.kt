package overlay

import android.graphics.Canvas
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker

/**
 * A marker whose icon is not turned with the map: the map canvas is rotated by the map's
 * orientation, and the icon is turned back by it, so it always stands upright on the screen
 * (flat or not). Anything drawn in [drawAt] before the icon still follows the map.
 */
open class NotTransformingMarker(map: MapView) : Marker(map) {

    override fun draw(canvas: Canvas, pj: Projection) {
        if (mIcon == null || !isEnabled) {
            return
        }
        pj.toPixels(mPosition, mPositionPixels)
        drawAt(canvas, mPositionPixels.x, mPositionPixels.y, -pj.orientation - mBearing)
        if (isInfoWindowShown) {
            mInfoWindow.draw()
        }
    }
}
