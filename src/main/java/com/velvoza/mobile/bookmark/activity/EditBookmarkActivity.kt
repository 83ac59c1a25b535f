/*
 * Edits an existing bookmark identified by the "BookmarkId" intent extra. Loading, saving and
 * deleting each run their bookmark service call on a new thread and hand the result back through
 * runOnUiThread. On success a result code is set and the activity finishes; on failure the loading
 * state is hidden and a snackbar is shown. onResume loads the bookmark unless timesUpdated is set,
 * and the loaded camera decides whether the delete button appears.
 */
package com.velvoza.mobile.bookmark.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.bookmarks.Bookmark
import com.siemens.siveillancevms.R

public class EditBookmarkActivity : AbstractAddBookmarkActivity() {

    private var bookmarkId: String? = null
    private var deleteAllowed = false
    private var deleteButton: Button? = null

    /**
     * Cancelling is turned off before the thread starts. A missing service counts as failure
     * through the false fallback.
     */
    private fun deleteBookmarkInBackground() {
        hideKeyboard()
        setCancellable(false)
        Thread(Runnable {
            val success = getBookmarkService()?.isBookmarkValid(bookmarkId) ?: false
            runOnUiThread { handleDeleteResult(success) }
        }).start()
    }

    private fun saveBookmarkInBackground() {
        hideKeyboard()
        setCancellable(false)
        Thread(Runnable {
            val success = getBookmarkService()?.updateBookmark(
                bookmarkId,
                getHeadlineText(),
                getDescriptionText(),
                getEventTime(),
                getStartTime(),
                getEndTime()
            ) ?: false
            runOnUiThread { handleSaveResult(success) }
        }).start()
    }

    private fun loadBookmarkInBackground() {
        setCancellable(true)
        Thread(Runnable {
            // A null result, whether from a missing service or a missing bookmark, makes
            // applyBookmarkData finish with result code 113.
            val bookmark = getBookmarkService()?.findBookmark(bookmarkId)
            runOnUiThread { applyBookmarkData(bookmark) }
        }).start()
    }

    private fun handleDeleteResult(deleted: Boolean) {
        if (deleted) {
            val resultIntent = Intent()
            resultIntent.putExtra("DeletedBookmarkIdKey", bookmarkId)
            setResult(112, resultIntent)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_delete_error_message))
        }
    }

    private fun handleSaveResult(updated: Boolean) {
        if (updated) {
            setResult(111)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_edit_failed_message))
        }
    }

    private fun applyBookmarkData(bookmark: Bookmark?) {
        if (bookmark == null) {
            setResult(113)
            finish()
        } else {
            hideLoading()
            setCameraId(bookmark.cameraId)
            setCameraName(bookmark.cameraName)
            // deleteAllowed is set before showBookmarkData so that updateDeleteButtonVisibility
            // sees the loaded camera's property.
            deleteAllowed = vApp.isCameraPropertyYes(getCameraId(), "BookmarkDelete")
            showBookmarkData(bookmark)
        }
    }

    private fun confirmDelete() {
        // The dialog arguments are ignored; confirming simply starts the background delete.
        vApp?.showDeleteBookmarkDialog(this) { dialog, which ->
            deleteBookmarkInBackground()
        }
    }

    private fun updateDeleteButtonVisibility() {
        deleteButton?.setVisibility(if (deleteAllowed) View.VISIBLE else View.GONE)
    }

    private fun showBookmarkData(bookmark: Bookmark) {
        setHeadlineText(bookmark.name)
        setDescriptionText(bookmark.description)
        setStartTime(bookmark.startTime)
        setEventTime(bookmark.time)
        setEndTime(bookmark.endTime)
        updateDeleteButtonVisibility()
    }

    override fun saveBookmark() {
        saveBookmarkInBackground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout id is set ahead of super.onCreate so that the base setup can use it.
        setLayoutId(R.layout.edit_bookmark_layout)
        super.onCreate(savedInstanceState)
        bookmarkId = intent.getStringExtra("BookmarkId")
        // A missing or empty id closes the screen before the toolbar or delete button are set up.
        if (bookmarkId.isNullOrEmpty()) {
            finish()
            return
        }
        getToolbarActionBar()?.setTitle(getString(R.string.edit_bookmark_screen_title))
        deleteButton = findViewById(R.id.delete_bookmark_btn)
        deleteButton?.setOnClickListener { v -> confirmDelete() }
    }

    override fun onResume() {
        super.onResume()
        // Unless timesUpdated is set, the bookmark is fetched again on every resume, and the fetch
        // overwrites the shown fields.
        if (!timesUpdated) {
            loadBookmarkInBackground()
        }
    }
}
