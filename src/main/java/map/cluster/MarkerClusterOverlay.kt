package map.cluster

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.core.content.res.ResourcesCompat
import app.map.marker.ClusterMarker
import app.map.marker.IconState
import app.map.marker.SelectableMarker
import app.ui.ViewUtils
import com.velvoza.mobile.map.CustomMapView
import com.siemens.siveillancevms.R
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import kotlin.math.sqrt

/**
 * Clusters are rebuilt lazily. Scroll, zoom and resetClusterState only mark them stale, and the
 * next draw recomputes them before drawing one representative per cluster.
 */
internal open class MarkerClusterOverlay(private val mapView: MapView) : Overlay(), CustomMapView.MapEventListener {

    /**
     * Getter for bounding box covering all [markers].
     */
    open val markersBounds: BoundingBox?
        get() = calculateBounds(markers)

    /**
     * All markers added to this overlay.
     */
    internal val markers = ArrayList<SelectableMarker>()

    /**
     * Markers in current view.
     */
    private var visibleMarkers = ArrayList<SelectableMarker>()

    /**
     * [MarkerCluster]s computed through [computeClusters].
     */
    var clusters: ArrayList<MarkerCluster> = ArrayList()
        /**
         * Replaced as a whole on each recompute; earlier lists are not edited.
         */
        private set

    /**
     * Currently selected marker.
     */
    private var selectedMarker: SelectableMarker? = null

    /**
     * [clusters] as an [Iterable].
     */
    val clustersIterable: Iterable<MarkerCluster>
        get() = clusters.asIterable()

    /**
     * Listener for cluster update events.
     */
    private var listener: ClusterUpdateListener? = null

    /**
     * Custom icons for markers.
     */
    private var markerIcons: HashMap<IconState, Drawable>? = null

    /**
     * The info window that the markers show.
     */
    private var infoWindow: MarkerInfoWindow? = null

    /**
     * Marker listener.
     */
    private var markerListener: Marker.OnMarkerClickListener? = null

    /**
     * This is calculated based on [clusterSize] each time clusters are computed.
     * Used to determine if two markers are in same cluster or not.
     */
    private var clusterRadius = 0.0

    /**
     * Zoom limit. Markers will not be clustered if map's zoom level is above this value.
     */
    private var clusterZoomThreshold = 20

    /**
     * Size of a cluster circle.
     */
    private var clusterSize = 100

    /**
     * Default cluster size.
     */
    private val defaultClusterSize = ViewUtils.dpToPxInt(70)

    /**
     * Overlay's state. 1: clusters have to be computed again, 2: clusters are computed.
     */
    private var clusterState = 1

    /**
     * Getter for bounding box covering all markers, same as [markersBounds].
     */
    override fun getBounds(): BoundingBox? = markersBounds

    /**
     * Getter for cluster list that are only in current [mapView]'s bounds.
     */
    fun getClustersInBounds(): ArrayList<MarkerCluster> {
        val bounds = mapView.projection.boundingBox
        val result = ArrayList<MarkerCluster>()
        for (cluster in clusters) {
            // Only the cluster's anchor position is tested, so members outside the view do not
            // affect the result.
            if (bounds.contains(cluster.position)) {
                result.add(cluster)
            }
        }

        return result
    }

    /**
     * Marks [markerToKeepSelected] as clustered in every cluster that groups it together with other markers.
     */
    private fun refreshSelectionInClusters(markerToKeepSelected: SelectableMarker) {
        clusters.forEach { cluster ->
            // Mark selected marker as clustered.
            if (isMarkerClustered(markerToKeepSelected, cluster)) {
                markerToKeepSelected.markClustered()
            }
        }
    }

    /**
     * Resets cluster state.
     */
    fun resetClusterState() {
        clusterState = 1
    }

    /**
     * Updates cluster radius for current [mapView] zoom level.
     */
    private fun updateClusterRadius(mapView: MapView) {
        // Calculate distanceBetweenLatLngInPixels having distance between current map view screen's top-left and bottom-right
        val rect = mapView.getScreenRect(null)
        val mapViewWidth = rect.right - rect.left
        val mapViewHeight = rect.bottom - rect.top
        // Pixel diagonal of the view; for a 1080 by 1920 view it is about 2203.
        val distanceBetweenLatLngInPixels = sqrt((mapViewWidth * mapViewWidth + mapViewHeight * mapViewHeight).toDouble())
        val distanceBetweenLatLng = mapView.boundingBox.diagonalLengthInMeters
        val distanceBetweenLatLngOnePixel = distanceBetweenLatLng / distanceBetweenLatLngInPixels
        // Converts clusterSize pixels into the unit of boundingBox.diagonalLengthInMeters. With a
        // diagonal of 5000 m and a 2203 px diagonal, one pixel is about 2.27 m, and a size of 100
        // gives a radius of about 227 m.
        clusterRadius = distanceBetweenLatLngOnePixel * clusterSize

    }

    /**
     * Computes clusters and saves them to [clusters].
     * See comments in method for detailed explanation of the algorithm.
     */
    internal fun computeClusters(mapView: MapView): ArrayList<MarkerCluster> {

        // After zoom or scroll cluster radius needs to be calculated again
        updateClusterRadius(mapView)

        // Filter markers that are in bounds
        visibleMarkers = getMarkersInBounds(mapView)

        // Find selected cluster if there's a selected marker
        val selectedCluster = findSelectedCluster()

        // Remove markers of the selected cluster from other markers, so that they do not get clustered again.
        selectedCluster?.let {
            // findSelectedCluster reads the previous clusters, so the selected cluster keeps its
            // old members and is not rebuilt.
            visibleMarkers.removeAll(it.markers.toSet())
        }
        val clustering = ArrayList<MarkerCluster>()

        // Use merging algorithm, as long as there are points in list {visibleMarkers}
        while (visibleMarkers.isNotEmpty()) {
            // Start with the first point and see if there are any other nearby points.
            val current = visibleMarkers.first()
            // clusterAround removes the anchor and every marker it joins, so each pass shrinks the
            // list and the loop ends.
            clustering.add(clusterAround(current, mapView))
        }

        // Set a representative marker for every cluster.
        finalizeClusters(clustering, mapView)

        // At last add selected cluster back to final clusters. Selected markers bounds are as they were,
        // because of the separation made above.
        if (selectedCluster != null) {
            // Added after finalizeClusters so its existing representative is kept. Being last, it
            // is also tried last for touches.
            clustering.add(selectedCluster)
        }

        return clustering
    }

    /**
     * Makes a markers cluster around provided marker.
     */
    private fun clusterAround(anchor: SelectableMarker, mapView: MapView): MarkerCluster {
        var clusterSelectionPointer: SelectableMarker? = null
        val anchorPoint = anchor.position
        val currentCluster = MarkerCluster(anchorPoint)

        currentCluster.addMarker(anchor)
        // Removed before the scan so the anchor is not compared with itself or taken as a later
        // anchor.
        visibleMarkers.remove(anchor)
        // Markers are not clustered above the zoom threshold
        if (mapView.zoomLevelDouble > clusterZoomThreshold) {
            return currentCluster
        }

        val iterator = visibleMarkers.iterator()

        if (anchor == selectedMarker) {
            clusterSelectionPointer = anchor
        }
        while (iterator.hasNext()) {
            val selectableMarker = iterator.next()
            val point = selectableMarker.position
            // Distance is measured from the anchor only, so membership depends on which marker was
            // taken as anchor.
            if (anchorPoint.distanceToAsDouble(point) <= clusterRadius) {
                currentCluster.addMarker(selectableMarker)
                if (selectableMarker == selectedMarker) {
                    clusterSelectionPointer = selectableMarker
                }
                // Removing through the iterator avoids ConcurrentModificationException and keeps
                // joined markers from anchoring their own cluster.
                iterator.remove()
            }
        }
        clusterSelectionPointer?.let {
            if (currentCluster.getSize() > 1) {
                it.markClustered()
            }
            currentCluster.getRepresentative()?.select()
        }
        return currentCluster
    }

    /**
     * Finds cluster that contains selected marker. If there are no selected markers this returns null.
     */
    private fun findSelectedCluster(): MarkerCluster? {
        // The first cluster whose representative is selected wins; the list comes from the last
        // computation.
        clusters.forEach {
            val clusterMarker = it.getRepresentative()
            if (clusterMarker?.isSelected() == true) {
                return it
            }
        }

        return null
    }

    /**
     * Filters markers that are within [mapView]'s current view.
     */
    private fun getMarkersInBounds(mapView: MapView): ArrayList<SelectableMarker> {
        val bounds = mapView.projection.boundingBox
        val result = ArrayList<SelectableMarker>()
        markers.forEach { marker ->
            if (bounds.contains(marker.position)) {
                result.add(marker)
            }
        }

        return result
    }

    /**
     * Method defining if provided marker is clustered.
     */
    private fun isMarkerClustered(marker: SelectableMarker?, cluster: MarkerCluster): Boolean {
        // A marker alone in its cluster, or a null marker, does not count as clustered.
        return cluster.markers.contains(marker) && cluster.getSize() > 1
    }

    private fun refreshClustering() {
        // Size is updated before the reset so the next recompute uses the size for the new zoom.
        updateClusterSize()
        resetClusterState()
    }

    private fun updateClusterSize() {
        val zoomLevel = mapView.zoomLevelDouble
        // Each band's lower bound is exclusive: zoom 5.9 gives 190, 6 gives 160, 14.99 gives 130,
        // and 15 and above give 100. Larger sizes at low zoom widen clusterRadius.
        clusterSize = when {
            zoomLevel < 6 -> 190
            zoomLevel < 10 -> 160
            zoomLevel < 15 -> 130
            else -> 100
        }
    }

    fun setMarkerIcons(markerIcons: HashMap<IconState, Drawable>?) {
        this.markerIcons = markerIcons
    }

    private fun finalizeClusters(clustering: ArrayList<MarkerCluster>, mapView: MapView) {
        clustering.forEach { cluster ->
            // Check if cluster is just one marker or group of markers.
            if (cluster.getSize() == 1) {
                // A single marker represents itself, a group of markers gets a ClusterMarker.
                val singleMarker = cluster.markers[0]
                // A plain marker goes to the singleMarker slot, so getRepresentative returns it.
                cluster.setRepresentative(singleMarker)
            } else {
                createClusterMarker(cluster, mapView)
            }
        }
    }

    /**
     * Sets style for all clusters in this overlay.
     */
    fun setMarkerInfoWindow(infoWindow: MarkerInfoWindow?) {
        this.infoWindow = infoWindow
        // Applies to markers already added. Later ones get the style in addMarker, and cluster
        // markers get it in createClusterMarker.
        markers.forEach {
            it.setInfoWindow(infoWindow)
        }
    }

    /**
     * Setter for [clusterZoomThreshold]. Markers will not be clustered if map's zoom level is above given value.
     */
    fun setClusterZoomThreshold(clusterZoomThreshold: Int) {
        // Does not mark clusters stale; the new value applies from the next recompute.
        this.clusterZoomThreshold = clusterZoomThreshold
    }

    /**
     * Sets listener for this overlay.
     */
    fun setListener(listener: ClusterUpdateListener?) {
        this.listener = listener
    }

    /**
     * Sets listener for all markers that are inside this overlay.
     */
    fun setMarkerListener(markerListener: Marker.OnMarkerClickListener?) {
        this.markerListener = markerListener
        markers.forEach {
            it.setOnMarkerClickListener(markerListener)
        }
    }

    /**
     * Sets marker that should be marked as selected in a cluster.
     * Turns off selected state of previous marker if it's in a clustered point.
     * Turns on selected state of new marker if it's in a clustered point.
     */
    fun setSelectedMarker(markerToSelect: SelectableMarker?) {
        if (selectedMarker == markerToSelect) {
            return
        }

        // Deselects representatives of clusters that group the previous marker with others, before
        // selectedMarker changes.
        selectedMarker?.let { previousMarker ->
            clusters.forEach { cluster ->
                if (isMarkerClustered(previousMarker, cluster)) {
                    cluster.getRepresentative()?.deselect()
                }
            }
        }

        selectedMarker = markerToSelect
        markerToSelect?.let { newMarker ->
            clusters.forEach { cluster ->
                if (isMarkerClustered(newMarker, cluster)) {
                    cluster.getRepresentative()?.select()
                    refreshSelectionInClusters(newMarker)
                }
            }
        }
    }

    internal interface ClusterUpdateListener {
        fun onClustersUpdated(clusterOverlay: MarkerClusterOverlay)
    }

    /**
     * Creates a [ClusterMarker] representing all markers in provided [cluster] and sets it as the cluster's representative.
     */
    internal fun createClusterMarker(cluster: MarkerCluster, mapView: MapView): ClusterMarker {
        // Null when nothing is selected, hence the == true check below.
        val wasSelected = selectedMarker?.let { selectedMarker ->
            isMarkerClustered(selectedMarker, cluster)
        }
        val clusterMarker = ClusterMarker(mapView, cluster)
        infoWindow?.let {
            clusterMarker.setInfoWindow(it)
        }
        markerListener?.let {
            clusterMarker.setOnMarkerClickListener(it)
        }
        // Uses a fresh theme per cluster marker. With force false, a style applied to a reused
        // theme would not replace attributes set by an earlier size band.
        val theme = mapView.resources.newTheme()
        // Cluster Theme selection. Updates style of cluster according to member length of the particular cluster.
        when (cluster.getClusterDigitLevel()) {
            ClusterDigits.SEVEN_DIGITS -> theme.applyStyle(R.style.MapsClusterSevenDigits, false)
            ClusterDigits.SIX_DIGITS -> theme.applyStyle(R.style.MapsClusterSixDigits, false)
            ClusterDigits.FIVE_DIGITS -> theme.applyStyle(R.style.MapsClusterFiveDigits, false)
            ClusterDigits.FOUR_DIGITS -> theme.applyStyle(R.style.MapsClusterFourDigits, false)
            ClusterDigits.THREE_DIGITS -> theme.applyStyle(R.style.MapsClusterThreeDigits, false)
            ClusterDigits.TWO_DIGITS, ClusterDigits.ONE_DIGIT -> theme.applyStyle(R.style.MapsClusterOneAndTwoDigits, false)
        }
        // The DESELECTED entry of the shared markerIcons map is replaced on every call. Without
        // icons, neither select nor deselect is called here.
        markerIcons?.let { icons ->
            icons[IconState.DESELECTED] = ResourcesCompat.getDrawable(
                    mapView.resources, R.drawable.ic_map_cluster_deselected, theme)!!
            clusterMarker.iconStates = icons

            if (wasSelected == true) {
                clusterMarker.select()
            } else {
                clusterMarker.deselect()
            }
        }
        cluster.setRepresentative(clusterMarker)

        return clusterMarker
    }

    /**
     * Zooms to provided cluster.
     * @param padding defines margin in pixels around cluster bounding box.
     */
    fun zoomToCluster(cluster: MarkerCluster, mapView: MapView, padding: Int = defaultClusterSize) {
        cluster.getBoundingBox()?.let { boundingBox ->
            mapView.zoomToBoundingBox(boundingBox, true, padding)
        }
    }

    override fun draw(canvas: Canvas?, mapView: MapView?, shadow: Boolean) {
        if (!shadow) {
            if (canvas != null && mapView != null) {

                // State is set to 2 before computing, so later draws reuse clusters until scroll,
                // zoom or resetClusterState sets it back.
                if (clusterState == 1 && !mapView.isAnimating) {
                    clusterState = 2
                    clusters = computeClusters(mapView)
                }

                clusters.forEach {
                    it.getRepresentative()?.draw(canvas, mapView.projection)
                }
                // Called on every draw, not only after a recompute.
                listener?.onClustersUpdated(this@MarkerClusterOverlay)
            }
        }
    }

    override fun onScroll(event: ScrollEvent?): Boolean {
        // Only marks clusters stale; the work waits for the next draw.
        refreshClustering()
        return true
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        refreshClustering()
        return true
    }

    /**
     * The first representative that handles the event ends the search; clusters are tried in list
     * order.
     */
    override fun onLongPress(event: MotionEvent, mapView: MapView): Boolean {
        clustersIterable.forEach {
            val marker = it.getRepresentative()
            if (marker?.onLongPress(event, mapView) == true) {
                return true
            }
        }
        return false
    }

    override fun onSingleTapConfirmed(event: MotionEvent, mapView: MapView): Boolean {
        clustersIterable.forEach {
            val marker = it.getRepresentative()
            if (marker?.onSingleTapConfirmed(event, mapView) == true) {
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
        clustersIterable.forEach {
            val marker = it.getRepresentative()
            if (marker?.onTouchEvent(event, mapView) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Adds single marker that will take part in clustering.
     */
    fun addMarker(marker: SelectableMarker) {
        markerListener?.let {
            marker.setOnMarkerClickListener(it)
        }

        infoWindow?.let {
            marker.setInfoWindow(it)
        }

        // Does not mark clusters stale; the marker joins clustering at the next recompute.
        markers.add(marker)
    }

    /**
     * Adds multiple marker that will take part in clustering.
     */
    fun <T : SelectableMarker?> addMarkers(markers: ArrayList<T>) {
        markers.forEach {
            // A null element makes this cast throw, leaving earlier elements already added.
            addMarker(it as SelectableMarker)
        }
    }

    companion object {
        fun calculateBounds(markerList: ArrayList<SelectableMarker>?): BoundingBox? {
            // Null or empty input returns null, so the start values below are never returned.
            if (markerList.isNullOrEmpty()) {
                return null
            }

            var north = -Double.MAX_VALUE
            var east = -Double.MAX_VALUE
            var south = Double.MAX_VALUE
            var west = Double.MAX_VALUE

            markerList.forEach {
                val lat = it.position.latitude
                val lng = it.position.longitude
                south = south.coerceAtMost(lat)
                west = west.coerceAtMost(lng)
                north = north.coerceAtLeast(lat)
                east = east.coerceAtLeast(lng)
            }

            // Arguments follow osmdroid's order: north, east, south, west.
            return BoundingBox(north, east, south, west)
        }
    }
}
