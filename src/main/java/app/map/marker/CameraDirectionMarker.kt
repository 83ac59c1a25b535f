package app.map.marker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import mobile.map.camera.CameraInfo
import org.osmdroid.views.MapView

/**
 *
 * A marker which has the direction of the camera orientation it represents. A small directed arc will
 * be added to the camera icon on be displayed when we will be zoomed in sufficiently.
 */
class CameraDirectionMarker(map: MapView, private val mapCamera: CameraInfo) : SelectableMarker(map) {

    companion object

    private val mapView: MapView = map
    /** The camera's viewing field range. */
    var range: Double = 0.0
        private set
    /** The camera's viewing field angle. */
    var sweepAngle = 0.0
        private set

    /**
     *
     * Draw this Marker on the specified canvas.  Method is overridden here so that the arc can be draw prior
     * to the camera icon.
     *
     * @param canvas     the Canvas upon which the marker will be drawn
     * @param x          the horizontal position in pixels
     * @param y          the vertical position in pixels
     */
    override fun drawAt(canvas: Canvas?, x: Int, y: Int, shadow: Float) {
        // Above zoom 16 the arc is drawn before super.drawAt, so the icon lands on top of it.
        // Otherwise range and sweepAngle are reset to 0, so they describe only what the last draw
        // showed.
        if (mapView.getZoomLevelDouble() > 16.0) {
            //only display the camera sweep when zoomed in "enough"
            range = mapCamera.viewField().range().toDouble()
            val viewAngle = mapCamera.viewField().direction().toDouble()
            // angleFraction is a share of a full turn, so 0.25 gives a 90 degree sweep.
            sweepAngle = (mapCamera.viewField().angleFraction() * 360).toDouble()
            val pixelRadius = mapView.getProjection().metersToPixels(range.toFloat())
            // This is a square of side 2 * pixelRadius centred on (x, y). The arc is a wedge of
            // its inscribed circle.
            val rectF = RectF((x - pixelRadius).toFloat(), (y - pixelRadius).toFloat(), x + pixelRadius.toFloat(), y + pixelRadius.toFloat())
            val paint = Paint()
            paint.setStrokeWidth(1F)
            paint.setStrokeCap(Paint.Cap.SQUARE)
            paint.setStyle(Paint.Style.FILL)
            canvas!!.scale(1F, 1F, x.toFloat(), y.toFloat())
            // Alpha 102 of 255 is about 40% opacity, so the map stays visible under the wedge.
            paint.setColor(Color.argb(102, 0, 214, 191))
            //The arc starts at 270 (north) plus the camera viewing orientation, as both turn clockwise.
            //Half of the camera viewing field angle is subtracted, so that the angle of the sweep is
            //centered at the camera orientation.
            canvas.drawArc(rectF, (270f + viewAngle - sweepAngle / 2).toFloat(), sweepAngle.toFloat(), true, paint)
            canvas.save()
            canvas.restore()
        } else {
            range = 0.0
            sweepAngle = 0.0
        }
        super.drawAt(canvas, x, y, shadow)
    }

    override fun showInfoWindow() {
        if (mInfoWindow == null) {
            return
        }
        //compute the offset for the info window
        val iwOffsetX: Int
        val iwOffsetY: Int
        val drawable = mIcon
        val markerWidth = drawable.getIntrinsicWidth()
        val markerHeight = drawable.getIntrinsicHeight()
        // This is the info-window anchor's offset from the icon anchor, in pixels. For example,
        // height 40 with mIWAnchorV 0 and mAnchorV 0.5 gives -20, the icon's top edge.
        val anchorXOffset = (markerWidth * (mIWAnchorU - mAnchorU)).toInt()
        val anchorYOffset = (markerHeight * (mIWAnchorV - mAnchorV)).toInt()

        iwOffsetX = anchorXOffset
        iwOffsetY = anchorYOffset

        mInfoWindow.open(this, mPosition, iwOffsetX, iwOffsetY)
    }
}
