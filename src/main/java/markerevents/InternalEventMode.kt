package markerevents

/**
 * How the timeline limits moving the selected event times while an event is being edited.
 */
enum class InternalEventMode {
    UNLOCKED,
    ALLOW_ONLY_BEFORE_EVENT_INNER_TIME,
    ALLOW_ONLY_AFTER_EVENT_INNER_TIME,
    ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME
}
