/*
 * Shows one access-control door: its live door state, attributes and command buttons, and video
 * and audio from the door's related cameras. onCreate reads the door from the fragment arguments,
 * and bindViews builds the views and pushes the filtered camera list to the application. onResume
 * starts a door-state poll that fetches on worker threads and reports to uiHandler2 on the main
 * thread. Each poll message carries an id from doorStatePollId and is ignored once that id is no
 * longer current, so starting a new poll or destroying the view silences older ones. Swipes move
 * currentCameraIndex and switch the stream on a CarouselThread, while command buttons go through
 * DoorCommandClickListener to tasks that call back into refreshDoorState and showErrorDialog.
 */
package com.velvoza.mobile.ux;

import app.ui.DiagnosticOverlay;
import app.ui.ViewUtils;
import app.audio.AudioErrorListener;
import app.audio.AudioSourceItem;
import app.audio.AudioStatusProvider;
import app.audio.ExoAudioPlayer;
import app.manager.SnackbarHelperKt;
import app.model.CameraModels;
import app.model.RelatedCamera;
import app.model.VideoFrame;
import alarmfilter.FrameSink;
import logging.Logger;
import player.PlayerSurface;
import video.VideoConnection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.siemens.siveillancevms.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment for showing access control door details
 */
public class DoorDetailsFragment extends BaseVideoFragment implements View.OnLongClickListener, VideoConnection.Listener,
        AudioStatusProvider, AudioErrorListener, PlayerSurface.Callbacks.StreamListener,
        VideoOverlayView.SwipeListener {
    /**
     * Passed to startActivityForResult when the full screen view is opened; onActivityResult does
     * not compare it.
     */
    public static int FULL_SCREEN_REQUEST_CODE = 4;
    protected String itemId;
    protected String title;
    protected PushToTalkIcon pushToTalkIcon;
    /**
     * Package-private because DoorCommandClickListener assigns it and CommandRunnable dismisses
     * it; showErrorDialog also dismisses it if it is still showing.
     */
    Dialog progressDialog;
    protected RelatedCamera selectedSpeaker;
    private LinearLayout commandButtonsHolder;
    protected ConstraintLayout constraintLayout;
    private boolean pushToTalkActive = false;
    private VideoOverlayView videoOverlayView;
    private FrameLayout videoViewHolder;
    private LinearLayout audioIconHolder;
    private TextView liveStatusText;
    private TextView updateTimeText;
    private TextView cameraNameText;
    private TextView accessControlSystemText;
    private TextView categoriesText;
    /**
     * The three lists are read from the arguments in onCreate; only cameras is filtered, so it is
     * non-null whenever arguments were supplied.
     */
    private ArrayList<RelatedCamera> categories;
    protected ArrayList<RelatedCamera> cameras;
    private ArrayList<RelatedCamera> commands;
    private String itemName;
    private String doorType;
    private int accessControlSystemsCount;
    /**
     * Read directly by the command tasks: the system name goes into the error message, and eventId
     * goes into the device profile request.
     */
    String accessControlSystemName;
    String eventId;
    protected String accessControlSystemId;
    private LinearLayout liveCameraNameHolder;
    private AudioIcon audioIcon = null;
    private RelatedCamera liveCamera = null;
    private CarouselThread carouselThread;
    private int carouselIndex = 0;
    private DotsIndicatorView dotsIndicator;
    /**
     * With the check nbrRetries <= MAX_RETRY_COUNT, failed fetches that draw the counts 0 through
     * 5 each retry, so one poll makes at most seven fetches before it gives up.
     */
    private final int MAX_RETRY_COUNT = 5;
    /**
     * Also serves as the delay between door-state polls and between their retries, not only as a
     * carousel interval.
     */
    private final int CAROUSEL_TIMEOUT_MS = 2000;
    private final String RULE_COMMAND_TYPE = "RuleCommand";
    private final String ACCESS_CONTROL_LABEL_KEY = "AccessControlCommandLabel";
    private DiagnosticOverlay videoOverlayController = null;
    private String updatedOnFormat = null;
    /**
     * Counts consecutive failed door-state fetches; it is reset to 0 by any fetch that returns
     * data.
     */
    private final AtomicInteger refreshRetryCount = new AtomicInteger(0);
    /**
     * Generation counter for the door-state poll: every refreshDoorState call and onDestroyView
     * increment it, and handler messages tagged with an older value are dropped.
     */
    private final AtomicInteger doorStatePollId = new AtomicInteger(0);

    /**
     * Handler for dealing with messages resulted from network communication / UI events
     */
    protected Handler uiHandler2 = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the view updates below are safe even though the door-state
        // messages are posted from worker threads.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Stops the current stream before onStreamReady, so the stream restarts rather
                // than overlapping the old one.
                case 1000:
                    videoController.stopStream();
                    onStreamReady();
                    break;
                case 1003:
                    // Rebuilds the direct-streaming player only when the session exists and both
                    // the app setting and the session allow direct streaming, then restarts the
                    // door poll and the video.
                    if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                            (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                        createVideoPlayer();
                    }
                    refreshDoorState(false);
                    restartVideo();
                    onReady();
                    break;
                case 101:
                    // arg1 carries the camera index that switchToCamera reopens.
                    Logger.log("RECEIVE_VIDEO", "-> received MSG_NOT_RECEIVED_VIDEO_ID for camera #" + message.arg1);

                    switchToCamera(message.arg1);
                    int cameraIdIndex = currentCameraIndex;
                    break;
                case 102:
                    // A stale message from a superseded poll is dropped; otherwise it would
                    // overwrite newer state and also start a second, parallel poll chain.
                    if (message.arg1 != doorStatePollId.get()) {
                        break;
                    }
                    // Door state text and its receive time
                    String[] data = (String[]) message.obj;
                    String doorState = data[0];

                    // An empty or null state leaves the previous text on screen, and equal text is
                    // not set again.
                    if ((doorState != null) && !doorState.isEmpty()) {
                        if (!liveStatusText.getText().equals(data[0])) {
                            liveStatusText.setText(data[0]);
                        }
                    }
                    String dateTime = data[1];
                    if ((dateTime != null) && !dateTime.isEmpty()) {
                        // The receive time is parsed as epoch milliseconds, because it goes
                        // straight into Date(long); a non-numeric value would throw here.
                        long dateLong = Long.parseLong(data[1]);
                        DateFormat dateFormatter = DateFormat.getDateTimeInstance();
                        dateFormatter.setTimeZone(TimeZone.getDefault());
                        Date date = new Date(dateLong);
                        // updatedOnFormat is loaded in bindViews, which runs before onResume
                        // starts the first poll, so it is set by the time this message arrives.
                        String text = String.format(updatedOnFormat, dateFormatter.format(date));
                        updateTimeText.setText(text);
                    }
                    // Keeps the poll going: the next fetch starts at once, and its result is held
                    // back by CAROUSEL_TIMEOUT_MS before it is shown.
                    refreshDoorState(true);
                    break;
                case 103:
                    // Retry after the door-state names were missing, but only if no newer poll has
                    // started meanwhile.
                    if (message.arg1 == doorStatePollId.get()) {
                        refreshDoorState(true);
                    }
                    break;
                case 104:
                    // Retry after the screen was not tracked when the poll was requested, again
                    // only for the current poll.
                    if (message.arg1 == doorStatePollId.get()) {
                        refreshDoorState(true);
                    }
                    break;
                case 105:
                    Logger.log("RECEIVE_VIDEO", "Carousel timeout reached. Going to stop the thread");
                    stopCarousel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The video area takes the full width and a share of the screen height, a third in portrait
     * and a half otherwise; for example, a 1920 px tall screen gives 640 px in portrait and 960 px
     * in landscape.
     */
    private void updateVideoLayoutParams(Configuration newConfig) {
        LinearLayout.LayoutParams params;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDisplayMetrics().heightPixels / 3);
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDisplayMetrics().heightPixels / 2);
        }

        // Without cameras, the placeholder image gets a 15 dp margin on every side instead of
        // filling the full width.
        if ((cameras == null) || (cameras.size() == 0)) {
            params.setMargins(ViewUtils.dpToPxInt(15), ViewUtils.dpToPxInt(15),
                    ViewUtils.dpToPxInt(15), ViewUtils.dpToPxInt(15));
        }

        videoViewHolder.setLayoutParams(params);
        videoViewHolder.invalidate();
    }

    /**
     * Starts a new door-state poll and supersedes every earlier one. withInitialDelay delays
     * delivery of the result message, not the fetch itself.
     */
    final void refreshDoorState(boolean withInitialDelay) {
        // Drops a result that is still queued, so an immediate refresh, such as after a command,
        // is not followed by an older delayed state.
        if (uiHandler2.hasMessages(102)) {
            uiHandler2.removeMessages(102);
        }
        final int pollId = doorStatePollId.incrementAndGet();

        // While the screen is not tracked, no fetch is made; a 104 message re-enters this method
        // after CAROUSEL_TIMEOUT_MS to check again.
        if (screenTracker.isTracking()) {
            Thread t = new Thread("Thread for refreshing door state") {
                @Override
                public void run() {
                    // Blocking network call, which is why it runs on this thread instead of the
                    // main thread.
                    RelatedCamera deviceMetadata = mainApplication.fetchDoorState(itemId, accessControlSystemId);

                    if (deviceMetadata != null) {
                        refreshRetryCount.set(0);
                        ArrayList<RelatedCamera> doorStates = mainApplication.
                                findChildrenByName(deviceMetadata.getChildren(), "AccessControlDoorStateNames");
                        if (doorStates == null) {
                            // Door states missing, try again later
                            Message msg = new Message();
                            msg.what = 103;
                            msg.arg1 = pollId;
                            uiHandler2.sendMessageDelayed(msg, CAROUSEL_TIMEOUT_MS);
                            return;
                        }

                        // Joins the state names with ", "; for example, states Closed and Locked
                        // give "Closed, Locked".
                        String states = "";

                        for (RelatedCamera doorState : doorStates) {
                            if (!states.isEmpty()) {
                                states = states + ", ";
                            }

                            states += doorState.getName();
                            states.equals(doorState.getName());
                        }

                        String[] values = new String[2];
                        values[0] = states;
                        // values[1] may be null, which the 102 handler treats as no time to show.
                        values[1] = deviceMetadata.getProperty("AccessControlDoorStatesReceivedTime");

                        Message msg = new Message();
                        msg.what = 102;
                        msg.arg1 = pollId;
                        msg.obj = values;

                        if (!withInitialDelay) {
                            uiHandler2.sendMessage(msg);
                        } else {
                            uiHandler2.sendMessageDelayed(msg, CAROUSEL_TIMEOUT_MS);
                        }
                    } else {
                        // getAndIncrement returns the count before this failure, so the first
                        // failure sees 0; the retry is skipped once another poll has taken over.
                        int nbrRetries = refreshRetryCount.getAndIncrement();

                        if ((nbrRetries <= MAX_RETRY_COUNT) && (pollId == doorStatePollId.get())) {
                            // The retry is itself a new poll, so it increments doorStatePollId and
                            // starts another thread with no delay.
                            refreshDoorState(false);
                        }
                    }
                }
            };

            t.start();
        } else {
            // Not in foreground, check again later
            Message msg = new Message();
            msg.what = 104;
            msg.arg1 = pollId;
            uiHandler2.sendMessageDelayed(msg, CAROUSEL_TIMEOUT_MS);
        }


    }

    /**
     * Keeps only cameras with a non-empty name and a non-null id, so later code can call
     * getId().toString() and getName() without null checks; a null input gives an empty list, not
     * null.
     */
    private ArrayList<RelatedCamera> filterCameras(ArrayList<RelatedCamera> inCameras) {
        ArrayList<RelatedCamera> outCameras = new ArrayList<RelatedCamera>();

        if (inCameras != null) {
            for (int i = 0; i < inCameras.size(); i++) {
                RelatedCamera inCamera = inCameras.get(i);

                if ((inCamera.getName() != null) && !inCamera.getName().isEmpty() &&
                        (inCamera.getId() != null)) {
                    outCameras.add(inCamera);
                }
            }
        }

        return outCameras;
    }

    /**
     * Does nothing while the fragment has no activity or view; otherwise it releases any existing
     * surface before building a new one on the videoPlayer view.
     */
    private void createVideoPlayer() {
        if ((getActivity() != null) && (getView() != null)) {
            if (playerSurface != null) {
                playerSurface.release();
            }
            playerSurface = new PlayerSurface((PlayerView) getView().findViewById(R.id.videoPlayer),
                    getActivity(), this, false, 0, 0);
        }
    }

    private void bringOverlayToFront() {
        // Raises the camera name overlay above the video views, which can cover it once frames
        // arrive.
        liveCameraNameHolder.bringToFront();
    }

    private void forwardOverlayCommand(final VideoFrame frame) {
        // Only reached when videoOverlayController was created because the diagnostics overlay is
        // enabled.
        videoOverlayController.update(frame);
    }


    /**
     * Adds one full-width styled button per command, with 7 dp above and below. Each button
     * carries its own DoorCommandClickListener bound to that command and is labelled from the
     * command's label property.
     */
    private void addCommandButtons() {
        if ((commands != null) && (commands.size() > 0)) {
            for (RelatedCamera command : commands) {
                int viewHeight = (int) (getResources().getDimension(R.dimen.button_height));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
                params.setMargins(0, ViewUtils.dpToPxInt(7), 0, ViewUtils.dpToPxInt(7));

                Button button = (Button) getLayoutInflater().inflate(R.layout.styled_button, null);
                button.setLayoutParams(params);
                button.setOnClickListener(new DoorCommandClickListener(this, command));
                button.setText(command.getProperty(ACCESS_CONTROL_LABEL_KEY));
                commandButtonsHolder.addView(button);
            }
        }
    }

    /**
     * Sets the text before appending the separator, so the last name shows without a trailing
     * comma; for categories A and B the view shows "A" and then "A, B".
     */
    private void showCategories() {
        if ((categories != null) && (categories.size() > 0)) {
            String categoryText = "";

            for (RelatedCamera category : categories) {
                categoryText += category.getName();
                categoriesText.setText(categoryText);
                categoryText = categoryText + ", ";
            }
        }
    }

    /**
     * Binds the views, picks the live-video branch or the placeholder branch from the camera list,
     * fills the optional rows, and then adds the command buttons and camera dots.
     */
    private void bindViews(View v) {
        audioIconHolder = (LinearLayout) v.findViewById(R.id.audioIconHolder);
        constraintLayout = (ConstraintLayout) v.findViewById(R.id.constraintLayout);
        videoView = (ImageView) v.findViewById(R.id.imageView1);
        videoViewHolder = (FrameLayout) v.findViewById(R.id.frameLayoutVideoView);

        // This branch shows the name of the current camera and wires the live video, overlay and
        // audio controls; it relies on filterCameras having removed unnamed cameras.
        if ((cameras != null) && (cameras.size() > 0)) {
            cameraNameText = (TextView) v.findViewById(R.id.txtCameraName);
            cameraNameText.setText(cameras.get(currentCameraIndex).getName());
            liveCameraNameHolder = (LinearLayout) v.findViewById(R.id.live_camera_name_holder);
            liveCameraNameHolder.setVisibility(View.VISIBLE);

            // Live overlays
            placeholderView = (ImageView) v.findViewById(R.id.fs_motion);
            snapshotView = (ImageView) v.findViewById(R.id.fs_recording);
            // The frame sink starts hidden.
            frameSink = new FrameSink(noConnectionText, placeholderView, snapshotView, null, getActivity());
            frameSink.setVisible(false);

            // The diagnostics overlay is created only when that setting is on, which is why every
            // later use checks videoOverlayController for null.
            if (mainApplication.isVideoDiagnosticsOverlayEnabled()) {
                videoOverlayController = new DiagnosticOverlay(v.findViewById(R.id.videoOverlay));
                videoController.setStatusListener(videoOverlayController);
            }

            // Direct streaming needs a session, the app setting and session support together;
            // missing any one of them makes the stream fall back to transcoded.
            if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                    (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                createVideoPlayer();
                videoController.updateState("FragmentedMP4");

                if (videoOverlayController != null) {
                    videoOverlayController.postStreamingType("Direct");
                }
            } else {
                videoController.updateState("Transcoded");

                if (videoOverlayController != null) {
                    videoOverlayController.postStreamingType("Transcoded");
                }
            }

            audioIcon = (AudioIcon) v.findViewById(R.id.item_sound);
            audioIcon.setCallbackContext(this);

            pushToTalkIcon = (PushToTalkIcon) v.findViewById(R.id.item_push_to_talk);
            // Speaking and listening exclude each other: when the talk stream is ready, live audio
            // is stopped and marked paused by pushToTalkActive, and releasing the button restarts
            // audio only if it was paused this way.
            pushToTalkIcon.setEventsListener(new PushToTalkIcon.MicrophoneEventsListener() {
                @Override
                public void onReleased() {
                    if ((audioIcon != null) && pushToTalkActive) {
                        pushToTalkActive = false;
                        audioIcon.setAudioState(true);
                        startAudio();
                    }
                }

                @Override
                public void onStreamReady() {
                    if ((audioIcon != null) && audioIcon.getAudioState()) {
                        pushToTalkActive = true;
                        audioIcon.setAudioState(false);
                        stopAudio();
                    }
                }
            });
            // Looks up the speaker linked to the current camera so the push-to-talk icon can be
            // shown or hidden.
            updateSpeaker((cameras.get(currentCameraIndex).getId()).toString());
        } else {
            // Without cameras, the video area shows a centred icon on the primary colour, and the
            // empty id hides push-to-talk.
            videoView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            videoView.setVisibility(View.VISIBLE);
            videoView.setImageResource(R.drawable.alarm_with_cameras_icon);
            videoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            updateSpeaker("");
        }

        Configuration configuration = getResources().getConfiguration();
        // Sized from the current orientation; onConfigurationChanged repeats this on rotation.
        updateVideoLayoutParams(configuration);


        updateAudioState();
        liveStatusText = (TextView) v.findViewById(R.id.txtLiveStatus);
        updateTimeText = (TextView) v.findViewById(R.id.txtLiveStatusUpdateTime);
        // The format is first applied with an empty argument, so the label appears before any
        // receive time is known.
        updatedOnFormat = getString(R.string.txtUpdatedOn);
        String text = String.format(updatedOnFormat, "");
        updateTimeText.setText(text);

        if ((categories != null) && (categories.size() > 0)) {
            LinearLayout categoryView = (LinearLayout) v.findViewById(R.id.layoutCategories);
            categoryView.setVisibility(View.VISIBLE);

            categoriesText = (TextView) v.findViewById(R.id.txtCategories);
            showCategories();
        }

        // The system name row appears only when more than one access control system exists.
        if (accessControlSystemsCount > 1) {
            View linearLayout1 = v.findViewById(R.id.layoutSystem);
            linearLayout1.setVisibility(View.VISIBLE);

            accessControlSystemText = (TextView) v.findViewById(R.id.txtAccessControlSystem);
            accessControlSystemText.setText(accessControlSystemName);
        }

        if (!doorType.isEmpty()) {
            LinearLayout typeView = (LinearLayout) v.findViewById(R.id.layoutType);
            typeView.setVisibility(View.VISIBLE);
            TextView typeText = (TextView) v.findViewById(R.id.txtType);
            typeText.setText(doorType);
        }

        commandButtonsHolder = (LinearLayout) v.findViewById(R.id.layoutButtons);
        addCommandButtons();

        // Must run after the camera list is final, because switchToCamera looks cameras up in the
        // application by the same index.
        pushCamerasToService();

        // The dot indicator appears only for two or more cameras; a single camera cannot be swiped
        // to another.
        if (cameras.size() > 1) {
            dotsIndicator = new DotsIndicatorView(getActivity(), cameras.size(), currentCameraIndex);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtils.dpToPxInt(20));

            params.setMargins(0, ViewUtils.dpToPxInt(4), 0, 0);

            LinearLayout indicatorContainer = (LinearLayout) v.findViewById(R.id.layoutDots);
            indicatorContainer.setLayoutParams(params);
            indicatorContainer.addView(dotsIndicator);
        }
    }

    /**
     * Copies each camera's id, name and type, in list order, into the application's camera array,
     * so an index into cameras matches the application's index; a null list clears it.
     */
    private void pushCamerasToService() {
        if (this.cameras != null) {
            CameraModels.CameraItem camerasArr[] = new CameraModels.CameraItem[cameras.size()];
            RelatedCamera currentCamera;

            for (int i = 0; i < cameras.size(); i++) {
                currentCamera = cameras.get(i);
                camerasArr[i] = new CameraModels.CameraItem(currentCamera.getId().toString(),
                        currentCamera.getName(), currentCamera.getType(), null);
            }

            mainApplication.setCameras(camerasArr);
        } else {
            mainApplication.setCameras(null);
        }
    }

    /**
     * Stops any playing audio and hides the speaker icon; the holder stays visible while the
     * push-to-talk icon, which shares it, is visible.
     */
    private void hideAudioIcon() {
        if (audioIcon != null) {
            audioIcon.setVisibility(View.GONE);
        }

        if (playbackCallback != null) {
            playbackCallback.stop();
        }

        if ((pushToTalkIcon != null) && (pushToTalkIcon.getVisibility() == View.VISIBLE)) {
            setAudioIconVisible(true);
        } else {
            setAudioIconVisible(false);
        }
    }

    private void stopCarousel() {
        // Only a running carousel thread is interrupted; the reference is cleared in every case so
        // the next swipe starts a fresh thread.
        if ((carouselThread != null) && carouselThread.isAlive()) {
            try {
                carouselThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        carouselThread = null;
    }

    /**
     * Push-to-talk is offered only when the session supports it and a speaker with a non-empty id
     * is linked to the given camera.
     */
    private void updateSpeaker(String operationalCameraId) {
        if ((mainApplication.getConnectionSession() != null) && mainApplication.getConnectionSession().supportsPttAudio()) {
            selectedSpeaker = mainApplication.getSpeakerForCamera(operationalCameraId);

            if ((selectedSpeaker != null) && (selectedSpeaker.getId() != null) &&
                    !selectedSpeaker.getId().toString().isEmpty()) {
                if (pushToTalkIcon != null) {
                    // A Speak property of No flags insufficient rights on the icon, which is still
                    // shown.
                    pushToTalkIcon.setInsufficientRightsFlag((selectedSpeaker.getProperty("Speak") != null) &&
                            selectedSpeaker.getProperty("Speak").equals("No"));

                    pushToTalkIcon.setSpeakerID(selectedSpeaker.getId().toString());
                    pushToTalkIcon.setVisibility(true);
                }
            } else if (pushToTalkIcon != null) {
                pushToTalkIcon.setVisibility(false);
            }
        } else {
            if (pushToTalkIcon != null) {
                pushToTalkIcon.setVisibility(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.door_details_fragment_holder, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player surface outlives the view and is released only here; onDestroyView releases
        // the audio player.
        if (playerSurface != null) {
            playerSurface.release();
            playerSurface = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (playbackCallback != null) {
            playbackCallback.release();
            playbackCallback = null;
        }

        // Incrementing the poll id makes results from fetch threads still running stale, and
        // clearing the handler drops every queued retry and result.
        doorStatePollId.incrementAndGet();
        uiHandler2.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the handler so no connection message reaches this fragment while it is
        // paused; onResume registers it again.
        ConnectivityStateReceiver.removeHandler(uiHandler2);

        if (playbackCallback != null) {
            playbackCallback.stopAndCloseStream();

            // The pending deep link is cleared only while the resume-after-push flag is set;
            // onTopTap clears that flag before opening full screen, so that pause keeps the link.
            // The flag is then set again for later pauses.
            if (mainApplication.isResumeAfterPush()) {
                mainApplication.clearPendingDeepLink();
            }
            mainApplication.setResumeAfterPush(true);
        }

        // While a transcoded stream is running, the player surface is not paused.
        if ((playerSurface != null) && !videoController.isTranscodeStarted()) {
            playerSurface.pause();
        }
        if ((this.liveCamera != null) && (this.liveCamera.getProperty("Live") != null) &&
                this.liveCamera.getProperty("Live").equals("Yes")) {
            // Live audio is switched off on pause when the microphone allows live listening.
            audioIcon.setAudioStateExplicitly(false);
        }

    }

    @Override
    public void onVideoStateChanged(boolean isTranscoded) {
        // Only a switch to transcoded triggers onStateChanged; a switch back to hardware playback
        // only updates the controller.
        videoController.setTranscoded(isTranscoded);
        if (isTranscoded) onStateChanged();
    }

    protected void updateAudioState() {
        // The audio player is created once, and only when there are cameras; the microphone branch
        // below assumes it exists whenever a camera has a microphone.
        if (playbackCallback == null) {
            if ((cameras != null) && (cameras.size() > 0)) {
                playbackCallback = new ExoAudioPlayer(null, this);
                playbackCallback.setPlayerControl(this);
            }
        }
        if ((mainApplication.getConnectionSession() != null) && mainApplication.getConnectionSession().supportsIncomingAudio()) {
            if ((cameras != null) && (cameras.size() > currentCameraIndex) &&
                    (cameras.get(currentCameraIndex) != null)) {
                // Looks up the microphone linked to the current camera; without one, or with an
                // empty id, the audio icon is hidden.
                liveCamera = mainApplication.getMicrophoneForCamera(cameras.get(currentCameraIndex).getId().toString());
                if ((liveCamera != null) && (liveCamera.getId() != null) &&
                        !liveCamera.getId().toString().isEmpty()) {
                    audioIcon.setVisibility(View.VISIBLE);
                    audioIcon.setAudioState(false);

                    if ((liveCamera.getProperty("Live") != null) &&
                            liveCamera.getProperty("Live").equals("No")) {
                        audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                    }
                    playbackCallback.setPrimarySource(new AudioSourceItem(liveCamera));
                    setAudioIconVisible(true);
                } else {
                    hideAudioIcon();
                }
            } else {
                hideAudioIcon();
            }
        } else {
            hideAudioIcon();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectivityStateReceiver.addHandler(uiHandler2);
        // Each resume starts a fresh door-state poll, superseding any that the pause left pending.
        refreshDoorState(false);

        // Resumes only a surface that reports playing and only when no transcode is running,
        // mirroring the check in onPause.
        if ((playerSurface != null) && playerSurface.isPlaying() && !videoController.isTranscodeStarted()) {
            playerSurface.resume();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        streamListener = new VideoStateListener();
        // The stream helper and overlay view must be set before bindViews, which uses
        // videoController and registers the overlay controller on it.
        videoController.setProfileSuffix(VideoStreamHelper.modeFullScreen);
        videoOverlayView = (VideoOverlayView) v.findViewById(R.id.videoOverlayView);
        videoOverlayView.setViewTouchListener(this);
        setScreenTitle(title);
        bindViews(v);
    }

    /**
     * Handler for dealing with stream status update callbacks
     */
    protected class VideoStateListener implements BaseVideoFragment.StreamCodeListener {
        @Override
        public void onStreamEvent(int code) {
            // Only code 2 is acted on; it is forwarded unchanged to the base class handler.
            if (code == 2) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onTopTap() {
        // Opens the current camera full screen, passing its name, id, list position and camera
        // count; width and height are left at 0.
        if ((cameras != null) && !cameras.isEmpty()) {
            UUID cameraID = cameras.get(currentCameraIndex).getId();

            if (cameraID != null) {
                Bundle b = new Bundle();
                b.putString("CameraName", cameras.get(currentCameraIndex).getName());
                b.putString("CameraId", cameraID.toString());
                b.putInt("CameraWidth", 0);
                b.putInt("CameraHeight", 0);
                b.putInt("CameraCount", cameras.size());
                b.putInt("CameraCurrent", currentCameraIndex);
                b.putBoolean("InvokedFromSearch", true);

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).
                        setClass(getActivity(), FullScreenActivity.class).putExtras(b);
                // Clearing the flag keeps onPause from dropping the pending deep link while full
                // screen is shown.
                mainApplication.setResumeAfterPush(false);
                startActivityForResult(intent, FULL_SCREEN_REQUEST_CODE);
            }
        }
    }

    /**
     * Safe to call from the command tasks' background threads, because all dialog work is posted
     * to the UI thread.
     */
    public void showErrorDialog(final String errorMsgText) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the command progress dialog first, so the error is not hidden behind it.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder conditionsDialogBuilder = ViewUtils.createDialogBuilder(getActivity(), -1);
                // Setting Dialog Message

                conditionsDialogBuilder.setMessage(errorMsgText);
                conditionsDialogBuilder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = conditionsDialogBuilder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog1) {
                        // The button colour is set in onShow because the button is only available
                        // once the dialog is showing.
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.setCanceledOnTouchOutside(false);

                // The dialog is shown through the snackbar helper holder rather than directly.
                SnackbarHelperKt.createHolder().showInContext(dialog, getActivity());
            }
        });
    }
    /**
     * Replaces the video stream with one for the camera at the given index: the posted UI steps
     * clear the old picture and player, the synchronized block swaps videoController, and a second
     * posted step builds the direct player. When called from a background thread, the two UI steps
     * keep their order because they are queued on the same looper.
     */
    protected void switchToCamera(final int cameraIdIndex)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setImageDrawable(null);
                if (videoOverlayController != null)
                    videoOverlayController.resetOverlay();
                if (playerSurface != null) {
                    if ((mainApplication.isDirectStreamingEnabled()) &&
                            (mainApplication.getConnectionSession() != null) &&
                            (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                        playerSurface.release();
                    }
                }
            }
        });

        // Synchronized so that two switches cannot interleave stopping the old controller and
        // installing the new one.
        synchronized (this) {
            videoController.setTranscodeStarted(false);
            videoController.stopStream();
            videoController.setUseDirect(false);

            // The camera id comes from the application's camera list, which pushCamerasToService
            // filled in the same order as cameras.
            videoController = new VideoStreamHelper(
                    (MainApplication) getActivity().getApplication(),
                    mainApplication.getCamera(cameraIdIndex).getCameraId(),
                    videoOverlayController,
                    this, this, false);

            if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                    (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                videoController.updateState("FragmentedMP4");
                Logger.log("RECEIVE_VIDEO", "switchToCamera: DIRECT STREAMING");
            } else {
                Logger.log("RECEIVE_VIDEO", "switchToCamera: TRANSCODED");
                videoController.updateState("Transcoded");
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                        (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                    createVideoPlayer();
                }
            }
        });

        // The new stream is started only while the screen is tracked and the display size is
        // known.
        if (screenTracker.isTracking()) {
            if (hasDisplaySize()) {
                onReady();
            }
        }
    }

    @Override
    public void onFrameReceived(VideoFrame frame) {
        Logger.log("RECEIVE_VIDEO", "vCmd: " + frame.getCommand() + " videoId: " + videoController.getVideoId());
        // Frames that arrive while the controller is not starting are ignored, including late
        // frames from a stream that was just replaced.
        if (!videoController.isStarting()) return;
        super.onFrameReceived(frame);
        if ((liveCameraNameHolder != null) && (liveCameraNameHolder.getVisibility() == View.VISIBLE)) {
            getActivity().runOnUiThread(() -> bringOverlayToFront());
        }

        if (videoOverlayController != null) {
            getActivity().runOnUiThread(() -> forwardOverlayCommand(frame));
        }

        // A frame the hardware can decode marks the stream as not transcoded.
        if (videoController.isHardwareCompatible(frame)) {
            onVideoStateChanged(false);
        }

        // When the controller ends direct playback for this frame, the frame is not passed to the
        // player surface.
        if (videoController.tryStopDirect(frame)) {
            return;
        }

        if (playerSurface != null) {
            playerSurface.handleFrame(frame);
        }
    }

    protected void setAudioIconVisible(boolean visible) {
        if (visible) {
            // The holder is shared by the audio and push-to-talk icons, so hiding it hides both.
            audioIconHolder.setVisibility(View.VISIBLE);
        } else {
            audioIconHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStreamError(IOException e) {

    }

    @Override
    public void onError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message still resets the audio icon to off, just without a toast.
                if (message != null) {
                    ViewUtils.makeToast(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                audioIcon.setAudioState(false);
            }
        });
    }

    @Override
    public boolean startAudio() {
        // Succeeds only when the audio player exists and is ready; the microphone id is then
        // stored as the pending deep link, which stopAudio and onPause clear.
        if ((playbackCallback != null) && playbackCallback.isReady()) {
            playbackCallback.resume();

            if ((this.liveCamera != null) && (this.liveCamera.getId() != null) &&
                    !this.liveCamera.getId().toString().isEmpty()) {
                mainApplication.setPendingDeepLink(this.liveCamera.getId().toString());
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the video height for the new orientation and redraws the dots, whose centring
        // depends on the display width.
        updateVideoLayoutParams(newConfig);

        if (dotsIndicator != null) {
            dotsIndicator.invalidate();
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int
            bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        super.onLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                (mainApplication.getConnectionSession().supportsDirectStreaming()) &&
                (playerSurface != null)) {

            // The size is updated only for TextureView surfaces.
            if (playerSurface.getPlayerView().getVideoSurfaceView() instanceof TextureView) {
                playerSurface.updateSize(
                        playerSurface.getPlayerView().getWidth(),
                        playerSurface.getPlayerView().getHeight());
            }
        }

    }

    @Override
    public boolean stopAudio() {
        // Mirrors startAudio: stops playback and clears the pending deep link, and returns false
        // when no ready player exists.
        if ((playbackCallback != null) && playbackCallback.isReady()) {
            playbackCallback.stop();
            mainApplication.clearPendingDeepLink();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing string arguments become empty strings, so later isEmpty checks such as the
            // one on doorType do not meet null.
            itemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID"):"";
            itemName = getArguments().getString("ITEM_NAME") != null ? getArguments().getString("ITEM_NAME"):"";
            doorType = getArguments().getString("DOOR_TYPE") != null ? getArguments().getString("DOOR_TYPE"):"";
            accessControlSystemsCount = getArguments().getInt("AccessControlSystemsCount");
            accessControlSystemName = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM"): "";
            accessControlSystemId = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID"): "";
            categories = (ArrayList<RelatedCamera>) getArguments().getSerializable("DOOR_CATEGORY");
            commands = (ArrayList<RelatedCamera>) getArguments().getSerializable("ITEM_COMMANDS");
            // Cameras without a name or id are dropped here, and the first remaining camera is
            // selected.
            cameras = filterCameras((ArrayList<RelatedCamera>) getArguments().getSerializable("ITEM_CAMERAS"));
            currentCameraIndex = 0;
            eventId = getArguments().getString("EVENT_ID") != null ? getArguments().getString("EVENT_ID"): "";
        }

        // With no arguments the title stays null.
        title = itemName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the direct player for any returning activity, because the full screen view may
        // have taken over the video output.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mainApplication.getConnectionSession() != null) && mainApplication.isDirectStreamingEnabled() &&
                        (mainApplication.getConnectionSession().supportsDirectStreaming())) {
                    createVideoPlayer();
                }
            }
        });
    }

    @Override
    public void onSwipe(boolean swipeLeft) {
        int previousCameraIndex = currentCameraIndex;

        if (swipeLeft) {
            if (previousCameraIndex > 0) {
                currentCameraIndex = previousCameraIndex - 1;
            }
        } else {
            if (previousCameraIndex < cameras.size() - 1) {
                currentCameraIndex++;
            }
        }

        if (previousCameraIndex != currentCameraIndex) {
            // Only a real change restarts the stream: the old carousel thread is interrupted and a
            // new one switches cameras off the main thread.
            stopCarousel();
            uiHandler.sendEmptyMessage(3);
            carouselIndex = 0;
            carouselThread = new CarouselThread(currentCameraIndex);
            carouselThread.start();
            // Speaker, microphone, name and dots all follow the new index.
            updateSpeaker((cameras.get(currentCameraIndex).getId()).toString());
            updateAudioState();
            if (cameraNameText != null) {
                cameraNameText.setText(cameras.get(currentCameraIndex).getName());
            }

            if (dotsIndicator != null) {
                dotsIndicator.setSelectedDot(currentCameraIndex);
                dotsIndicator.invalidate();
            }
        }
    }

    /**
     * Draws one dot per camera, centred across the display width, with the current camera's dot in
     * blue and the others in grey.
     */
    private class DotsIndicatorView extends View {

        private int dotCount;
        private int selectedDot;
        Paint paint = null;

        public DotsIndicatorView(Context context) {
            super(context);
            paint = new Paint();
        }

        public void setSelectedDot(int selectedItemPosition) {
            this.selectedDot = selectedItemPosition;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Dots are spaced four radii apart and centred on the screen. With a radius of 8 px,
            // three dots on a 1080 px display take 96 px, so trailingSpace is 492 and the centres
            // fall at 508, 540 and 572, at a height of 10 px.
            int radius = ViewUtils.dpToPxInt(4);
            int spaceBetweenDots = radius * 4;
            int displayWidth = displayMetrics.widthPixels;
            int dotsHolderTransWidth = spaceBetweenDots * dotCount;
            int dotYCoordinate = radius + (radius / 4);

            int trailingSpace = (displayWidth / 2) - (dotsHolderTransWidth / 2);
            int dotCenterXCoordinate = trailingSpace + (radius * 2);


            for (int i = 0; i < dotCount; i++) {
                if (i == selectedDot) {
                    paint.setColor(Color.rgb(48, 149, 223));
                } else {
                    paint.setColor(Color.rgb(68, 68, 68));
                }

                canvas.drawCircle(dotCenterXCoordinate + ((i) * (spaceBetweenDots)), dotYCoordinate, radius, paint);
            }
        }

        /**
         * The constructor used by bindViews sets the dot count and the starting selection after
         * the paint is created.
         */
        private DotsIndicatorView(Context context, int dotCount, int startDotSelectedPosition) {
            this(context);
            this.dotCount = dotCount;
            this.selectedDot = startDotSelectedPosition;
        }

    }

    /**
     * Runs switchToCamera off the main thread for one camera index; stopCarousel interrupts it
     * when another swipe arrives.
     */
    private class CarouselThread extends Thread {
        private int cameraIndex;

        public CarouselThread(int cameraIndex) {
            this.cameraIndex = cameraIndex;
        }

        @Override
        public void run() {
            Logger.log("RECEIVE_VIDEO", "Starting carousel thread for camera " + cameraIndex);
            switchToCamera(cameraIndex);
        }
    }
}
