/*
 * Wraps calls on the MainApplication taken from the context to create, check, update, list and
 * look up bookmarks, and to read and store a BookmarkFilterItem on the current connection session.
 * Each public method passes its arguments straight to one app call. It then judges the returned
 * CameraModels with isErrorResponse. For reads, it turns the response's properties or related
 * cameras into Bookmark objects or a TimeWindow. No state is kept besides the app reference, and
 * failures are reported as null or false.
 */
package app.bookmarks

import android.content.Context
import app.model.CameraModels
import com.velvoza.mobile.MainApplication

class BookmarkRepository(private val context: Context) {

    /**
     * The cast requires the application object to be a MainApplication, otherwise construction
     * throws ClassCastException.
     */
    private var app = context.applicationContext as MainApplication

    fun addBookmark(
        cameraId: String?,
        name: String?,
        description: String?,
        reference: String?,
        before: Long?,
        after: Long?,
        current: Long?,
        username: String?
    ): String? {
        // A response counted as an error yields null; otherwise the id is read from the BookmarkId
        // property, which may itself be absent and give null.
        val response = app.requestVideoExport(cameraId, name, description, reference, before, after, current, username)
        return if (isErrorResponse(response)) null else response?.properties?.get("BookmarkId")
    }

    fun isBookmarkValid(bookmarkId: String?): Boolean {
        // Short-circuits: a null or empty id returns false without calling the app; otherwise the
        // result is true exactly when the app response is not an error.
        return !bookmarkId.isNullOrEmpty()
                && !isErrorResponse(app.deleteBookmark(bookmarkId))
    }

    fun updateBookmark(
        bookmarkId: String?,
        name: String?,
        description: String?,
        startTime: Long?,
        beforeTime: Long?,
        afterTime: Long?
    ): Boolean {
        // A null or empty id gives false with no app call; otherwise every argument is forwarded
        // unchanged, and success means a non-error response.
        return if (!bookmarkId.isNullOrEmpty()) {
            !isErrorResponse(
                app.fetchCameraConfig(
                    bookmarkId,
                    name,
                    description,
                    startTime,
                    beforeTime,
                    afterTime
                )
            )
        } else false
    }

    /**
     * Finds bookmark by its id.
     */
    fun findBookmark(
        bookmarkId: String?
    ): Bookmark? {
        // Only the first entry whose id equals bookmarkId is returned; null comes back both when
        // the query fails and when no entry matches.
        return getBookmarks(bookmarkId)?.firstOrNull { bookmark ->
            bookmark.id == bookmarkId
        }
    }

    /**
     * Returns the time window before and after the bookmark.
     */
    fun getTimeWindow(bookmarkId: String?): Bookmark.TimeWindow? {
        // An empty id returns null without a request; otherwise parseTimeWindow handles the
        // response and also returns null on error.
        return if (!bookmarkId.isNullOrEmpty()) {
            parseTimeWindow(app.fetchCameraDetails(bookmarkId))
        } else null
    }

    private fun isErrorResponse(response: CameraModels?): Boolean {
        // Status is compared ignoring case, so "ERROR" or "error" also counts; a null response is
        // treated the same as an error.
        return response == null || response.status.equals("Error", true)
    }

    private fun parseTimeWindow(response: CameraModels?): Bookmark.TimeWindow? {
        return if (!isErrorResponse(response)) {
            val properties = response?.properties

            // Missing or non-numeric values fall back to 0, e.g. a BeforeTime of "12a" gives 0L
            // rather than failing; AfterTime below follows the same rule.
            val beforeTime = properties?.get("BeforeTime")
                ?.let { value -> value.toLongOrNull() } ?: 0L

            val afterTime = properties?.get("AfterTime")
                ?.let { value -> value.toLongOrNull() } ?: 0L

            // Reference is copied as-is and may be null.
            val reference = properties?.get("Reference")

            Bookmark.TimeWindow(beforeTime, afterTime, reference);
        } else null
    }

    fun getFilter(): BookmarkFilterItem {
        // With no session or no stored item a fresh default is returned, so callers never get
        // null; e.g. after setFilter ran while connectionSession was null, this yields all -1 and
        // null fields.
        return app.connectionSession?.brandingInfo ?: BookmarkFilterItem()
    }

    fun getBookmarks(
        cameraId: String? = null,
        count: Int? = null,
        startTime: Long? = null,
        endTime: Long? = null,
        allUsers: Boolean? = null,
        keyword: String? = null,
        cameras: String? = null
    ): List<Bookmark>? {
        // Every filter defaults to null and goes to queryRecordings unchanged, and the response is
        // converted by parseBookmarks.
        return parseBookmarks(
            app.queryRecordings(
                cameraId,
                count,
                startTime,
                endTime,
                allUsers,
                keyword,
                cameras
            )
        )
    }

    fun setFilter(bookmarkFilterItem: BookmarkFilterItem) {
        // With no connection session the item is not stored anywhere, and getFilter keeps
        // returning a default.
        app.connectionSession?.brandingInfo = bookmarkFilterItem
    }

    private fun parseBookmarks(response: CameraModels?): List<Bookmark>? {
        // Stays null on an error response, while a successful response with no matching entries
        // gives an empty list, so callers can tell the two apart.
        var result: MutableList<Bookmark>? = null
        if (!isErrorResponse(response)) {
            result = mutableListOf()
            val bookmarks = response?.relatedCameras

            if (!bookmarks.isNullOrEmpty()) {
                bookmarks.forEach { bookmark ->
                    if (bookmark?.type?.startsWith("Bookmark") == true) {
                        val id = bookmark.id?.toString()
                        // An entry needs a non-empty id and at least one child, because the first
                        // child is read next without its own bounds check.
                        if (!id.isNullOrEmpty() && bookmark.children.size > 0) {
                            var cameraId: String? = null
                            var cameraName: String? = null
                            val camera = bookmark.children[0]
                            // Camera fields are set only when that first child's type begins with
                            // "Camera"; otherwise the bookmark keeps a null camera id and name.
                            if (camera?.type?.startsWith("Camera") == true) {
                                cameraId = camera.id?.toString()
                                cameraName = camera.name
                            }
                            val properties = bookmark.properties
                            // Each time property falls back to 0 when missing or not a valid Long.
                            val time = properties["Time"]?.let { value -> value.toLongOrNull() } ?: 0L
                            val startTime = properties["StartTime"]?.let { value -> value.toLongOrNull() } ?: 0L
                            val endTime = properties["EndTime"]?.let { value -> value.toLongOrNull() } ?: 0L

                            result.add(
                                Bookmark(
                                    id = id,
                                    name = bookmark.name,
                                    time = time,
                                    startTime = startTime,
                                    endTime = endTime,
                                    cameraId = cameraId,
                                    cameraName = cameraName,
                                    reference = properties["Reference"],
                                    description = properties["Description"],
                                    username = properties["Username"]
                                )
                            )
                        }
                    }
                }
            }
        }
        return result
    }

    companion object
}
