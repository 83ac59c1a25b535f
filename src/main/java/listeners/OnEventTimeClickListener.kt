package listeners

/**
 * Told which event time handle of the timeline was tapped ("EventStartTime", "EventInnerTime",
 * "EventEndTime"), or null when a tap selected none.
 */
interface OnEventTimeClickListener {
    fun onEventTimeClick(timeId: String?)
}
