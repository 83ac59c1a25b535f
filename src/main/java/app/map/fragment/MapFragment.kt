/*
 * onCreate reads the selected camera and sets up the map library and the location helper.
 * onViewCreated builds the overlays, wires the center and list buttons and launches loadMap.
 * loadMap sets the tiles, adds location and camera markers and picks the first area once the map
 * has a size. Selection is shared state: marker taps, the camera list and taps on the empty map
 * all go through selectMarker or clearSelection. These keep selectedMarker, selectedCamera and the
 * cluster overlay's selected marker in step. The center button drives the location flow from
 * permission, to settings, to following the device.
 */
package app.map.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.manager.showSnackbar
import app.map.location.LocationOverlay
import app.map.marker.CameraDirectionMarker
import app.map.marker.ClusterMarker
import app.map.marker.IconState
import app.map.marker.MarkerGestureListener
import app.map.marker.MarkerSelectionListener
import app.map.marker.SelectableMarker
import app.map.marker.VideoInfoWindow
import app.model.CameraModels
import app.navigation.FragmentNavigator
import com.google.android.gms.location.LocationSettingsResponse
import com.siemens.siveillancevms.R
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.map.CustomMapView
import com.velvoza.mobile.map.location.CenterLocationImageButton
import kotlinx.coroutines.launch
import location.LocationProviderChecker
import location.LocationSettingsHelper
import map.cluster.MarkerClusterOverlay
import mobile.map.ClusterJsonRenderer
import mobile.map.MapDataProvider
import mobile.map.camera.CameraInfo
import org.osmdroid.config.Configuration
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow
import smartmap.MapData

/**
 * The camera map: the server's tile map with its named locations and the cameras that have a
 * position, each drawn with its field of view and grouped into clusters where they crowd. Tapping
 * a camera shows its live video in an info window; tapping that window opens the camera's live
 * view. The tiles come only from the tile server that the server's map data names.
 */
class MapFragment : Fragment(), MarkerSelectionListener, MarkerGestureListener.Callback,
    CameraListFragment.CameraListListener, LocationSettingsHelper.LocationResultListener,
    LocationSettingsHelper.PermissionResultListener, CustomMapView.MapEventListener {

    /**
     * The arguments are set before the fragment is attached, so onCreate and the screen log read
     * them after recreation too.
     */
    companion object FACTORY {
        private const val ARG_SELECTED_CAMERA = "SelectedCamera"
        private const val ARG_OPENED_FROM_SCREEN = "OpenedFromScreen"
        private const val SCREEN_NAME = "SmartMap"
        private const val OSMDROID_PREFERENCES = "osmdroid"

        /** The zoom a single camera is shown at; above 16 its field of view is drawn. */
        private const val CAMERA_ZOOM = 17.0

        /**
         * @param selectedCamera the camera to show and select when the map opens, or null to show
         *        all cameras
         * @param openedFrom the screen the map was opened from, for the screen statistics
         */
        fun newInstance(selectedCamera: String?, openedFrom: String?): MapFragment {
            val fragment = MapFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SELECTED_CAMERA, selectedCamera)
                putString(ARG_OPENED_FROM_SCREEN, openedFrom)
            }
            return fragment
        }
    }

    /**
     * Both getters need an attached activity; requireActivity throws otherwise.
     */
    private val vApp: MainApplication
        get() = requireActivity().application as MainApplication

    private val mapProvider: MapDataProvider
        get() = vApp.mapDataProvider

    /**
     * Set in onViewCreated (locationHelper in onCreate) and used only while a view exists; reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var map: CustomMapView
    private lateinit var centerButton: CenterLocationImageButton
    private lateinit var clusterOverlay: MarkerClusterOverlay
    private lateinit var renderer: ClusterJsonRenderer
    private lateinit var videoInfoWindow: VideoInfoWindow
    private lateinit var locationHelper: LocationSettingsHelper
    /**
     * Null until location is first enabled; onCenterLocationClicked reads null as location not set
     * up yet.
     */
    private var locationOverlay: LocationOverlay? = null

    /** The camera markers by camera id, filled once the map data is loaded. */
    private val cameraMarkers = LinkedHashMap<String, CameraDirectionMarker>()
    /**
     * The marker drawn as selected, or null; onSingleTap consumes a tap only while it is set.
     */
    private var selectedMarker: SelectableMarker? = null

    /** The camera to select; kept until the markers exist. */
    private var selectedCamera: String? = null

    /** Pops the camera list with Back while it is shown over the map. */
    private val listBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            childFragmentManager.popBackStack()
        }
    }

    /**
     * Returning true consumes the tap, so the gesture listener beneath never sees it. A cluster
     * tap zooms into the cluster instead of selecting anything.
     */
    private val markerClickListener = Marker.OnMarkerClickListener { marker, _ ->
        when (marker) {
            is ClusterMarker -> {
                clusterOverlay.zoomToCluster(marker.cluster, map)
                true
            }
            is SelectableMarker -> {
                if (marker is CameraDirectionMarker) {
                    // Only camera taps are logged; location markers are selected the same way
                    // without a log entry.
                    vApp.analyticsTracker?.logSmartMapCameraClicked()
                }
                selectMarker(marker)
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedCamera = arguments?.getString(ARG_SELECTED_CAMERA)
        // The helper registers its result launchers on the activity, which must happen before the
        // activity is started.
        locationHelper = LocationSettingsHelper(requireContext())
        locationHelper.resultListener = this
        locationHelper.permissionListener = this
        // The map library keeps its settings and tile cache in the app's own storage.
        Configuration.getInstance().load(requireContext(), requireContext().getSharedPreferences(OSMDROID_PREFERENCES, Context.MODE_PRIVATE))
        // The map library sends this value as the User-Agent of its tile requests.
        Configuration.getInstance().userAgentValue = requireContext().packageName
        if (savedInstanceState == null) {
            // Logged only on first creation, not when the fragment is recreated from saved state.
            vApp.analyticsTracker?.logScreenOpened(SCREEN_NAME, arguments?.getString(ARG_OPENED_FROM_SCREEN))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = view.findViewById(R.id.map_view)
        // No tile is fetched until the tile source of the server's map data is set, so the
        // library's default tile source is never asked.
        map.setUseDataConnection(false)
        map.setMultiTouchControls(true)

        renderer = ClusterJsonRenderer(map, null)
        videoInfoWindow = VideoInfoWindow(map, this)
        clusterOverlay = MarkerClusterOverlay(map)
        clusterOverlay.setMarkerIcons(hashMapOf(IconState.SELECTED to drawable(R.drawable.ic_map_cluster_selected)))
        clusterOverlay.setMarkerInfoWindow(videoInfoWindow)
        clusterOverlay.setMarkerListener(markerClickListener)
        // The renderer hears cluster changes, and later also gets the location overlay and the
        // follow flag.
        clusterOverlay.setListener(renderer)

        // Touches go to the top overlay first, so the gesture listener, added first, only gets
        // the taps that no marker took.
        map.overlays.add(MarkerGestureListener(this))
        map.overlays.add(clusterOverlay)
        // The cluster overlay and this fragment both receive scroll and zoom events; onScroll here
        // keeps the center button in step.
        map.addMapListener(clusterOverlay)
        map.addMapListener(this)

        centerButton = view.findViewById(R.id.center_location_button)
        centerButton.setOnClickListener { onCenterLocationClicked() }
        view.findViewById<View>(R.id.map_camera_list_button).setOnClickListener { showCameraList() }

        // Tied to the view's lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, listBackCallback)
        childFragmentManager.addOnBackStackChangedListener {
            listBackCallback.isEnabled = childFragmentManager.backStackEntryCount > 0
        }
        // Set once now because the listener fires only on changes, and after recreation the list
        // may already be on the child back stack.
        listBackCallback.isEnabled = childFragmentManager.backStackEntryCount > 0

        // Location needs both a granted permission and GPS on; if either is missing, the button
        // shows as not available.
        val locationAvailable = hasLocationPermission() && locationHelper.isGpsEnabled()
        if (locationAvailable) {
            enableLocation()
        } else {
            centerButton.setNotAvailableState()
        }
        if (savedInstanceState == null) {
            vApp.analyticsTracker?.logSmartMapLocation(if (locationAvailable) "Yes" else "No")
        }

        // Runs in the view's lifecycle scope, so it is cancelled with the view and never works on
        // a destroyed map.
        viewLifecycleOwner.lifecycleScope.launch { loadMap() }
    }

    /**
     * Sets the server's tile source and draws the locations and cameras of the map data. Without
     * a tile source the map stays without tiles and a message says so.
     */
    private suspend fun loadMap() {
        val available = mapProvider.checkAndSetAvailable()
        val session = vApp.connectionSession
        // Tiles are set only when the check returns true; false or null both leave the map without
        // tiles.
        val tileSource = if (available == true) mapProvider.createTileSource(session?.configuration?.address) else null
        if (tileSource != null) {
            map.setTileSource(tileSource)
            map.setUseDataConnection(true)
        } else {
            showSnackbar(activity, getString(R.string.err_msg_unable_to_retrieve_data))
        }
        // Cameras at one spot stay clustered up to the zoom below the deepest one, so the deepest
        // zoom shows each of them.
        clusterOverlay.setClusterZoomThreshold(map.maxZoomLevel.toInt() - 1)

        // Locations come from the session's map data and cameras from the provider, so either may
        // be empty on its own.
        addLocations(session?.mapData)
        addCameras(mapProvider.getAllMapCameras())
        // The area is fitted to the map's size, so it waits for the first layout.
        if (map.isLayoutOccurred) {
            showInitialArea()
        } else {
            map.addOnFirstLayoutListener { _, _, _, _, _ -> showInitialArea() }
        }
    }

    private fun addLocations(mapData: MapData?) {
        val icons = hashMapOf(
            IconState.SELECTED to drawable(R.drawable.ic_map_location_selected),
            IconState.DESELECTED to drawable(R.drawable.ic_map_location_deselected)
        )
        // Locations go straight onto the map's overlays, not into the cluster overlay, so they are
        // never clustered. Being added after it, they take taps first.
        mapData?.locations?.forEach { location ->
            val marker = SelectableMarker(map)
            marker.position = location.position
            marker.title = location.name
            marker.iconStates = icons
            marker.deselect()
            marker.setOnMarkerClickListener(markerClickListener)
            map.overlays.add(marker)
        }
    }

    private fun addCameras(cameras: ArrayList<CameraInfo>) {
        val icons = hashMapOf(
            IconState.SELECTED to drawable(R.drawable.ic_map_camera_selected),
            IconState.DESELECTED to drawable(R.drawable.ic_map_camera_deselected)
        )
        val markers = ArrayList<CameraDirectionMarker>()
        for (camera in cameras) {
            // Cameras without a position or an id are skipped, so cameraMarkers and the cluster
            // overlay hold only cameras that can be placed.
            val position = camera.viewField().position() ?: continue
            val cameraId = camera.id ?: continue
            val marker = CameraDirectionMarker(map, camera)
            marker.position = position
            marker.title = camera.name
            marker.cameraId = cameraId
            marker.iconStates = icons
            marker.deselect()
            // openLiveCamera, showCameraList and showInitialArea all look cameras up by id in this
            // map.
            cameraMarkers[cameraId] = marker
            markers.add(marker)
        }
        // All markers go to the cluster overlay in one call, before the cluster state is reset and
        // the map redrawn.
        clusterOverlay.addMarkers(markers)
        clusterOverlay.resetClusterState()
        map.invalidate()
    }

    /**
     * Shows the selected camera if there is one, otherwise all cameras, or, without cameras, the
     * first location.
     */
    private fun showInitialArea() {
        val camera = selectedCamera
        // A selected id with no marker, such as a camera without a position, falls through to
        // showing all cameras.
        if (camera != null && cameraMarkers.containsKey(camera)) {
            openLiveCamera(camera)
            return
        }
        if (cameraMarkers.isNotEmpty()) {
            showAllCameras()
            return
        }
        // With no cameras and no locations, the map keeps its default view.
        val firstLocation = vApp.connectionSession?.mapData?.locations?.firstOrNull() ?: return
        // A location without its own zoom is shown at the camera zoom.
        map.controller.setZoom(firstLocation.zoom ?: CAMERA_ZOOM)
        map.controller.setCenter(firstLocation.position)
    }

    private fun showAllCameras() {
        // No bounds, as with no cameras in the overlay, leaves the view as it is.
        val bounds = clusterOverlay.bounds ?: return
        showArea(bounds)
    }

    /** A box that has no area (one camera, or cameras at one spot) is shown at the camera zoom. */
    private fun showArea(bounds: BoundingBox) {
        // E.g. two cameras at one point give spans of 0 and are centered at zoom 17. Spread
        // cameras are fitted into the view with the padding dimension in pixels.
        if (bounds.latitudeSpan == 0.0 && bounds.longitudeSpanWithDateLine == 0.0) {
            map.controller.setZoom(CAMERA_ZOOM)
            map.controller.setCenter(bounds.centerWithDateLine)
        } else {
            map.zoomToBoundingBox(bounds, false, resources.getDimensionPixelSize(R.dimen.map_camera_bounds_padding))
        }
        clusterOverlay.resetClusterState()
    }

    /**
     * Shows the camera in the middle of the map, selects it and opens its live video in the info
     * window. A camera that is not on the map yet is selected once the cameras are loaded.
     */
    fun openLiveCamera(cameraId: String?) {
        if (cameraId == null) {
            return
        }
        selectedCamera = cameraId
        val marker = cameraMarkers[cameraId] ?: return
        // The zoom is only raised: at 12 it goes to 17, and at 18 it stays.
        if (map.zoomLevelDouble < CAMERA_ZOOM) {
            map.controller.setZoom(CAMERA_ZOOM)
        }
        map.controller.setCenter(marker.position)
        clusterOverlay.resetClusterState()
        selectMarker(marker)
    }

    private fun selectMarker(marker: SelectableMarker) {
        // Selecting the marker that is already selected does not deselect it first, so it stays
        // selected throughout.
        if (selectedMarker != marker) {
            selectedMarker?.deselect()
        }
        // Closing every info window first keeps at most one live video open.
        InfoWindow.closeAllInfoWindowsOn(map)
        marker.select()
        selectedMarker = marker
        selectedCamera = marker.cameraId
        // The cluster overlay is told too, so its selected marker matches this one.
        clusterOverlay.setSelectedMarker(marker)
        marker.showInfoWindow()
        map.invalidate()
    }

    private fun clearSelection() {
        InfoWindow.closeAllInfoWindowsOn(map)
        selectedMarker?.deselect()
        selectedMarker = null
        selectedCamera = null
        clusterOverlay.setSelectedMarker(null)
        map.invalidate()
    }

    /** A tap on the live video of a camera opens the camera's live view. */
    override fun onSelected(marker: SelectableMarker) {
        // Called by the info window, which was given this fragment as its listener in
        // onViewCreated.
        vApp.openLiveCamera(activity, marker.cameraId)
    }

    /** A tap on the map itself, not on a marker, clears the selection. */
    override fun onSingleTap(geoPoint: GeoPoint): Boolean {
        if (selectedMarker == null) {
            // With nothing selected, returning false leaves the tap unconsumed.
            return false
        }
        clearSelection()
        return true
    }

    override fun onLongPress(geoPoint: GeoPoint): Boolean = false

    private fun showCameraList() {
        vApp.analyticsTracker?.logSmartMapGridIconClicked()
        // The list holds the session's cameras that have a marker, in session order, so every
        // choice can be opened on the map.
        val onMap = cameraMarkers.keys
        val cameras = ArrayList<CameraModels.CameraItem>()
        vApp.connectionSession?.allCameras?.forEach { camera ->
            if (camera.id in onMap) {
                cameras.add(camera)
            }
        }
        // The "all cameras" choice is left out while every camera is already in view.
        val allInView = cameraMarkers.values.all { map.boundingBox.contains(it.position) }
        FragmentNavigator.showCameraListFragment(childFragmentManager, cameras, this, allInView)
    }

    override fun onCameraSelected(camera: CameraModels.CameraItem) {
        openLiveCamera(camera.id)
    }

    override fun onAllCamerasSelected() {
        // Clears first, so no camera stays selected while all cameras are shown.
        clearSelection()
        showAllCameras()
    }

    /**
     * Either fine or coarse permission counts.
     */
    private fun hasLocationPermission(): Boolean =
        locationHelper.hasFineLocationPermission() || locationHelper.hasCoarseLocationPermission()

    /**
     * Without location, a tap asks for the permission or for the location settings. With it, a
     * tap centres the map on the device and follows it, and a tap while following stops that.
     */
    private fun onCenterLocationClicked() {
        val overlay = locationOverlay
        when {
            // Checked in order. No overlay and no permission asks for it. No overlay with
            // permission, or GPS off, checks the settings. Otherwise the button's centered state
            // toggles following.
            overlay == null && !hasLocationPermission() -> locationHelper.requestLocationPermissions()
            overlay == null || !locationHelper.isGpsEnabled() -> locationHelper.checkLocationSettings()
            centerButton.isCentered -> stopFollowingLocation()
            else -> followLocation()
        }
    }

    private fun enableLocation() {
        // The overlay is created once and reused; later calls only enable it again.
        if (locationOverlay == null) {
            val overlay = LocationOverlay(LocationProviderChecker(requireContext()), map)
            map.overlays.add(overlay)
            locationOverlay = overlay
            renderer.myLocation = overlay
        }
        locationOverlay?.enableMyLocation()
        centerButton.setNotCenteredState()
    }

    private fun followLocation() {
        val overlay = locationOverlay ?: return
        overlay.enableFollowLocation()
        // The map animates only when a fix exists; without one, only following is turned on.
        overlay.location?.let { map.controller.animateTo(it) }
        renderer.followLocation = true
        centerButton.setCenteredState()
    }

    private fun stopFollowingLocation() {
        locationOverlay?.disableFollowLocation()
        renderer.followLocation = false
        centerButton.setNotCenteredState()
    }

    private fun showLocationNotAvailable() {
        centerButton.setNotAvailableState()
        showSnackbar(activity, getString(R.string.map_location_not_available))
    }

    override fun onPermissionsResult(permissions: Map<String, Boolean>) {
        // One granted permission, fine or coarse, is enough to go on to the settings check.
        if (permissions.values.any { it }) {
            locationHelper.checkLocationSettings()
        } else {
            showLocationNotAvailable()
        }
    }

    override fun onSettingsSatisfied(result: LocationSettingsResponse) {
        enableLocation()
        followLocation()
    }

    override fun onResolutionResult() {
        // Follows only when GPS is on after the settings step; otherwise location is reported as
        // not available.
        if (locationHelper.isGpsEnabled()) {
            enableLocation()
            followLocation()
        } else {
            showLocationNotAvailable()
        }
    }

    /**
     * Without a settings answer (no Play services), the device's own location providers decide,
     * as the location overlay reads them.
     */
    override fun onSettingsUnresolved() {
        onResolutionResult()
    }

    /** Moving the map by hand stops following the device (the location overlay stops itself). */
    override fun onScroll(event: ScrollEvent?): Boolean {
        if (centerButton.isCentered && locationOverlay?.isFollowLocationEnabled != true) {
            renderer.followLocation = false
            centerButton.setNotCenteredState()
        }
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean = false

    override fun onResume() {
        super.onResume()
        // Resume runs map then video, and pause runs video then map, the reverse order.
        map.onResume()
        videoInfoWindow.resumeVideo()
    }

    override fun onPause() {
        videoInfoWindow.pauseVideo()
        map.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Info windows are closed and the map detached before the view goes. Markers and the
        // selected marker are dropped, while selectedCamera is kept, so a new view selects the
        // same camera once loadMap runs again.
        InfoWindow.closeAllInfoWindowsOn(map)
        map.onDetach()
        locationOverlay = null
        selectedMarker = null
        cameraMarkers.clear()
        super.onDestroyView()
    }

    /**
     * Throws NullPointerException if the drawable cannot be loaded.
     */
    private fun drawable(id: Int): Drawable = ContextCompat.getDrawable(requireContext(), id)!!
}
