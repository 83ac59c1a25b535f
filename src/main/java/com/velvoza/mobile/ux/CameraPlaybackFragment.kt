/*
 * Plays recorded video from one camera in a preview with play, pause and fullscreen controls.
 * startPlayer builds a VideoStreamHelper in non-live playback mode, and that helper calls this
 * fragment back with frames, phases and request results. The frame and flag paths post numeric
 * messages to messageHandler, and its branches show or hide the loading bar, the buttons and the
 * error text. The preview state lives in previewActive, startRequested, playbackStarted and
 * pendingReload: play sets speed 1.0, pause sets 0.0, and resetState stops the stream and clears
 * all four. bindViews and initCancelButton need the view to exist, and onStart and onStop pair the
 * connectivity handler registration.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import callbacks.CameraViewCallback
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R
import app.model.VideoFrame
import logging.Logger

/**
 * Open so that subclasses can override isCommandAccepted and hideAllControls and use the protected
 * views and helpers; the stream helper reaches it through both interfaces.
 */
open class CameraPlaybackFragment : ToolbarFragment(), CameraViewCallback,
    VideoStreamHelper.VideoStreamListener {
    protected var player: VideoStreamHelper? = null

    protected var videoContainer: RelativeLayout? = null

    protected var cameraNameView: TextView? = null

    protected var previewImage: ImageView? = null

    protected var fullscreenButton: Button? = null
    private var loadingContainer: LinearLayout? = null
    private var cancelLoadingView: TextView? = null
    private var playButton: Button? = null
    private var pauseButton: Button? = null
    private var loadingBar: ProgressBar? = null
    private var errorMessageView: TextView? = null
    private var drawerLayout: DrawerLayout? = null

    /**
     * Set by messages 53, 57 and 58 and cleared by the next frame with data, which then posts 60
     * to hide the error and show the fullscreen button; while it is true, taps on the image do
     * nothing.
     */
    @Volatile
    private var pendingReload = false

    /**
     * Becomes true on the first accepted frame while isPlaying holds, which posts 61 once; until
     * then, isCommandAccepted decides whether a frame is drawn or the screen switches to no video.
     */
    @Volatile
    private var playbackStarted = false
    private var startRequested = false
    /**
     * Set only by startPlayer, and finishPreview reads it, so startPlayer must run before a
     * preview can end.
     */
    private lateinit var startTime: String
    private var previewActive = false

    /**
     * Timestamp of the latest frame with data that passed the acceptance check; frames with no
     * data leave it unchanged.
     */
    protected var lastTimestamp: Long = 0
    /**
     * Set by removeFragment.
     */
    private var dismissed = false

    /**
     * The handler binds to the looper of the thread that builds the fragment; `!!` throws there if
     * that thread has no looper. Frame callbacks change the UI only by posting here, and every
     * message is dropped while isAdded() is false.
     */
    protected val messageHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            if (!isAdded()) return

            when (msg.what) {
                2 -> hideLoadingBar()
                3 -> showLoading()
                49 -> hideControls()
                50 -> {
                    hidePauseButton()
                    if (isPreviewActive) hideFullscreenButton()
                }
                60 -> {
                    hideErrorMessage()
                    showFullscreenButton()
                }
                61 -> showControls()
                52 -> showNoVideo()
                53, 57, 58 -> {
                    setPendingReload(true)
                    showNoRecords()
                }
                54, 55, 56 -> checkPreviewEnd()
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Registered in onStart and removed in onStop, so it gets connectivity messages only between
     * the two; 1000 stops the stream and clears the flags, and 1003 calls onReady.
     */
    private val connectivityHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1000 -> resetState()
                1003 -> onReady()
            }
        }
    }

    /**
     * This undoes onStart: the stream stops, the flags clear, and the connectivity handler registered
     * there is removed.
     */
    override fun onStop() {
        super.onStop()
        resetState()
        ConnectivityStateReceiver.removeHandler(connectivityHandler)
    }

    protected open fun isCommandAccepted(vCmd: VideoFrame): Boolean = true

    protected val isDismissed: Boolean
        get() = dismissed

    protected val isStartRequested: Boolean
        get() = startRequested

    protected val isPlaying: Boolean
        get() = player?.isStopped ?: false

    /**
     * Example: if the first frame with data arrives while playbackStarted is false and
     * isCommandAccepted returns false, 52 posts the no-video error and resetState stops the
     * stream; with the default of true, the frame is drawn and its timestamp kept.
     */
    override fun onFrameReceived(vCmd: VideoFrame) {
        if (vCmd.dataSize > 0) {
            if (!playbackStarted && !isCommandAccepted(vCmd)) {
                messageHandler.sendEmptyMessage(52)
                resetState()
            } else {
                if (isPlaying && !playbackStarted) {
                    playbackStarted = true
                    messageHandler.sendEmptyMessage(61)
                }
                lastTimestamp = vCmd.timestamp
                // The first good frame after an error state clears the flag, so the error hides
                // and image taps work again.
                if (pendingReload) {
                    pendingReload = false
                    messageHandler.sendEmptyMessage(60)
                }
                VideoStreamHelper.setFrameImage(vCmd, previewImage)
            }
        }
        // Runs for every frame, even an empty or rejected one, so a frame that carries only flags
        // can still end the preview or show no records.
        dispatchStateFlags(vCmd)
    }

    // Maps the frame's state flags to UI messages; the first matching flag wins.
    private fun dispatchStateFlags(frame: VideoFrame) {
        val info = frame.frameInfo ?: return
        val flags = info.flags

        // The order of the tests matters: a frame with both 0x0040 and 0x0010 set posts only 53.
        if ((flags and 0x0040) == 0x0040) {
            messageHandler.sendEmptyMessage(53)
        } else if ((flags and 0x0010) == 0x0010) {
            messageHandler.sendEmptyMessage(54)
        } else if ((flags and 0x0020) == 0x0020) {
            messageHandler.sendEmptyMessage(55)
        } else if ((flags and 0x0200) == 0x0200) {
            messageHandler.sendEmptyMessage(56)
        } else if ((flags and 0x0100) == 0x0100) {
            messageHandler.sendEmptyMessage(57)
        }
    }

    override fun onStart() {
        super.onStart()
        ConnectivityStateReceiver.addHandler(connectivityHandler)
    }

    /**
     * Clears the pending request first; with a drawer, which onCreate looked up, the fragment is
     * removed and the drawer opened, and otherwise the activity finishes.
     */
    private fun onCancelLoadingClick(view: View?) {
        MainApplication.setPendingRequest(null)
        if (hasDrawerLayout()) {
            removeFragment()
            openDrawer()
        } else {
            getActivity()?.finish()
        }
    }

    /**
     * Taps toggle pause and fullscreen only while a preview runs, no reload is pending and
     * playback has started; showing them also schedules them to hide again.
     */
    private fun onImageClick(v: View?) {
        if (!previewActive) return
        if (pendingReload) return
        if (!playbackStarted) return
        if (isPauseButtonVisible) {
            hidePauseButton()
            hideFullscreenButton()
        } else {
            showPauseButton()
            showFullscreenButton()
            scheduleHideControls()
        }
    }

    private val isPauseButtonVisible: Boolean
        get() = pauseButton?.visibility == View.VISIBLE

    fun hasDrawerLayout(): Boolean {
        return drawerLayout != null
    }

    fun openDrawer() {
        drawerLayout?.openDrawer(Gravity.START)
    }

    private fun showControls() {
        showPlayButton()
        showFullscreenButton()
    }

    /**
     * Reached for messages 54, 55 and 56; outside an active preview these flags change nothing.
     */
    private fun checkPreviewEnd() {
        if (previewActive) {
            finishPreview()
        }
    }

    /**
     * Removing any pending 50 first restarts the 5000 ms timer, so after repeated taps the
     * controls hide 5 s after the last tap, not the first.
     */
    private fun scheduleHideControls() {
        messageHandler.removeMessages(50)
        messageHandler.sendEmptyMessageDelayed(50, 5000)
    }

    protected fun hideControls() {
        hidePlayButton()
        hidePauseButton()
        hideFullscreenButton()
    }

    fun onStreamStarted() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the fullscreen button is bound here; the other views wait for bindViews.
        fullscreenButton = view.findViewById(R.id.btn_open_fullscreen_camera_preview)
    }

    fun onStreamStopped() {
    }

    /**
     * Called when the connection is back after resetState stopped the stream, or when the stream
     * switched to transcoding. Only a screen that plays video has a stream to request again.
     */
    override fun onReady() {
    }

    private fun hideLoadingBar() {
        loadingBar?.visibility = View.GONE
    }

    protected fun hideLoadingContainer() {
        loadingContainer?.visibility = View.GONE
    }

    private fun showLoading() {
        loadingBar?.visibility = View.VISIBLE
        hideControls()
        hideErrorMessage()
    }

    /**
     * Called from onStop, from connectivity message 1000 and for a rejected first frame;
     * afterwards onImageClick ignores taps until a new preview starts and a frame restarts
     * playback.
     */
    private fun resetState() {
        player?.stopStream()
        previewActive = false
        startRequested = false
        playbackStarted = false
        pendingReload = false
    }

    /**
     * Sends the camera a Time command with the start time given to startPlayer, then leaves the
     * preview and shows the play controls.
     */
    private fun finishPreview() {
        application?.sendCameraCommand(player?.videoId, "Time", startTime)
        previewActive = false
        showPlayControls()
    }

    /**
     * Example: on a display 1920 pixels high, the container becomes 640 px tall in portrait and
     * 960 px otherwise; in both cases its width fills the parent.
     */
    protected fun adjustVideoHeight(config: Configuration) {
        val params: LinearLayout.LayoutParams =
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().displayMetrics.heightPixels / 3
            ) else LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().displayMetrics.heightPixels / 2
            )
        videoContainer?.layoutParams = params
        videoContainer?.invalidate()
    }

    override fun onStateChanged() {
        val activity = getActivity()
        // If getActivity() is null, nothing is posted and the preview image keeps its current visibility.
        activity?.runOnUiThread { showPreviewImage() }
    }

    private fun showPreviewImage() {
        previewImage?.visibility = View.VISIBLE
    }

    /**
     * Only phase 2 is acted on, and it hides the loading bar; other phase values are ignored.
     */
    override fun setPhase(phase: Int) {
        if (phase == 2) messageHandler.sendEmptyMessage(2)
    }

    /**
     * The player moved from direct to transcoded streaming; the loading bar shows until its
     * picture comes again.
     */
    override fun onTranscodeSwitch() {
        messageHandler.sendEmptyMessage(3)
    }

    /**
     * startPlayer creates the helper without the original-size option, so this is not offered
     * here.
     */
    override fun onOriginalSize() {
        Logger.debug(
            "CameraPlaybackFragment",
            "Original size offered to the playback preview; the scaled picture is kept."
        )
    }

    /**
     * Result 3 posts 58, which marks a reload as pending and shows the no-records message.
     */
    override fun onRequestResult(which: Int) {
        when (which) {
            1 -> messageHandler.sendEmptyMessage(59)
            3 -> messageHandler.sendEmptyMessage(58)
        }
    }

    protected val isPreviewActive: Boolean
        get() = previewActive

    protected open fun hideAllControls() {
        hidePlayButton()
        hidePauseButton()
        hideFullscreenButton()
    }

    /**
     * Commits with state loss allowed, so the removal is not refused after the activity has saved
     * its state; dismissed is set even when no activity is attached.
     */
    fun removeFragment() {
        val activity = getActivity()
        if (activity != null) {
            val fragmentManager = activity.getSupportFragmentManager()
            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                if (transaction != null) {
                    val fragment = transaction.remove(this)
                    fragment?.commitAllowingStateLoss()
                }
            }
        }
        dismissed = true
    }

    protected fun hidePauseButton() {
        pauseButton?.visibility = View.GONE
    }

    protected fun hidePlayButton() {
        playButton?.visibility = View.GONE
    }

    protected fun hideFullscreenButton() {
        fullscreenButton?.visibility = View.GONE
    }

    protected fun showPauseButton() {
        pauseButton?.visibility = View.VISIBLE
    }

    protected fun showPlayButton() {
        playButton?.visibility = View.VISIBLE
    }

    protected fun showFullscreenButton() {
        fullscreenButton?.visibility = View.VISIBLE
    }

    protected fun hideErrorMessage() {
        errorMessageView?.visibility = View.GONE
    }

    protected fun showLoadingContainer() {
        loadingContainer?.visibility = View.VISIBLE
    }

    protected fun setPendingReload(pendingReload: Boolean) {
        this.pendingReload = pendingReload
    }

    /**
     * Must run after the view exists: while getView() is null, both views stay null and the cancel
     * button gets no listener.
     */
    protected fun initCancelButton() {
        loadingContainer =
            getView()?.findViewById(R.id.loading_dlg_with_cancel_container)
        cancelLoadingView =
            getView()?.findViewById(R.id.cancel_loading_btn)
        cancelLoadingView?.setOnClickListener { view -> onCancelLoadingClick(view) }
    }

    /**
     * Stores the start time that finishPreview sends later, then builds the helper with this
     * fragment as both listener arguments and switches it to non-live playback with the playback
     * profile suffix.
     */
    protected fun startPlayer(cameraId: String, startTime: String) {
        this.startTime = startTime
        player =
            VideoStreamHelper(application, cameraId, null, this, this, false)
        player!!.setLive(false)
        player!!.setProfileSuffix(VideoStreamHelper.modePlayback)
    }

    /**
     * Clears the preview bitmap and hides the play, pause and fullscreen buttons so that only the
     * message stays.
     */
    protected fun showError(error: String?) {
        errorMessageView?.visibility = View.VISIBLE
        errorMessageView?.text = error
        hideAllControls()
        previewImage?.setImageBitmap(null)
    }

    protected fun showNoRecords() {
        showError(getString(R.string.no_records))
    }

    protected fun showNoVideo() {
        showError(getString(R.string.dlgPlayback_NoVideoRecordings))
    }

    private fun onPlayClick(v: View?) {
        startPreview()
    }

    /**
     * Sets both flags before the speed change and hides the controls at once; they come back
     * through image taps, stopPreview or finishPreview.
     */
    protected fun startPreview() {
        previewActive = true
        startRequested = true
        player?.changeSpeed(1.0)
        hideControls()
    }

    private fun onPauseClick(v: View?) {
        stopPreview()
    }

    /**
     * Pausing sets the speed to 0.0 instead of stopping the stream, so startPreview can resume it;
     * playbackStarted stays true.
     */
    protected fun stopPreview() {
        previewActive = false
        player?.changeSpeed(0.0)
        showPlayControls()
    }

    protected fun showPlayControls() {
        hidePauseButton()
        showPlayButton()
        showFullscreenButton()
    }

    /**
     * Like initCancelButton it needs getView() to be non-null, and it also sizes the video
     * container for the current orientation.
     */
    protected fun bindViews() {
        videoContainer = getView()
            ?.findViewById(R.id.video_container)
        previewImage = getView()?.findViewById(R.id.imageView1)
        previewImage?.setOnClickListener { view -> onImageClick(view) }
        cameraNameView = getView()?.findViewById(R.id.txtCameraName)
        errorMessageView = getView()?.findViewById(R.id.video_error_message)
        playButton = getView()?.findViewById(R.id.play_video_btn)
        playButton?.setOnClickListener { view -> onPlayClick(view) }
        pauseButton = getView()?.findViewById(R.id.pause_video_btn)
        pauseButton?.setOnClickListener { view -> onPauseClick(view) }
        loadingBar = getView()?.findViewById(R.id.loading)
        val config = getResources().configuration
        adjustVideoHeight(config)
    }

    /**
     * The drawer is looked up in the activity's layout; when the layout has none, hasDrawerLayout
     * returns false and cancel finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        drawerLayout = getActivity()?.findViewById(R.id.drawer_layout)
    }

    companion object
}
