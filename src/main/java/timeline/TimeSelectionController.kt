/*
 * The listener hears of every change: onStateChanged always, preceded by onTimeRangeChanged with
 * start and end whenever both are set. The UI selects a time by id and moves it with setTime,
 * which clamps it into startValue..endValue as derived from the mode. The direct setters store a
 * time without clamping. A time of 0 or below is stored as unset (-1).
 */
package timeline

import java.text.DateFormat
import java.util.Date
import markerevents.InternalEventMode
import videoevents.TimelineEvent

/**
 * Holds the internal event edited on the timeline: its start, inner (event) and end times in
 * milliseconds (-1 when unset), the mode that limits how the selected time may move, and which of
 * the three times is selected ("EventStartTime", "EventInnerTime" or "EventEndTime"). While a time
 * is selected, startValue..endValue is the range the timeline may move in.
 */
class TimeSelectionController(private val listener: Listener) {

    interface Listener {
        fun onTimeRangeChanged(event: TimelineEvent)

        fun onStateChanged()
    }

    private var start = -1L
    private var inner = -1L
    private var end = -1L

    var mode: InternalEventMode? = null
        private set

    var selectedId: String? = null
        private set

    val startTime: Long
        get() = start

    val innerTime: Long
        get() = inner

    val endTime: Long
        get() = end

    /**
     * The lower bound of the locked range: the event start while the inner time may only move
     * between start and end, else the earliest time.
     */
    val startValue: Long
        get() = when (mode) {
            // max0 turns an unset time (-1) into 0, i.e. no lower limit.
            InternalEventMode.ALLOW_ONLY_AFTER_EVENT_INNER_TIME -> max0(inner)
            InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME -> max0(start)
            else -> 0L
        }

    /**
     * The upper bound of the locked range: the inner time for the start, the event end for the
     * inner time, else the present (nothing is recorded later).
     */
    val endValue: Long
        get() = when (mode) {
            InternalEventMode.ALLOW_ONLY_BEFORE_EVENT_INNER_TIME -> if (inner >= 0) inner else now()
            InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME -> if (end >= 0) end else now()
            else -> now()
        }

    val selectedValue: Long?
        get() = when (selectedId) {
            ID_START -> start
            ID_INNER -> inner
            ID_END -> end
            else -> null
        }

    val isStartTimeSelected: Boolean
        get() = selectedId == ID_START

    val isInnerTimeSelected: Boolean
        get() = selectedId == ID_INNER

    val isEndTimeSelected: Boolean
        get() = selectedId == ID_END

    private fun max0(v: Long): Long = if (v < 0) 0L else v

    private fun now(): Long = System.currentTimeMillis()

    fun changeMode(newMode: InternalEventMode) {
        mode = newMode
        listener.onStateChanged()
    }

    /**
     * True once any time is set, even while mode is null.
     */
    fun hasMode(): Boolean = mode != null || hasStartTime() || hasEndTime() || hasInnerTime()

    fun hasStartTime(): Boolean = start >= 0

    fun hasInnerTime(): Boolean = inner >= 0

    fun hasEndTime(): Boolean = end >= 0

    fun hasSelection(): Boolean = selectedId != null

    /**
     * True while a time is being edited in a locking mode.
     */
    fun isActive(): Boolean = hasSelection() && mode != null && mode != InternalEventMode.UNLOCKED

    fun select(id: String) {
        selectedId = id
        listener.onStateChanged()
    }

    fun deselect() {
        selectedId = null
        listener.onStateChanged()
    }

    /**
     * Reports only onStateChanged; no range event signals that the times were cleared.
     */
    fun reset() {
        start = -1L
        inner = -1L
        end = -1L
        mode = null
        selectedId = null
        listener.onStateChanged()
    }

    /**
     * Moves the selected time to time, kept inside the locked range.
     */
    fun setTime(time: Long) {
        val id = selectedId ?: return
        val lo = startValue
        val hi = endValue
        // The bounds depend on the mode, not on which time is selected. E.g. in between-mode with
        // start 1000 and end 5000, setTime(7000) stores 5000. If lo > hi, as with an inner time
        // later than now under ALLOW_ONLY_AFTER_EVENT_INNER_TIME, the time is stored as given. In
        // UNLOCKED mode a negative time clamps to 0, which unsetIfNone then stores as -1.
        val t = if (lo <= hi) time.coerceIn(lo, hi) else time
        // An id other than the three constants changes nothing.
        when (id) {
            ID_START -> setStartTime(t)
            ID_INNER -> setInnerTime(t)
            ID_END -> setEndTime(t)
        }
    }

    fun setStartTime(time: Long) {
        start = unsetIfNone(time)
        changed()
    }

    fun setInnerTime(time: Long) {
        inner = unsetIfNone(time)
        changed()
    }

    fun setEndTime(time: Long) {
        end = unsetIfNone(time)
        changed()
    }

    /**
     * 0 or less (e.g. a missing extra) is no time.
     */
    private fun unsetIfNone(time: Long): Long = if (time > 0) time else -1L

    /**
     * The range event carries only start and end; the inner time is not part of it.
     */
    private fun changed() {
        if (hasStartTime() && hasEndTime()) {
            listener.onTimeRangeChanged(TimelineEvent(start, end, TimelineEvent.Type.Rectangular()))
        }
        listener.onStateChanged()
    }

    /**
     * A spoken label for one of the three times, e.g. "Start time 10:15:30".
     */
    fun getLabel(id: String): String {
        // An unknown id is returned as its own label, with no time.
        val (name, value) = when (id) {
            ID_START -> "Start time" to start
            ID_INNER -> "Event time" to inner
            ID_END -> "End time" to end
            else -> id to -1L
        }
        if (value < 0) return name
        // Formatted in the default locale and time zone.
        return name + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(value))
    }

    companion object {
        const val ID_START = "EventStartTime"
        const val ID_INNER = "EventInnerTime"
        const val ID_END = "EventEndTime"
    }
}
