/*
 * Drives the playback screen of one camera around a few pieces of shared state: seekTime (the time
 * last asked for), currentTime (the time shown) and playbackParams (the parameters a reopened
 * stream starts with). onCreate picks the start time and then builds the timeline, the button bar
 * and the audio icon, in that order, since the audio icon is looked up inside the inflated bar.
 * startVideo then opens the stream through onStartPlayback. Each frame goes through onFrame, which
 * updates currentTime, moves the timeline and turns newly raised header flags into commands that
 * dispatchCommand hands to the active listener. User gestures end in seekTo and playAtSpeed, which
 * send server commands on short-lived threads, while fetchSequences and fetchBookmarks load the
 * timeline's contents in the background and apply them on the UI thread.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.PlaybackAudioIcon;
import com.velvoza.mobile.bookmark.activity.AddBookmarkActivity;
import com.velvoza.mobile.timeline.base.PinchVideoTimeline;
import com.velvoza.mobile.timeline.marker.MarkerView;
import com.velvoza.mobile.video.CameraVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.audio.AudioErrorListener;
import app.audio.AudioSourceItem;
import app.audio.AudioStatusProvider;
import app.audio.ExoAudioPlayer;
import app.bookmarks.Bookmark;
import app.model.RelatedCamera;
import app.model.VideoFrame;
import app.navigation.FragmentNavigator;
import app.ui.ViewUtils;
import app.userinfo.DateTimePickerFragment;
import core.SequenceRecord;
import listeners.TimelineGestureCallback;
import logging.Logger;
import marker.MarkerEvent;
import marker.MarkerStyle;
import videoevents.TimelineEvent;

/**
 * Plays back the recordings of one camera. Frames arrive through the video helper (a playback
 * stream) and are shown in the image view by AbstractVideoActivity. The timeline below the video
 * shows the recordings and motion sequences around the current time and the bookmarks; dragging
 * or pinching it moves and zooms it, and where a drag comes to rest playback seeks to. Playback
 * plays forward or backward, pauses and changes speed through the server's playback commands.
 * <p>
 * Frame header flags become playback commands for the active {@link PlaybackCommandListener}:
 * 1 the stream answered, 3 the stream request failed, 53 the start of the recordings was reached,
 * 54 their end was reached, 55 there is no video at the requested time, 56 the data ended, 57 the
 * stream was interrupted. Subclasses install their own listener in onResume and pass the codes
 * they do not handle to the one that was active before.
 * <p>
 * Started from the live view (FullScreenActivity) with a "MESSENGER" extra, it reports the camera
 * position back with message 100 and result 100 when the user returns to live.
 * <p>
 * When the camera has a microphone or speaker, the audio icon plays the recorded audio that goes
 * with the video shown.
 */
public class PlaybackActivity extends AbstractVideoActivity implements AudioStatusProvider, AudioErrorListener {

    private static final String TAG = PlaybackActivity.class.getSimpleName();

    /**
     * Seek modes of seekTo, indexed by mode: 4 is the exact time, 5 the nearest frame at or
     * before it, 6 the nearest frame at or after it.
     */
    private static final String[] SEEK_TYPES = {null, null, null, null, "Time", "TimeOrBefore", "TimeOrAfter"};

    /**
     * Speeds the speed button cycles through, in multiples of normal speed; speedIndex starts at
     * 1, so the first play runs at 1.0, and after 8.0 the next press wraps back to 0.5.
     */
    private static final double[] SPEEDS = {0.5, 1.0, 2.0, 4.0, 8.0};

    /**
     * Frame header flags that end or interrupt playback, and the command each becomes.
     */
    private static final int[][] FLAG_COMMANDS = {
            {0x0040, 53}, {0x0010, 54}, {0x0020, 55}, {0x0200, 56}, {0x0100, 57}
    };

    /**
     * While true (the default), a screen opened without a start time starts at the live edge, 10 s
     * before the present, where the latest recording is. The alarm details clear it before opening
     * playback at the alarm time; each screen sets it back once read.
     */
    public static boolean useLiveStart = true;

    /**
     * Views are looked up in onCreate and stay null when the layout lacks them, which is why every
     * use below checks for null.
     */
    protected PinchVideoTimeline timeline = null;
    protected MarkerView markerView = null;
    protected View overlayView = null;
    protected View playbackControls = null;
    protected View playbackButtonsView = null;
    /**
     * Clicks on it are handled the same way as the live button in onClick.
     */
    protected ImageView screenTypeButton = null;
    protected ImageView playPauseButton = null;
    protected ImageView secondaryPlayPauseButton = null;
    /**
     * While true, the reverse (secondary) button carries the pause state.
     */
    protected boolean useSecondaryControls = false;
    /**
     * Shows the selected speed as written by updateControls, e.g. "2x" or "0.5x".
     */
    private TextView speedButton = null;
    private View loadingView = null;
    private View warningView = null;
    /**
     * Holds the picture-in-picture live view, which createLiveView adds at most once.
     */
    private ViewGroup livePipContainer = null;
    /**
     * Found inside the button bar by setupAudio; when it is null, no audio player is made.
     */
    private PlaybackAudioIcon audioIcon = null;
    /**
     * Created once by createLiveView; onResume starts its stream for this camera and onPause
     * releases it.
     */
    private CameraVideoView liveView = null;

    /**
     * The time playback was last asked to show, in milliseconds.
     */
    protected long seekTime = 0;
    /**
     * The time of the frame shown, in milliseconds.
     */
    protected long currentTime = 0;
    /**
     * Bounds of the range given by rangeStart and rangeEnd, copied here by initPlayback when that
     * range is valid.
     */
    protected long eventStartTime = 0;
    protected long eventEndTime = 0;
    /**
     * A range the selected time is kept in; rangeStart > rangeEnd means none.
     */
    protected long rangeStart = 0;
    protected long rangeEnd = Long.MAX_VALUE;
    /**
     * Passed to the sequence queries and to the audio player along with the video id; null unless
     * set.
     */
    protected String investigationId = null;

    protected boolean investigationMode = false;
    /**
     * When false, createLiveView adds no picture-in-picture live view.
     */
    protected boolean pipAllowed = true;
    /**
     * When false, a drag that comes to rest on the timeline does not seek.
     */
    protected boolean seekEnabled = true;
    protected boolean overlayVisible = true;
    protected boolean controlsHidden = false;
    /**
     * Hides the live button and makes both the live button and the screen type button do nothing.
     */
    protected boolean playbackOnly = false;
    protected boolean showLiveButton = true;
    protected boolean showSearchButton = true;

    /**
     * Set whenever a seek, a stream start or a missing-video command expects new frames; the next
     * frame with an image clears it and hides the no-data message through resumeIfLive.
     */
    protected volatile boolean waitingForData = false;
    protected volatile boolean playingForward = true;
    private volatile boolean playing = false;
    /**
     * The signed speed last asked for, 0.0 while paused or stopped; onTimeSelected reads it so
     * playback goes on at the same speed after a seek.
     */
    private volatile double currentSpeed = 0.0;
    /**
     * Index into SPEEDS of the speed the buttons apply; the sign for the direction is added where
     * it is used.
     */
    private int speedIndex = 1;
    /**
     * The time playback was paused at by the user; null until then.
     */
    private Long pausedAt = null;
    /**
     * Time of the last seek made by seekIfMoved; -1 until the first one, so the first drag always
     * seeks.
     */
    private long lastSeekRequest = -1;
    /**
     * While the user holds the timeline, and for a moment after (a fling keeps it moving),
     * playback does not move it.
     */
    private volatile boolean timelineTouched = false;
    /**
     * When the finger last left the timeline; updateTimeline leaves the timeline alone for 1.5 s
     * after it.
     */
    private volatile long timelineReleasedAt = 0;
    /**
     * Header flags of the previous frame, so that onPlaybackEvent reacts only to flags that turn
     * on, not to flags that stay set.
     */
    private int lastFlags = 0;
    /**
     * Set in onCreate; the stream's first answer (command 1) clears it and seeks once more to the
     * start time.
     */
    private boolean startSeekPending = false;

    protected List<TimelineEvent> videoEvents = null;
    /**
     * Set when a sequence query returned null; together with noEvents it decides whether the
     * warning view shows.
     */
    protected boolean noRecordings = false;
    /**
     * Set when the bookmark query returned null.
     */
    protected boolean noEvents = false;
    protected boolean eventsLoaded = false;
    /**
     * Keeps two sequence fetches from running at once and is cleared on the UI thread when the
     * results are applied; bookmarksLoading works the same way, and the loading view is hidden
     * only once both are clear.
     */
    protected volatile boolean sequencesLoading = false;
    protected volatile boolean bookmarksLoading = false;
    /**
     * When false, fetchSequences does nothing, even when reloadTimeline calls it.
     */
    protected boolean sequenceFetchEnabled = true;
    /**
     * When true, every events request from the timeline fetches again; when false, fetching
     * happens only until the first fetch has been applied.
     */
    protected boolean sequencesRefreshEnabled = true;
    protected boolean bookmarksRefreshEnabled = true;
    /**
     * Changed through setBookmarkFetch, which also clears the flags already shown when fetching is
     * turned off.
     */
    private boolean bookmarkFetchEnabled = true;
    private boolean bookmarksFetched = false;
    /**
     * The last bookmark list fetched, where onBookmarkClick looks ids up; a failed fetch keeps the
     * earlier list.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();

    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * Extra stream parameters of the next playback request, e.g. "Time".
     */
    protected HashMap<String, String> playbackParams = null;

    /**
     * Receives the commands from dispatchCommand; onResume sets it back to the default listener,
     * and a null value also falls back to the default.
     */
    protected PlaybackCommandListener playbackListener = null;

    /**
     * The live view's messenger from the "MESSENGER" extra; when it is null, returnToLive only
     * closes the screen.
     */
    private Messenger liveMessenger = null;
    /**
     * True between onPause and onResume, and read through isSuspended.
     */
    private boolean suspended = false;

    /**
     * The date picker's choice moves the timeline and playback to that time.
     */
    protected DateTimePickerFragment.SelectionListener seekToTimeListener = millis -> {
        if (timeline != null) {
            timeline.scrollToTime(millis, true);
        }
        // onTimeSelected seeks directly, without the one-second check of seekIfMoved, so picking a
        // time close to the last one still seeks.
        onTimeSelected(millis);
    };

    /**
     * When the date picker closes, the controls are enabled again and the auto-hide timer
     * restarts.
     */
    protected DateTimePickerFragment.DismissListener refreshListener = () -> {
        setControlsEnabled(true);
        resetHideTimer();
    };

    /**
     * The default handling of the playback commands.
     */
    private final PlaybackCommandListener defaultListener = command -> {
        // May run on a stream callback thread, so every view change below goes through
        // runOnUiThread, either directly or inside the helpers it calls.
        switch (command) {
            case 1:
                runOnUiThread(() -> setLoadingVisible(false));
                // Only the first answer after onCreate seeks again to seekTime; later answers only
                // hide the loading view.
                if (startSeekPending) {
                    startSeekPending = false;
                    reseekToStart();
                }
                break;
            case 3:
                showNoLiveData();
                break;
            // Reaching either end of the recordings pauses playback, with pausedAt set to the
            // current time.
            case 53:
            case 54:
                playAtSpeed(0.0);
                break;
            // Missing video or ended data shows the no-recordings message and waits for frames,
            // which hide the message again.
            case 55:
            case 56:
                showNoLiveData();
                break;
            // An interrupted stream is paused and then sought to the exact time last shown, so it
            // picks up where it stopped.
            case 57:
                stopPlayback();
                seekTo(4, currentTime);
                break;
            default:
                break;
        }
        // Every command, handled or not, redraws the buttons.
        resetPlaybackUi();
    };

    // ---------------------------------------------------------------------------------------
    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutId and menuId are set before super.onCreate, so they are already in place while it
        // runs.
        layoutId = R.layout.activity_playback;
        menuId = R.menu.menu_playback;
        super.onCreate(savedInstanceState);

        // The image view takes clicks so that a tap on the video toggles the controls in onClick.
        imageView = findViewById(R.id.imageView1);
        imageView.setVideoActivity(this);
        imageView.setOnClickListener(this);
        // contentLayout and playbackControls refer to the same view.
        contentLayout = findViewById(R.id.playbackControls);
        overlayView = findViewById(R.id.videoOverlay);
        playbackControls = findViewById(R.id.playbackControls);
        timeline = findViewById(R.id.timeline);
        markerView = findViewById(R.id.markerView);
        loadingView = findViewById(R.id.playbackLoading);
        warningView = findViewById(R.id.playbackWarning);
        screenTypeButton = findViewById(R.id.screenTypeButton);
        livePipContainer = findViewById(R.id.livePipContainer);
        if (screenTypeButton != null) {
            screenTypeButton.setOnClickListener(this);
        }

        // The helper is switched to playback mode before any stream starts.
        videoHelper.setLive(false);
        videoHelper.setProfileSuffix(VideoStreamHelper.modePlayback);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The messenger is kept only when the extra is present; without it, returning to live just
        // finishes the screen.
        if (extras != null && extras.getParcelable("MESSENGER") != null) {
            liveMessenger = extras.getParcelable("MESSENGER");
        }
        // Start time order: CameraUpdateTime (set by relaunchWithPosition), then CameraStartTime,
        // then the present, less 10 s while useLiveStart is set. For example, with neither extra
        // present and the clock at 1,000,000 ms, playback starts at 990,000.
        long start = intent.getLongExtra("CameraUpdateTime", 0L);
        if (start == 0L) {
            start = intent.getLongExtra("CameraStartTime", 0L);
        }
        if (start == 0L) {
            start = System.currentTimeMillis() - (useLiveStart ? 10000L : 0L);
        }
        // Reset right after reading, so a cleared flag affects only this one screen.
        useLiveStart = true;
        // seekTime and currentTime both start at the start time, which the first timeline scroll
        // and reseekToStart then use.
        seekTime = start;
        currentTime = start;
        startSeekPending = true;
        // The first request carries the start time too when onStart skips startVideo.
        HashMap<String, String> startParams = new HashMap<>();
        startParams.put("Time", Long.toString(start));
        videoHelper.setExtraParams(startParams);

        // setupTimeline scrolls to seekTime, so it must run after seekTime is set; setupAudio
        // looks for its icon in the bar that inflatePlaybackButtons builds, so it must run after
        // that.
        setupTimeline();
        inflatePlaybackButtons(0);
        setupAudio();
        updateTimeLabel();
        // The loading view stays until the stream's first answer or a failure hides it.
        setLoadingVisible(true);
        if (bookmarkView != null) {
            bookmarkView.setOnClickListener(v -> openAddBookmark());
        }
    }

    /**
     * Opens the bookmark form for the camera at the time played back.
     */
    private void openAddBookmark() {
        // The time stamp is currentTime, which is the time of the frame shown, or the timeline's
        // time after a drag, since onTimeChanged writes it too.
        startActivityForResult(new Intent(this, AddBookmarkActivity.class)
                .putExtra(AddBookmarkActivity.CAMERA_ID_TAG, videoHelper.getCameraId())
                .putExtra(AddBookmarkActivity.CAMERA_NAME_TAG, cameraName)
                .putExtra(AddBookmarkActivity.TIME_STAMP_TAG, currentTime), 108);
    }

    private void setupTimeline() {
        // Without a timeline, the screen plays with no dragging, seeking from the timeline or
        // bookmark flags.
        if (timeline == null) {
            return;
        }
        // A drag updates currentTime and the label on each step; only the point where it comes to
        // rest triggers a seek.
        timeline.setCurrentTimeListener(this::onTimeChanged);
        timeline.setSeekToTimeListener(this::onSeekRequested);
        timeline.setOnSwipeListener(this::onTimelineScrolled);
        // The touch state set here keeps updateTimeline from pulling the timeline away from under
        // the user's finger.
        timeline.setGestureListener(new TimelineGestureCallback() {
            @Override
            public void onTouchDown() {
                timelineTouched = true;
            }

            @Override
            public void onTouchUp() {
                timelineTouched = false;
                timelineReleasedAt = System.currentTimeMillis();
            }
        });
        // When the timeline asks for events, sequences load without the loading view and bookmarks
        // load as well, each only when refresh is on or nothing was loaded yet.
        timeline.setCurrentEventsListener(() -> {
            if (sequencesRefreshEnabled || !eventsLoaded) {
                fetchSequences(false);
            }
            if (bookmarksRefreshEnabled || !bookmarksFetched) {
                fetchBookmarks();
            }
        });
        timeline.setCanClickOnBookmarks(true);
        timeline.setOnBookmarkClickListener(this::onBookmarkClick);
        // Starts positioned at the start time, without animation.
        timeline.scrollToTime(seekTime, false);
    }

    @Override
    void startVideo() {
        // A "Time" already stored by reportPlaybackState or seekTo wins over seekTime, so a
        // restart resumes where playback was; otherwise seekTime is used.
        if (playbackParams == null) {
            playbackParams = new HashMap<>();
        }
        if (!playbackParams.containsKey("Time")) {
            playbackParams.put("Time", Long.toString(seekTime));
        }
        // The helper gets a copy, so later puts into playbackParams do not change the map it
        // holds.
        videoHelper.setExtraParams(new HashMap<>(playbackParams));
        // Runs after the subclasses' onCreate, which may turn the live view off.
        createLiveView(1, 1, 1);
        onStartPlayback();
    }

    /**
     * Starts the playback stream at seekTime; the stream parameters are set by now.
     */
    public void onStartPlayback() {
        // Resets the play state to paused, with waitingForData set until the first image arrives
        // in onFrame.
        waitingForData = true;
        playing = false;
        currentSpeed = 0.0;
        videoHelper.setStopped(false);
        runOnUiThread(() -> {
            setLoadingVisible(true);
            updateControls();
        });
        // onReady is called here only when the display size is already known.
        if (hasDisplaySize()) {
            onReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        suspended = false;
        // Each resume starts from the default listener; subclasses put their own listener in after
        // this call.
        playbackListener = defaultListener;
        // The picture-in-picture stream runs only while the screen is resumed; onPause releases
        // it.
        if (liveView != null && videoHelper != null) {
            liveView.startStream(videoHelper.getCameraId());
        }
    }

    @Override
    public void onPause() {
        // reportPlaybackState writes the current time into playbackParams, so the stream reopens
        // at that time.
        suspended = true;
        reportPlaybackState();
        // Audio that is playing is switched off through the icon, so the icon's state matches.
        if (audioIcon != null && audioIcon.getAudioState()) {
            audioIcon.setAudioState(false);
        }
        if (liveView != null) {
            liveView.releaseResources();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        reportPlaybackState();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The audio player exists only when setupAudio found audio support; it is released and
        // dropped here.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

    protected boolean isSuspended() {
        return suspended;
    }

    /**
     * Keeps the current time in the stream parameters, so a restarted stream resumes there.
     */
    protected void reportPlaybackState() {
        // For example, with currentTime 5,000,000, seekTime becomes 5,000,000 and playbackParams
        // gets "Time" = "5000000", which startVideo then uses.
        seekTime = currentTime;
        if (playbackParams == null) {
            playbackParams = new HashMap<>();
        }
        playbackParams.put("Time", Long.toString(currentTime));
    }

    /**
     * Returns true when the back press was handled here.
     */
    public boolean handleBack() {
        // Subclasses return true to consume the back press; here the press always goes on to the
        // default handling.
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stream callbacks

    @Override
    public void onRequestResult(int result) {
        // Any result other than 1 hides the loading view here, before dispatch, so it is hidden
        // whichever listener is active; for 1, the default listener hides it.
        if (result != 1) {
            runOnUiThread(() -> setLoadingVisible(false));
        }
        dispatchCommand(result);
    }

    @Override
    public void setPhase(int phase) {
        // Only phase 2 is passed on to the UI handler; other phases are ignored.
        if (phase == 2) {
            uiHandler.sendEmptyMessage(2);
        }
    }

    protected void dispatchCommand(int command) {
        // Read once into a local, so the null check and the call use the same listener.
        PlaybackCommandListener l = playbackListener;
        if (l == null) {
            l = defaultListener;
        }
        l.onCommand(command);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The base class handles the frame first; a null frame ends processing here.
        super.onFrame(frame);
        if (frame == null) {
            return;
        }
        // Only frames with image data move currentTime, the timeline and the label; the size and
        // flag steps below run for every frame that is not null.
        if (frame.getImage() != null && frame.getImageSize() > 0) {
            // A paused stream repeats its frame: the timeline follows only a time that moved, so a
            // time browsed on the timeline without a seek (the bookmark times screen) stays there.
            boolean moved = frame.getTime() != currentTime;
            currentTime = frame.getTime();
            // The first image after a seek, a start or a missing-video command clears the wait and
            // hides the loading view and the no-data message.
            if (waitingForData) {
                waitingForData = false;
                resumeIfLive();
            }
            if (moved) {
                updateTimeline(false);
            }
            runOnUiThread(this::updateTimeLabel);
        }
        onPlaybackUpdate(frame);
        onPlaybackEvent(frame);
    }

    /**
     * Called for every frame; keeps the video size.
     */
    public void onPlaybackUpdate(VideoFrame frame) {
        // A frame without frameInfo leaves the last size in place.
        if (frame != null && frame.frameInfo != null) {
            videoWidth = frame.frameInfo.getWidth();
            videoHeight = frame.frameInfo.getHeight();
        }
    }

    /**
     * Called for every frame; turns newly set header flags into playback commands.
     */
    public void onPlaybackEvent(VideoFrame frame) {
        if (frame == null || frame.frameInfo == null) {
            return;
        }
        int flags = frame.frameInfo.getFlags();
        // Only bits that are set now but were not set in the previous frame count. For example,
        // lastFlags 0x0010 and flags 0x0030 give raised 0x0020, which the table turns into command
        // 55, while the still-set 0x0010 is not dispatched again.
        int raised = flags & ~lastFlags;
        lastFlags = flags;
        // At most one command is dispatched per frame; when several flags rise together, the
        // earlier table entry wins.
        for (int[] fc : FLAG_COMMANDS) {
            if ((raised & fc[0]) == fc[0]) {
                dispatchCommand(fc[1]);
                break;
            }
        }
    }

    /**
     * True when the header flags tell that the recording is missing.
     */
    protected boolean isStreamBroken(int flags) {
        // These are the two flags that the table turns into commands 53 and 57.
        return (flags & 0x0040) == 0x0040 || (flags & 0x0100) == 0x0100;
    }

    // ---------------------------------------------------------------------------------------
    // Playback control

    public boolean isPlaying() {
        return playing;
    }

    /**
     * setPlaying(false) also zeroes currentSpeed, so onTimeSelected will not resume a stopped
     * playback.
     */
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        if (!playing) {
            currentSpeed = 0.0;
        }
    }

    public boolean isPlayingForward() {
        return playingForward;
    }

    /**
     * The time the user paused playback at, or null while playback was never paused.
     */
    protected Long getPaused() {
        return pausedAt;
    }

    /**
     * Always positive; callers add the sign for the direction.
     */
    protected double getSelectedSpeed() {
        return SPEEDS[speedIndex];
    }

    /**
     * The time of the last frame shown.
     */
    protected long getLastEventTime() {
        return currentTime;
    }

    /**
     * Plays at speed: positive forward, negative backward, 0 pauses.
     */
    protected void playAtSpeed(double speed) {
        // For example, -2.0 sets playing, sets playingForward to false and clears pausedAt, while
        // 0.0 keeps the last direction and stores currentTime in pausedAt.
        currentSpeed = speed;
        playing = speed != 0.0;
        if (speed != 0.0) {
            playingForward = speed > 0.0;
            pausedAt = null;
        } else {
            pausedAt = currentTime;
        }
        // The speed change goes through the video helper, and the buttons are redrawn on the UI
        // thread.
        videoHelper.changeSpeed(speed);
        resetPlaybackUi();
    }

    /**
     * Pauses playback through the playback command.
     */
    protected void stopPlayback() {
        // Read before the thread starts; without a stream id, only the local state changes.
        final String videoId = videoHelper.getVideoId();
        setPlaying(false);
        pausedAt = currentTime;
        if (videoId != null) {
            // The command runs on its own thread, so the caller does not wait for the server.
            new Thread(() -> getVApp().sendPlaybackCommand(videoId, 0, 0, 1, false), "Pause playback").start();
        }
        resetPlaybackUi();
    }

    /**
     * Seeks the stream to time; mode 4 is the exact time, 5 at or before it, 6 at or after it.
     */
    protected void seekTo(int mode, long time) {
        // Both times move at once, so the label and any restart use the target time even before
        // frames arrive.
        seekTime = time;
        currentTime = time;
        final String videoId = videoHelper.getVideoId();
        // Unknown or empty modes fall back to "Time"; for example, mode 5 sends "TimeOrBefore",
        // while mode 2 or 9 sends "Time".
        final String type = (mode >= 0 && mode < SEEK_TYPES.length && SEEK_TYPES[mode] != null) ? SEEK_TYPES[mode] : "Time";
        // In this case the mode is not kept: startVideo opens the stream at the exact time.
        if (videoId == null) {
            // Not started yet: the time goes with the request.
            if (playbackParams == null) {
                playbackParams = new HashMap<>();
            }
            playbackParams.put("Time", Long.toString(time));
            return;
        }
        // Set before sending, so the next image frame clears it and hides the no-data message.
        waitingForData = true;
        // The server call runs on a new thread; the play state and speed are left as they are.
        new Thread(() -> getVApp().sendCameraCommand(videoId, type, Long.toString(time)), "Seek playback").start();
    }

    protected void seekAndPause(int mode, long time) {
        // Pauses first when playing, so the stream rests at the new time.
        if (isPlaying()) {
            playAtSpeed(0.0);
        }
        seekTo(mode, time);
    }

    /**
     * Seeks back to the time the screen opened at.
     */
    protected void reseekToStart() {
        // seekTime holds the start time here unless seekTo, refreshVideo or reportPlaybackState
        // have changed it since.
        final long t = seekTime;
        runOnUiThread(() -> {
            if (timeline != null) {
                timeline.scrollToTime(t, false);
            }
            updateTimeLabel();
        });
        seekTo(4, t);
    }

    /**
     * Restarts the stream at the current time.
     */
    protected void refreshVideo() {
        // reportPlaybackState stores currentTime as "Time", which startVideo reads when the stream
        // is opened again.
        seekTime = currentTime;
        reportPlaybackState();
        stopVideoStream();
        videoHelper.setStopped(false);
        startVideo();
    }

    /**
     * Applies the range to the timeline and loads what it shows.
     */
    protected void initPlayback() {
        // A range applies only when start is at most end and the end was set, since rangeEnd
        // defaults to Long.MAX_VALUE; for example, 1,000 to 5,000 applies, while 5,000 to 1,000
        // does not.
        if (timeline != null && rangeStart <= rangeEnd && rangeEnd != Long.MAX_VALUE) {
            eventStartTime = rangeStart;
            eventEndTime = rangeEnd;
            timeline.setInternalEventStartTime(rangeStart);
            timeline.setInternalEventEndTime(rangeEnd);
        }
        // Reloads the events without seeking.
        reloadTimeline(false);
    }

    // ---------------------------------------------------------------------------------------
    // Timeline

    /**
     * The timeline moved to time (by a drag or by playback).
     */
    protected void onTimeChanged(long time) {
        // Called on every drag step; currentTime follows the timeline without seeking, and onFrame
        // overwrites it once frames with a different time arrive.
        currentTime = time;
        runOnUiThread(this::updateTimeLabel);
    }

    /**
     * A drag of the timeline came to rest at time.
     */
    protected void onSeekRequested(long time) {
        if (!seekEnabled) {
            return;
        }
        seekIfMoved(time);
    }

    /**
     * Seeks when time lies at least a second from the last requested seek.
     */
    protected void seekIfMoved(long time) {
        // For example, after a seek to 10,000, a rest at 10,800 is ignored, while one at 11,000
        // seeks.
        if (lastSeekRequest < 0 || Math.abs(time - lastSeekRequest) >= 1000) {
            lastSeekRequest = time;
            onTimeSelected(time);
        }
    }

    /**
     * Playback continues from time.
     */
    protected void onTimeSelected(long time) {
        // The speed is read before seekTo and sent again after it, so a playing stream keeps its
        // speed and direction at the new time, while a paused one stays paused.
        boolean wasPlaying = isPlaying();
        double speed = currentSpeed;
        seekTo(4, time);
        if (wasPlaying) {
            playAtSpeed(speed);
        }
        resetHideTimer();
    }

    /**
     * Called on each step of a drag of the timeline.
     */
    protected void onTimelineScrolled() {
        // Keeps the controls on screen while the timeline is being dragged.
        cancelAutoHide();
    }

    /**
     * Moves the timeline to the playback time unless the user holds it.
     */
    protected void updateTimeline(boolean updateDiff) {
        // Skipped while the timeline is held and for 1.5 s after release; for example, after a
        // release at 20,000 ms, a frame handled when the clock reads 21,000 leaves the timeline
        // alone, while one at 21,600 may move it.
        if (timelineTouched || System.currentTimeMillis() - timelineReleasedAt < 1500) {
            return;
        }
        final long t = currentTime;
        runOnUiThread(() -> {
            // Without updateDiff, the timeline scrolls only when it is at least 1 s off; for
            // example, a timeline at 10,000 stays put for a frame at 10,400.
            if (timeline != null && (updateDiff || Math.abs(timeline.getCurrentTime() - t) >= 1000)) {
                timeline.scrollToTime(t, false);
            }
        });
    }

    protected void updateTimeLabel() {
        if (markerView != null) {
            // The marker view shows currentTime, not seekTime.
            markerView.setTime(currentTime);
        }
    }

    /**
     * Reloads the sequences and bookmarks shown; play restarts playback at the current time.
     */
    protected void reloadTimeline(boolean play) {
        // Clearing the loaded flags lets the timeline's events listener fetch again even when
        // refresh is off.
        eventsLoaded = false;
        bookmarksFetched = false;
        // Passing true shows the loading view during the sequence fetch.
        fetchSequences(true);
        fetchBookmarks();
        if (play) {
            onTimeSelected(currentTime);
        }
    }

    protected long getEventsStart() {
        // The timeline's requested range, or without a timeline one hour (3,600,000 ms) on either
        // side of currentTime.
        return timeline != null ? timeline.getRequestedEventsStartTimeInMillis() : currentTime - 3600000L;
    }

    protected long getEventsEnd() {
        return timeline != null ? timeline.getRequestedEventsEndTimeInMillis() : currentTime + 3600000L;
    }

    protected String getMicrophoneId() {
        RelatedCamera microphone = getVApp().getMicrophoneForCamera(videoHelper.getCameraId());
        // Null when the camera has no microphone or the microphone has no id.
        return microphone != null && microphone.getId() != null ? microphone.getId().toString() : null;
    }

    protected String getSpeakerId() {
        RelatedCamera speaker = getVApp().getSpeakerForCamera(videoHelper.getCameraId());
        return speaker != null && speaker.getId() != null ? speaker.getId().toString() : null;
    }

    /**
     * A null list gives an empty one; each record becomes one event of the given type, with the
     * record's start and end.
     */
    protected List<TimelineEvent> toEventItems(List<SequenceRecord> records, TimelineEvent.Type type) {
        List<TimelineEvent> events = new ArrayList<>();
        if (records != null) {
            for (SequenceRecord r : records) {
                events.add(new TimelineEvent(r.getStartTime(), r.getEndTime(), type));
            }
        }
        return events;
    }

    /**
     * Loads the recording and motion sequences of the range the timeline asks for, on a
     * background thread.
     */
    protected synchronized void fetchSequences(boolean scroll) {
        // synchronized together with sequencesLoading keeps a second fetch from starting before
        // the first one's results are applied.
        if (!sequenceFetchEnabled || sequencesLoading) {
            return;
        }
        sequencesLoading = true;
        // The camera and the range are read on the calling thread, before the timeline can move
        // on.
        final String camera = videoHelper.getCameraId();
        final long start = getEventsStart();
        final long end = getEventsEnd();
        final boolean showLoading = scroll;
        new Thread("FetchSequences") {
            @Override
            public void run() {
                if (showLoading) {
                    runOnUiThread(() -> setLoadingVisible(true));
                }
                // The queries take a duration in seconds; for example, a range of 3,600,000 ms
                // gives 3600, and a reversed range gives 0.
                long duration = Math.max(0L, (end - start) / 1000);
                List<TimelineEvent> events = new ArrayList<>();
                boolean missing = false;
                // Recordings become rectangular events and motion becomes lower events; a null
                // answer from either query marks the load as failed, while the other query's
                // events still show.
                List<SequenceRecord> records = getVApp().getSequences(camera, "Recording", null, start, duration, investigationId);
                if (records != null) {
                    events.addAll(toEventItems(records, new TimelineEvent.Type.Rectangular()));
                } else {
                    missing = true;
                }
                records = getVApp().getSequences(camera, "Motion", null, start, duration, investigationId);
                if (records != null) {
                    events.addAll(toEventItems(records, new TimelineEvent.Type.Lower()));
                } else {
                    missing = true;
                }
                final boolean failed = missing;
                runOnUiThread(() -> {
                    // The results are applied on the UI thread, where the timeline listener and
                    // fetchBookmarks also read these fields.
                    sequencesLoading = false;
                    if (showLoading && !bookmarksLoading) {
                        setLoadingVisible(false);
                    }
                    noRecordings = failed;
                    videoEvents = events;
                    if (timeline != null) {
                        timeline.setVideoEvents(events);
                        // An empty list, whether from a failure or from no recordings, shows the
                        // no-recordings text in the timeline's center.
                        if (events.isEmpty()) {
                            timeline.setCenterTimelineText(getString(R.string.dlgPlayback_NoVideoRecordings));
                        }
                    }
                    // Set even after a failure, so with refresh off the timeline listener does not
                    // try again.
                    eventsLoaded = true;
                    setWarningVisible(noRecordings || noEvents);
                });
            }
        }.start();
    }

    protected void setBookmarkFetch(boolean enabled) {
        bookmarkFetchEnabled = enabled;
        // Turning fetching off also clears the flags already shown.
        if (!enabled && timeline != null) {
            timeline.setMarkerEvents(new ArrayList<>());
        }
    }

    /**
     * Loads the camera's bookmarks of the range the timeline asks for and shows them as flags.
     */
    private void fetchBookmarks() {
        // Needs bookmark viewing allowed and a repository; while a fetch is running, further calls
        // return at once.
        if (!bookmarkFetchEnabled || !bookmarkViewAllowed || bookmarksLoading || bookmarkRepository == null) {
            return;
        }
        bookmarksLoading = true;
        final String camera = videoHelper.getCameraId();
        final long start = getEventsStart();
        final long end = getEventsEnd();
        new Thread("FetchBookmarks") {
            @Override
            public void run() {
                List<Bookmark> found = bookmarkRepository.getBookmarks(camera, null, start, end, false, null, null);
                runOnUiThread(() -> {
                    bookmarksLoading = false;
                    bookmarksFetched = true;
                    // A null answer turns the warning on but keeps the old list and the flags
                    // already on the timeline.
                    if (found == null) {
                        noEvents = true;
                    } else {
                        noEvents = false;
                        bookmarks = found;
                        // Flags are drawn only if fetching is still on, since setBookmarkFetch may
                        // have turned it off during the request.
                        if (bookmarkFetchEnabled && timeline != null) {
                            List<MarkerEvent> markers = new ArrayList<>();
                            for (Bookmark b : found) {
                                markers.add(new MarkerEvent(b.getId(), b.getTime(), new MarkerStyle.Flag.Default()));
                            }
                            timeline.setMarkerEvents(markers);
                        }
                    }
                    // The loading view is hidden only once the sequence fetch is done as well.
                    if (!sequencesLoading) {
                        setLoadingVisible(false);
                    }
                    setWarningVisible(noRecordings || noEvents);
                });
            }
        }.start();
    }

    private void onBookmarkClick(String id) {
        // Ids that are not in the last fetched list are ignored; a match scrolls the timeline with
        // animation and seeks there, keeping the play state.
        if (id == null) {
            return;
        }
        for (Bookmark b : bookmarks) {
            if (id.equals(b.getId())) {
                if (timeline != null) {
                    timeline.scrollToTime(b.getTime(), true);
                }
                onTimeSelected(b.getTime());
                return;
            }
        }
    }

    protected void setMarkerVisible(boolean visible) {
        if (markerView != null) {
            markerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Audio

    /**
     * Shows the audio icon when the server sends audio and the camera has a microphone or a
     * speaker, and prepares the player for the audio of the played back video.
     */
    private void setupAudio() {
        // Depends on the bar built by inflatePlaybackButtons; without it there is no icon and no
        // audio player.
        audioIcon = playbackButtonsView != null ? playbackButtonsView.findViewById(R.id.playbackAudioIcon) : null;
        if (audioIcon == null) {
            return;
        }
        String camera = videoHelper.getCameraId();
        RelatedCamera microphone = getVApp().getMicrophoneForCamera(camera);
        RelatedCamera speaker = getVApp().getSpeakerForCamera(camera);
        // Audio needs a session that accepts incoming audio and at least one related microphone or
        // speaker; either of the two may be null.
        boolean supported = getVApp().getConnectionSession() != null
                && getVApp().getConnectionSession().supportsIncomingAudio()
                && (microphone != null || speaker != null);
        if (!supported) {
            audioIcon.setVisibility(View.GONE);
            return;
        }
        audioIcon.setVisibility(View.VISIBLE);
        audioIcon.setCallbackContext(this);
        audioIcon.setIconState(AudioIcon.IconState.ENABLED_STATE);
        // The microphone is the primary source and the speaker the secondary one; an
        // AudioSourceItem is made even for a null device.
        audioPlayer = new ExoAudioPlayer(null, this);
        audioPlayer.setPlayerControl(this);
        audioPlayer.setPrimarySource(new AudioSourceItem(microphone));
        audioPlayer.setSecondarySource(new AudioSourceItem(speaker));
    }

    /**
     * Starts the audio of the chosen source (see PlaybackAudioIcon.audioSource) for the video
     * shown.
     */
    @Override
    public boolean startAudio() {
        // Returns false when there is no player or the stream has no id yet, because the audio is
        // played for the video id.
        if (audioPlayer == null || videoHelper.getVideoId() == null) {
            return false;
        }
        // The icon's source choice picks the device, or 0 when there is no icon.
        audioPlayer.setSourceMode(audioIcon != null ? audioIcon.getAudioSource() : 0);
        audioPlayer.playVideo(videoHelper.getVideoId(), investigationId);
        return true;
    }

    /**
     * Stops the audio.
     */
    @Override
    public boolean stopAudio() {
        // Returns false when no player is ready to stop.
        if (audioPlayer != null && audioPlayer.isReady()) {
            audioPlayer.stop();
            return true;
        }
        return false;
    }

    @Override
    public void onError(String message) {
        // The message is shown when one is given, and the icon is turned off in every case; both
        // steps run on the UI thread.
        runOnUiThread(() -> {
            if (message != null) {
                ViewUtils.makeToast(this, message, Toast.LENGTH_LONG).show();
            }
            if (audioIcon != null) {
                audioIcon.setAudioState(false);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Controls

    /**
     * Fills the playback button bar.
     */
    protected void inflatePlaybackButtons(int mode) {
        // Without the bar in the layout no buttons exist, and the button fields stay null.
        ViewGroup bar = findViewById(R.id.playbackButtons);
        if (bar == null) {
            return;
        }
        // Old buttons are removed first, so calling this again does not stack bars.
        bar.removeAllViews();
        // With a parent given, inflate attaches the layout and returns the parent, so
        // playbackButtonsView is the bar itself.
        playbackButtonsView = getLayoutInflater().inflate(R.layout.playback_buttons, bar);
        bindClick(playbackButtonsView, R.id.button_play_pause);
        bindClick(playbackButtonsView, R.id.button_play_reverse);
        bindClick(playbackButtonsView, R.id.button_speed);
        bindClick(playbackButtonsView, R.id.button_date_picker);
        bindClick(playbackButtonsView, R.id.button_live);
        playPauseButton = playbackButtonsView.findViewById(R.id.button_play_pause);
        secondaryPlayPauseButton = playbackButtonsView.findViewById(R.id.button_play_reverse);
        speedButton = playbackButtonsView.findViewById(R.id.button_speed);
        View live = playbackButtonsView.findViewById(R.id.button_live);
        if (live != null) {
            // The live button shows only when it is allowed and the screen is not playback-only.
            live.setVisibility(showLiveButton && !playbackOnly ? View.VISIBLE : View.GONE);
        }
        View picker = playbackButtonsView.findViewById(R.id.button_date_picker);
        if (picker != null) {
            picker.setVisibility(showSearchButton ? View.VISIBLE : View.GONE);
        }
        // Draws the initial play state and shows the controls with a fresh hide timer.
        updateControls();
        controlsHidden = false;
        resetHideTimer();
    }

    protected void bindClick(View parent, int id) {
        // Views that are missing are skipped.
        View v = parent != null ? parent.findViewById(id) : null;
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Shows the play state on the buttons; runs on the UI thread.
     */
    protected void updateControls() {
        // When paused, both buttons show play; playing forward shows pause on the main button, and
        // playing backward shows it on the reverse button.
        boolean forward = isPlaying() && isPlayingForward();
        boolean backward = isPlaying() && !isPlayingForward();
        useSecondaryControls = backward;
        if (playPauseButton != null) {
            playPauseButton.setImageResource(forward ? R.drawable.ic_pauseplay_selector_playback : R.drawable.ic_play_selector);
        }
        if (secondaryPlayPauseButton != null) {
            secondaryPlayPauseButton.setImageResource(backward ? R.drawable.ic_pauseback_selector : R.drawable.ic_back_selector);
        }
        if (speedButton != null) {
            double s = getSelectedSpeed();
            // Whole speeds show without decimals: 2.0 becomes "2x", while 0.5 stays "0.5x".
            speedButton.setText((s == Math.rint(s) ? Integer.toString((int) s) : Double.toString(s)) + "x");
        }
    }

    protected void resetPlaybackUi() {
        // Can be called from any thread, since the update is posted to the UI thread.
        runOnUiThread(this::updateControls);
    }

    protected void updateCameraSource() {
        loadBookmarkPermissions();
    }

    /**
     * The views whose enabled state follows setControlsEnabled.
     */
    protected ArrayList<View> getRefreshableViews() {
        // Entries may be null when the layout lacks a view; setControlsEnabled skips those.
        ArrayList<View> views = new ArrayList<>();
        views.add(timeline);
        views.add(playPauseButton);
        views.add(secondaryPlayPauseButton);
        views.add(speedButton);
        if (playbackButtonsView != null) {
            views.add(playbackButtonsView.findViewById(R.id.button_date_picker));
            views.add(playbackButtonsView.findViewById(R.id.button_live));
        }
        return views;
    }

    /**
     * Enables or disables the controls; returns the state they had before.
     */
    protected boolean setControlsEnabled(boolean enabled) {
        // The timeline's state stands for all the controls, and counts as true when there is no
        // timeline.
        boolean before = timeline == null || timeline.isEnabled();
        for (View v : getRefreshableViews()) {
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
        return before;
    }

    protected void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setWarningVisible(boolean visible) {
        if (warningView != null) {
            warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the no-recordings message over the video.
     */
    protected void showNoData(boolean show) {
        if (show) {
            showMessage(getString(R.string.no_records));
        } else {
            hideErrorMessage();
        }
    }

    /**
     * There is no video at the time shown.
     */
    protected void showNoLiveData() {
        // Marks playback as waiting, so the next frame with an image removes the message through
        // resumeIfLive.
        waitingForData = true;
        runOnUiThread(() -> {
            setLoadingVisible(false);
            showNoData(true);
        });
    }

    /**
     * Video arrives again after showNoLiveData.
     */
    protected void resumeIfLive() {
        runOnUiThread(() -> {
            setLoadingVisible(false);
            showNoData(false);
        });
    }

    protected void showDatePicker() {
        // The picker opens at the timeline's time when there is a timeline; its choice goes to
        // seekToTimeListener and its dismissal to refreshListener.
        FragmentNavigator.INSTANCE.showDateTimePicker(this, seekToTimeListener, refreshListener,
                timeline != null ? timeline.getCurrentTime() : currentTime, null,
                System.currentTimeMillis(), null, null);
    }

    /**
     * Shows the live video of the camera in a small picture-in-picture view, when allowed.
     */
    protected void createLiveView(int cameras, int cols, int rows) {
        // Only one live view is ever added; later calls return here.
        if (!pipAllowed || livePipContainer == null || liveView != null) {
            return;
        }
        liveView = new CameraVideoView(this);
        livePipContainer.addView(liveView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        livePipContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the auto-hide timer.
        resetHideTimer();
        int id = v.getId();
        if (id == R.id.button_play_pause) {
            // The main button pauses only forward play; from a pause or from backward play, it
            // plays forward at the selected speed.
            if (isPlaying() && isPlayingForward()) {
                playAtSpeed(0.0);
            } else {
                playAtSpeed(getSelectedSpeed());
            }
        } else if (id == R.id.button_play_reverse) {
            if (isPlaying() && !isPlayingForward()) {
                playAtSpeed(0.0);
            } else {
                playAtSpeed(-getSelectedSpeed());
            }
        } else if (id == R.id.button_speed) {
            // For example, at index 4 (8.0) the next press gives index 0 (0.5); while playing, the
            // new speed applies at once in the current direction.
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            if (isPlaying()) {
                playAtSpeed(isPlayingForward() ? getSelectedSpeed() : -getSelectedSpeed());
            } else {
                updateControls();
            }
        } else if (id == R.id.button_date_picker) {
            showDatePicker();
        } else if (id == R.id.button_live || id == R.id.screenTypeButton) {
            // Does nothing on playback-only screens or when the live button is hidden.
            if (!playbackOnly && showLiveButton) {
                returnToLive();
            }
        } else if (id == R.id.imageView1) {
            toggleControls();
        }
    }

    /**
     * Tells the live view which camera to show and closes playback.
     */
    private void returnToLive() {
        if (liveMessenger != null) {
            try {
                // Message 100 carries cameraCurrent as arg1; if the messenger is dead, the error
                // is only logged and the screen still closes.
                liveMessenger.send(Message.obtain(null, 100, cameraCurrent, 0));
            } catch (RemoteException e) {
                Logger.warn(TAG, "Live view is gone", e);
            }
            // Result 100 is set only when the live view passed a messenger.
            setResult(100);
        }
        finish();
    }

    /**
     * The investigation item opens the creation of an investigation of the camera at the time played back.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.item_investigate) {
            startActivity(new Intent(this, CreateInvestigationActivity.class)
                    .putExtra("CameraId", videoHelper.getCameraId()).putExtra("CameraName", cameraName)
                    .putExtra("ExportSeekTime", currentTime));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens playback of the next (or previous) camera at the current time.
     */
    public void relaunchWithPosition(boolean next) {
        // With fewer than two cameras there is nothing to switch to.
        if (cameraCount < 2) {
            return;
        }
        shouldReloadOnStart = false;
        int pos = cycleIndex(next, cameraCurrent, cameraCount);
        animateOutImage(imageView, next);
        // Playback is paused before the new screen opens at the timeline's time, which that
        // screen's onCreate reads first as CameraUpdateTime.
        stopPlayback();
        Intent intent = new Intent(this, getClass());
        intent.putExtras(buildCameraBundle(true, pos));
        intent.putExtra("CameraUpdateTime", timeline != null ? timeline.getCurrentTime() : currentTime);
        // The messenger is passed on, so the new screen can still return to live.
        if (liveMessenger != null) {
            intent.putExtra("MESSENGER", liveMessenger);
        }
        startActivityForResult(intent, 999);
        // The old screen is finished only when doNotKeepActivity is set.
        if (doNotKeepActivity) {
            finish();
        }
    }

}
