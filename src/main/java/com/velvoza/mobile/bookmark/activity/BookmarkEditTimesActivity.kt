/*
 * Lets the user adjust a bookmark's start, event and end times on the playback timeline and hands
 * the adjusted times back to the caller. onCreate reads the three times from the intent and pushes
 * them into both the timeline and the buttons layout. A button press or a tap on a timeline marker
 * goes through selectTimeId, which locks one time, narrows the timeline mode and seeks playback to
 * that time. When live data is missing, the current mode and times are stashed and the timeline is
 * locked, and resumeIfLive puts them back. Saving reads the times from the buttons layout, which
 * onTimeChanged keeps in step with the timeline.
 */
package com.velvoza.mobile.bookmark.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.velvoza.mobile.uielements.BookmarkTimesButtonsLayout
import com.velvoza.mobile.uielements.ButtonsLayout
import com.velvoza.mobile.ux.PlaybackActivity
import com.siemens.siveillancevms.R
import listeners.OnEventTimeClickListener
import markerevents.InternalEventMode
import app.navigation.FragmentNavigator
import app.userinfo.DateTimePickerFragment.PickerMode
import app.userinfo.DateTimePickerFragment.RangeRestriction

class BookmarkEditTimesActivity : PlaybackActivity(), ButtonsLayout.OnButtonClickListener,
    OnEventTimeClickListener {
    /**
     * Local copies of the three times: they are filled from the intent, refreshed by
     * saveInternalEventTimes and written back to the timeline by restoreInternalEventTimes.
     */
    private var startTime = 0L
    private var eventTime = 0L
    private var endTime = 0L
    private var savedInternalMode: InternalEventMode? = null
    private lateinit var buttonsLayout: BookmarkTimesButtonsLayout

    /**
     * saveInternalEventTimes sets this directly in showNoLiveData, while restoreInternalMode reads
     * it inside runOnUiThread, so the flag can be touched from different threads.
     */
    @Volatile
    private var internalModeSaved = false

    private fun clearEditState() {
        timeline.clearSelectedTime()
        buttonsLayout.clearSelection()
    }

    /**
     * Acts only after a save. The times go back before the mode is re-entered, and the flag is
     * cleared first so that a second resume does nothing.
     */
    private fun restoreInternalMode() {
        if (internalModeSaved && timeline != null) {
            savedInternalMode?.let { mode ->
                restoreInternalEventTimes()
                internalModeSaved = false
                savedInternalMode = null
                timeline.enterInternalMode(mode)
            }
        }
    }

    /**
     * Undoes what seekToTime and selectTimeId set up: it removes the fill, unlocks the timeline,
     * drops the selection and shows the marker again.
     */
    private fun cancelEdit() {
        if (timeline != null) {
            timeline.drawFillColorInsideInternalEventEdit = false
        }
        if (timeline != null) {
            timeline.enterInternalMode(InternalEventMode.UNLOCKED)
        }
        clearEditState()
        setMarkerVisible(true)
    }

    private fun lockTimeline() {
        timeline.setInternalModeEnabled(true)
        buttonsLayout.clearSelection()
    }

    /**
     * Gives null when no time is selected, and showDatePicker passes that null straight on.
     */
    private fun getSelectedTimeType(): PickerMode? {
        return when (timeline.selectedTimeId) {
            "EventStartTime" -> PickerMode.START_TIME
            "EventEndTime" -> PickerMode.END_TIME
            "EventInnerTime" -> PickerMode.EVENT_TIME
            else -> null
        }
    }

    private fun getSelectedTimeRestriction(): RangeRestriction? {
        return when (timeline.selectedTimeId) {
            "EventStartTime" -> RangeRestriction.ALLOW_ONLY_BEFORE_MAX_TIME
            "EventEndTime" -> RangeRestriction.ALLOW_ONLY_AFTER_MIN_TIME
            "EventInnerTime" -> RangeRestriction.ALLOW_ONLY_BETWEEN_MIN_AND_MAX_TIME
            else -> null
        }
    }

    /**
     * Index 0 is start, 1 is inner and 2 is end, matching the selectedIndex values set in
     * selectTimeId. Null or any other index yields null, and selectTimeId treats that as a cancel.
     */
    private fun timeIdForIndex(index: Int?): String? {
        return when (index) {
            0 -> "EventStartTime"
            1 -> "EventInnerTime"
            2 -> "EventEndTime"
            else -> null
        }
    }

    private fun selectTimeId(timeId: String?) {
        if (timeline != null) {
            // Only a new, non-null id is locked. Tapping the already selected time, or passing
            // null, toggles edit mode off through cancelEdit.
            if (timeId != null && timeId != timeline.selectedTimeId) {
                when (timeId) {
                    "EventStartTime" -> {
                        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_BEFORE_EVENT_INNER_TIME)
                        timeline.lockEventStartTime()
                        buttonsLayout.selectedIndex = 0
                    }

                    "EventEndTime" -> {
                        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_AFTER_EVENT_INNER_TIME)
                        timeline.lockEventEndTime()
                        buttonsLayout.selectedIndex = 2
                    }

                    "EventInnerTime" -> {
                        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME)
                        timeline.lockEventInnerTime()
                        buttonsLayout.selectedIndex = 1
                    }
                }
                // The seek happens after the lock so it lands on the newly selected time. If the
                // timeline reports no selected time, playback does not move.
                timeline.getSelectedTime()?.let { seekToTime(it.toLong()) }
            } else {
                // Selecting the already selected time (or none) leaves edit mode
                cancelEdit()
            }
        }
    }

    /**
     * Hides the marker, turns on the fill inside the edited range, then moves the timeline and
     * pauses playback at timeMs.
     */
    private fun seekToTime(timeMs: Long) {
        setMarkerVisible(false)
        timeline.drawFillColorInsideInternalEventEdit = true
        timeline.jumpToTime(timeMs)
        resetPlaybackUi()
        seekAndPause(4, timeMs)
    }

    private fun saveInternalEventTimes() {
        // Saves only once until restoreInternalMode clears the flag, so repeated no-live calls
        // cannot overwrite the stored mode. A timeline value of -1 keeps the previous local value.
        if (!internalModeSaved && timeline != null) {
            savedInternalMode = timeline.getCurrentInternalMode()
            internalModeSaved = true
            if (timeline.internalEventStartTime != -1L) {
                startTime = timeline.internalEventStartTime
            }
            if (timeline.internalEventInnerTime != -1L) {
                eventTime = timeline.internalEventInnerTime
            }
            if (timeline.internalEventEndTime != -1L) {
                endTime = timeline.internalEventEndTime
            }
        }
    }

    private fun restoreInternalEventTimes() {
        timeline.setInternalEventStartTime(startTime)
        timeline.setInternalEventInnerTime(eventTime)
        timeline.setInternalEventEndTime(endTime)
    }

    private fun setupActionBar() {
        actionBar?.setTitle(getString(R.string.edit_time_frame_screen_title))
        actionBar?.setHomeAsUpIndicator(R.drawable.close_white)
    }

    override fun onButtonClick(id: Int?) {
        selectTimeId(timeIdForIndex(id))
    }

    /**
     * The times and mode are stored before the timeline is locked, so the state from before the
     * lock is what gets restored later.
     */
    override fun showNoLiveData() {
        super.showNoLiveData()
        saveInternalEventTimes()
        runOnUiThread { lockTimeline() }
    }

    override fun onSeekRequested(timeMs: Long) {
        var wrappedTime = timeMs
        // Keep the seek position inside the locked internal event range
        if (timeline.isInternalEventLocked() && timeline.internalEventLockedStartTime <= timeline.internalEventLockedEndTime) {
            // The order check above matters because coerceIn throws on a range whose start exceeds
            // its end. For a locked range of 1000..5000, a request for 7000 becomes 5000 and a
            // request for 200 becomes 1000.
            wrappedTime = timeMs.coerceIn(
                LongRange(
                    timeline.internalEventLockedStartTime,
                    timeline.internalEventLockedEndTime
                )
            )
        }
        super.onSeekRequested(wrappedTime)
    }

    override fun resumeIfLive() {
        super.resumeIfLive()
        runOnUiThread { restoreInternalMode() }
    }

    /**
     * When the timeline is locked, the picker is bounded by the locked range and uses the
     * restriction and mode of the selected time.
     */
    override fun showDatePicker() {
        if (timeline.isInternalEventLocked()) {
            FragmentNavigator.showDateTimePicker(
                this,
                seekToTimeListener,
                refreshListener,
                timeline.currentTime,
                timeline.internalEventLockedStartTime,
                timeline.internalEventLockedEndTime,
                getSelectedTimeRestriction(),
                getSelectedTimeType()
            )
        } else {
            super.showDatePicker()
        }
    }

    /**
     * The buttons layout is refreshed together with the base views.
     */
    override fun getRefreshableViews(): ArrayList<View?> {
        val views = super.getRefreshableViews()
        views.add(buttonsLayout)
        return views
    }

    /**
     * The time buttons are enabled and disabled together with the base controls.
     */
    override fun setControlsEnabled(enabled: Boolean): Boolean {
        buttonsLayout.setButtonsEnabled(enabled)
        return super.setControlsEnabled(enabled)
    }

    /**
     * While the internal event is visible, seeks caused by timeline movement are dropped.
     */
    override fun seekIfMoved(timeMs: Long) {
        if (!timeline.isInternalEventVisible()) {
            super.seekIfMoved(timeMs)
        }
    }

    override fun onEventTimeClick(timeId: String?) {
        selectTimeId(timeId)
    }

    /**
     * Any click the base class handles also ends the current time edit.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        cancelEdit()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        buttonsLayout = findViewById(R.id.bookmarkTimesLayout)
        val backgroundColor = resources?.getColor(R.color.edit_time_frame_video_background_color, null)
        if (backgroundColor != null) {
            val container = findViewById<View>(R.id.playBackLayout)
            container?.setBackgroundColor(backgroundColor)
        }
        if (screenTypeButton != null) {
            screenTypeButton.setImageDrawable(
                getDrawable(
                    R.drawable.ic_bookmark_no_background
                )
            )
        }
        // Missing extras default to 0. The times are pushed into the timeline before the scale is
        // set and before any preselection.
        intent?.let { intent ->
            startTime = intent.getLongExtra("StartTime", 0L)
            eventTime = intent.getLongExtra("EventTime", 0L)
            endTime = intent.getLongExtra("EndTime", 0L)
            restoreInternalEventTimes()
            // The scale is half of the span; for example, a start of 10000 and an end of 30000
            // give 10000.
            timeline.setTimelineScale((endTime - startTime) / 2)
            buttonsLayout.startTime = startTime
            buttonsLayout.eventTime = eventTime
            buttonsLayout.endTime = endTime
            // A value of -1 means nothing is preselected. Otherwise the matching time is locked at
            // once.
            val selectedIndex = intent.getIntExtra("SelectedIndex", -1)
            if (selectedIndex != -1) {
                selectTimeId(timeIdForIndex(selectedIndex))
            }
        }
        // If the timeline still has no internal event after the restore, the activity closes and
        // the remaining setup is skipped.
        if (!timeline.isInternalEventSet()) {
            finish()
            return
        }
        setupActionBar()
        setBookmarkFetch(false)
        pipAllowed = false
        timeline.drawEventsOutsideInternalEvents = true
        timeline.setOnEventTimeClickListener(this)
        buttonsLayout.onButtonClickListener = this
        buttonsLayout.visibility = View.VISIBLE
        overlayVisible = false
        playbackControls?.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_time_frame_menu, menu)
        return true
    }

    /**
     * Always returns true, so items other than home and save are consumed without any action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

            // The result is taken from the buttons layout, which onTimeChanged keeps current,
            // rather than from the local fields. It is returned with result code 117.
            R.id.item_save_changes -> {
                val resultIntent = Intent()
                resultIntent.putExtra("StartTime", buttonsLayout.startTime)
                resultIntent.putExtra("EventTime", buttonsLayout.eventTime)
                resultIntent.putExtra("EndTime", buttonsLayout.endTime)
                setResult(117, resultIntent)
                finish()
            }

        }
        return true
    }

    override fun onTimeChanged(timeMs: Long) {
        super.onTimeChanged(timeMs)
        // Guards against this being called before onCreate assigns buttonsLayout.
        if (::buttonsLayout.isInitialized) {
            buttonsLayout.setSelectedTime(timeMs)
        }
        timeline?.setSelectedTime(timeMs)
    }

    companion object
}
