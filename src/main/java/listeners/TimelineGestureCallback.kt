package listeners

/**
 * Told when a finger goes down on and comes up from a scrollable timeline.
 */
interface TimelineGestureCallback {
    fun onTouchDown()

    fun onTouchUp()
}
