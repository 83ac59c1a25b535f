package listeners

/**
 * Told the time in milliseconds that a drag of the timeline came to rest on, so playback seeks
 * there.
 */
interface SeekToTimeListener {
    fun seekTo(time: Long)
}
