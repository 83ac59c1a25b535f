package com.velvoza.mobile.ux;

import app.audio.AudioPlayer;
import app.model.VideoFrame;
import alarmfilter.FrameSink;
import logging.Logger;
import player.PlayerSurface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.source.MediaSource;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.HashMap;

import callbacks.CameraViewCallback;

/**
 * Base of the detail screens that show live video of a camera inside a fragment (for example a
 * door). It is the fragment counterpart of {@link AbstractVideoActivity}: it owns the stream
 * helper of the camera given in the "CameraId" argument, requests the stream once the video view
 * has a size and the screen is in the foreground, and shows the frames in the image view or,
 * for direct streaming, in the subclass's player surface. It also hosts the screen's audio
 * player.
 */
public class BaseVideoFragment extends ToolbarFragment implements CameraViewCallback,
        VideoStreamHelper.VideoStreamListener, View.OnLayoutChangeListener, View.OnClickListener,
        AudioPlayer.PlayerControl {

    private static final String TAG = "BaseVideoFragment";

    /**
     * Receives the stream codes of the helper; code 2 means the stream request has been answered.
     */
    public interface StreamCodeListener {
        void onStreamEvent(int code);
    }

    protected MainApplication mainApplication;

    /**
     * Running while the screen is in the foreground.
     */
    protected final ScreenTracker screenTracker = new ScreenTracker(getClass().getSimpleName());

    /**
     * The stream helper of the camera shown; subclasses replace it when they switch cameras.
     */
    protected VideoStreamHelper videoController;

    /**
     * The direct-streaming player, created by subclasses that support it.
     */
    protected PlayerSurface playerSurface;

    /**
     * The audio player of the camera shown, created by subclasses that play audio.
     */
    protected AudioPlayer playbackCallback;

    protected StreamCodeListener streamListener;

    protected int currentCameraIndex = 0;

    // Views bound by subclasses; the frame indicators are driven from the frames received.
    protected ImageView videoView;
    protected ImageView placeholderView;
    protected ImageView snapshotView;
    protected FrameSink frameSink;
    protected TextView noConnectionText;
    private ProgressBar loadingView;

    // Size of the fragment's view from onLayoutChange; 0 until known.
    private int displayWidth = 0;
    private int displayHeight = 0;

    private volatile boolean requestFailed = false;

    /**
     * 2: the stream request was answered, so the waiting indicator goes and either the video or
     * the error text shows. 3: waiting for a stream.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    setVisible(loadingView, false);
                    if (requestFailed || videoController == null || videoController.getVideoId() == null) {
                        if (noConnectionText != null) {
                            noConnectionText.setText(R.string.error_text_camera_not_available);
                        }
                        setVisible(noConnectionText, true);
                    } else {
                        setVisible(noConnectionText, false);
                    }
                    break;
                case 3:
                    setVisible(noConnectionText, false);
                    setVisible(loadingView, true);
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
        mainApplication = (MainApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cameraId = getArguments() != null ? getArguments().getString("CameraId") : null;
        videoController = new VideoStreamHelper(mainApplication, cameraId, null, this, this, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noConnectionText = view.findViewById(R.id.video_error_message);
        loadingView = view.findViewById(R.id.loading);
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        screenTracker.startTracking(getActivity());
        if (videoView != null) {
            videoView.setOnClickListener(this);
        }
        if (hasDisplaySize()) {
            onReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        screenTracker.stopTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The helper stops its channel off the main thread and is then ready for a new request.
        if (videoController != null) {
            videoController.stopStream();
        }
    }

    //region Stream

    protected boolean hasDisplaySize() {
        return displayWidth != 0 && displayHeight != 0;
    }

    /**
     * A size change asks for the stream at the new size, while in the foreground.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (displayWidth != (right - left) || displayHeight != (bottom - top)) {
            displayWidth = right - left;
            displayHeight = bottom - top;
            if (screenTracker.isTracking() && videoController != null && !videoController.isStopped()) {
                onReady();
            }
        }
    }

    /**
     * Requests the stream of the camera at the size of the video view. The helper is marked
     * stopped first, so a second call before the request is answered requests nothing.
     */
    @Override
    public void onReady() {
        final VideoStreamHelper controller = videoController;
        if (controller == null || controller.getCameraId() == null
                || controller.getFrameThread() != null || controller.isStopped()) {
            return;
        }
        controller.setStopped(true);
        requestFailed = false;
        uiHandler.sendEmptyMessage(3);

        final View target = playerSurface != null ? playerSurface.getPlayerView() : videoView;
        final int width = target != null && target.getWidth() > 0 ? target.getWidth() : displayWidth;
        final int height = target != null && target.getHeight() > 0 ? target.getHeight() : displayHeight;
        final boolean direct = playerSurface != null && !controller.isTranscodeStarted() && isDirectStreaming();

        new Thread("Request door video stream") {
            @Override
            public void run() {
                controller.refreshPullFlag();
                HashMap<String, String> params = new HashMap<>();
                params.put("DestWidth", Integer.toString(width));
                params.put("DestHeight", Integer.toString(height));
                params.put("UserInitiatedDownsampling", mainApplication.isUserInitiatedDownsampling() ? "Yes" : "No");
                if (direct) {
                    controller.playDirect(params);
                } else {
                    params.put("ResizeAvailable", "Yes");
                    controller.playTranscoded(params);
                }
            }
        }.start();
    }

    /**
     * Called after the stream was stopped because the connection went: the screen waits for the
     * connection to come back.
     */
    protected void onStreamReady() {
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Closes the current stream so that the next onReady opens a new one, for example after a
     * reconnect.
     */
    protected void restartVideo() {
        if (videoController != null) {
            videoController.stopStream();
        }
    }

    /**
     * A tap on the video after a failed request asks for the stream again.
     */
    @Override
    public void onClick(View v) {
        if (v == videoView && requestFailed && videoController != null) {
            videoController.stopStream();
            onReady();
        }
    }

    private boolean isDirectStreaming() {
        return mainApplication.getConnectionSession() != null && mainApplication.isDirectStreamingEnabled()
                && mainApplication.getConnectionSession().supportsDirectStreaming();
    }

    @Override
    public void onRequestResult(int result) {
        requestFailed = result != 1;
        if (requestFailed) {
            Logger.debug(TAG, "Stream request failed with result " + result);
        }
    }

    /**
     * Phase 2 ends every stream request; it reaches the subclass's stream listener, which passes
     * it to uiHandler.
     */
    @Override
    public void setPhase(int phase) {
        if (streamListener != null) {
            streamListener.onStreamEvent(phase);
        }
    }

    @Override
    public void onTranscodeSwitch() {
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * The helper is created without the original-size option, so this is not offered here.
     */
    @Override
    public void onOriginalSize() {
        Logger.debug(TAG, "Original size offered to the door video; the scaled picture is kept.");
    }

    /**
     * Shows the image view for transcoded frames and the player for direct streaming.
     */
    @Override
    public void onStateChanged() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            boolean transcoded = videoController == null || videoController.isTranscoded() || playerSurface == null;
            setVisible(videoView, transcoded);
            if (playerSurface != null && playerSurface.getPlayerView() != null) {
                setVisible(playerSurface.getPlayerView(), !transcoded);
            }
        });
    }

    /**
     * Shows a transcoded frame in the image view and passes its motion and recording flags to the
     * frame indicators. Subclasses pass direct-streaming frames to their player.
     */
    @Override
    public void onFrameReceived(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        if (frame.frameInfo != null && frameSink != null && frameSink.accepts(frame.frameInfo)) {
            frameSink.onFrame(frame.frameInfo);
        }
        if (playerSurface == null || (videoController != null && videoController.isTranscoded())) {
            VideoStreamHelper.setFrameImage(frame, videoView);
        }
    }

    //endregion

    //region Audio player control

    @Override
    public void prepare(MediaSource mediaSource) {
        if (playbackCallback != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (playbackCallback != null) {
                    playbackCallback.onSourcePrepared(mediaSource);
                }
            });
        }
    }

    @Override
    public void restart() {
        if (playbackCallback != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (playbackCallback != null) {
                    playbackCallback.pause();
                }
            });
        }
    }

    //endregion

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
