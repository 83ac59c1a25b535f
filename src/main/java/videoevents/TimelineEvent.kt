package videoevents

/**
 * A span of the camera's sequences drawn on the timeline, in milliseconds. The type decides the
 * band it is drawn in (recordings as rectangles, motion below them, microphone and speaker audio
 * in their own bands) and may carry its own colour. While an internal event range is shown, the
 * timeline draws it clipped to that range and leaves this event unchanged.
 */
class TimelineEvent(var startTime: Long, var endTime: Long, val type: Type) {

    abstract class Type(open val color: Int? = null) {
        /** Recordings. */
        open class Rectangular @JvmOverloads constructor(color: Int? = null) : Type(color)

        /** Motion. */
        open class Lower @JvmOverloads constructor(color: Int? = null) : Type(color)

        /** Speaker audio. */
        open class AudioOut @JvmOverloads constructor(color: Int? = null) : Type(color)

        /** Microphone audio. */
        open class AudioIn @JvmOverloads constructor(color: Int? = null) : Type(color)
    }
}
