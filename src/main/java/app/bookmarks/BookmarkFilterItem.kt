/*
 * Filter state for bookmark lists; numeric fields default to -1.
 */
package app.bookmarks

data class BookmarkFilterItem(
    var keyword: String? = null,
    var startTime: Long = -1,
    var endTime: Long = -1,
    var cameras: String? = null,
    var selectedPosition: Int = -1
)
