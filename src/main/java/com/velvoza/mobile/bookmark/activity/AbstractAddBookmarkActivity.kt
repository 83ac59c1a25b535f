/*
 * Runs the shared bookmark form: a headline and a description field, three time views (start,
 * event, end), a loading overlay with an optional cancel button, and a save menu item. A subclass
 * must call setLayoutId before super.onCreate, because onCreate inflates that layout and then
 * looks up every view from it. Tapping a time view opens BookmarkEditTimesActivity with all three
 * times. A result of TIMES_UPDATE_RESULT writes the times back and sets timesUpdated, which
 * onPause clears again. Save shows an error for a blank headline; otherwise it logs analytics and
 * hands off to the subclass's saveBookmark.
 */
package com.velvoza.mobile.bookmark.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import app.bookmarks.BookmarkRepository
import app.manager.createSnackbar
import app.ui.ViewUtils
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.bookmark.BookmarkEditText
import com.velvoza.mobile.bookmark.BookmarkTimeView
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.LocalizedActivity
import com.siemens.siveillancevms.R
import java.util.TimeZone

/**
 * Registers itself as the TextWatcher of the headline field, so typing can clear the headline
 * error.
 */
abstract class AbstractAddBookmarkActivity : LocalizedActivity(), TextWatcher {
    companion object {
        /**
         * These keys are public so subclasses can read the camera and timestamp extras from their
         * own launch intent.
         */
        const val CAMERA_ID_TAG = "CameraId"
        const val CAMERA_NAME_TAG = "CameraName"
        const val TIME_STAMP_TAG = "Time"

        private const val OPENED_FROM_SCREEN_TAG = "OpenedFromScreen"
        private const val SELECTED_TIME_TAG = "SelectedIndex"
        private const val START_TIME_TAG = "StartTime"
        private const val EVENT_TIME_TAG = "EventTime"
        private const val END_TIME_TAG = "EndTime"
        private const val TIME_UPDATE_TAG = "CameraUpdateTime"

        /**
         * Identifies which time view was tapped; it is sent to the editor under SELECTED_TIME_TAG.
         */
        private const val START_TIME = 0
        private const val EVENT_TIME = 1
        private const val END_TIME = 2

        /**
         * The editor must finish with TIMES_UPDATE_RESULT for its times to be applied; any other
         * result code leaves the current times unchanged.
         */
        private const val EDIT_TIMES_REQUEST_CODE = 116
        private const val TIMES_UPDATE_RESULT = 117
    }

    /**
     * Stays 0 until a subclass calls setLayoutId, which has to happen before onCreate runs.
     */
    private var layoutId: Int = 0

    private var actionBar: ActionBar? = null
    private var cancelContainer: LinearLayout? = null
    private var cancelButton: TextView? = null
    private var bookmarkService: BookmarkRepository? = null
    private var timeViewsHolder: LinearLayout? = null
    private var startTimeView: BookmarkTimeView? = null
    private var eventTimeView: BookmarkTimeView? = null
    private var endTimeView: BookmarkTimeView? = null
    private var headlineEditText: BookmarkEditText? = null
    private var headlineErrorView: TextView? = null
    private var descriptionEditText: BookmarkEditText? = null
    private var openedFromScreen: String? = null

    private var cameraId: String? = null
    private var cameraName: String? = null

    /**
     * These are only stored here for subclasses; this class never reads them itself.
     */
    private var preEventMillis: Long = 0
    private var postEventMillis: Long = 0

    /**
     * Android delivers onActivityResult before onResume, so a subclass's onResume sees true only
     * right after the editor returned new times.
     */
    protected var timesUpdated = false
    private var timeZone = TimeZone.getDefault()
    /**
     * While false, the back button is ignored.
     */
    private var cancellable = true

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.action_bar))
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.close_white)
    }

    private fun setupTimeViews() {
        timeViewsHolder = findViewById(R.id.bookmark_time_views_holder)

        startTimeView = findViewById(R.id.bookmark_start_time)
        startTimeView?.setLabel(getString(R.string.bookmark_start_time_label))
        startTimeView?.setOnClickListener { launchTimeEditor(START_TIME) }

        eventTimeView = findViewById(R.id.bookmark_event_time)
        eventTimeView?.setLabel(getString(R.string.bookmark_event_time_label))
        eventTimeView?.setOnClickListener { launchTimeEditor(EVENT_TIME) }

        endTimeView = findViewById(R.id.bookmark_end_time)
        endTimeView?.setLabel(getString(R.string.bookmark_end_time_label))
        endTimeView?.setOnClickListener { launchTimeEditor(END_TIME) }
    }

    private fun setupCancelButton() {
        cancelContainer = findViewById(R.id.loading_dlg_with_cancel_container)
        cancelButton = findViewById(R.id.cancel_loading_btn)
        // Clears the shared server client's callback before closing the screen.
        cancelButton?.setOnClickListener {
            MainApplication.serverClient.callback = null
            finish()
        }
    }

    /**
     * Packs the camera and all three current times into the intent, plus the tapped time under
     * TIME_UPDATE_TAG.
     */
    private fun launchTimeEditor(timeId: Int) {
        val intent = Intent(this, BookmarkEditTimesActivity::class.java)
        // Set before starting the editor, so its first onStart does not reload the video.
        AbstractVideoActivity.shouldReloadOnStart = false
        intent.run {
            putExtra(CAMERA_ID_TAG, cameraId)
            putExtra(CAMERA_NAME_TAG, cameraName)
            putExtra(SELECTED_TIME_TAG, timeId)
        }

        // For example, with times 1000/5000/9000, tapping the end view sends 9000 as the current
        // time. Any id other than the three constants returns without launching the editor.
        val currentTime: Long
        when (timeId) {
            START_TIME -> currentTime = getStartTime()
            EVENT_TIME -> currentTime = getEventTime()
            END_TIME -> currentTime = getEndTime()
            else -> return
        }

        intent.run {
            putExtra(START_TIME_TAG, getStartTime())
            putExtra(EVENT_TIME_TAG, getEventTime())
            putExtra(END_TIME_TAG, getEndTime())
            putExtra(TIME_UPDATE_TAG, currentTime)
        }

        startActivityForResult(intent, EDIT_TIMES_REQUEST_CODE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, because the setup methods below look up views in this layout.
        setContentView(layoutId)
        setupToolbar()
        setupTimeViews()
        setupCancelButton()

        bookmarkService = BookmarkRepository(this)

        headlineEditText = findViewById(R.id.bookmark_headline)
        headlineEditText?.addTextChangedListener(this)

        headlineErrorView = findViewById(R.id.bookmark_headline_error_message)

        descriptionEditText = findViewById(R.id.bookmark_description)

        openedFromScreen = intent.getStringExtra(OPENED_FROM_SCREEN_TAG)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.add_edit_bookmark_menu, menu)
        return true
    }

    /**
     * Always returns true, so every menu item counts as handled here. The home button finishes the
     * screen even while cancellable is false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            finish()
        } else if (itemId == R.id.item_save_changes) {
            // A headline that is blank after trimming blocks saving and shows the red error state
            // instead.
            if (isHeadlineEmpty) {
                showHeadlineError()
            } else {
                val application = vApp
                val analyticsTracker = application?.analyticsTracker
                analyticsTracker?.logBookmarkEdited(openedFromScreen)

                saveBookmark()
            }

        }

        return true
    }

    override fun onPause() {
        super.onPause()
        // Resets the flag so that a later onResume without a new editor result is treated as a
        // plain resume.
        timesUpdated = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EDIT_TIMES_REQUEST_CODE ->
                if (resultCode == TIMES_UPDATE_RESULT) {
                    // A missing extra keeps the current value, but a null data intent sets all
                    // three times to 0.
                    setStartTime(data?.getLongExtra(START_TIME_TAG, getStartTime()) ?: 0)
                    setEventTime(data?.getLongExtra(EVENT_TIME_TAG, getEventTime()) ?: 0)
                    setEndTime(data?.getLongExtra(END_TIME_TAG, getEndTime()) ?: 0)
                    timesUpdated = true
                }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // region Protected methods

    protected fun setCameraId(cameraId: String?) {
        this.cameraId = cameraId
    }

    protected fun setCameraName(cameraName: String?) {
        this.cameraName = cameraName
    }

    /**
     * Always shows the overlay; the flag only decides whether the cancel button is shown and
     * whether back is allowed.
     */
    protected fun setCancellable(cancellable: Boolean) {
        this.cancellable = cancellable

        cancelContainer?.visibility = View.VISIBLE
        if (cancellable) {
            cancelButton?.visibility = View.VISIBLE
        } else {
            cancelButton?.visibility = View.GONE
        }
    }

    /**
     * Resets cancellable to true, so back works again after the overlay closes.
     */
    protected fun hideLoading() {
        cancellable = true
        cancelContainer?.visibility = View.GONE
    }

    abstract fun saveBookmark()

    protected fun hideKeyboard() {
        ViewUtils.hideKeyboard(this)
    }

    protected fun showSnackbar(message: String?) {
        val snackbar = createSnackbar(findViewById(android.R.id.content), message)
        snackbar?.show()
    }

    protected fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    protected fun getPostEventMillis(): Long {
        return postEventMillis
    }

    protected fun setPostEventMillis(postEventMillis: Long) {
        this.postEventMillis = postEventMillis
    }

    protected fun getPreEventMillis(): Long {
        return preEventMillis
    }

    protected fun setPreEventMillis(preEventMillis: Long) {
        this.preEventMillis = preEventMillis
    }

    protected fun getBookmarkService(): BookmarkRepository? {
        return bookmarkService
    }

    protected fun getToolbarActionBar(): ActionBar? {
        return actionBar
    }

    protected fun getCameraId(): String? {
        return cameraId
    }

    protected fun getHeadlineText(): String? {
        return headlineEditText?.text?.toString()
    }

    protected fun setHeadlineText(headline: String?) {
        headlineEditText?.setText(headline)
    }

    protected fun getDescriptionText(): String? {
        return descriptionEditText?.text?.toString()
    }

    protected fun setDescriptionText(description: String?) {
        descriptionEditText?.setText(description)
    }

    /**
     * Each time getter returns 0 when its view is absent from the layout.
     */
    protected fun getStartTime(): Long {
        return startTimeView?.time ?: 0
    }

    protected fun setStartTime(startTime: Long) {
        this.startTimeView?.time = startTime
    }

    protected fun getEventTime(): Long {
        return eventTimeView?.time ?: 0
    }

    protected fun setEventTime(eventTime: Long) {
        this.eventTimeView?.time = eventTime
    }

    protected fun getEndTime(): Long {
        return endTimeView?.time ?: 0
    }

    protected fun setEndTime(endTime: Long) {
        this.endTimeView?.time = endTime
    }

    /**
     * Whitespace counts as empty: for example, "   " trims to "" and gives true.
     */
    protected val isHeadlineEmpty: Boolean
        get() {
            val headlineText = if (headlineEditText != null && headlineEditText!!.getText() != null)
                headlineEditText!!.getText()!!.trim() else null
            return headlineText == null || headlineText.isEmpty()
        }

    fun hideHeadlineError() {
        headlineEditText?.setBackgroundResource(R.drawable.milestone_edit_text_selector)
        headlineErrorView?.visibility = View.GONE
    }

    // endregion Protected methods

    override fun onBackPressed() {
        // The back press is swallowed while a non-cancellable operation is running.
        if (cancellable) {
            super.onBackPressed()
        }
    }

    // region TextWatcher implementation

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // Clears the error as soon as the headline has non-blank text, and only when the error is
        // currently showing.
        if (!isHeadlineEmpty && isHeadlineErrorVisible) {
            hideHeadlineError()
        }
    }

    // endregion TextWatcher implementation

    fun showHeadlineError() {
        headlineEditText?.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red)
        headlineErrorView?.visibility = View.VISIBLE
    }

    val isHeadlineErrorVisible: Boolean
        get() = headlineErrorView != null && headlineErrorView!!.visibility == View.VISIBLE
}
