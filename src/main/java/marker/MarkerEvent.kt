package marker

/**
 * A point in time marked on the video timeline. The type decides how it is drawn (a marker line
 * or a bookmark icon) and may carry its own colour. startTime is in milliseconds; the timeline
 * hides a marker outside the selected range without changing it.
 */
class MarkerEvent(val id: String?, var startTime: Long, val type: Type) {

    abstract class Type(open val color: Int? = null) {
        open class Marker(color: Int? = null) : Type(color)

        open class Bookmark(color: Int? = null) : Type(color)
    }
}
