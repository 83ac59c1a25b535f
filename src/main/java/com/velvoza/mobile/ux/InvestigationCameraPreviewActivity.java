/*
 * Plays one camera of an investigation on a timeline that is limited to the window read from
 * intent extras in onCreate. fetchSequences runs loadSequences on a background thread and hands
 * the result to the timeline on the UI thread. onPlaybackEvent passes each frame to
 * onPlaybackPosition, which pauses playback and seeks to the window's edge when a frame falls well
 * outside it. The start and end boundary flags and pendingInitialSeek are shared with the
 * PlaybackCommandHandler installed in onResume, which performs the first seek to the passed time
 * once the player sends command 55. relaunchWithPosition hands the window, time, zoom and playback
 * direction to the next camera's instance.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.siemens.siveillancevms.R;

import logging.Logger;
import core.SequenceRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.VideoFrame;
import videoevents.TimelineEvent;
import markerevents.InternalEventMode;

/**
 * Plays back a single camera of an investigation, limited to the investigation's
 * start and end time.
 */
public class InvestigationCameraPreviewActivity extends PlaybackActivity {

    private long originalEndTime;
    private long originalStartTime;
    private boolean showRecords;
    /**
     * Read from the CameraShowLivePiP extra; createLiveView builds the live picture-in-picture
     * only when it is true, and relaunchWithPosition passes it on unchanged.
     */
    private boolean showLivePiP;
    /**
     * Written on the UI thread by commands 53 and 54, which set it to startTime or endTime.
     */
    private long currentPlaybackTime = 0;

    /**
     * When true, a failed or empty sequence load puts the events error text in the centre of the
     * timeline.
     */
    protected boolean showEmptyError = true;

    /**
     * True on a first open and false after a swipe. While true, reseekToStart centres the window
     * and seekIfMoved does nothing. It is cleared once the first sequence load scrolls the
     * timeline to the window start.
     */
    protected boolean followingLive = true;

    private long startTime;

    private long endTime;
    private boolean swiped;

    /**
     * Set when an early or late frame caused a seek to that edge, so later out-of-range frames on
     * the same side do not seek again. A crossing to the opposite side shows the no-data view and
     * clears the flag instead, and every in-range frame clears both flags.
     */
    private boolean startBoundaryReached = false;
    private boolean endBoundaryReached = false;
    /**
     * True from onCreate until command 55 performs the seek to updateTime or an in-range frame
     * arrives. It starts false when updateTime lies outside the window.
     */
    private boolean pendingInitialSeek = false;
    /**
     * Value of the CameraPlayback extra, which relaunchWithPosition writes as 1, -1 or 0. Its sign
     * chooses the seek used for the pending initial seek.
     */
    private int playbackDirection = 0;
    private long updateTime = 0;
    private String timeType = "Time";

    /**
     * The listener that was active before onResume installed a PlaybackCommandHandler; commands
     * other than 53 to 55 are forwarded to it.
     */
    protected PlaybackCommandListener previousListener = null;

    /**
     * Loads the recording, motion, microphone and speaker sequences of the
     * investigation window. Returns null when the application is gone.
     */
    private List<TimelineEvent> loadSequences(final String camera, final String microphoneId, final String speakerId, final long start, long duration, final String investigationId) {
        // Events of all four sources are gathered in this one list; each source uses its own
        // TimelineEvent type.
        List<TimelineEvent> senList = new ArrayList<TimelineEvent>();
        List<SequenceRecord> sequenceRecords;
        // vApp is checked again before each request, so an application that disappears while the
        // fetch thread runs ends the load with null rather than with a partial list.
        if (vApp == null) {
            return null;
        }
        // Any request that returns null sets noRecordings, even when the other requests succeeded.
        boolean nosequences = false;

        sequenceRecords = getVApp().getSequences(camera, "Recording", null, start, duration, investigationId);

        if (sequenceRecords != null) {
            senList.addAll(toEventItems(sequenceRecords, new TimelineEvent.Type.Rectangular()));
        } else {
            nosequences = true;
        }
        if (vApp == null) {
            return null;
        }

        sequenceRecords = getVApp().getSequences(camera, "Motion", null, start, duration, investigationId);

        if (sequenceRecords != null) {
            senList.addAll(toEventItems(sequenceRecords, new TimelineEvent.Type.Lower()));
        } else {
            nosequences = true;
        }
        if (vApp == null) {
            return null;
        }
        // Audio devices are queried by their own id, with an empty type and a device kind, and are
        // skipped when the camera has no such device.
        if (microphoneId != null) {
            sequenceRecords = getVApp().getSequences(microphoneId, "", "Microphone", start, duration, investigationId);

            if (sequenceRecords != null) {
                senList.addAll(toEventItems(sequenceRecords, new TimelineEvent.Type.AudioIn()));
            } else {
                nosequences = true;
            }
        }

        if (vApp == null) {
            return null;
        }
        if (speakerId != null) {
            sequenceRecords = getVApp().getSequences(speakerId, "", "Speaker", start, duration, investigationId);

            if (sequenceRecords != null) {
                senList.addAll(toEventItems(sequenceRecords, new TimelineEvent.Type.AudioOut()));
            } else {
                nosequences = true;
            }

        }
        noRecordings = nosequences;
        return senList;
    }

    /**
     * Reopens the investigation-camera screen for the adjacent camera, passing on
     * the investigation window, the current time, zoom level and playback state.
     */
    @Override
    public void relaunchWithPosition(boolean forward) {
        // Nothing to swipe to with fewer than two cameras
        if (cameraCount < 2) {
            return;
        }

        // Index of the neighbouring camera in the swipe direction.
        int newPosition = cycleIndex(forward, cameraCurrent, cameraCount);
        animateOutImage(imageView, forward);

        // Playback stops before the next instance starts, so only one instance is playing.
        stopPlayback();

        Intent cameraIntent = new Intent(this, InvestigationCameraPreviewActivity.class);
        cameraIntent.putExtras(buildCameraBundle(true, newPosition));
        cameraIntent.putExtra("InvestigationId", investigationId);
        // The window is passed unchanged, so every camera reached by swiping shares the same
        // investigation range.
        cameraIntent.putExtra("CameraStartTime", eventStartTime);
        cameraIntent.putExtra("CameraEndTime", eventEndTime);
        cameraIntent.putExtra("CameraShowLivePiP", showLivePiP);
        // Current time for the next activity
        cameraIntent.putExtra("CameraUpdateTime", timeline.getCurrentTime());
        // Zoom level for the next activity
        cameraIntent.putExtra("TimelineZoomlevel", timeline.getTimelineScale());
        // Keep playback state
        cameraIntent.putExtra("CameraPlayback", isPlaying() ? (isPlayingForward() ? 1 : -1) : 0);
        // Item has been swiped and it's not initial load
        cameraIntent.putExtra("CameraSwiped", true);
        // The new instance reads these extras in onCreate. CameraSwiped starts it with
        // followingLive false, so it keeps the passed time instead of scrolling to the window
        // start.
        startActivityForResult(cameraIntent, 999);
        // With doNotKeepActivity set, this instance closes instead of staying under the new one.
        if (doNotKeepActivity) {
            finish();
        }
    }

    @Override
    public void onStartPlayback() {
        // The investigation id and seek time are handed to the player before the base class starts
        // playback.
        saveInvestigationState();
        super.onStartPlayback();
    }

    /**
     * The events range reported to the base class is exactly the investigation window.
     */
    @Override
    protected long getEventsEnd() {
        return eventEndTime;
    }

    @Override
    protected long getEventsStart() {
        return eventStartTime;
    }

    /**
     * Refreshes the timeline sequences for the current investigation window on a
     * background thread.
     */
    @Override
    protected synchronized void fetchSequences(boolean scroll) {
        // After one pass, fetching stays enabled only if sequencesRefreshEnabled is true. onCreate
        // sets it false, so each resume allows a single fetch, because onPause re-enables it.
        if (!sequenceFetchEnabled) {
            return;
        }
        sequenceFetchEnabled = sequencesRefreshEnabled;

        if (investigationId != null) {
            Logger.log("InvestigationCameraPreviewActivity", "Get sequences for current investigation " + investigationId + ".");
        }

        // Only one load runs at a time; the flag is cleared on the UI thread when the load
        // finishes.
        if (sequencesLoading) {
            return;
        }
        sequencesLoading = true;
        final boolean forceRefresh = scroll;

        new Thread("FetchSequences_Investigation") {
            @Override
            public void run() {
                if (forceRefresh) runOnUiThread(this::showLoading);
                String cam = videoHelper.getCameraId();
                String microphone = getMicrophoneId();
                String speaker = getSpeakerId();
                // The window length is divided by 1000 to give the duration argument; a null
                // result means the application was gone.
                videoEvents = loadSequences(cam, microphone, speaker, eventStartTime, (eventEndTime - eventStartTime) / 1000, investigationId);
                // The result is applied on the UI thread.
                runOnUiThread(() -> this.onSequencesLoaded(forceRefresh));
            }

            private void showLoading() {
                setLoadingVisible(true);
            }

            private void scrollToStart() {
                timeline.scrollToTime(eventStartTime, false, true);
                followingLive = false;
            }

            private void onSequencesLoaded(boolean hideLoading) {
                sequencesLoading = false;
                // The loading indicator stays up while bookmarks are still loading.
                if (hideLoading && !bookmarksLoading) {
                    setLoadingVisible(false);
                }

                // scroll to the start only the first time when the page opens
                boolean scrollToStart = followingLive && !eventsLoaded;

                // A failed or empty load scrolls to the start at once; it does not set
                // eventsLoaded.
                if ((videoEvents == null) || videoEvents.isEmpty()) {
                    if (showEmptyError) {
                        timeline.setCenterTimelineText(getString(R.string.error_text_events));
                    }

                    if (scrollToStart) {
                        timeline.scrollToTime(eventStartTime, false, true);
                        followingLive = false;
                    }
                } else {
                    timeline.setVideoEvents(videoEvents);
                    if (!videoEvents.isEmpty()) {
                        markerView.setVisibility(View.VISIBLE);
                    }

                    if (scrollToStart) {
                        // After a non-empty first load the scroll waits 1000 ms. The Handler is
                        // created on the UI thread, so the scroll runs there.
                        new Handler().postDelayed(this::scrollToStart, 1000);
                    }

                    // eventsLoaded stops later loads from scrolling again. The warning shows when
                    // any request failed or noEvents is set.
                    eventsLoaded = true;
                    setWarningVisible(noRecordings || noEvents);
                }
            }
        }.start();
    }

    /**
     * Middle of the window; for example, a start of 1000 and an end of 5000 give 3000.
     */
    protected long getMidTime() {
        return (eventStartTime + eventEndTime) / 2;
    }

    /**
     * Keeps playback inside the investigation window: frames before the start or
     * after the end stop playback and move the timeline to the nearest boundary.
     */
    public void onPlaybackPosition(final VideoFrame frame) {
        // The base class handles every frame first, including those the checks below reject.
        super.onPlaybackEvent(frame);

        // Frames without an image are ignored and leave the boundary flags unchanged.
        if (frame == null || frame.getImage() == null || frame.getImageSize() < 1)
            return;

        // For a window of 10000 to 20000, a frame at 7000 is 3000 early and is ignored. A frame at
        // 5000 is 5000 early: if the end flag is set, the no-data view is shown and that flag is
        // cleared; otherwise the first such frame scrolls the timeline, seeks with mode 5 and sets
        // the start flag.
        if (frame.getTime() < eventStartTime) {

            // Ignore small overshoots of the boundary
            if (Math.abs(frame.getTime() - eventStartTime) < 4000L) {
                return;
            }

            if (endBoundaryReached) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showNoData(false);
                    }
                });
                endBoundaryReached = false;
            } else {

                if (!startBoundaryReached) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            timeline.scrollToTime(eventStartTime, false);
                            updateTimeLabel();
                        }
                    });
                    seekTo(5, eventStartTime);
                    startBoundaryReached = true;
                }
            }

            // Playback pauses on every frame beyond the tolerance, whether or not a seek was
            // issued.
            playAtSpeed(0.0);
            resetPlaybackUi();

            return;
        } else if (frame.getTime() > eventEndTime) {

            // Ignore small overshoots of the boundary
            if (Math.abs(frame.getTime() - eventEndTime) < 4000L) {
                return;
            }

            // Mirror of the start case, using the end time and seek mode 6.
            if (startBoundaryReached) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showNoData(false);
                    }
                });
                startBoundaryReached = false;
            } else if (!endBoundaryReached) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        timeline.scrollToTime(eventEndTime, false);
                        updateTimeLabel();
                    }
                });
                seekTo(6, eventEndTime);
                endBoundaryReached = true;
            }

            playAtSpeed(0.0);
            resetPlaybackUi();

            return;
        }
        // An in-range frame clears both flags, so the next crossing seeks again, and it cancels
        // any pending initial seek.
        startBoundaryReached = false;
        endBoundaryReached = false;
        pendingInitialSeek = false;
    }

    /**
     * Restricts the timeline to the window; does nothing while the timeline is null.
     */
    protected void applyEventRange() {
        if (timeline != null) {
            timeline.setInternalEventStartTime(eventStartTime);
            timeline.setInternalEventEndTime(eventEndTime);
            timeline.startInternalMode(null, InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME);
        }
    }

    /**
     * Uses the zoom passed by a swipe; a value of 0 counts as none and gives half the window, for
     * example 300000 for a window of 0 to 600000.
     */
    protected void applyTimelineZoom() {
        if (timeline != null) {
            long level = getIntent().getLongExtra("TimelineZoomlevel", 0);
            if (level != 0) {
                timeline.setTimelineScale(level);
            } else {
                timeline.setTimelineScale((eventEndTime - eventStartTime) / 2);
            }
        }
    }

    /**
     * Passes the investigation id and the current seek time to the camera's
     * playback parameters.
     */
    protected void saveInvestigationState() {
        HashMap<String, String> map = new HashMap<String, String>();
        // A missing investigation id is sent as an empty string.
        map.put("InvestigationId", investigationId == null ? "" : investigationId);
        map.put("ForcePlaybackFromExport", "Yes");
        // The current seekTime, as a decimal string.
        map.put("Time", Long.toString(seekTime));
        videoHelper.setExtraParams(map);
    }

    @Override
    protected void createLiveView(int cameras, int cols, int rows) {
        // The live view is built only when the live picture-in-picture was requested.
        if (showLivePiP) super.createLiveView(cameras, cols, rows);
    }

    /**
     * Forwards the frame information to the zoom of the image and enforces the investigation range.
     */
    @Override
    public void onPlaybackEvent(VideoFrame frame) {
        // Frame info goes to the zoom before the range check.
        imageView.getZoomHelper().setZoomState(frame.getInfo());
        onPlaybackPosition(frame);
    }

    @Override
    protected void reseekToStart() {
        // While following live, the timeline is centred on the window instead of taking the
        // base-class reseek.
        if (followingLive) {
            timeline.scrollToTime(getMidTime(), false);
        } else {
            super.reseekToStart();
        }
    }

    @Override
    protected void seekIfMoved(long seekTime) {
        // Seeking on timeline movement is suppressed while following live.
        if (!followingLive) {
            super.seekIfMoved(seekTime);
        }
    }

    @Override
    public boolean handleBack() {
        // A ready audio player is given the current video and investigation, and the back press is
        // consumed; otherwise false is returned.
        if ((audioPlayer != null) && audioPlayer.isReady()) {
            audioPlayer.playVideo(videoHelper.getVideoId(), investigationId);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        // These extras are written by relaunchWithPosition or by the screen that opened the first
        // camera; missing times read as 0.
        investigationId = data.getStringExtra("InvestigationId");
        eventStartTime = data.getLongExtra("CameraStartTime", 0L);
        eventEndTime = data.getLongExtra("CameraEndTime", 0L);
        showLivePiP = data.getBooleanExtra("CameraShowLivePiP", false);
        updateTime = data.getLongExtra("CameraUpdateTime", 0L);
        playbackDirection = data.getIntExtra("CameraPlayback", 0);

        // A non-empty window with a nonzero direction picks TimeOrBefore for backward and
        // TimeOrAfter for forward; all other cases use Time.
        boolean rangeMode = eventStartTime != eventEndTime;
        boolean stepMode = playbackDirection != 0;

        if (rangeMode && stepMode) {
            if (playbackDirection < 0) {
                timeType = "TimeOrBefore";
            } else {
                timeType = "TimeOrAfter";
            }
        } else {
            timeType = "Time";
        }

        swiped = data.getBooleanExtra("CameraSwiped", false);
        // The first open follows live; a swipe keeps the time it was given.
        followingLive = !swiped;
        pendingInitialSeek = true;

        screenTypeButton.setImageDrawable(getDrawable(R.drawable.ic_screen_investigate));
        // The same extras are copied a second time into startTime and endTime, which commands 53
        // and 54 use.
        startTime = originalStartTime = data.getLongExtra("CameraStartTime", 0L);
        endTime = originalEndTime = data.getLongExtra("CameraEndTime", 0L);

        showRecords = data.getBooleanExtra("CameraShowRecords", false);
        menuId = R.menu.menu_investigation;
        pipAllowed = false;

        // An update time outside the investigation window restarts at its beginning
        if ((updateTime < eventStartTime) || (updateTime > eventEndTime)) {
            // For a window of 10000 to 20000 and no update time (0), playback restarts at 10000.
            // With pendingInitialSeek false, command 55 then takes the no-data branch.
            updateTime = eventStartTime;
            seekTime = eventStartTime;
            timeType = "TimeOrAfter";
            playbackDirection = 0;
            pendingInitialSeek = false;
        }

        // Both calls read eventStartTime and eventEndTime, so they must come after the extras are
        // read.
        applyEventRange();
        applyTimelineZoom();

        investigationMode = true;
        // Together with fetchSequences, this limits sequence loading to once per resume.
        sequencesRefreshEnabled = false;
        bookmarksRefreshEnabled = false;
        uiHandler.sendEmptyMessage(2);

        //Show playback buttons
        View playbackButtons = findViewById(R.id.playbackButtons);
        playbackButtons.setVisibility(View.VISIBLE);

        seekEnabled = false;

        setBookmarkFetch(false);
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables one sequence fetch for the next resume.
        previousListener = null;
        sequenceFetchEnabled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playbackListener != null) {
            // The listener active before this resume is kept so the new handler can forward
            // commands to it.
            previousListener = playbackListener;
        }

        playbackListener = new PlaybackCommandHandler();
    }

    /**
     * Bridges playback-command callbacks from the embedded player back into the activity state.
     */
    protected class PlaybackCommandHandler implements PlaybackCommandListener {

        @Override
        public void onCommand(int command) {
            switch (command) {
                // Clears waitingForData and records startTime; the playback UI resets only when
                // playing backward.
                case 53:
                    waitingForData = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            currentPlaybackTime = startTime;
                        }
                    });
                    if (!playingForward) {
                        resetPlaybackUi();
                    }
                    break;
                // Clears waitingForData and records endTime; the playback UI resets only when
                // playing forward.
                case 54:
                    waitingForData = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            currentPlaybackTime = endTime;
                        }
                    });
                    if (playingForward) {
                        resetPlaybackUi();
                    }
                    break;
                case 55:
                    // The first time, this seeks to updateTime using the mode for the passed
                    // direction and sets the matching boundary flag, as a boundary seek would.
                    // Later, it clears the timeline and image, shows the no-data view and waits
                    // for data.
                    if (pendingInitialSeek) {
                        if (playbackDirection > 0) {
                            endBoundaryReached = true;
                            seekTo(6, updateTime);
                        } else if (playbackDirection < 0) {
                            startBoundaryReached = true;
                            seekTo(5, updateTime);
                        } else {
                            seekTo(4, updateTime);
                        }
                        pendingInitialSeek = false;
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                timeline.reset();
                                imageView.setImageResource(android.R.color.transparent);
                                showNoData(true);
                                waitingForData = true;
                            }
                        });
                    }

                    resetPlaybackUi();
                    break;
                default:
                    // Other commands go to the listener that was active before onResume.
                    if (previousListener != null) {
                        previousListener.onCommand(command);
                    }
                    resetPlaybackUi();
                    break;
            }
        }
    }

}
