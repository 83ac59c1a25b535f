package map.cluster

import app.map.marker.ClusterMarker
import app.map.marker.SelectableMarker
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * Represents a location with a group of [SelectableMarker]s clustered together.
 */
internal class MarkerCluster(
        internal val position: GeoPoint
) {
    /**
     * Markers that are grouped in this cluster.
     */
    internal val markers = ArrayList<SelectableMarker>()

    /**
     * Only one is reported: once a cluster marker is set, it hides any single marker.
     */
    private var clusterMarker: ClusterMarker? = null
    private var singleMarker: SelectableMarker? = null

    /**
     * Representative marker.
     */
    internal fun getRepresentative(): SelectableMarker? =
            clusterMarker ?: singleMarker

    /**
     * Adds a marker to this cluster.
     */
    internal fun addMarker(singleMarker: SelectableMarker): Boolean = markers.add(singleMarker)

    /**
     * Calculates number of markers in this cluster.
     */
    internal fun getSize(): Int = markers.size

    /**
     * Getter method for Digit Level. Differentiates digit levels for Cluster Markers.
     */
    internal fun getClusterDigitLevel(): ClusterDigits =
            when (getSize()) {
                in 1_000_001..Int.MAX_VALUE -> ClusterDigits.SEVEN_DIGITS
                in 100_001..1_000_000 -> ClusterDigits.SIX_DIGITS
                in 10_001..100_000 -> ClusterDigits.FIVE_DIGITS
                in 1001..10_000 -> ClusterDigits.FOUR_DIGITS
                in 101..1000 -> ClusterDigits.THREE_DIGITS
                in 11..100 -> ClusterDigits.TWO_DIGITS
                else -> ClusterDigits.ONE_DIGIT
            }

    /**
     * Setting representative marker of this cluster.
     */
    internal fun setRepresentative(newMarker: SelectableMarker) {
        // Setting one field never clears the other.
        if (newMarker is ClusterMarker) {
            clusterMarker = newMarker
        } else {
            singleMarker = newMarker
        }
    }

    /**
     * Calculates [BoundingBox] of this cluster.
     */
    internal fun getBoundingBox(): BoundingBox? {
        // An empty cluster has no box, and callers get null instead.
        if (getSize() == 0) {
            return null
        }

        val firstPoint = markers[0].position
        // Starts as a zero-area box at the first marker and the loop folds each later marker into
        // it, so markers[0] must exist.
        val boundingBox = BoundingBox(firstPoint.latitude, firstPoint.longitude, firstPoint.latitude, firstPoint.longitude)
        for (i in 1 until getSize()) {
            val geoPoint = markers[i].position
            val south = boundingBox.latSouth.coerceAtMost(geoPoint.latitude)
            val west = boundingBox.lonWest.coerceAtMost(geoPoint.longitude)
            boundingBox.set(
                    boundingBox.latNorth.coerceAtLeast(geoPoint.latitude),
                    boundingBox.lonEast.coerceAtLeast(geoPoint.longitude),
                    south,
                    west
            )
        }
        // A single-marker cluster returns that zero-area box.
        return boundingBox
    }
}
