/*
 * Draws a time ruler as an Android view, with scale-dependent tick marks and labels, video and
 * audio event bars, markers, bookmarks and an editable internal event range with start, inner and
 * end handles. It works in two units. The current position and the timeline bounds are whole
 * seconds, while events, internal-event times and jumpToTime input are milliseconds, so each
 * drawing step divides by 1000 before calling timeToX. Each onDraw pass computes the visible
 * seconds window and refreshes the event load spans, asking the events listener for new data when
 * that window nears the edge of the last requested range. It then rebuilds the tick map and paints
 * layers in a fixed order, so later layers sit on top. The internal range lives in a
 * TimeSelectionController that reports back through onTimeRangeChanged and onStateChanged, while
 * the separate internalModeActive flag switches layout bands, handle icons and touch handling.
 */
package com.velvoza.mobile.timeline.base

import accessibility.DescriptionBuilder
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import androidx.core.view.ViewCompat
import app.bookmarks.Bookmark
import app.callbacks.BookmarkCallback
import app.callbacks.TimeCallback
import com.siemens.siveillancevms.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import listeners.OnBookmarkClickListener
import listeners.OnEventTimeClickListener
import listeners.OnEventsChangedListener
import markerevents.InternalEventMode
import marker.MarkerEvent
import timeline.ColorUtils
import timeline.TimeScale
import timeline.TimeSelectionController
import app.ui.ViewUtils
import videoevents.TimelineEvent

/**
 * Implements TimeSelectionController.Listener so the controller it owns (eventState) can report
 * range changes and redraw requests back to this view.
 */
class PinchVideoTimeline : BaseTimeline, TimeSelectionController.Listener {

    /**
     * Integer pixel rectangle used both to place drawables through setBounds and to hit-test
     * touches in isTouchInside, where every edge counts as inside.
     */
    private class Bounds(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )

    /**
     * Maps a tick time in seconds to the scale that owns it. buildTickMarks rebuilds it every
     * frame, and because SparseArray keeps its keys sorted, drawTimeLines visits ticks from left
     * to right.
     */
    private val tickSteps = SparseArray<TimeScale>()

    /**
     * Collects every drawn element for one frame. It is reset at the start of onDraw and turned
     * into the content description at its end, so a draw method that skips its add call leaves
     * that element out of the accessibility text.
     */
    private val descriptionBuilder = DescriptionBuilder()

    /**
     * Holds the internal event mode, its start, inner and end times in milliseconds, and which of
     * them is selected; passing this makes the view its listener.
     */
    private val eventState: TimeSelectionController = TimeSelectionController(this)

    /**
     * Scratch rect reused by the internal-range, handle-line, shading and centre-line drawing so
     * onDraw does not allocate; the event bars use the inherited rectF instead.
     */
    private val drawRect = RectF()

    /**
     * Told the new position in milliseconds each time jumpToTime moves the whole-second position.
     */
    private var currentTimeListener: TimeCallback? = null

    private var onBookmarkClickListener: OnBookmarkClickListener? = null

    private var onEventTimeClickListener: OnEventTimeClickListener? = null

    /**
     * Multiplier applied to each half of the visible window when sizing the event request. With 3
     * and a visible window of 600 s centred on the current time, 900 s is requested before and 900
     * s after. setLoadedEventsScreens ignores values below 1.
     */
    private var loadedEventsScreens: Int = 3

    /**
     * Fraction of the visible width used as a margin in updateEventSpans. With 0.15 and a 600 s
     * window, a new request is made once either visible edge comes within 90 s of the requested
     * range's edge.
     */
    private var smoothLoadingFactor = 0.15

    /**
     * Separate from eventState having a mode. This flag alone picks the alternate layout bands,
     * draws handles as icons instead of thin lines, and enables handle taps and the lock methods.
     */
    private var internalModeActive = false

    /**
     * Receives the internal range as a Bookmark, plus start and end edits; enterInternalMode sets
     * it to null.
     */
    private var internalEventListener: BookmarkCallback? = null

    private var currentEventsListener: OnEventsChangedListener? = null

    /**
     * Drawn centred in place of tick labels while the timeline is not scrollable.
     */
    private var centerTimelineText = ""

    /**
     * Seconds window last requested from the events listener. A 0 in either field fails the
     * coverage check in updateEventSpans, so a request is made on the next draw.
     */
    private var requestedEventsStartTime: Long = 0L
    private var requestedEventsEndTime: Long = 0L

    /**
     * Seconds to load before and after the current time, recomputed on every draw from the visible
     * window and loadedEventsScreens.
     */
    private var eventsBeforeTimeSpan: Long = 0L
    private var eventsAfterTimeSpan: Long = 0L

    /**
     * Margin in seconds; see smoothLoadingFactor.
     */
    private var smoothedTimeSpan: Long = 0L

    /**
     * Replaced only as a whole by setVideoEvents, which also recomputes the two bounds below.
     */
    private var videoEvents: List<TimelineEvent> = ArrayList<TimelineEvent>()

    private var markerEvents: List<MarkerEvent> = ArrayList<MarkerEvent>()

    /**
     * Earliest start and latest end over videoEvents, in milliseconds; an empty list gives 0 and
     * Long.MAX_VALUE.
     */
    private var videoEventsStartTime: Long = 0L
    private var videoEventsEndTime: Long = Long.MAX_VALUE

    /**
     * Pixel sizes converted once from dp at construction.
     */
    private val bookmarkWidth: Int = ViewUtils.dpToPxInt(8)
    private val bookmarkPadding: Int = ViewUtils.dpToPxInt(4)

    /**
     * Drawn only through safe calls in drawBookmarks, so a null icon draws nothing but the
     * bookmark is still added to the description.
     */
    private val bookmarkIcon: Drawable? = resources?.getDrawable(R.drawable.ic_bookmark_timeline, null)

    private val centerLineWidth: Int = ViewUtils.dpToPxInt(2)
    private val eventIconWidth: Int = ViewUtils.dpToPxInt(8)
    private val iconPadding: Int = ViewUtils.dpToPxInt(4)

    /**
     * Each handle has a selected and a deselected drawable; the startTimeIcon, endTimeIcon and
     * innerTimeIcon getters pick one from the controller's selection state.
     */
    private val startTimeSelectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_start_time_selected, null)

    private val startTimeDeselectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_start_time_deselected, null)

    private val endTimeSelectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_end_time_selected, null)

    private val endTimeDeselectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_end_time_deselected, null)

    private val innerTimeSelectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_inner_time_selected, null)

    private val innerTimeDeselectedIcon: Drawable? =
        resources?.getDrawable(R.drawable.ic_timeline_inner_time_deselected, null)

    /**
     * Paint order of the three handles. bringSelectedTimeToFront moves the selected id to the end
     * so it is drawn last and sits on top. These strings must match those passed to select,
     * getLabel, onEventTimeClick and drawEventTimeMarker.
     */
    private val eventTypeOrder: LinkedHashSet<String> =
        LinkedHashSet<String>(
            listOf(
                "EventStartTime",
                "EventEndTime",
                "EventInnerTime"
            )
        )

    /**
     * When true, a release inside a bookmark's padded bounds reports its id to
     * onBookmarkClickListener.
     */
    var canClickOnBookmarks: Boolean = false

    /**
     * When true, events and markers are drawn unclipped even while an internal mode is set.
     */
    var drawEventsOutsideInternalEvents: Boolean = false

    /**
     * Whether drawInternalEventRange fills the full height between start and end with
     * internalFillColor.
     */
    var drawFillColorInsideInternalEventEdit: Boolean = true

    /**
     * The colours below are read from styled attributes in the constructor, and each has a
     * fallback used when its attribute is absent.
     */
    private var primaryColor = 0

    private var secondaryColor = 0

    private var darkColor = 0

    private var rangeFillColor = 0

    private var eventTimeLineColor = 0

    private var audioOutColor = 0

    private var rectangularEventColor = 0

    private var lowerEventColor = 0

    private var audioInColor = 0

    private var markerColor = 0

    private var internalRangeColor = 0

    private var internalFillColor = 0

    private var centerLineColor = 0

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        // The typed array is recycled after the last read, so any new attribute must be read above
        // that call.
        var a: TypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PinchVideoTimeline)

        primaryColor = a.getColor(R.styleable.PinchVideoTimeline_timelinePrimaryColor, Color.WHITE)

        // Falls back to white with alpha 50, the dimmer colour used for ticks when the timeline is
        // not scrollable.
        secondaryColor = a.getColor(
            R.styleable.PinchVideoTimeline_timelineSecondaryColor,
            ColorUtils.withAlpha(Color.WHITE, 50)
        )

        darkColor = a.getColor(R.styleable.PinchVideoTimeline_timelineDarkColor, Color.BLACK)

        rangeFillColor = a.getColor(
            R.styleable.PinchVideoTimeline_timelineRangeFillColor,
            ColorUtils.withAlpha(Color.BLACK, 120)
        )

        eventTimeLineColor =
            a.getColor(R.styleable.PinchVideoTimeline_timelineEventLineColor, Color.WHITE)

        audioOutColor = a.getColor(R.styleable.PinchVideoTimeline_timelineAudioOutColor, Color.GREEN)

        audioInColor = a.getColor(R.styleable.PinchVideoTimeline_timelineAudioInColor, Color.BLUE)

        lowerEventColor = a.getColor(R.styleable.PinchVideoTimeline_timelineLowerEventColor, Color.RED)

        rectangularEventColor =
            a.getColor(R.styleable.PinchVideoTimeline_timelineRectangularEventColor, Color.MAGENTA)

        markerColor = a.getColor(R.styleable.PinchVideoTimeline_timelineMarkerColor, Color.YELLOW)

        internalRangeColor =
            a.getColor(R.styleable.PinchVideoTimeline_timelineInternalRangeColor, Color.GRAY)

        internalFillColor =
            a.getColor(R.styleable.PinchVideoTimeline_timelineInternalFillColor, Color.TRANSPARENT)

        centerLineColor = a.getColor(R.styleable.PinchVideoTimeline_timelineCenterLineColor, Color.GRAY)

        // A missing string becomes empty; the setter also invalidates.
        setCenterTimelineText(a.getString(R.styleable.PinchVideoTimeline_timelineCenterText) ?: "")

        // getDimension returns pixels, with 32 px when no size is given.
        paint.textSize = a.getDimension(R.styleable.PinchVideoTimeline_timelineTextSize, 32f)

        paint.setStrokeWidth(4f)

        a.recycle()
    }

    fun applyScrollMode(scrollable: Boolean) {
        // Non-scrollable mode dims the view to 80% alpha and drops all video and marker events.
        // Switching back to scrollable does not restore them, so events have to be set again.
        setAlpha(if (scrollable) 1f else 0.8f)
        this.scrollable = scrollable

        if (!scrollable) {
            setVideoEvents(ArrayList<TimelineEvent>())
            setMarkerEvents(ArrayList<MarkerEvent>())
        }
    }

    fun enterInternalMode(mode: InternalEventMode) {
        // Sets the mode with no listener, so range changes go nowhere until startInternalMode is
        // called with one. It then turns on the internal layout and redraws.
        startInternalMode(null, mode)
        internalModeActive = true
        onStateChanged()
    }

    fun startInternalMode(listener: BookmarkCallback?, mode: InternalEventMode) {
        // Changes the mode and listener but not internalModeActive. Start and end are therefore
        // still drawn as thin lines, and handle taps are ignored, until the flag is set.
        eventState.changeMode(mode)
        internalEventListener = listener
    }

    fun setInternalModeEnabled(enabled: Boolean) {
        // Toggling only the flag keeps the controller's mode and times; the redraw switches
        // between icon and line presentation.
        if (enabled) {
            internalModeActive = true
        } else {
            internalModeActive = false
        }
        onStateChanged()
    }

    fun resetInternalMode() {
        // Clears the controller state and listener but does not call invalidate itself.
        eventState.reset()
        internalModeActive = false
        internalEventListener = null
    }

    fun isInternalEventVisible(): Boolean {
        // Also gates the centre line in drawCenterLine.
        return eventState.isActive()
    }

    override fun onTimeRangeChanged(event: TimelineEvent) {
        // Controller callback that forwards the new range, in the controller's milliseconds, as a
        // Bookmark to the internal event listener if one is set.
        internalEventListener?.onBookmarkSelected(Bookmark(startTime = event.startTime, endTime = event.endTime))
    }

    fun hasVideoEventAtCurrentTime(): Boolean {
        // True when any event's range contains currentTime, with both ends inclusive.
        return !videoEvents.filter { it.startTime <= currentTime && it.endTime >= currentTime }.isEmpty()
    }

    override fun onStateChanged() {
        // Controller callback; any change in its state only schedules a redraw.
        invalidate()
    }

    fun isInternalEventLocked(): Boolean {
        // Locked means a handle is selected. While locked, jumpToTime clamps to the controller's
        // locked start and end values.
        return eventState.hasSelection()
    }

    fun isInternalEventSet(): Boolean {
        return eventState.hasMode()
    }

    override fun scrollToTime(time: Long, byUser: Boolean) {
        // Calls that are not from the user are ignored while a scroll is in progress; user calls
        // always go through.
        if (scrolling && !byUser) return

        jumpToTime(time)
    }

    fun scrollToTime(time: Long, byUser: Boolean, animated: Boolean) {
        // The animation runs on whole seconds. time is truncated to seconds and each frame
        // multiplies back by 1000, so a 12 345 ms target ends at 12 000 ms. It lasts 500 ms, and
        // each step goes through jumpToTime and its clamping.
        if (scrolling && !byUser) return

        if (animated) {
            val targetSeconds = (time / 1000).toInt()
            val anim = ValueAnimator.ofInt(timelineCurrentTime.toInt(), targetSeconds)

            anim.setDuration(500)
            anim.addUpdateListener(object : AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val dt = (animation.getAnimatedValue() as Int).toLong() * 1000

                    jumpToTime(dt)
                }
            })
            anim.start()
        } else {
            this.jumpToTime(time)
        }
    }

    fun getCurrentInternalMode(): InternalEventMode? {
        return eventState.mode
    }

    /**
     * Controller times in milliseconds. The locked start and end below are the bounds jumpToTime
     * clamps to while a handle is selected.
     */
    val internalEventEndTime: Long
        get() = eventState.endTime

    val internalEventInnerTime: Long
        get() = eventState.innerTime

    val internalEventLockedEndTime: Long
        get() = eventState.endValue

    val internalEventLockedStartTime: Long
        get() = eventState.startValue

    val internalEventStartTime: Long
        get() = eventState.startTime

    fun getMarkerEvents(): List<MarkerEvent> {
        return markerEvents
    }

    fun setMarkerEvents(value: List<MarkerEvent>) {
        markerEvents = value
        invalidate()
    }

    fun getSelectedTime(): Long? {
        // Null when no handle is selected.
        return eventState.selectedValue
    }

    fun setSelectedTime(value: Long) {
        // Passes the value to the controller, which decides which time it updates.
        eventState.setTime(value)
    }

    val selectedTimeId: String?
        get() = eventState.selectedId

    fun getVideoEventsEndTime(): Long {
        return videoEventsEndTime
    }

    fun getVideoEventsStartTime(): Long {
        return videoEventsStartTime
    }

    fun getEventsBeforeTimeSpan(): Long {
        return eventsBeforeTimeSpan
    }

    fun getEventsAfterTimeSpan(): Long {
        return eventsAfterTimeSpan
    }

    fun lockEventEndTime() {
        // The three lock methods select a handle only while internalModeActive and otherwise do
        // nothing.
        if (internalModeActive) {
            eventState.select("EventEndTime")
        }
    }

    fun lockEventInnerTime() {
        if (internalModeActive) {
            eventState.select("EventInnerTime")
        }
    }

    fun lockEventStartTime() {
        if (internalModeActive) {
            eventState.select("EventStartTime")
        }
    }

    fun updateRequestedRange() {
        // Recentres the requested window on the current second using the spans from the last draw;
        // with current 10 000 s and spans of 900 s this gives 9 100 to 10 900 s.
        requestedEventsStartTime = timelineCurrentTime - eventsBeforeTimeSpan
        requestedEventsEndTime = timelineCurrentTime + eventsAfterTimeSpan
    }

    override fun handleRelease(event: MotionEvent) {
        // Bookmark taps are checked only when enabled, and only the first bookmark in list order
        // whose padded bounds contain the point is reported. Handle taps are dispatched afterwards
        // regardless, so one release can notify both listeners.
        if (canClickOnBookmarks) {
            val touched: MarkerEvent? =
                bookmarkEvents.firstOrNull { b: MarkerEvent -> isTouchInside(event, bookmarkTouchBounds(b)) }

            if (touched != null) {
                onBookmarkClickListener?.onBookmarkClick(touched.id)
            }
        }

        dispatchEventTouch(event)
    }

    override fun jumpToTime(time: Long) {
        // Takes milliseconds. The end bound becomes Long.MAX_VALUE when timelineEndTime * 1000
        // would exceed it; otherwise both timeline bounds are converted from seconds.
        var to = if (timelineEndTime > Long.MAX_VALUE / 1000) Long.MAX_VALUE else timelineEndTime * 1000
        var from = timelineStartTime * 1000
        if (eventState.hasSelection()) {
            to = internalEventLockedEndTime
            from = internalEventLockedStartTime
        }

        // With bounds 100 to 200 s, an input of 250 000 ms clamps to 200 000 ms, second 200.
        val time2 = max(min(time, to), from)
        val secondsTime = time2 / 1000

        // Moves within the same second are dropped entirely. realTime keeps its old value and the
        // listener is not called.
        if (secondsTime != timelineCurrentTime) {
            realTime = time2
            timelineCurrentTime = secondsTime
            currentTimeListener?.onTimeChanged(realTime)
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Layers are drawn in this order: ticks, rectangular, lower, audio out, audio in,
        // bookmarks, internal range and handles, markers. Later ones paint over earlier ones.
        descriptionBuilder.reset()

        val timeLineTop = getHeight() * timeLineTopPercentage
        val textHeight = getHeight() * timeTextTopPercentage

        // Left and right visible edges in seconds: the current second minus or plus half of
        // pixelsToTime of the width less that side's padding. If each half spans 300 s at current
        // 1 000 s, l is 700 and r is 1 300.
        val l = (timelineCurrentTime.toDouble() - (pixelsToTime((getWidth() - getPaddingLeft()).toLong())) / 2.0).toLong()
        val r = (timelineCurrentTime.toDouble() + (pixelsToTime((getWidth() - getPaddingRight()).toLong())) / 2.0).toLong()

        // Clamped to the timeline; in loop mode the end stops one second short.
        val currentViewStart = max(l, timelineStartTime)

        val currentViewEnd = min(r, if (loop) timelineEndTime - 1 else timelineEndTime)

        // Runs before any drawing and may call the events listener after updating the requested
        // range.
        updateEventSpans(currentViewStart, currentViewEnd)

        if (scrollable) {
            paint.setColor(primaryColor)
        } else {
            paint.setColor(secondaryColor)
        }

        val activeTimeMarks: MutableList<TimeScale> = ArrayList<TimeScale>()
        // Keeps every scale whose lower bound is below upi and whose upper bound is at or above
        // it; several can match, and each contributes its own ticks.
        for (step in TimeScale.scales) {
            if (step.upperBound >= upi && step.lowerBound < upi) {
                activeTimeMarks.add(step)
            }
        }

        buildTickMarks(activeTimeMarks, currentViewStart, currentViewEnd)

        drawTimeLines(textHeight, canvas, timeLineTop)

        // Events are split by type. Each draw method uses one colour for its whole group, taken
        // from the first event's type colour or falling back to the styled default.
        drawRectangularEvents(
            canvas, videoEvents.filter { it.type is TimelineEvent.Type.Rectangular }
        )
        drawLowerEvents(
            canvas, videoEvents.filter { it.type is TimelineEvent.Type.Lower }
        )

        drawAudioOut(
            canvas, videoEvents.filter { it.type is TimelineEvent.Type.AudioOut }
        )
        drawAudioIn(
            canvas, videoEvents.filter { it.type is TimelineEvent.Type.AudioIn }
        )
        drawBookmarks(canvas, bookmarkEvents)

        // The range and handles are drawn whenever a mode is set, whether or not
        // internalModeActive is on; that flag only changes how they look.
        if (eventState.hasMode()) {
            drawInternalEvents(canvas)
        }

        drawMarkers(
            canvas, markerEvents.filter { it.type is MarkerEvent.Type.Marker }
        )

        setContentDescription(descriptionBuilder.build())
    }

    fun getCurrentTimeListener(): TimeCallback? {
        return currentTimeListener
    }

    fun setCurrentTimeListener(listener: TimeCallback?) {
        currentTimeListener = listener
    }

    fun getCurrentEventsListener(): OnEventsChangedListener? {
        return currentEventsListener
    }

    fun setCurrentEventsListener(listener: OnEventsChangedListener?) {
        currentEventsListener = listener
    }

    fun getCenterTimelineText(): String {
        return centerTimelineText
    }

    fun setCenterTimelineText(value: String) {
        centerTimelineText = value
        invalidate()
    }

    fun setInternalEventEndTime(value: Long) {
        eventState.setEndTime(value)
        internalEventListener?.onAfterTimeChanged(value)
    }

    fun setInternalEventInnerTime(value: Long) {
        eventState.setInnerTime(value)
    }

    fun setInternalEventStartTime(value: Long) {
        eventState.setStartTime(value)
        internalEventListener?.onBeforeTimeChanged(value)
    }

    fun setLoadedEventsScreens(count: Int) {
        if (count > 0) {
            this.loadedEventsScreens = count
        }
    }

    fun getOnBookmarkClickListener(): OnBookmarkClickListener? {
        return onBookmarkClickListener
    }

    fun setOnBookmarkClickListener(listener: OnBookmarkClickListener?) {
        onBookmarkClickListener = listener
    }

    fun getOnEventTimeClickListener(): OnEventTimeClickListener? {
        return onEventTimeClickListener
    }

    fun setOnEventTimeClickListener(l: OnEventTimeClickListener?) {
        onEventTimeClickListener = l
    }

    fun setSmoothLoadingFactor(factor: Double) {
        // Values outside 0..1 are ignored.
        if (factor in 0.0..1.0) {
            this.smoothLoadingFactor = factor
        }
    }

    fun getTimelineScale(): Long {
        // upi times 1000. setTimelineScale divides by 1000 with integer division, so 1 500 becomes
        // 1.0 and values below 1 000 become 0; negative input is ignored.
        return (upi * 1000).toLong()
    }

    fun setTimelineScale(units: Long) {
        if (units < 0) return

        setTimelineUnits((units / 1000).toDouble())
    }

    fun getVideoEvents(): List<TimelineEvent> {
        return videoEvents
    }

    fun setVideoEvents(lineSegmentList: List<TimelineEvent>) {
        videoEvents = lineSegmentList
        // Events at 5 000-8 000 ms and 2 000-3 000 ms give a start of 2 000 and an end of 8 000.
        videoEventsStartTime = lineSegmentList.minByOrNull { e -> e.startTime }?.startTime ?: 0L
        videoEventsEndTime = lineSegmentList.maxByOrNull { e -> e.endTime }?.endTime ?: Long.MAX_VALUE
        invalidate()
    }

    fun clearSelectedTime() {
        eventState.deselect()
    }

    /**
     * Drops the loaded video events and the requested range, so the next draw asks the events
     * listener to load them again.
     */
    fun reset() {
        // Zeroing both ends fails the coverage check in updateEventSpans, so the next draw makes a
        // new request.
        requestedEventsStartTime = 0L
        requestedEventsEndTime = 0L
        setVideoEvents(ArrayList<TimelineEvent>())
    }

    /**
     * Requested window converted from seconds to milliseconds.
     */
    val requestedEventsEndTimeInMillis: Long
        get() = requestedEventsEndTime * 1000
    val requestedEventsStartTimeInMillis: Long
        get() = requestedEventsStartTime * 1000

    private fun buildTickMarks(activeTimeMarks: List<TimeScale>, l: Long, r: Long) {
        // Scales are processed from last to first, so when two scales share a tick time, the one
        // earlier in activeTimeMarks overwrites it.
        tickSteps.clear()

        for (scale in activeTimeMarks.reversed()) {
            // First tick at or after the visible start, aligned to the scale's step
            var start = l.toInt()
            // Rounds up to the next multiple of the step; with l 95 and a 10 s step, ticks start
            // at 100 and continue 110, 120 and on through r inclusive.
            if (start % scale.duration != 0) {
                start = (start / scale.duration + 1) * scale.duration
            }
            val end = r.toInt()

            for (t in start..end step scale.duration) {
                tickSteps.put(t, scale)
            }
        }
    }

    /**
     * Each event is clipped to the internal range when required, converted to seconds and drawn as
     * a thin strip whose band depends on internalModeActive.
     */
    private fun drawAudioOut(canvas: Canvas, events: List<TimelineEvent>) {
        if (events.isEmpty()) return

        paint.color = events.first().type.color ?: audioOutColor
        for (event: TimelineEvent in events) {
            val e = clipVideoEvent(event)
            val left: Float = timeToX(e.startTime / 1000).toFloat()
            val right: Float = timeToX(e.endTime / 1000).toFloat()
            val top = audioOutTopPercentage * getHeight()
            val bottom = audioOutBottomPercentage * getHeight()

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)

            descriptionBuilder.addAudioOut(left, right, top, bottom, getWidth())
        }

        descriptionBuilder.finishAudioOut()
    }

    /**
     * Same scheme as drawAudioOut, using the rectangular band, which reaches the bottom of the
     * view when the internal mode is inactive.
     */
    private fun drawRectangularEvents(canvas: Canvas, events: List<TimelineEvent>) {
        if (events.isEmpty()) return

        paint.color = events.first().type.color ?: rectangularEventColor

        for (event: TimelineEvent in events) {
            val e = clipVideoEvent(event)
            val left: Float = timeToX(e.startTime / 1000).toFloat()
            val right: Float = timeToX(e.endTime / 1000).toFloat()
            val top = this.rectangularEventTopPercentage * getHeight()
            val bottom = this.rectangularEventBottomPercentage * getHeight()

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)

            descriptionBuilder.addRectangularEvent(left, right, top, bottom, getWidth())
        }

        descriptionBuilder.finishRectangularEvents()
    }

    /**
     * The order sets the stacking: fill and range bars, then shading outside start and end, the
     * centre line, and the handles last with the selected one on top.
     */
    private fun drawInternalEvents(canvas: Canvas) {
        drawInternalEventRange(canvas)
        drawBeforeStartRange(canvas)
        drawAfterEndRange(canvas)
        drawCenterLine(canvas)
        bringSelectedTimeToFront()
        for (id: String in this.eventTypeOrder) {
            drawEventTimeMarker(id, canvas)
        }
    }

    private fun drawInternalEventRange(canvas: Canvas) {
        // Needs the active flag and both times. Besides the optional full-height fill, it draws
        // two thin bars between start and end, one from 47% to 49.5% of the height and one from
        // 96% to about 98.5%.
        if (internalModeActive && eventState.hasStartTime() && eventState.hasEndTime()) {
            val startTime = eventState.startTime
            val endTime = eventState.endTime

            val l: Float = timeToX(startTime / 1000).toFloat()
            val r: Float = timeToX(endTime / 1000).toFloat()

            if (drawFillColorInsideInternalEventEdit) {
                paint.color = internalFillColor

                drawRect.set(l, 0f, r, getHeight().toFloat())
                canvas.drawRect(drawRect, paint)
            }

            paint.color = internalRangeColor

            var t = getHeight() * 0.47f
            var b = getHeight() * 0.495f

            drawRect.set(l, t, r, b)
            canvas.drawRect(drawRect, paint)

            t = getHeight() * 0.96f
            b = getHeight() * 0.98499995f

            drawRect.set(l, t, r, b)
            canvas.drawRect(drawRect, paint)
        }
    }

    private fun drawEndTimeMarker(canvas: Canvas) {
        // In active mode the end handle icon is centred on the time. Otherwise a full-height bar
        // extends left from the end by 0.02 × upi seconds, truncated to whole seconds, so it stays
        // inside the range; when that product is below 1, the bar has zero width.
        if (eventState.hasEndTime()) {
            val time: Long = eventState.endTime
            if (internalModeActive) {
                val icon = this.endTimeIcon
                if (icon != null) {
                    val bounds = eventIconBounds(time)
                    icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                    icon.draw(canvas)
                    descriptionBuilder.addEventTimeIcon(
                        eventState.getLabel("EventEndTime"), bounds.left,
                        bounds.right, bounds.top, bounds.bottom, getWidth()
                    )
                }
            } else {
                paint.setColor(eventTimeLineColor)
                val t = time / 1000
                val left = timeToX(t - (0.02 * upi).toInt()).toFloat()
                val right = timeToX(t).toFloat()
                val bottom = getHeight().toFloat()

                drawRect.set(left, 0f, right, bottom)
                canvas.drawRect(drawRect, paint)
                descriptionBuilder.addEndTimeLine(left, right, bottom, 0f, getWidth())
            }
        }
    }

    private fun drawInnerTimeMarker(canvas: Canvas) {
        // The inner time has no line form and is drawn only as an icon in active mode.
        if (eventState.hasInnerTime() && internalModeActive) {
            val icon = this.innerTimeIcon
            if (icon != null) {
                val bounds = eventIconBounds(eventState.innerTime)
                icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                icon.draw(canvas)
                descriptionBuilder.addEventTimeIcon(
                    eventState.getLabel("EventInnerTime"), bounds.left,
                    bounds.right, bounds.top, bounds.bottom, getWidth()
                )
            }
        }
    }

    private fun drawCenterLine(canvas: Canvas) {
        // Vertical line centerLineWidth pixels wide at the horizontal centre, spanning 40% to 65%
        // of the height; drawRect.set receives the bottom value before the top.
        if (internalModeActive && this.isInternalEventVisible()) {
            val center = getWidth() / 2
            val left = (center - centerLineWidth / 2).toFloat()
            val right = left + centerLineWidth
            val top = getHeight() * 0.4f
            val bottom = getHeight() * 0.65f

            paint.setColor(centerLineColor)
            drawRect.set(left, bottom, right, top)
            canvas.drawRect(drawRect, paint)
            descriptionBuilder.addCenterLine(left, right, top, bottom, getWidth())
        }
    }

    private fun drawStartTimeMarker(canvas: Canvas) {
        // Mirror of drawEndTimeMarker: in inactive mode the bar extends right from the start by
        // 0.02 × upi whole seconds.
        if (eventState.hasStartTime()) {
            val time: Long = eventState.startTime
            if (internalModeActive) {
                val icon = this.startTimeIcon
                if (icon != null) {
                    val bounds = eventIconBounds(time)
                    icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                    icon.draw(canvas)
                    descriptionBuilder.addEventTimeIcon(
                        eventState.getLabel("EventStartTime"), bounds.left,
                        bounds.right, bounds.top, bounds.bottom, getWidth()
                    )
                }
            } else {
                paint.setColor(eventTimeLineColor)
                val t = time / 1000
                val left = timeToX(t).toFloat()
                val right = timeToX(t + (0.02 * upi).toInt()).toFloat()
                val bottom = getHeight().toFloat()

                drawRect.set(left, 0f, right, bottom)
                canvas.drawRect(drawRect, paint)
                descriptionBuilder.addStartTimeLine(left, right, bottom, 0f, getWidth())
            }
        }
    }

    private fun drawEventTimeMarker(key: String, canvas: Canvas) {
        // Unknown keys draw nothing.
        when (key) {
            "EventStartTime" -> this.drawStartTimeMarker(canvas)
            "EventEndTime" -> this.drawEndTimeMarker(canvas)
            "EventInnerTime" -> this.drawInnerTimeMarker(canvas)
        }
    }

    private fun drawTimeLines(textHeight: Float, canvas: Canvas, timeLineTop: Float) {
        // Only ticks whose scale ratio is at least upi get a label, and their lines start at the
        // top of the ruler. Other ticks start a third of timeLineTop lower, and every line ends at
        // a point set by the scale's offset times the ruler height.
        val timeLineHeight = getHeight() * timeLineHeightPercentage

        for (i in 0 until tickSteps.size()) {
            val time = tickSteps.keyAt(i)
            val tickRatio = tickSteps.valueAt(i)
            // Unlabelled ticks start lower than labelled ones
            var lineStartOffset = timeLineTop / 3

            val x = timeToX(time.toLong()).toFloat()

            if (scrollable) {
                // Between width/2.6 and width/1.6, alpha becomes 1.5 times the pixel distance from
                // the centre. With width 1 000 and x 450, the distance is 50 and the alpha 75.
                val fadeInStart = getWidth() / 2 / 1.3
                val fadeInEnd = getWidth() / 1.6

                if (x > fadeInStart && x < fadeInEnd) {
                    var fadeInLength = (getWidth() / 2 - x).toInt()

                    if (fadeInLength < 0) {
                        fadeInLength *= -1
                    }

                    paint.setColor(ColorUtils.withAlpha(primaryColor, ((fadeInLength * 1.5).roundToInt())))
                }
            }

            if (tickRatio.ratio >= upi) {
                val strLabel = tickRatio.formatValue(time.toLong())

                // This is to move the texts by half their width to the left for alignment
                val textWidth = paint.measureText(strLabel)
                val left = x - textWidth / 2

                if (scrollable) {
                    paint.setColor(primaryColor)
                    canvas.drawText(strLabel, left, textHeight, paint)
                    descriptionBuilder.addTickLabel(strLabel, left, textHeight)
                } else {
                    // When not scrollable, every labelled tick redraws the same centre text in the
                    // same place instead of its label, and these draws add nothing to the
                    // description.
                    val centerTextWidth = paint.measureText(centerTimelineText) / 2

                    paint.setColor(primaryColor)
                    canvas.drawText(
                        centerTimelineText,
                        (getWidth() / 2) - centerTextWidth,
                        textHeight,
                        paint
                    )
                }
                lineStartOffset = 0f
            }

            if (scrollable) {
                paint.setColor(primaryColor)
            } else {
                paint.setColor(secondaryColor)
            }

            // timeLineHeight scaled by the scale's offset, so scales with different offsets give
            // different line lengths.
            val lineHeight = (getHeight() * timeLineTopPercentage + timeLineHeight * tickRatio.offset).toFloat()
            val lineTop = timeLineTop + lineStartOffset
            canvas.drawLine(x, lineTop, x, lineHeight, paint)
            descriptionBuilder.addTickLine(x, lineTop, x, lineHeight)
        }

        descriptionBuilder.finishTickLines()
    }

    /**
     * Same scheme as drawAudioOut, with a band that starts lower than the rectangular one.
     */
    private fun drawLowerEvents(canvas: Canvas, events: List<TimelineEvent>) {
        if (events.isEmpty()) return

        paint.color = events.first().type.color ?: lowerEventColor

        for (event: TimelineEvent in events) {
            val e = clipVideoEvent(event)
            val left: Float = timeToX(e.startTime / 1000).toFloat()
            val right: Float = timeToX(e.endTime / 1000).toFloat()
            val y = if (internalModeActive) 4 else 3
            // Top is rectangularEventTopPercentage times the height plus a third (a quarter in
            // active mode) of the height, using integer division. For height 300 when inactive,
            // 0.5 × 400 gives 200, and the bottom is 300.
            val top =
                this.rectangularEventTopPercentage * (getHeight() + getHeight() / y)
            val bottom = this.rectangularEventBottomPercentage * getHeight()

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)

            descriptionBuilder.addLowerEvent(left, right, top, bottom, getWidth())
        }

        descriptionBuilder.finishLowerEvents()
    }

    private fun drawAudioIn(canvas: Canvas, events: List<TimelineEvent>) {
        if (events.isEmpty()) return

        paint.color = events.first().type.color ?: audioInColor

        for (event: TimelineEvent in events) {
            val e = clipVideoEvent(event)
            val left: Float = timeToX(e.startTime / 1000).toFloat()
            val right: Float = timeToX(e.endTime / 1000).toFloat()
            val top = this.audioInTopPercentage * getHeight()
            val bottom = audioInBottomPercentage * getHeight()

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)

            descriptionBuilder.addAudioIn(left, right, top, bottom, getWidth())
        }

        descriptionBuilder.finishAudioIn()
    }

    /**
     * Markers add nothing to the description. A start of -1 from clipMarkerEvent means the marker
     * is hidden.
     */
    private fun drawMarkers(canvas: Canvas, events: List<MarkerEvent>) {
        if (events.isEmpty()) return

        paint.color = events.first().type.color ?: markerColor

        for (event: MarkerEvent in events) {
            val time = clipMarkerEvent(event).startTime
            if (time == -1L) continue

            var left = time / 1000
            // Half-width is 0.01 × upi truncated to whole seconds; with upi 300 that is 3, so a
            // marker at 50 000 ms spans 47 to 53 s.
            val width = (0.01 * upi).toInt()
            left -= width
            val right = left + width * 2

            canvas.drawRect(
                timeToX(left).toFloat(),
                getHeight() * this.eventVerticalLineTopPercentage,
                timeToX(right).toFloat(),
                getHeight() * this.eventVerticalLineBottomPercentage,
                paint
            )
        }
    }

    private fun drawAfterEndRange(canvas: Canvas) {
        // Shades from the end handle to the timeline end, capped at the view's right edge, and
        // skips the draw when the end lies at or beyond that edge.
        if (!eventState.hasEndTime()) return

        val l = timeToX(eventState.endTime / 1000).toFloat()
        if (l < getWidth()) {
            paint.color = rangeFillColor
            val right = timeToX(timelineEndTime).toFloat().coerceAtMost(getWidth().toFloat())

            drawRect.set(l, 0f, right, getHeight().toFloat())
            canvas.drawRect(drawRect, paint)
        }
    }

    private fun drawBeforeStartRange(canvas: Canvas) {
        // Shades from the timeline start, floored at 0, to the start handle, and skips the draw
        // when the handle lies at or left of the view's left edge.
        if (!eventState.hasStartTime()) return

        val r = timeToX(eventState.startTime / 1000).toFloat()
        if (r > 0) {
            paint.color = rangeFillColor
            val left = timeToX(timelineStartTime).toFloat().coerceAtLeast(0f)

            drawRect.set(left, 0f, r, getHeight().toFloat())
            canvas.drawRect(drawRect, paint)
        }
    }

    private fun drawBookmarks(canvas: Canvas, events: List<MarkerEvent>) {
        if (events.isEmpty()) return

        for (event: MarkerEvent in events) {
            // clipMarkerEvent is used only to test visibility; the bounds come from the original
            // event.
            if (clipMarkerEvent(event).startTime == -1L) continue

            val bounds = bookmarkBounds(event)

            bookmarkIcon?.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
            bookmarkIcon?.draw(canvas)
            descriptionBuilder.addBookmark(bounds.left, bounds.right, bounds.top, bounds.bottom, getWidth())
        }

        descriptionBuilder.finishBookmarks()
    }

    private fun bookmarkBounds(e: MarkerEvent): Bounds {
        // The icon is bookmarkWidth pixels wide, centred on the start second, in a vertical band
        // that depends on the mode.
        val seconds = e.startTime / 1000
        val centeredLeft = timeToX(seconds).toInt() - bookmarkWidth / 2
        val top = (this.bookmarkTopPercentage * getHeight()).toInt()
        val right = bookmarkWidth + centeredLeft
        val bottom = (this.bookmarkBottomPercentage * getHeight()).toInt()

        return Bounds(centeredLeft, top, right, bottom)
    }

    private fun bookmarkTouchBounds(e: MarkerEvent): Bounds {
        // Touch area widened by bookmarkPadding on the left, right and top, but not below.
        val bounds = bookmarkBounds(e)
        return Bounds(
            bounds.left - bookmarkPadding,
            bounds.top - bookmarkPadding,
            bounds.right + bookmarkPadding,
            bounds.bottom
        )
    }

    private fun eventIconBounds(time: Long): Bounds {
        // Icon eventIconWidth pixels wide, centred on the time, running from 47% of the height to
        // the bottom.
        val seconds = time / 1000
        val centeredLeft = timeToX(seconds).toInt() - eventIconWidth / 2
        val top = (getHeight() * 0.47f).toInt()
        val right = eventIconWidth + centeredLeft
        val bottom = (getHeight() * 1.0f).toInt()

        return Bounds(centeredLeft, top, right, bottom)
    }

    private fun eventIconTouchBounds(time: Long): Bounds {
        // Widened horizontally only.
        val bounds = eventIconBounds(time)
        return Bounds(
            bounds.left - iconPadding, bounds.top, bounds.right + iconPadding,
            bounds.bottom
        )
    }

    private fun dispatchEventTouch(event: MotionEvent) {
        // Nothing is reported when inactive. Start, inner and end are tested in that fixed order
        // and only the first hit is reported, so overlapping handles resolve regardless of draw
        // order. A miss reports null.
        if (!internalModeActive) return

        var touched = false

        if (eventState.hasStartTime() && isTouchInside(
                event,
                eventIconTouchBounds(eventState.startTime)
            )
        ) {
            this.onEventTimeClickListener?.onEventTimeClick("EventStartTime")
            touched = true
        }

        if (!touched && eventState.hasInnerTime() && isTouchInside(
                event,
                eventIconTouchBounds(eventState.innerTime)
            )
        ) {
            this.onEventTimeClickListener?.onEventTimeClick("EventInnerTime")
            touched = true
        }

        if (!touched && eventState.hasEndTime() && isTouchInside(
                event, eventIconTouchBounds(
                    eventState.endTime
                )
            )
        ) {
            this.onEventTimeClickListener?.onEventTimeClick("EventEndTime")
            touched = true
        }

        if (!touched) {
            this.onEventTimeClickListener?.onEventTimeClick(null)
        }
    }

    private fun isTouchInside(event: MotionEvent, b: Bounds): Boolean {
        // All edges are inclusive, and touch coordinates are truncated to ints.
        val left = b.left
        val right = b.right
        val x = event.getX().toInt()
        if (left > x || x > right) return false

        val top = b.top
        val bottom = b.bottom
        val y = event.getY().toInt()
        return top <= y && y <= bottom
    }

    /** Bring the currently selected time to the end of the event types list. This ensures that
     * under the same coordinate, the selected time is displayed above the non-selected ones. */
    private fun bringSelectedTimeToFront() {
        // Runs on every internal-mode draw. The set changes only when a different handle is
        // selected, and the reordering persists after deselection.
        val selected = selectedTimeId
        if (selected != null && this.eventTypeOrder.last() != selected) {
            this.eventTypeOrder.remove(selected)
            this.eventTypeOrder.add(selected)
        }
    }

    /**
     * Filtered again on each access.
     */
    private val bookmarkEvents: List<MarkerEvent>
        get() = markerEvents.filter { c: MarkerEvent -> c.type is MarkerEvent.Type.Bookmark }

    /**
     * Layout bands as fractions of the view height, each with a different value when
     * internalModeActive; audio out, for example, moves from 0.90-0.95 to 0.80-0.85.
     */
    private val bookmarkTopPercentage: Float
        get() = (if (internalModeActive) 0.65 else 0.7).toFloat()

    private val bookmarkBottomPercentage: Float
        get() = (if (internalModeActive) 0.95 else 1.0).toFloat()

    private val audioOutTopPercentage: Float
        get() = (if (internalModeActive) 0.80 else 0.90).toFloat()

    private val audioOutBottomPercentage: Float
        get() = (if (internalModeActive) 0.85 else 0.95).toFloat()

    private val audioInTopPercentage: Float
        get() = (if (internalModeActive) 0.85 else 0.95).toFloat()

    private val audioInBottomPercentage: Float
        get() = (if (internalModeActive) 0.90 else 1.0).toFloat()

    private val rectangularEventTopPercentage: Float
        get() = (if (internalModeActive) 0.55 else 0.50).toFloat()

    private val rectangularEventBottomPercentage: Float
        get() = (if (internalModeActive) 0.90 else 1.0).toFloat()

    private val timeLineTopPercentage: Float
        get() = (if (internalModeActive) 0.55 else 0.50).toFloat()

    private val timeLineHeightPercentage: Float
        get() = (if (internalModeActive) 0.35 else 0.50).toFloat()

    private val timeTextTopPercentage: Float
        get() = (if (internalModeActive) 0.40 else 0.30).toFloat()

    private val eventVerticalLineTopPercentage: Float
        get() = (if (internalModeActive) 0.55 else 0.50).toFloat()

    private val eventVerticalLineBottomPercentage: Float
        get() = (if (internalModeActive) 0.90 else 1.0).toFloat()

    /**
     * Clipping applies only when a mode is set and drawEventsOutsideInternalEvents is false.
     */
    private val isDrawingAllEvents: Boolean
        get() = !eventState.hasMode() || drawEventsOutsideInternalEvents

    /**
     * Each getter picks the selected or deselected drawable from the controller's flag on each
     * access.
     */
    private val endTimeIcon: Drawable?
        get() = if (eventState.isEndTimeSelected) this.endTimeSelectedIcon else this.endTimeDeselectedIcon

    private val startTimeIcon: Drawable?
        get() = if (eventState.isStartTimeSelected) this.startTimeSelectedIcon else this.startTimeDeselectedIcon

    private val innerTimeIcon: Drawable?
        get() = if (eventState.isInnerTimeSelected) this.innerTimeSelectedIcon else this.innerTimeDeselectedIcon

    private fun updateEventSpans(l: Long, r: Long) {
        // With current 1 000 s, l 700, r 1 300, 3 screens and factor 0.15, both spans are 900 s
        // and the margin is 90 s.
        eventsBeforeTimeSpan = abs(timelineCurrentTime - l) * loadedEventsScreens
        eventsAfterTimeSpan = abs(r - timelineCurrentTime) * loadedEventsScreens
        smoothedTimeSpan = (abs(r - l) * smoothLoadingFactor).toLong()

        // The requested range still covers the visible range with some margin
        if (requestedEventsStartTime != 0L && requestedEventsStartTime + smoothedTimeSpan <= l &&
            requestedEventsEndTime != 0L && requestedEventsEndTime - smoothedTimeSpan >= r
        ) {
            return
        }

        // The range is updated before the listener fires, so requestedEventsStartTimeInMillis and
        // requestedEventsEndTimeInMillis already hold the new window when it runs.
        updateRequestedRange()
        currentEventsListener?.onEventsChanged()
    }

    /**
     * Clipping is skipped when all events are drawn or when the start lies after the end.
     * Otherwise a copy with both ends clipped is returned; the passed event is left unchanged.
     */
    private fun clipVideoEvent(e: TimelineEvent): TimelineEvent {
        if (isDrawingAllEvents) return e

        val l = eventState.startTime
        val r = eventState.endTime

        if (l > r) return e

        val bounds = LongRange(l, r)

        // With a range of 10 000 to 20 000 ms, an event at 5 000-15 000 becomes 10 000-15 000, and
        // one at 25 000-30 000 collapses to zero length at 20 000.
        return TimelineEvent(e.startTime.coerceIn(bounds), e.endTime.coerceIn(bounds), e.type)
    }

    /**
     * A marker outside the internal range is returned as a copy with -1 as its start, and
     * drawMarkers and drawBookmarks skip any marker with that value; the passed marker is left
     * unchanged. If the start lies after the end, the range is empty and every marker is hidden.
     */
    private fun clipMarkerEvent(e: MarkerEvent): MarkerEvent {
        if (isDrawingAllEvents) return e

        val bounds = LongRange(eventState.startTime, eventState.endTime)

        // Both ends of the range are inclusive.
        if (!(bounds.first <= e.startTime && e.startTime <= bounds.last)) {
            return MarkerEvent(e.id, -1L, e.type)
        }

        return e
    }
}
