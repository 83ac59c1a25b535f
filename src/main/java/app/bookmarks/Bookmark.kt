/*
 * Holds one bookmark's fields as mutable properties with empty or zero defaults, plus a nested
 * TimeWindow pairing before and after spans with a reference.
 */
package app.bookmarks

class Bookmark(
    var id: String? = null,
    var name: String? = null,
    var description: String? = null,
    var time: Long = 0,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var username: String? = null,
    var reference: String? = null,
    var cameraId: String? = null,
    var cameraName: String? = null
) {

    class TimeWindow(
        var before: Long,
        var after: Long,
        var reference: String?
    )
}
