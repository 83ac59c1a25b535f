package app.map.marker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.manager.drawableToBitmap
import map.cluster.ClusterDigits
import map.cluster.MarkerCluster
import org.osmdroid.views.MapView

/**
 * A marker representing a cluster of markers.
 */
internal class ClusterMarker(map: MapView, cluster: MarkerCluster) : SelectableMarker(map) {

    /** The reference map this cluster marker is related to. */
    private val mapView = map
    /** The cluster represented by this marker. */
    val cluster: MarkerCluster = cluster

    private val textPaint: Paint
    private val density: Float
    private val scaledDensity: Float

    init {
        textPaint = Paint()
        density = map.getContext().getResources().getDisplayMetrics().density //resolution of the map
        scaledDensity = map.getContext().getResources().getDisplayMetrics().scaledDensity //resolution of the map scaled by global font factor
        setPosition(cluster.position)
        textPaint.setColor(Color.WHITE)
        // Scaling by scaledDensity makes the label follow the user's font size setting as well as
        // the screen density.
        textPaint.setTextSize(11f * scaledDensity)
        textPaint.setFakeBoldText(true)
        textPaint.setTextAlign(Paint.Align.CENTER)
        textPaint.setAntiAlias(true)
    }

    /**
     *
     * Sets the icon to use dependent on the selection state of the marker.
     * Extension from base class with painting of cluster size into the icon.
     * @param markerIcon The icon to set.
     */
    override fun setIcon(markerIcon: Drawable?) {

        //increase icon size for larger labels
        val diameterPixels = when (cluster.getClusterDigitLevel()) {
            ClusterDigits.SEVEN_DIGITS -> 50f
            ClusterDigits.SIX_DIGITS -> 44f
            ClusterDigits.FIVE_DIGITS -> 40f
            else -> 38f
        } * density //resolution of the map

        val diameter = diameterPixels.toInt()
        // A null icon or a failed bitmap leaves mIcon as it was. The parent's setIcon is not
        // called here, so the bitmap below is the only icon this sets.
        if (markerIcon != null) {
            //create an icon with the computed diameter as width and height and draw the cluster size on it
            var bitmap = drawableToBitmap(markerIcon, diameter, diameter)
            if (bitmap != null) {
                var canvas = Canvas(bitmap)
                canvas.drawBitmap(bitmap, 0f, 0f, null)

                var textToDraw = "" + cluster.getSize()

                // Ascent is negative, so this sum is negative. Subtracting half of it lowers the
                // baseline. For example, ascent -10 and descent 3 give -7, then -3 after integer
                // division, and the text is roughly centred at 40% of the height.
                val textHeight = (textPaint.descent() + textPaint.ascent()).toInt()
                canvas.drawText(textToDraw, bitmap.getWidth() * .5f, 0.4f * bitmap.getHeight() - textHeight / 2, textPaint)

                mIcon = BitmapDrawable(mapView.getContext().getResources(), bitmap)
            }
        }
    }
}
