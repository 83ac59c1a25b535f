package listeners

/**
 * Told when the timeline's visible range nears the edge of the range whose events were last
 * requested, so the events around the current time should be loaded again.
 */
interface OnEventsChangedListener {
    fun onEventsChanged()
}
