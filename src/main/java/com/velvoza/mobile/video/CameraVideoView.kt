package com.velvoza.mobile.video

import alarmfilter.FrameSink
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.manager.findFragmentActivity
import app.model.VideoFrame
import app.ui.DiagnosticOverlay
import callbacks.CameraViewCallback
import com.google.android.exoplayer2.ui.PlayerView
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ux.VideoStreamHelper
import com.velvoza.mobile.ux.VideoStreamHelper.VideoStreamListener
import com.siemens.siveillancevms.R
import java.io.ByteArrayInputStream
import player.PlayerSurface
import player.PlayerSurface.Callbacks.StreamListener

/**
 * A custom view for displaying a video stream.
 *
 * This view handles the logic for displaying a video stream from a camera, including live streams and
 * direct playback. It uses a `PlayerView` for direct playback and an `ImageView` for transcoded streams.
 *
 * @property context The context in which the view is running.
 * @property attrs The attributes of the XML tag that is inflating the view.
 * @property defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
 */
class CameraVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CameraViewCallback, StreamListener, VideoStreamListener {
    var autoResize = true
    /**
     * The title of the video view.
     *
     * This property gets or sets the text displayed in the title bar of the video view.
     */
    var titleText = ""
        set(value) {
            field = value
            titleTextView.text = value
        }
    private var directPlayback = true

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so the layout
        // must be inflated here, before the findViewById initializers below.
        inflate(getContext(), R.layout.camera_video_view, this)
    }

    private val imageView: ImageView = findViewById(R.id.videoImageView)
    private val playerView: PlayerView = findViewById(R.id.videoPlayer)
    private var streamController: PlayerSurface? = null

    init {
        // This must run after playerView is assigned, because PlayerSurface is built on it.
        initStreamController()
    }

    private val motionIndicator: ImageView = findViewById(R.id.videoMotionIndicator)
    private val recordingIndicator: ImageView = findViewById(R.id.videoRecordingIndicator)
    private val progressBar: ProgressBar = findViewById(R.id.videoProgressBar)
    private val errorTextView: TextView = findViewById(R.id.videoErrorTextView)
    private val titleTextView: TextView = findViewById(R.id.videoTitleTextView)
    private val titleBar: ViewGroup = findViewById(R.id.videoTitleBar)
    private var cameraName: String? = null
    private var destWidth: Int = 0
    private var destHeight: Int = 0
    private var player: VideoStreamHelper? = null
    private var firstFrameShown = false
    /**
     * When no activity is found, every runOnUiThread update is skipped, and startStream returns
     * early because application is also null.
     */
    private var activity: Activity? = findFragmentActivity(getContext())
    private var application: MainApplication? = activity?.application as? MainApplication
    private var diagnosticsOverlay: DiagnosticOverlay? = null
    private var overlayController: FrameSink? = null

    init {
        if (application?.isVideoDiagnosticsOverlayEnabled == true) {
            diagnosticsOverlay = DiagnosticOverlay(findViewById(R.id.videoDiagnosticsOverlay))
        }
        val connectionSession = application?.connectionSession
        // Direct playback needs a session, the app-level flag, and session support. If any of them
        // is missing, the transcoded path is used.
        directPlayback = connectionSession != null && application?.isDirectStreamingEnabled == true && connectionSession.supportsDirectStreaming()
        val controller = FrameSink(errorTextView, motionIndicator, recordingIndicator, progressBar, activity)
        controller.setOverlayEnabled(false)
        overlayController = controller
    }

    /**
     * Decodes a video frame from a byte array into a bitmap.
     *
     * @param job The video frame to decode.
     * @return The decoded bitmap, or `null` on error.
     */
    private fun decodeFrame(job: VideoFrame): Bitmap? {
        var ret: Bitmap? = null

        // Empty frames are not decoded and yield null.
        if (job.size > 0) {

            val stream = ByteArrayInputStream(job.data, 0, job.size)
            try {
                ret = BitmapFactory.decodeStream(stream)
            } catch (e: OutOfMemoryError) {
                // On OutOfMemoryError, the thread pauses up to 2000 ms on this view's monitor, and
                // the frame is dropped as null.
                synchronized(this) {
                    try {
                        (this as java.lang.Object).wait(2000)
                    } catch (ignored: InterruptedException) {
                    }
                }
                ret = null
            } finally {
                try {
                    stream.close()
                } catch (ignored: Exception) {
                }

            }
        }
        return ret
    }

    /**
     * Resizes the view to match the video's aspect ratio.
     *
     * @param width The width of the video.
     * @param height The height of the video.
     */
    private fun resizeToVideo(width: Int, height: Int) {
        // Zero dimensions are ignored, since width is a divisor. Example: destWidth 1080 with a
        // 1920x1080 video gives ratio 0.5625, so destHeight becomes 607.
        if (autoResize && width != 0 && height != 0) {
            activity?.runOnUiThread {
                val widthRatio: Float = destWidth.toFloat() / width.toFloat()
                // destHeight is overwritten here, and the later DestHeight parameters carry the
                // resized value.
                destHeight = (height * widthRatio).toInt()
                val newParams = layoutParams
                newParams.width = destWidth
                newParams.height = destHeight
                layoutParams = newParams
            }
        }
    }

    /**
     * Hides the progress bar.
     */
    private fun hideProgressBar() {
        activity?.runOnUiThread { progressBar.visibility = View.GONE }
    }

    /**
     * Initializes the stream controller.
     */
    private fun initStreamController() {
        val controller = PlayerSurface(playerView, context, this, false, 0, 0)
        controller.setSizeListener { width, height -> resizeToVideo(width, height) }
        streamController = controller
    }

    /**
     * Creates a map of destination parameters.
     *
     * @return A map of destination parameters.
     */
    private fun createDestParams(): HashMap<String, String> {
        val destParams = HashMap<String, String>()
        destParams["DestWidth"] = destWidth.toString()
        destParams["DestHeight"] = destHeight.toString()
        return destParams
    }

    /**
     * Displays a video frame.
     *
     * @param job The video frame to display.
     */
    private fun displayFrame(job: VideoFrame) {
        // Segmented frames are not drawn on the image path.
        if ("Segmented" == job.type) {
            return
        }
        if (player?.isHardwareCompatible(job) == true) {
            this.setDirectPlayback(false)
        }

        if (job.size > 0) {
            val decodedFrame = decodeFrame(job)
            activity?.runOnUiThread {
                imageView.setImageBitmap(decodedFrame)
                // Only the first decoded frame resizes the view. Later frames keep that size.
                if (!firstFrameShown && decodedFrame != null) {
                    firstFrameShown = true
                    resizeToVideo(decodedFrame.width, decodedFrame.height)
                }
            }
        }
    }

    /**
     * Shows an error message.
     *
     * @param errorMessage The error message to display.
     */
    private fun showError(errorMessage: String) {
        activity?.runOnUiThread {
            errorTextView .text = errorMessage
            errorTextView.visibility = View.VISIBLE
            errorTextView.bringToFront()
        }
    }

    /**
     * Called when the player is ready.
     */
    override fun onReady() {
        activity?.runOnUiThread {
            player?.cameraId?.let {
                startStream(it)
            }
        }
    }

    /**
     * Called when the player state changes.
     */
    override fun onStateChanged() {
        // isLive is read on the calling thread. Live streams show the PlayerView, and all others
        // show the ImageView.
        val useVideo = player?.isLive ?: false
        activity?.runOnUiThread {
            imageView.visibility = if (useVideo) View.GONE else View.VISIBLE
            playerView.visibility = if (useVideo) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sets whether direct playback is enabled.
     *
     * @param enabled `true` to enable direct playback, `false` to disable it.
     */
    override fun setDirectPlayback(enabled: Boolean) {
        directPlayback = enabled
        player?.let { it.isTranscoded = enabled }
    }

    /**
     * Called when the player switches to transcoded playback.
     */
    override fun onTranscodeSwitch() {
        // The surface is released and nulled, so startStream knows to recreate it for direct
        // playback.
        streamController?.release()
        streamController = null
    }

    /**
     * Called when a video frame is available.
     *
     * @param job The video frame.
     */
    override fun onFrame(job: VideoFrame?) {
        if (job == null) {
            return
        }

        if (job.size > 0) {
            hideProgressBar()
        }
        // Live frames go to the PlayerSurface. All other frames are decoded into the ImageView.
        if (player?.isLive == true) {
            streamController?.pushFrame(job)
        } else {
            displayFrame(job)
        }
        overlayController?.let { controller ->
            val jobInfo = job.info
            jobInfo?.let {
                // The overlay is redrawn only when the controller reports that the frame info
                // needs an update.
                if (controller.needsOverlayUpdate(jobInfo)) {
                    controller.updateOverlay(jobInfo)
                }
            }
        }

        diagnosticsOverlay?.let { overlay ->
            activity?.runOnUiThread {
                // The label reflects directPlayback at the time each frame arrives.
                overlay.postStreamingType(if (directPlayback) "Direct" else "Transcoded")
                overlay.update(job)

            }
        }
    }

    /**
     * The stream request ended: 1 the stream is open, 2 no video channel, 3 no stream info. The
     * failures are shown as errors.
     */
    override fun onRequestResult(result: Int) = onErrorCode(result)

    /**
     * Phase 2 ends every stream request, whatever its result.
     */
    override fun setPhase(phase: Int) {
        if (phase == 2) hideProgressBar()
    }

    /**
     * Called when the video is playing at its original size.
     */
    override fun onOriginalSize() {
    }

    /**
     * Called when a playback event occurs.
     *
     * @param eventCode The event code.
     */
    override fun onPlaybackEvent(eventCode: Int) {
    }

    /**
     * Called when the view is detached from the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseResources()
    }

    /**
     * Called when the view assigns a size and position to its children.
     *
     * @param changed `true` if the view's layout parameters have changed.
     * @param left The left position.
     * @param top The top position.
     * @param right The right position.
     * @param bottom The bottom position.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Take the measured size as the target size once and start the pending stream
        if (!(right == 0 || bottom == 0)) {
            if (destWidth == 0 && destHeight == 0) {
                destWidth = measuredWidth
                destHeight = measuredHeight
                // The measured size is captured once, while both are still zero. A camera
                // requested before layout is started here.
                cameraName?.let { startStream(it) }
            }
        }
    }

    /**
     * Starts streaming video from a camera.
     *
     * @param cameraId The ID of the camera to stream from.
     */
    fun startStream(cameraId: String) {
        val cameraChanged = cameraName != cameraId

        if (cameraChanged) {
            cameraName = cameraId
        }

        // The camera is recorded above, even when returning here, so that onLayout can start it
        // once the size is known.
        if (destHeight == 0 || destWidth == 0) {
            // Prevent starting the video stream when the target size is not initialized yet.
            return
        }

        if (application == null) {
            return
        }

        // Show a progressbar until the video starts
        progressBar.visibility = View.VISIBLE

        // Stop the stream before starting it again
        player?.stopStream()

        // Create the StreamHelper
        if (player == null || cameraChanged) {
            application?.let {
                val helper = VideoStreamHelper(it, cameraId, this)
                helper.refreshPullFlag()
                player = helper
            }

        }

        // Play the stream
        player?.let { helper ->
            val properties = createDestParams()
            if (directPlayback) {
                // onTranscodeSwitch and releaseResources null the controller, so it is recreated
                // before every direct play after a release.
                if (streamController == null) {
                    initStreamController()
                }
                helper.playDirect(properties)
            } else {
                helper.playTranscoded(properties)
            }
        }
        // This keeps view visibility in line with the player's live state after each start.
        onStateChanged()
    }

    /**
     * Releases the resources held by the view.
     */
    fun releaseResources() {
        // The surface is released before the stream is stopped.
        onTranscodeSwitch()
        player?.stopStream()
    }

    /**
     * Called when an error occurs.
     *
     * @param errorCode The error code.
     */
    override fun onErrorCode(errorCode: Int) {
        // Only codes 2 and 3 show an error. Other codes leave the view unchanged.
        if (errorCode == 2 || errorCode == 3) {
            hideProgressBar()
            var errorText: String
            val errorCodeValue = player?.streamInfo?.get("ErrorCode")
            // ErrorCode 25 in the stream info selects the rights message. Anything else shows the
            // generic unavailable text.
            if (errorCodeValue != null && errorCodeValue == 25) {
                errorText = resources.getString(R.string.msg_insufficient_rights)
            } else {
                errorText = resources.getString(R.string.error_text_camera_not_available)
            }
            showError(errorText)
        }
    }
}
