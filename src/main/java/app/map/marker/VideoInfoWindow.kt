package app.map.marker

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.velvoza.mobile.video.CameraVideoView
import com.siemens.siveillancevms.R
import java.util.Locale
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

/**
 *
 * Info window for displaying video streams.
 */
class VideoInfoWindow(map: MapView, private val listener: MarkerSelectionListener?) : MarkerInfoWindow(R.layout.map_marker_video_window, map) {

    /**
     * This is created in onOpen and cleared in onClose, so it is null while the window is closed.
     */
    private var videoView: CameraVideoView? = null
    private val videoWidth: Int
    private val videoHeight: Int
    private val container: ViewGroup

    init {
        val metrics = map.getContext().getResources().getDisplayMetrics()
        //camera windows is 25% the largest between width and height
        val maxScreenSize = Integer.max(metrics.widthPixels, metrics.heightPixels)
        videoWidth = (maxScreenSize * 0.25).toInt()
        videoHeight = (videoWidth / 1.7777777777777777).toInt() //16:9 aspect ratio
        container = mView.findViewById<View>(R.id.map_marker_info_camera_container) as ViewGroup
    }

    /**
     *
     * Removes the video view when the info window is closed.
     */
    override fun onClose() {
        // Every onOpen adds a new video view, so removing it here keeps views from piling up in
        // the container across openings.
        container.removeView(videoView)
        videoView = null
    }

    /**
     *
     * Any UI elements which need to be initialized/set just before the InfoWindow
     * is about to be opened.
     *
     * @param item The overlay item to which this info window is anchored.
     */
    override fun onOpen(item: Any?) {

        // Items that are not SelectableMarkers are ignored. They get no click handler and no
        // video.
        val marker = item as? SelectableMarker?
        if (marker != null) {
            val markerInfoView = mView.findViewById<View>(R.id.map_marker_info_root)
            //set the onclick method for the info layout
            markerInfoView?.setOnClickListener(View.OnClickListener { listener?.onSelected(marker) })
            val context = mapView.getContext()
            videoView = CameraVideoView(context)
            videoView!!.setLayoutParams(FrameLayout.LayoutParams(videoWidth, videoHeight))
            val cameraId = marker.cameraId
            // Without a camera id the video view is still added and titled, but no stream starts.
            if (cameraId != null) {
                videoView!!.startStream(cameraId)
            }
            videoView!!.titleText = mapView.getContext().getString(R.string.liveview_title) + ": " + marker.title
            container.addView(videoView)

            val cameraNameView = mView.findViewById<TextView>(R.id.map_marker_info_title)
            if (cameraNameView != null) {
                // Only direction markers set the title text. For other markers the view keeps
                // whatever text it already had.
                if (marker is CameraDirectionMarker) {
                    cameraNameView.setText(marker.title.uppercase(Locale.getDefault()))
                }
            }
        }
    }

    /**
     *
     * Shows this InfoWindow on the provided view, relative to the marker position
     *
     * @param item          the item associated with the overlay
     * @param position      the geographic position the info window is anchored at
     * @param offsetX       the horizontal offset of the popup container in the marker host container, in pixels
     * @param offsetY       the vertical offset of the popup in the marker host container, in pixels
     */
    override fun open(item: Any?, position: GeoPoint?, offsetX: Int, offsetY: Int) { //close all other open info windows
        // Closing the others first keeps at most one info window open on this map.
        closeAllInfoWindowsOn(mapView)
        super.open(item, position, offsetX, offsetY)
    }

    /**
     *
     * Pause video if currently playing.
     */
    fun pauseVideo() {
        videoView?.releaseResources()
    }

    /**  Resume video playback. */
    fun resumeVideo() {
        videoView?.onReady()
    }

}
