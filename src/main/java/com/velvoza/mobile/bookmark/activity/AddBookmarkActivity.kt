/*
 * Adds a bookmark for the camera named in the launch intent, centred on the timestamp passed with
 * it. On each resume, unless the editor has just returned new times, it fetches the camera's time
 * window on a background thread. From that window it sets start and end around the event time.
 * Saving calls addBookmark on a background thread and returns to the main thread with the id. A
 * non-empty id finishes with BOOKMARK_ADD_SUCCESS; a missing time window finishes with
 * BOOKMARK_TIME_WINDOW_UNAVAILABLE.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import app.bookmarks.Bookmark
import com.siemens.siveillancevms.R
import java.util.concurrent.TimeUnit

class AddBookmarkActivity : AbstractAddBookmarkActivity() {

    companion object {
        /**
         * Result codes reported to the caller through setResult.
         */
        private const val BOOKMARK_ADD_SUCCESS = 108
        private const val BOOKMARK_TIME_WINDOW_UNAVAILABLE = 109
    }

    private var timeRange: Bookmark.TimeWindow? = null

    private fun startSaveBookmark() {
        hideKeyboard()
        // The overlay cannot be cancelled while the save is running.
        setCancellable(false)
        // The repository calls run off the main thread, and runOnUiThread brings the result back
        // so the views can be updated.
        Thread {
            val bookmarkId = getBookmarkService()?.addBookmark(
                null,
                getCameraId(),
                getDescriptionText(),
                getHeadlineText(),
                getEventTime(),
                getStartTime(),
                getEndTime(),
                null
            )

            runOnUiThread { handleSaveResult(bookmarkId) }
        }.start()
    }

    private fun loadTimeRange() {
        // Loading the window can be cancelled, which closes the screen.
        setCancellable(true)
        Thread {
            val timeRange = getBookmarkService()?.getTimeWindow(getCameraId())
            runOnUiThread { handleTimeRangeResult(timeRange) }
        }.start()
    }

    private fun handleSaveResult(bookmarkId: String?) {
        // A null or empty id counts as a failure; the form stays open and a snackbar is shown.
        if (bookmarkId != null && bookmarkId.isNotEmpty()) {
            setResult(BOOKMARK_ADD_SUCCESS)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_add_failed_message))
        }
    }

    private fun handleTimeRangeResult(timeRange: Bookmark.TimeWindow?) {
        if (timeRange != null) {
            this.timeRange = timeRange
            hideLoading()
            applyTimeRange()
        } else {
            setResult(BOOKMARK_TIME_WINDOW_UNAVAILABLE)
            finish()
        }
    }

    /**
     * Window values are in seconds: with before=10 and after=20 and an event at 100000 ms, start
     * becomes 90000 and end becomes 120000. A null window keeps the previous margins.
     */
    private fun applyTimeRange() {
        timeRange?.let {
            setPreEventMillis(TimeUnit.SECONDS.toMillis(it.before.toLong()))
            setPostEventMillis(TimeUnit.SECONDS.toMillis(it.after.toLong()))
        }

        setStartTime(getEventTime() - getPreEventMillis())
        setEndTime(getEventTime() + getPostEventMillis())
    }

    override fun saveBookmark() {
        startSaveBookmark()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, because the base class inflates this layout there.
        setLayoutId(R.layout.add_bookmark_layout)
        super.onCreate(savedInstanceState)

        setCameraId(intent.getStringExtra(CAMERA_ID_TAG))
        setCameraName(intent.getStringExtra(CAMERA_NAME_TAG))
        // Without a camera id the screen closes at once.
        if (getCameraId().isNullOrEmpty()) {
            finish()
            return
        }

        getToolbarActionBar()?.let { it.title = getString(R.string.add_bookmark_screen_title) }

        // Defaults to 0 when the launch intent has no timestamp.
        setEventTime(intent.getLongExtra(TIME_STAMP_TAG, 0))
    }

    override fun onResume() {

        super.onResume()
        // Skipped right after the editor returns, so reloading the window does not overwrite times
        // the user just picked.
        if (!timesUpdated) {
            loadTimeRange()
        }
    }
}
