package app.callbacks

import app.bookmarks.Bookmark

/**
 * Hooks around a time change: one before it, one after it, and one for the selected bookmark.
 */
interface BookmarkCallback {
    fun onBeforeTimeChanged(localTime: Long)
    fun onBookmarkSelected(bookmark: Bookmark)
    fun onAfterTimeChanged(localTime: Long)
}
