/*
 * Plays back a camera's recorded video limited to the time range of one bookmark. onCreate reads
 * the bookmark id, start time and a saved playing speed from the intent, then onStart fetches the
 * bookmark on a background thread and applies it on the UI thread. Until applyBookmark sets
 * loaded, the timeline, video, label, control and reporting overrides do nothing, so base-class
 * callbacks that arrive earlier are dropped. After loading, selected times are kept inside the
 * bookmark's range and the timeline shows one flag marker at the bookmark's time. A
 * PlaybackListener, set on each resume, handles some playback commands itself and passes the rest
 * to previousListener.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import app.bookmarks.Bookmark
import app.bookmarks.BookmarkRepository
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity
import com.siemens.siveillancevms.R
import marker.MarkerEvent
import marker.MarkerStyle

class BookmarkCameraPreviewActivity : InvestigationCameraPreviewActivity() {

    /**
     * Set only in applyBookmark, so any read before loaded is true would throw; the loaded guards
     * keep the overrides from touching it early.
     */
    private lateinit var bookmarkItem: Bookmark
    private var bookmarkId: String? = null
    private var loaded = false
    /**
     * A nonzero speed is applied once, on the first command 1, and then reset to 0.0 so later
     * commands do not apply it again.
     */
    private var playingState = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        bookmarkId = intent?.getStringExtra("BookmarkId")

        // Without an id there is nothing to load, so the activity closes right after the base
        // onCreate.
        if (bookmarkId.isNullOrEmpty()) {
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        super.onCreate(savedInstanceState)

        screenTypeButton?.setImageDrawable(getDrawable(R.drawable.ic_bookmark_no_background))
        // A missing Time extra gives 0, which clampTime later replaces with the bookmark's own
        // time.
        currentTime = intent?.getLongExtra("Time", 0L) ?: 0L
        playingState = intent?.getDoubleExtra("PlayingState", 0.0) ?: 0.0
        playbackOnly = true
        showLiveButton = false
        showSearchButton = false
        // The screen opens at the passed time, as a swiped launch does, not at the start of the range
        followingLive = false
    }

    override fun onResume() {
        super.onResume()
        // A new listener is made on every resume.
        playbackListener = PlaybackListener()
    }

    override fun onStart() {
        // The fetch runs asynchronously, so the bookmark is applied later on the UI thread, not
        // before super.onStart.
        loadBookmark()
        super.onStart()
    }

    override fun onTimeSelected(timeStampInMillis: Long) {
        // Keep the selected time inside the bookmark's range
        val utcTime = if (rangeStart <= rangeEnd) timeStampInMillis.coerceIn(rangeStart..rangeEnd) else timeStampInMillis
        super.onTimeSelected(utcTime)
    }

    override fun updateTimeline(updateDiff: Boolean) {
        if (loaded) {
            super.updateTimeline(updateDiff)
        }
    }

    override fun onTimelineScrolled() {
        super.onTimelineScrolled()
        runOnUiThread { this.updateTimeLabel() }
    }

    override fun refreshVideo() {
        if (loaded) {
            super.refreshVideo()
        }
    }

    override fun reloadTimeline(play: Boolean) {
        // Also skipped while suspended; the marker is set again after every reload.
        if (loaded && !isSuspended) {
            super.reloadTimeline(play)
            setTimelineMarkers()
        }
    }

    override fun updateTimeLabel() {
        if (loaded) {
            super.updateTimeLabel()
        }
    }

    override fun updateControls() {
        if (loaded) {
            super.updateControls()
        }
    }

    override fun reportPlaybackState() {
        if (loaded) {
            val properties = HashMap<String, String>()
            properties["Time"] = currentTime.toString()
            properties["TimeRangeBegin"] = bookmarkItem.startTime.toString()
            properties["TimeRangeEnd"] = bookmarkItem.endTime.toString()

            // The player receives the current time and the bookmark range as strings.
            videoHelper?.setExtraParams(properties)
        }
    }

    // Falls back to the bookmark's time when the current time lies outside the bookmark
    private fun clampTime() {
        // Example: with start 1000, end 5000 and bookmark time 3000, a current time of 0 or 7000
        // becomes 3000, while 2000 is kept.
        if (currentTime == 0L || currentTime < bookmarkItem.startTime || currentTime > bookmarkItem.endTime) {
            currentTime = bookmarkItem.time
        }
    }

    /**
     * Each call starts a new thread.
     */
    private fun loadBookmark() = Thread(Runnable(this::fetchBookmarkItem)).start()

    private fun fetchBookmarkItem() {
        val repository: BookmarkRepository? = bookmarkRepository
        // A missing repository and an unknown id both yield null, which closes the screen.
        val bookmarkItem: Bookmark? = repository?.findBookmark(bookmarkId)
        runOnUiThread(Runnable { applyBookmark(bookmarkItem) })
    }

    private fun applyBookmark(item: Bookmark?) {
        if (item == null) {
            setResult(113)
            finish()
            return
        }

        bookmarkItem = item
        actionBar?.setTitle(bookmarkItem.name)
        rangeStart = bookmarkItem.startTime
        rangeEnd = bookmarkItem.endTime
        // Set before the calls below, because the overrides they reach are guarded by this flag.
        loaded = true

        initPlayback()
        updateTimeLabel()
        updateControls()
        // Clamped before scrolling, so the timeline moves to a time inside the bookmark.
        clampTime()

        timeline?.scrollToTime(currentTime, false)
        refreshVideo()
        setControlsEnabled(true)
    }

    private fun setTimelineMarkers() {
        timeline?.setMarkerEvents(listOf<MarkerEvent>(
                MarkerEvent(
                        bookmarkId,
                        bookmarkItem.time,
                        MarkerStyle.Flag.Default()
                )
        ))
    }

    inner class PlaybackListener : AbstractVideoActivity.PlaybackCommandListener {
        override fun onCommand(command: Int) {
            when (command) {
                // Commands 55 and 56 both reset the timeline on the UI thread and are then
                // forwarded.
                55 -> {
                    runOnUiThread(::resetTimelineView)
                    previousListener?.onCommand(55)
                }

                56 -> {
                    runOnUiThread(::resetTimelinePosition)
                    previousListener?.onCommand(56)
                }

                // Not forwarded: playback stops and seeks to the current time.
                57 -> {
                    stopPlayback()
                    seekTo(4, currentTime)
                }

                1 -> {
                    previousListener?.onCommand(1)

                    // Runs after forwarding, so the saved speed takes effect after the previous
                    // listener has handled command 1.
                    if (playingState != 0.0) {
                        playAtSpeed(playingState)
                        playingState = 0.0
                        runOnUiThread(::onPlaybackStopped)
                    }
                }

                else -> previousListener?.onCommand(command)
            }
        }

        private fun onPlaybackStopped() {
            setPlaying(false)

            // Updates whichever play/pause button is in use.
            if (useSecondaryControls) secondaryPlayPauseButton.setImageResource(R.drawable.ic_pauseplay_selector_playback)
            else playPauseButton.setImageResource(R.drawable.ic_pauseplay_selector_playback)
        }

        private fun resetTimelineView() {
            timeline?.reset()
        }

        private fun resetTimelinePosition() {
            timeline?.reset()
        }
    }
}
