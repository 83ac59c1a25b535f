package listeners

/**
 * Told on every scroll step while the user drags the timeline.
 */
interface TimelineSwipeListener {
    fun onSwipe()
}
