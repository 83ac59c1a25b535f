/*
 * Shows one stored bookmark's details and plays its recorded span through the inherited camera
 * playback machinery. onCreate reads the bookmark id from the arguments. onViewCreated builds the
 * toolbar or action-bar buttons and binds the views, and onResume calls loadBookmark. loadBookmark
 * queries the repository on a worker thread and hands the result to bindBookmark on the UI thread.
 * bindBookmark fills the lateinit bookmarkItem and cameraId, starts the player, works out the edit
 * and share permissions and refreshes the menu, so those two fields must not be read before the
 * first successful load. Sharing runs shareBookmark, then a background fetch in startShareRequest,
 * then showShareLink on the UI thread, while edit and preview open activities whose results come
 * back through onActivityResult.
 */
package app.bookmarks.cameras

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.bookmarks.Bookmark
import app.bookmarks.BookmarkRepository
import app.comm.UrlFetcher
import app.manager.createSnackbar
import app.navigation.DurationFormatter
import app.navigation.FragmentNavigator
import app.ui.ViewUtils
import alarmfilter.ViewIds
import bookmark.host.StringCallback
import com.google.android.material.button.MaterialButton
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.bookmark.BookmarkTimeView
import com.velvoza.mobile.bookmark.activity.BookmarkCameraPreviewActivity
import com.velvoza.mobile.bookmark.activity.EditBookmarkActivity
import com.velvoza.mobile.uielements.LoadingImageButton
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.CameraPlaybackFragment
import com.siemens.siveillancevms.R
import share.link.ShareLinkHelper
import share.link.ShareLinkItem

/**
 * Relies on members inherited from CameraPlaybackFragment, such as player, videoContainer,
 * previewImage, isPlaying and the loading-container helpers.
 */
class BookmarkDetailsFragment : CameraPlaybackFragment() {
    /**
     * Set once in onCreate from the "BookmarkId" argument. openEditBookmark and openCameraPreview
     * do nothing when it is null or empty, and shareBookmark returns early when it is null.
     */
    private var bookmarkId: String? = null
    /**
     * Assigned only in bindBookmark, to an empty string if the bookmark has no camera id. Reading
     * it before a bookmark has loaded throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraId: String
    /**
     * Assigned only in bindBookmark. buildAnalyticsParams and openCameraPreview read it, so they
     * depend on a completed load.
     */
    private lateinit var bookmarkItem: Bookmark
    private var bookmarkRepository: BookmarkRepository? = null

    /**
     * Both flags start false, so edit and share stay hidden until bindBookmark grants them, and
     * showEmptyState sets them back to false.
     */
    private var canEdit = false
    private var canShare = false

    private var startTimePicker: BookmarkTimeView? = null

    private var eventTimePicker: BookmarkTimeView? = null

    private var endTimePicker: BookmarkTimeView? = null
    private var headlineText: TextView? = null
    private var descriptionText: TextView? = null
    private var addedByText: TextView? = null
    private var referenceText: TextView? = null
    private var cameraText: TextView? = null
    private var durationText: TextView? = null
    private var seeLiveVideoBtn: Button? = null
    private var editImageButton: ImageButton? = null
    private var shareImageButton: LoadingImageButton? = null
    /**
     * Holds the attached context only when it implements StringCallback, and is cleared again in
     * onDetach.
     */
    private var host: StringCallback? = null
    private var menuItemShare: MenuItem? = null
    /**
     * A single fetcher instance is reused by every share request this fragment makes.
     */
    private val shareUrlFetcher = UrlFetcher()

    /**
     * Reads the value back from the bound picker and falls back to 0 when the picker has not been
     * bound.
     */
    private val startTime: Long
        get() = startTimePicker?.time ?: 0L

    private val endTime: Long
        get() = endTimePicker?.time ?: 0L

    /**
     * Only one share control exists at a time, depending on the layout: the menu item, whose
     * action view becomes a loading layout, or the action-bar LoadingImageButton. Both are toggled
     * and whichever is null is skipped. startShareRequest turns loading on and showShareLink
     * always turns it off.
     */
    private fun setShareLoading(show: Boolean) {
        val item = menuItemShare
        if (item != null) {
            if (show) item.setActionView(R.layout.menu_item_loading)
            else item.actionView = null
        }
        val btn = shareImageButton
        if (btn != null) {
            if (show) btn.startLoading()
            else btn.stopLoading()
        }
    }

    /**
     * Called from onResume and from the retry button. The repository lookup runs on a new thread.
     * If the fragment has lost its activity by the time the lookup finishes, runOnUiThread is
     * never reached and the result is dropped.
     */
    private fun loadBookmark() {
        showLoadingContainer()

        Thread {
            val bookmark = bookmarkRepository?.findBookmark(bookmarkId)
            activity?.runOnUiThread { bindBookmark(bookmark) }
        }.start()
    }

    /**
     * Does nothing if the fragment is already dismissed, and a missing bookmark closes the screen.
     * bookmarkItem is assigned before startPlayer and refreshVideo because buildAnalyticsParams
     * reads it. refreshVideo is posted to the container so that its width and height are measured
     * by the time they are put into the request.
     */
    private fun bindBookmark(bookmark: Bookmark?) {
        if (isDismissed) return

        if (bookmark == null) {
            closeScreen()
            return
        }

        bookmarkItem = bookmark
        hideLoadingContainer()

        cameraId = bookmark.cameraId ?: ""
        startPlayer(cameraId, bookmarkItem.startTime.toString())
        videoContainer?.post { refreshVideo() }

        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the new canEdit and
        // canShare values reach the menu items or the action-bar buttons.
        canEdit = application.isCameraPropertyYes(cameraId, "BookmarkEdit")
        canShare = application.connectionSession?.supportsShare() ?: false
        activity?.invalidateOptionsMenu()

        bindBookmarkDetails(bookmark)
    }

    /**
     * When hasDrawerLayout() is true, the fragment stays in place and shows the empty state.
     * Otherwise it sets result code 113 on the activity and finishes it. onActivityResult also
     * sends code 113 from child screens here.
     */
    private fun closeScreen() {
        if (hasDrawerLayout()) {
            showEmptyState()
        } else {
            activity?.setResult(113)
            activity?.finish()
        }
    }

    /**
     * Invoked from the fetch callbacks on a worker thread, so the work hops to the UI thread. The
     * loading state is cleared in every case, and a null response or one without a public link
     * shows the failure snackbar instead of the chooser.
     */
    private fun showShareLink(json: String?) {
        activity?.runOnUiThread {
            setShareLoading(false)
            val link = ShareLinkHelper.extractPublicShareLink(json)
            if (link == null) {
                showSnackbar(getString(R.string.share_request_failed))
                return@runOnUiThread
            }
            launchShareIntent(link)
        }
    }

    /**
     * Returns silently, without showing the loading state, if there is no server id or no bookmark
     * id. Otherwise the item typed "Bookmark" is serialized to JSON, Base64-encoded, and passed on
     * as the token for the share request.
     */
    private fun shareBookmark() {
        val connectionSession = application.connectionSession
        val serverInfo = connectionSession?.serverSettings
        val serverId = serverInfo?.serverId
        if (serverId == null) return
        val bid = bookmarkId ?: return
        val item = ShareLinkItem.create(bid, serverId, "Bookmark")
        val shareLink = ShareLinkHelper.encodeBase64(item.toJson().toString())
        startShareRequest(shareLink)
    }

    private fun setHeadline(headline: String?) {
        headlineText?.text = headline
    }

    private fun setDescription(description: String?) {
        descriptionText?.text = description
    }

    private fun setStartTime(time: Long) {
        startTimePicker?.time = time
    }

    private fun setEventTime(time: Long) {
        eventTimePicker?.time = time
    }

    private fun setEndTime(time: Long) {
        endTimePicker?.time = time
    }

    private fun setAddedBy(addedBy: String?) {
        addedByText?.text = addedBy
    }

    private fun setReferenceId(refId: String?) {
        referenceText?.text = refId
    }

    private fun setCameraName(cameraName: String?) {
        cameraText?.text = cameraName
    }

    private fun setDuration(duration: String?) {
        durationText?.text = duration
    }

    /**
     * Shows the live-video button only when the session's camera list holds a camera whose id
     * equals cameraId. With no session, or no match, the button is hidden.
     */
    private fun updateSeeLiveVisibility() {
        val btn = seeLiveVideoBtn ?: return
        val session = application.connectionSession
        val cam = session?.allCameras?.find { it.id == cameraId }
        btn.visibility = if (cam != null) View.VISIBLE else View.GONE
    }

    private fun bindInfoViews() {
        addedByText = view?.findViewById(R.id.bookmark_added_by)
        referenceText = view?.findViewById(R.id.bookmark_reference_id)
        cameraText = view?.findViewById(R.id.bookmark_camera_name)
        durationText = view?.findViewById(R.id.bookmark_duration_text)
    }

    /**
     * The three pickers are used for display only: the edit button inside each one is hidden, and
     * the label and time text are set to a size of 14.
     */
    private fun bindTimeViews() {
        startTimePicker = view?.findViewById(R.id.bookmark_start_time)
        startTimePicker?.setLabel(getString(R.string.bookmark_start_time_label))
        startTimePicker?.setLabelTextSize(14f)
        startTimePicker?.setTimeTextSize(14f)
        startTimePicker?.findViewById<Button>(R.id.bookmark_edit_time_btn)?.visibility = View.GONE

        eventTimePicker = view?.findViewById(R.id.bookmark_event_time)
        eventTimePicker?.setLabel(getString(R.string.bookmark_event_time_label))
        eventTimePicker?.setLabelTextSize(14f)
        eventTimePicker?.setTimeTextSize(14f)
        eventTimePicker?.findViewById<Button>(R.id.bookmark_edit_time_btn)?.visibility = View.GONE

        endTimePicker = view?.findViewById(R.id.bookmark_end_time)
        endTimePicker?.setLabel(getString(R.string.bookmark_end_time_label))
        endTimePicker?.setLabelTextSize(14f)
        endTimePicker?.setTimeTextSize(14f)
        endTimePicker?.findViewById<Button>(R.id.bookmark_edit_time_btn)?.visibility = View.GONE
    }

    /**
     * Swaps the details scroll view for the empty-state layout. It also revokes edit and share and
     * refreshes the menu, so no action can target a bookmark that is gone.
     */
    private fun showEmptyState() {
        requireView().findViewById<ScrollView>(ViewIds.detailsScrollView).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.emptyStateLayout).visibility =
            View.VISIBLE
        hideLoadingContainer()
        canEdit = false
        canShare = false
        activity?.invalidateOptionsMenu()
    }

    /**
     * Logs the share event, then sends the link as plain text through a system chooser that has no
     * title.
     */
    private fun launchShareIntent(link: String) {
        application.analyticsTracker?.logShareLinkCreated("Bookmark")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, link)
        intent.type = "text/plain"
        val chooserTitle: String? = null
        startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * A null or empty description is shown as "-". The duration is read back from the pickers
     * after they are set: for example, an end of 61000 and a start of 1000 pass 60000 to
     * formatClock. If there is no activity, the duration text is left unset.
     */
    private fun bindBookmarkDetails(bookmark: Bookmark) {
        cameraNameView?.text = bookmark.cameraName
        setHeadline(bookmark.name)
        val description = bookmark.description
        if (description.isNullOrEmpty()) {
            setDescription("-")
        } else {
            setDescription(bookmark.description)
        }

        setStartTime(bookmark.startTime)
        setEventTime(bookmark.time)
        setEndTime(bookmark.endTime)
        setAddedBy(bookmark.username)
        setReferenceId(bookmark.reference)
        setCameraName(bookmark.cameraName)
        updateSeeLiveVisibility()

        val activity = activity ?: return
        val duration = DurationFormatter.formatClock(activity, endTime - startTime)
        setDuration(duration)
    }

    /**
     * With an action-bar layout, the menu is not inflated; only the buttons added in onViewCreated
     * are shown or hidden, so menuItemShare stays null. Without one, the menu is inflated and the
     * share item is stored for setShareLoading.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (getActionBarLayout() != null) {
            editImageButton?.visibility = if (canEdit) View.VISIBLE else View.GONE
            shareImageButton?.visibility = if (canShare) View.VISIBLE else View.GONE
        } else {
            inflater.inflate(R.menu.bookmark_details_menu, menu)

            val editItem = menu.findItem(R.id.item_edit)
            editItem?.isVisible = canEdit
            menuItemShare = menu.findItem(R.id.item_share)
            menuItemShare?.isVisible = canShare
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bookmark_details_layout, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        host = null
    }

    /**
     * Acts only when a player exists and is not playing. The player is marked stopped on the UI
     * thread, and the restart runs on a worker thread only if a preview image exists. Called from
     * bindBookmark through a post, and from onReady.
     */
    fun refreshVideo() {
        val p = player
        if (p != null && !isPlaying) {
            p.setStopped(true)
            Thread {
                if (previewImage != null) {
                    messageHandler.sendEmptyMessage(3)
                    p.refreshPullFlag()
                    p.playTranscoded(buildAnalyticsParams())
                }
            }.start()
        }
    }

    override fun onReady() {
        refreshVideo()
    }

    /**
     * Up navigation finishes the activity. The method returns true for every item id, including
     * ones it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.item_edit -> openEditBookmark()
            R.id.item_share -> shareBookmark()
        }
        return true
    }

    /**
     * Builds the request parameters for transcoded playback. A null container turns the width and
     * height into the string "null", and a 1080 by 608 container gives "1080" and "608". Time and
     * TimeRangeBegin both carry the bookmark's start time.
     */
    fun buildAnalyticsParams() = HashMap<String, String>().apply {
        put("DestWidth", videoContainer?.width.toString())
        put("DestHeight", videoContainer?.height.toString())
        put("Time", bookmarkItem.startTime.toString())
        put("TimeRangeBegin", bookmarkItem.startTime.toString())
        put("TimeRangeEnd", bookmarkItem.endTime.toString())
        put(
            "UserInitiatedDownsampling",
            if (application.isUserInitiatedDownsampling()) "Yes" else "No"
        )
    }

    /**
     * Reloads on every resume, so the details are fetched again after returning from the edit or
     * preview screens.
     */
    override fun onResume() {
        super.onResume()
        loadBookmark()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        application?.analyticsTracker?.let { it.logScreenOpened("BookmarkDetails") }

        // The standalone toolbar is used only without a drawer layout. It becomes the support
        // action bar with an up arrow, and onOptionsItemSelected handles that arrow as
        // android.R.id.home.
        if (!hasDrawerLayout()) {
            val toolbar: Toolbar? = view.findViewById(R.id.action_bar)
            toolbar?.visibility = View.VISIBLE

            val activity = this.activity as? AppCompatActivity
            activity?.setSupportActionBar(toolbar)
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Set the title for the bookmark details screen
        setScreenTitle(getString(R.string.bookmark_details_screen_title))

        // If the action bar layout is available, add the share button and edit image button to it.
        if (getActionBarLayout() != null) {
            // Add the share button to the action bar layout.
            shareImageButton = LoadingImageButton(requireContext())
            // Takes the menu item's id, so a click on either form of the share control maps to the
            // same identifier.
            shareImageButton?.id = R.id.item_share
            shareImageButton?.setImageResource(R.drawable.ic_baseline_share_24)
            shareImageButton?.setOnClickListener { shareBookmark() }

            // A 72dp square, centered vertically in the action-bar layout.
            val shareLayoutParams = LinearLayout.LayoutParams(
                ViewUtils.dpToPxInt(72),
                ViewUtils.dpToPxInt(72),
            )
            shareLayoutParams.gravity = Gravity.CENTER_VERTICAL
            getActionBarLayout()?.addView(shareImageButton, shareLayoutParams)

            // Add the edit image button to the action bar layout.
            editImageButton = layoutInflater.inflate(
                R.layout.fragment_toolbar_edit_button,
                null
            ) as ImageButton
            // Opens the same edit flow as the menu item.
            editImageButton?.setOnClickListener { openEditBookmark() }
            getActionBarLayout()?.addView(editImageButton)
        }

        // Initialize the cancel button.
        initCancelButton()

        // Bind the views.
        bindViews()
        bindTimeViews()
        bindInfoViews()
        headlineText = view.findViewById(R.id.bookmark_headline_text)
        descriptionText = view.findViewById(R.id.bookmark_description_text)
        seeLiveVideoBtn = view.findViewById(R.id.see_live_video_btn)
        seeLiveVideoBtn?.setOnClickListener {
            FragmentNavigator.openFullScreenCamera(
                cameraId,
                application.connectionSession,
                requireActivity()
            )
        }

        // Created here, and onResume runs after onViewCreated, so the repository exists by the
        // first loadBookmark. The retry button also depends on it.
        bookmarkRepository = BookmarkRepository(requireContext())

        // Set the on-click listeners for the fullscreen button.
        fullscreenButton?.setOnClickListener { openCameraPreview() }

        // Retry loading the bookmark.
        view.findViewById<MaterialButton>(ViewIds.retryButton)
            .setOnClickListener { loadBookmark() }
    }


    /**
     * The resize is posted so the container has been laid out at its new size before the
     * dimensions are sent.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustVideoHeight(newConfig)
        videoContainer?.post { updateVideoSize() }
    }

    /**
     * Reports the container's size for the player's current video id on a worker thread, using 0
     * for each dimension when the container is missing.
     */
    fun updateVideoSize() {
        Thread {
            val playerCameraId = player?.videoId
            application.setImageSize(
                playerCameraId,
                videoContainer?.width ?: 0,
                videoContainer?.height ?: 0
            )
        }.start()
    }

    /**
     * Request 110 comes from the edit screen, where 111 shows the success snackbar, 112 handles a
     * deletion and 113 closes. Request 115 comes from the camera preview, where only result 113 is
     * handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            110 -> when (resultCode) {
                111 ->  // Edit bookmark- success
                    showSnackbar(getString(R.string.bookmark_edit_success_message))

                112 -> {
                    // Delete bookmark
                    if (hasDrawerLayout()) {
                        // The fragment removes itself, and then any extras are forwarded under
                        // "DeletedBookmarkIdKey" to listeners on the activity's fragment manager.
                        removeFragment()
                        if (data != null && data.extras != null) {
                            requireActivity().supportFragmentManager.setFragmentResult(
                                "DeletedBookmarkIdKey",
                                data.extras!!
                            )
                        }
                    } else {
                        // Passes the deletion code and the data on to whatever started this
                        // activity.
                        activity?.setResult(112, data)
                        activity?.finish()
                    }
                }

                113 ->
                    closeScreen()
            }

            115 -> if (resultCode == 113) {
                closeScreen()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows a snackbar with the specified message.
     *
     * @param message The message to be displayed in the snackbar.
     */
    fun showSnackbar(message: String) {
        // The bottom offset is the button height plus twice the action-bar content inset. For
        // example, 48 and 16 px give 80 px, which is passed to createSnackbar.
        val bottomNavHeight = resources.getDimensionPixelSize(
            R.dimen.button_height
        ) +
                resources.getDimensionPixelSize(
                    R.dimen.abc_action_bar_content_inset_material
                ) * 2
        // Build a snackbar with the specified message and display it.
        createSnackbar(
            activity?.findViewById(android.R.id.content),
            message,
            0,
            null,
            null,
            bottomNavHeight,
            0,
            0
        )?.show()
    }

    /**
     * Opens the camera preview activity.
     */
    fun openCameraPreview() {
        // If the bookmark ID is not null or empty.
        if (!bookmarkId.isNullOrEmpty()) {
            // Create an intent to open the camera preview activity.
            val cameraPreviewIntent =
                Intent(activity, BookmarkCameraPreviewActivity::class.java)
            // A flag on the AbstractVideoActivity class itself, shared by all instances, is
            // cleared before the preview activity is launched.
            AbstractVideoActivity.shouldReloadOnStart = false

            // Add the camera's ID and name to the intent.
            cameraPreviewIntent.putExtra("CameraId", cameraId)
            cameraPreviewIntent.putExtra("CameraName", bookmarkItem.cameraName)

            // Add the camera's time and playing state to the intent.
            cameraPreviewIntent.putExtra(
                "Time",
                if (isStartRequested) {
                    // After playback has been requested, the preview opens at the last position
                    // played; otherwise it opens at the bookmark's event time.
                    lastTimestamp
                } else {
                    bookmarkItem.time
                }
            )
            // The playing state is sent as a Double, 1.0 or 0.0, not as a Boolean.
            cameraPreviewIntent.putExtra(
                "PlayingState",
                if (isPreviewActive) 1.0 else 0.0
            )

            // Add the bookmark ID to the intent.
            cameraPreviewIntent.putExtra("BookmarkId", bookmarkId)

            // Start the camera preview activity.
            startActivityForResult(cameraPreviewIntent, 115)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement StringCallback leaves host null.
        host = context as? StringCallback
    }

    /**
     * Opens the edit bookmark screen.
     */
    fun openEditBookmark() {
        // Request code 110 brings the edit screen's result back to onActivityResult.
        if (!bookmarkId.isNullOrEmpty()) {
            val editIntent = Intent(activity, EditBookmarkActivity::class.java)
            editIntent.putExtra("BookmarkId", bookmarkId)
            editIntent.putExtra("OpenedFromScreen", "BookmarkDetails")
            startActivityForResult(editIntent, 110)
        }
    }

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)

        bookmarkId = arguments?.getString("BookmarkId")

        // finish() only asks the activity to close; onCreate still returns normally after it.
        if (bookmarkId == null || bookmarkId.isNullOrEmpty()) {
            activity?.finish()
        }
    }

    /**
     * An empty server URL goes straight to showShareLink(null), which clears the loading state and
     * shows the failure snackbar. Otherwise the request URL is built from the server URL and the
     * encoded token. Both the result and the cancel callback go through showShareLink, so the
     * loading state always ends.
     */
    private fun startShareRequest(shareLink: String) {
        setShareLoading(true)
        Thread {
            val server = ConnectionManager.getCurrentServer()
            val serverUrl = server?.serverUrl
            if (serverUrl.isNullOrEmpty()) {
                showShareLink(null)
                return@Thread
            }

            val requestUrl = ShareLinkHelper.buildShareLink(serverUrl, shareLink)
            shareUrlFetcher.fetch(requestUrl, object : UrlFetcher.ResultListener {
                override fun onResult(result: String?, error: String?) {
                    // error is not inspected. A null or unparsable result reaches
                    // extractPublicShareLink and shows the failure snackbar.
                    showShareLink(result)
                }

                override fun onCancel() {
                    showShareLink(null)
                }
            })
        }.start()
    }

    companion object
}
