package com.velvoza.mobile.ux;

import app.model.VideoFrame;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.HashMap;

import callbacks.CameraViewCallback;
import logging.Logger;

/**
 * Base of the detail screens that show a recorded camera picture above their details (for
 * example an alarm): it holds the application, a screen tracker that is running while the screen
 * is in the foreground, and a video preview with play, pause and full-screen buttons.
 * <p>
 * The preview plays a recording of one camera from a start time: {@link #startPlayer} creates the
 * player, {@link #refreshData} asks for the picture at that time, and the play and pause buttons
 * run and stop the recording. Frames are shown when {@link #matchesCommand} accepts them; the
 * first one calls {@link #onLoadContent}.
 */
public class BaseFragment extends Fragment implements CameraViewCallback,
        VideoStreamHelper.VideoStreamListener, CanvasFragment.DataChangeListener {

    private static final String TAG = "BaseFragment";

    // Messages of messageHandler().
    protected static final int MSG_HIDE_LOADING = 2;
    protected static final int MSG_SHOW_LOADING = 3;
    protected static final int MSG_NO_VIDEO = 52;
    protected static final int MSG_NO_RECORDS = 53;
    protected static final int MSG_CONTENT_LOADED = 61;

    protected MainApplication mainApp;

    /**
     * Tracks this screen while it is in the foreground; subclasses start and stop it.
     */
    protected final ScreenTracker screenTracker = new ScreenTracker(getClass().getSimpleName());

    private VideoStreamHelper player;
    private String startTime;
    private volatile boolean playing = false;
    private volatile boolean contentLoaded = false;

    private View videoContainer;
    private ImageView previewImage;
    private View loadingContainer;
    private ProgressBar loadingBar;
    private TextView errorMessageView;
    private Button fullscreenButton;
    private Button playButton;
    private Button pauseButton;

    /**
     * Runs on the main thread, so the frame and stream callbacks change views only through it.
     * Messages are dropped once the view is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (getView() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE_LOADING:
                    setVisible(loadingBar, false);
                    break;
                case MSG_SHOW_LOADING:
                    setVisible(loadingBar, true);
                    setVisible(errorMessageView, false);
                    break;
                case MSG_NO_VIDEO:
                    showError(getString(R.string.dlgPlayback_NoVideoRecordings));
                    break;
                case MSG_NO_RECORDS:
                    showError(getString(R.string.no_records));
                    break;
                case MSG_CONTENT_LOADED:
                    setVisible(loadingBar, false);
                    setVisible(errorMessageView, false);
                    onLoadContent();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainApp = (MainApplication) context.getApplicationContext();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayer();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    //region Host screen

    /**
     * True inside the main screen's large-screen layout, where details open beside the lists.
     */
    protected boolean hasDrawerLayout() {
        Activity activity = getActivity();
        return activity != null && activity.findViewById(R.id.drawer_layout) != null;
    }

    protected boolean hasView() {
        return getView() != null;
    }

    /**
     * Shows the title in the host's toolbar.
     */
    protected void setToolbarTitle(String title) {
        Activity activity = getActivity();
        if (activity instanceof MainSpinnerActivity) {
            ((MainSpinnerActivity) activity).setToolbarTitle(title);
        } else if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    //endregion

    //region Preview views

    /**
     * Binds the preview views of the layout. Views the layout lacks stay null and are skipped.
     */
    protected void initVideoView() {
        View view = getView();
        if (view == null) {
            return;
        }
        videoContainer = view.findViewById(R.id.video_container);
        previewImage = view.findViewById(R.id.imageView1);
        loadingContainer = view.findViewById(R.id.loading_dlg_with_cancel_container);
        loadingBar = view.findViewById(R.id.loading);
        errorMessageView = view.findViewById(R.id.video_error_message);
        adjustVideoHeight(getResources().getConfiguration());
    }

    /**
     * Binds the play, pause and full-screen buttons. Play runs the recording, pause stops it;
     * both stay hidden until the first picture arrives.
     */
    protected void initVideoControls() {
        View view = getView();
        if (view == null) {
            return;
        }
        fullscreenButton = view.findViewById(R.id.btn_open_fullscreen_camera_preview);
        playButton = view.findViewById(R.id.play_video_btn);
        pauseButton = view.findViewById(R.id.pause_video_btn);
        if (playButton != null) {
            playButton.setOnClickListener(v -> startPlayback());
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(v -> pausePlayback());
        }
        hidePlayButton();
        hidePauseButton();
    }

    protected View getVideoContainer() {
        return videoContainer;
    }

    protected ImageView getPreviewImage() {
        return previewImage;
    }

    protected Button getFullscreenButton() {
        return fullscreenButton;
    }

    /**
     * The preview takes a third of the screen height in portrait and half in landscape.
     */
    protected void adjustVideoHeight(Configuration config) {
        if (videoContainer == null || videoContainer.getLayoutParams() == null) {
            return;
        }
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
        params.height = config.orientation == Configuration.ORIENTATION_PORTRAIT
                ? screenHeight / 3 : screenHeight / 2;
        videoContainer.setLayoutParams(params);
    }

    /**
     * Shows the loading panel over the preview while the content is fetched.
     */
    protected void showLoadingAndPlayer() {
        setVisible(videoContainer, true);
        setVisible(loadingContainer, true);
        setVisible(loadingBar, true);
        setVisible(errorMessageView, false);
    }

    protected void hideLoadingContainer() {
        setVisible(loadingContainer, false);
    }

    protected void hidePlayButton() {
        setVisible(playButton, false);
    }

    protected void showPlayButton() {
        setVisible(playButton, true);
    }

    protected void hidePauseButton() {
        setVisible(pauseButton, false);
    }

    protected void showPauseButton() {
        setVisible(pauseButton, true);
    }

    protected void showFullscreenButton() {
        setVisible(fullscreenButton, true);
    }

    protected void hideFullscreenButton() {
        setVisible(fullscreenButton, false);
    }

    protected void showError(String message) {
        if (errorMessageView != null) {
            errorMessageView.setText(message);
            errorMessageView.setVisibility(View.VISIBLE);
        }
        setVisible(loadingBar, false);
        hidePlayButton();
        hidePauseButton();
        if (previewImage != null) {
            previewImage.setImageBitmap(null);
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    //endregion

    //region Player

    /**
     * Creates the player for the recording of the camera from the given start time. The first
     * picture is asked for by {@link #refreshData}.
     */
    protected void startPlayer(String cameraId, String startTime) {
        stopPlayer();
        this.startTime = startTime;
        contentLoaded = false;
        player = new VideoStreamHelper(mainApp, cameraId, null, this, this, false);
        player.setLive(false);
        player.setProfileSuffix(VideoStreamHelper.modePlayback);
    }

    protected VideoStreamHelper getPlayer() {
        return player;
    }

    /**
     * True while the recording runs after the play button, as opposed to a still picture.
     */
    protected boolean isPlaying() {
        return playing;
    }

    protected Handler messageHandler() {
        return handler;
    }

    private void startPlayback() {
        if (player == null) {
            return;
        }
        playing = true;
        player.setStopped(false);
        player.changeSpeed(1.0);
        hidePlayButton();
        showPauseButton();
    }

    private void pausePlayback() {
        playing = false;
        if (player != null) {
            // A speed of 0 holds the picture without closing the stream.
            player.changeSpeed(0.0);
        }
        hidePauseButton();
        showPlayButton();
    }

    /**
     * Closes the stream off the main thread. startPlayer makes a new player.
     */
    private void stopPlayer() {
        playing = false;
        contentLoaded = false;
        final VideoStreamHelper closing = player;
        player = null;
        if (closing != null) {
            new Thread(closing::stopStream, "Stop preview stream").start();
        }
    }

    /**
     * Asks again for the content shown, here the picture at the start time. Subclasses replace it
     * with their own request.
     */
    protected void refreshData() {
        final VideoStreamHelper current = player;
        if (current == null || isPlaying()) {
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("Time", startTime);
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        new Thread(() -> {
            current.refreshPullFlag();
            current.playTranscoded(params);
        }, "Preview refresh").start();
    }

    /**
     * Whether a frame belongs to the content of this screen. Frames it rejects are not shown.
     */
    protected boolean matchesCommand(VideoFrame frame) {
        return true;
    }

    /**
     * Called on the main thread when the first picture is shown: the play button appears.
     */
    protected void onLoadContent() {
        showPlayButton();
        showFullscreenButton();
    }

    //endregion

    //region Frame and stream callbacks

    @Override
    public void onFrameReceived(VideoFrame frame) {
        if (frame == null || frame.getLength() <= 0 || !matchesCommand(frame)) {
            return;
        }
        VideoStreamHelper.setFrameImage(frame, previewImage);
        onDataChanged();
        if (!contentLoaded) {
            contentLoaded = true;
            handler.sendEmptyMessage(MSG_CONTENT_LOADED);
        }
    }

    /**
     * A new picture was set on the preview: it is made visible.
     */
    @Override
    public void onDataChanged() {
        Activity activity = getActivity();
        if (activity != null && previewImage != null) {
            activity.runOnUiThread(() -> previewImage.setVisibility(View.VISIBLE));
        }
    }

    /**
     * 1 the stream is open, 2 no video channel could be made, 3 the server gave no stream.
     */
    @Override
    public void onRequestResult(int result) {
        if (result == 2) {
            handler.sendEmptyMessage(MSG_NO_VIDEO);
        } else if (result == 3) {
            handler.sendEmptyMessage(MSG_NO_RECORDS);
        }
    }

    /**
     * Phase 2 is the end of a stream request, whatever its result.
     */
    @Override
    public void setPhase(int phase) {
        if (phase == 2) {
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
        }
    }

    /**
     * The player moved from direct to transcoded streaming; its picture comes again after
     * {@link #onReady()}.
     */
    @Override
    public void onTranscodeSwitch() {
        contentLoaded = false;
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    /**
     * The player is ready for a new request, after switching to transcoded streaming.
     */
    @Override
    public void onReady() {
        handler.post(this::refreshData);
    }

    /**
     * The preview keeps the scaled picture; the original size is only offered to players created
     * with it allowed, which this one is not.
     */
    @Override
    public void onOriginalSize() {
        Logger.debug(TAG, "Original size offered to the preview; the scaled picture is kept.");
    }

    @Override
    public void onStateChanged() {
        onDataChanged();
    }

    //endregion
}
