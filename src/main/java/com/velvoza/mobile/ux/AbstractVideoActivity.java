/*
 * Runs a camera video screen. It requests a stream through VideoStreamHelper and shows it either
 * on a PlayerSurface (direct streaming) or as bitmaps decoded here and drawn on a CustomImageView
 * (transcoded). onCreate builds the helper from the intent extras. onLayoutChange records the
 * content size, and onStart or a size change calls onReady, which builds streamParams on a worker
 * thread and chooses the path. Helper callbacks such as onVideoInfo, setPhase, onStateChanged and
 * onMessage can arrive off the UI thread. They reach the views through runOnUiThread or uiHandler,
 * whose codes 1, 2 and 3 drive auto-hide, the display of the stream result and the loading donut.
 * onStop stops the stream unless skipStop is set and deletes the stream's cache directory.
 */
package com.velvoza.mobile.ux;

import app.audio.AudioPlayer;
import app.bookmarks.BookmarkRepository;
import app.manager.AnimationHelper;
import app.model.CameraModels.CameraItem;
import app.model.RelatedCamera;
import app.model.VideoFrame;
import app.model.VideoStream;
import app.ui.DiagnosticOverlay;
import app.ui.ViewUtils;

import alarmfilter.FrameSink;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.bookmark.CreateBookmarkView;
import com.velvoza.mobile.video.CustomImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import com.google.android.exoplayer2.source.MediaSource;

import logging.Logger;

import callbacks.CameraViewCallback;

import player.PlayerSurface;

/**
 * A basic abstract class for the video player screen. It handles screen resolution and general events of the display
 * screen. For instance it listens to events where the screen orientation has changed, and it therefore remembers
 * the screen width and height.
 */
public abstract class AbstractVideoActivity extends PermissionAlertActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, PlayerSurface.Callbacks.StreamListener, VideoStreamHelper.VideoStreamListener, AudioPlayer.PlayerControl {

    /**
     * Target of onErrorCode: the helper's error code is passed on unchanged when errorListener is
     * set.
     */
    public interface ErrorCodeListener {
        void onErrorCode(int code);
    }

    /**
     * Receives the playback commands of a playback screen (see PlaybackActivity).
     */
    public interface PlaybackCommandListener {
        void onCommand(int command);
    }

    /**
     * Receives the result of a stream request: 1 the stream is open, 2 no video channel could be
     * made, 3 the server gave no stream.
     */
    public interface VideoStateCallback {
        /**
         * Called from onRequestResult with the helper's result passed on as it is.
         */
        void onStateChanged(int what);
    }

    /**
     * Log tag used with Logger throughout this class.
     */
    private static final String TAG = AbstractVideoActivity.class.getSimpleName();

    /**
     * Static, so it outlives the instance: animateOutImage sets 1 for a left-to-right slide and 2
     * otherwise, and the next animateInImage call reads it and resets it to 0.
     */
    public static int transitionDirection = 0;

    /**
     * Static flag read by onStart: startVideo runs only while it is true, and onStart sets it back
     * to true afterwards. onOptionsItemSelected clears it for every item except home, so the next
     * onStart skips one reload.
     */
    public static boolean shouldReloadOnStart = true;

    /**
     * While set, onStop leaves the video stream running. FullScreenActivity sets it before it
     * opens the playback screen and clears it before its other actions.
     */
    public static boolean skipStop = false;

    /**
     * Size of the content view, updated by onLayoutChange. onStateChanged zeroes both so the next
     * layout pass counts as a change, and hasDisplaySize needs both to be nonzero.
     */
    protected int displayWidth;
    protected int displayHeight;

    /**
     * Built in onCreate as server name + user folder + "/Video/", only when the session, server
     * name and user folder are all non-null; otherwise it stays null.
     */
    protected String basePath;

    private Toolbar toolbar;

    /**
     * The video helper that delivers the frames to show.
     */
    protected VideoStreamHelper videoHelper;

    /**
     * Layout element for bookmarks.
     */
    protected CreateBookmarkView bookmarkView;

    /**
     * Handler for bookmarks.
     */
    protected BookmarkRepository bookmarkRepository;

    /**
     * Flag indicating if the bookmark feature is enabled on the server
     */
    protected boolean bookmarkEnabled;

    /**
     * Flag indicating if bookmarks can be created in this view
     */
    protected boolean bookmarkAddAllowed;
    /**
     * Flag indicating if bookmarks can be edited in this view
     */
    protected boolean bookmarkEditAllowed;
    /**
     * Flag indicating if bookmarks can be viewed in this view
     */
    protected boolean bookmarkViewAllowed;

    /**
     * Camera id from the intent extras; buildCameraBundle falls back to it when the requested
     * index has no camera.
     */
    private String cameraId;

    /**
     * Receives each frame's frameInfo in onVideoInfo, but only when accepts returns true for it.
     */
    protected FrameSink frameSink;

    /**
     * Read from the extras. A count of exactly 1 makes readIntentExtras register a one-camera list
     * with the app, and buildCameraBundle passes the count on.
     */
    protected int cameraCount;
    protected int cameraCurrent;

    protected String hideTitle;

    protected String currentTitle = null;

    protected boolean hideTitleFlag = false;
    protected boolean controlsShown = true;

    /**
     * Forwarding targets for onErrorCode and onRequestResult; while null, those events are
     * dropped.
     */
    protected ErrorCodeListener errorListener = null;
    protected VideoStateCallback stateListener = null;

    /**
     * Wraps the bytes of the frame being decoded; each decode closes it and sets it back to null
     * in its finally block.
     */
    private ByteArrayInputStream frameStream = null;

    /**
     * Last decoded frame. displayFrame draws it, and captureBitmap uses it when the surface view
     * is not visible.
     */
    protected Bitmap currentBitmap = null;
    private boolean errorShown = false;
    /**
     * Guards menu actions such as takeScreenshot against running twice at once; onResume releases
     * it in case it was left held.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    /**
     * Read when message 2 arrives in an InvestigationCameraPreviewActivity: that screen reacts
     * only while this is set and the helper reports finished.
     */
    protected boolean waitingForStream = false;

    /**
     * True from onStart until onStop; onLayoutChange requests a stream only while it is set.
     */
    protected boolean started = true;
    private FieldPosition fieldPosition = new FieldPosition(0);

    /**
     * When false, updateScreenshotItem shows the permissions icon rather than the active or
     * disabled state.
     */
    protected boolean screenshotPermitted = false;

    protected CustomImageView imageView = null;

    protected PlayerSurface surfaceView = null;

    protected ImageView leftImage = null;

    protected ImageView rightImage = null;
    protected String cameraName = null;

    /**
     * Native camera size passed to imageView.setViewport; readIntentExtras uses 1920×1200 when the
     * extras give 0.
     */
    protected int cameraWidth = 0;

    protected int cameraHeight = 0;

    /**
     * onCreate passes this to setContentView, so it must hold a valid layout resource by then;
     * menuId is inflated the same way in onCreateOptionsMenu.
     */
    protected int layoutId = 0;

    protected int menuId = 0;

    /**
     * Stream request parameters, created lazily by the request thread in onReady and never
     * cleared. Keys from an earlier request stay set, for example ResizeAvailable after a
     * transcoded request.
     */
    protected HashMap<String, String> streamParams = null;

    /**
     * Read from the extras and copied into the bundle built by buildCameraBundle.
     */
    protected boolean doNotKeepActivity = false;

    protected ActionBar actionBar = null;

    protected SpinnerAdapter spinnerAdapter = null;

    /**
     * Created in onStart; showControls and hideControls use it, so they must not run before
     * onStart.
     */
    protected AnimationHelper animationHelper = null;

    protected long lastTimestamp = -1;

    protected long previousTimestamp = -1;
    /**
     * Set in onConfigurationChanged when the helper has no channel yet.
     */
    protected boolean pendingVideoStart = false;

    /**
     * Loading indicator: onStart makes it visible, message 3 shows it again and message 2 hides
     * it.
     */
    private View donutLayer = null;

    protected TextView messageText = null;

    protected ImageView errorImage = null;

    protected TimeZone timeZone = TimeZone.getDefault();

    private long lastTouchTime = 0L;

    /**
     * Read from the extras in onCreate and carried forward by buildCameraBundle.
     */
    private boolean invokedFromSearch = false;

    /**
     * Cached microphone for the camera, loaded on demand by getCurrentCameraDescription;
     * secondaryCamera caches the speaker in the same way.
     */
    protected RelatedCamera relatedCamera = null;

    protected RelatedCamera secondaryCamera = null;

    /**
     * Created in onCreate only when video diagnostics are enabled, before readIntentExtras, so the
     * helper is built with it; onVideoInfo feeds it every frame.
     */
    protected DiagnosticOverlay diagnosticOverlay = null;

    /**
     * Full-screen dialog made by createSplashDialog; the image and title views inside it are kept
     * in the next two fields.
     */
    protected Dialog splashDialog = null;
    protected ImageView screenModeImage = null;
    protected TextView screenModeTitle = null;
    protected AudioPlayer audioPlayer = null;

    protected MenuItem screenshotItem = null;
    /**
     * Frame count and start time of the current window used by getFpsText.
     */
    private long frameCount = 0L;
    private long frameCountStart = System.currentTimeMillis();
    /**
     * Copied in onCreate from the default overlay setting; when false, neither resetHideTimer nor
     * cancelAutoHide touches the hide timer.
     */
    protected boolean autoHideEnabled = true;
    /**
     * Decides what toggleControls does: true shows the controls, false hides them.
     */
    protected boolean overlayMode = false;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the activity. Message codes come from onMessage, setPhase, dismissDonut and
     * resetHideTimer. It is also registered with ConnectivityStateReceiver between onResume and
     * onPause.
     */
    protected Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // auto-hide timer elapsed
                    hideControls();
                    break;
                case 2: // stream answered: hide the donut and show the video or an error
                    // Every screen except InvestigationCameraPreviewActivity reacts to each
                    // message 2. The preview screen reacts only while waitingForStream is set and
                    // the helper is finished.
                    if ((!(AbstractVideoActivity.this instanceof InvestigationCameraPreviewActivity)) || (waitingForStream && videoHelper.isFinished())) {
                        if (donutLayer != null) {
                            donutLayer.setVisibility(View.GONE);
                            canShowDonut(true);
                        }
                        // A non-null video id means the stream opened: the image goes back to full
                        // opacity and any error is hidden. Otherwise the image is dimmed to 64 of
                        // 255 and an error text is chosen.
                        if (null != videoHelper.getVideoId()) {
                            resetImageAlpha();
                            hideErrorMessage();
                        } else {
                            imageView.setAlpha(64);
                            if (null != messageText) {
                                canShowDonut(false);
                                // The default text is used unless the stream info carries an
                                // ErrorCode: 25 selects the insufficient-rights text and 2000 the
                                // stream-error text. For example, ErrorCode 2000 shows the
                                // stream-error message, and any other code keeps the default.
                                int resourceId = com.siemens.siveillancevms.R.string.error_text_camera_not_available;
                                if (null != videoHelper.getStreamInfo()) {
                                    Integer code = (Integer) videoHelper.getStreamInfo().get("ErrorCode");
                                    if (null != code) {
                                        switch (code.intValue()) {
                                            case 25:
                                                resourceId = com.siemens.siveillancevms.R.string.msg_insufficient_rights;
                                                break;
                                            case 2000:
                                                resourceId = com.siemens.siveillancevms.R.string.error_text_stream_error;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                showMessage(getString(resourceId));
                                break;
                            }
                        }
                    }
                    break;
                case 3: // waiting for the stream: show the donut
                    // Message 3 shows the loading donut only when the donut view exists.
                    if (donutLayer != null) {
                        donutLayer.setVisibility(View.VISIBLE);
                        canShowDonut(false);
                        break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected LinearLayout contentLayout = null;

    /**
     * Flags are added before they are cleared, so a bit passed in both arguments ends up cleared.
     */
    private void updateWindowFlags(int bitsToEnable, int bitsToDisable) {
        getWindow().addFlags(bitsToEnable);
        getWindow().clearFlags(bitsToDisable);
    }

    /**
     * Counts this frame and divides the frames of the current window by its elapsed time. For
     * example, 45 frames over 1500 ms gives " RFPS 45.00"... in fact 45 × 1000 / 1500 gives " RFPS
     * 30.00". After more than 3000 ms the window restarts, but only after this text is built, so
     * the value shown covers up to about three seconds.
     */
    private String getFpsText() {
        final StringBuffer sb = new StringBuffer();
        frameCount++;
        long interval = System.currentTimeMillis() - frameCountStart;
        double rfps = (frameCount * 1000.0) / interval;
        sb.append(" RFPS ").append(new DecimalFormat("#.00").format(rfps));
        if (interval > 3000) {
            frameCountStart = System.currentTimeMillis();
            frameCount = 0;
        }
        return sb.toString();
    }

    /**
     * Takes the texture view's content at surface size while the surface is visible, and
     * currentBitmap otherwise. It returns a copy, so recycling the result in takeScreenshot does
     * not free the bitmap on screen.
     */
    private Bitmap captureBitmap() {
        Bitmap bitmap = currentBitmap;
        if (surfaceView != null && surfaceView.getSurfaceContainer().getVisibility() == View.VISIBLE) {
            int w = surfaceView.getSurfaceWidth();
            int h = surfaceView.getSurfaceHeight();
            TextureView textureView = (TextureView) surfaceView.getSurfaceContainer().getVideoSurfaceView();
            bitmap = textureView.getBitmap(w, h);
        }

        return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
    }

    /**
     * Acts only while the donut is showing. Marking the helper finished lets message 2 pass the
     * preview-screen check in uiHandler.
     */
    private void dismissDonut() {
        if (donutLayer != null && donutLayer.getVisibility() == View.VISIBLE) {
            videoHelper.setFinished(true);
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Deletes the directory structure of the video stream being played
     */
    private void clearImageCache() {
        // The directory is named after the current video id under the app's files directory. The
        // non-empty id check keeps an empty id from pointing this at the files directory itself.
        // Only the files directly inside are deleted, each with a warning, and then the directory.
        ContextWrapper cw = new ContextWrapper(this);
        String dirPath = cw.getFilesDir().getAbsolutePath() + File.separator + videoHelper.getVideoId();
        File imgsDir = new File(dirPath);
        if (imgsDir.isDirectory() && (null != videoHelper.getVideoId() && !videoHelper.getVideoId().isEmpty())) {
            File[] files = imgsDir.listFiles();
            for (File f : files) {
                Logger.warn(TAG, "Directory " + imgsDir.getAbsolutePath() + " is not empty !!! Contains file " + f.getAbsolutePath());
                f.delete();
            }
            if (!imgsDir.delete()) {
                Logger.warn(TAG, "Could not delete directory " + imgsDir.getAbsolutePath());
            }
        }
    }

    /**
     * ImageView alpha here is on the 0–255 scale; message 2 dims it to 64 when no stream opens.
     */
    private void resetImageAlpha() {
        if (null != imageView && imageView.getAlpha() != 255) {
            imageView.setAlpha(255);
        }
    }

    /**
     * Builds a no-title dialog filling the window. It keeps its mode image and title views in
     * fields so other code can set them before showing it.
     */
    protected void createSplashDialog() {
        splashDialog = new Dialog(this, com.siemens.siveillancevms.R.style.SplashDialog);
        splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        splashDialog.setContentView(com.siemens.siveillancevms.R.layout.splash_transition_dialog);
        splashDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        splashDialog.getWindow().getAttributes().windowAnimations = com.siemens.siveillancevms.R.style.SplashDialog;
        screenModeImage = (ImageView) splashDialog.findViewById(com.siemens.siveillancevms.R.id.screen_mode_img);
        screenModeTitle = (TextView) splashDialog.findViewById(com.siemens.siveillancevms.R.id.screen_mode_title);
    }

    /**
     * Slides the content layout and toolbar in, and shows the action bar only once that animation
     * ends.
     */
    void showControls() {
        animationHelper.pushDownIn(Arrays.asList(contentLayout, toolbar), new AnimationHelper.AnimationEndListener() {
            @Override
            public void onFinished() {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
            }
        });
    }

    @Override
    public void prepare(MediaSource status) {
        if (null != audioPlayer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioPlayer.onSourcePrepared(status);
                }
            });
        }
    }

    /**
     * Brings the message to the front so it is drawn above the video views; the error icon is
     * shown alongside it.
     */
    protected void showMessage(String message) {
        if (messageText != null) {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
            messageText.bringToFront();
        }
        if (errorImage != null) {
            errorImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops a pending auto-hide (message 1) so the controls stay shown.
     */
    protected void cancelAutoHide() {
        if (autoHideEnabled && uiHandler.hasMessages(1)) {
            // cancel old timer
            uiHandler.removeMessages(1);
        }
    }

    /**
     * Stops the video stream.
     */
    protected void stopVideoStream() {
        if (videoHelper != null) {
            videoHelper.stopStream();
        }
    }

    /**
     * Apply the fullscreen flags if we are in fullscreen mode (currently designated as landscape).
     *
     * @param value true: fullscreen, false: no full screen
     */
    void setFullScreen(final boolean value) {
        // true sets the full-screen system UI flag plus FLAG_FULLSCREEN and clears
        // FORCE_NOT_FULLSCREEN; false clears all system UI flags and swaps the two window flags.
        // Callers pass "orientation is landscape".
        int viewFlag = 0;
        if (value) {
            viewFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(viewFlag);

        if (viewFlag != 0) {
            updateWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            updateWindowFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onReady() {
        // Runs only when the helper has no frame thread and is not stopped. Marking it stopped
        // before the thread starts makes repeated onReady calls, for example from several layout
        // changes, skip until that flag is cleared again.
        if (videoHelper.getFrameThread() == null && !videoHelper.isStopped()) {
            videoHelper.setStopped(true);
            new Thread("Request video stream") {

                // Runs on the UI thread via post. It resets any zoom and asks for frames at the
                // surface container's current size before starting the direct stream.
                private void prepareSurface() {
                    if (surfaceView.getSurfaceContainer().getVisibility() == View.VISIBLE) {
                        surfaceView.getController().resetZoom();
                    }
                    if (imageView.getVisibility() == View.VISIBLE) {
                        if (imageView.getZoomHelper() != null) {
                            imageView.getZoomHelper().resetZoom();
                        }
                    }
                    streamParams.put("DestWidth",
                            Integer.toString(surfaceView.getSurfaceContainer().getWidth()));
                    streamParams.put("DestHeight",
                            Integer.toString(surfaceView.getSurfaceContainer().getHeight()));
                    videoHelper.playDirect(streamParams);
                }

                // Caps the longer requested side at 3840 and hands the reduction to the zoom
                // helper. Example: a 7680×2160 view gives s = 2.0, so 3840×1080 is requested with
                // zoom scale 2.0. Without a zoom helper, the full view size is sent. If the image
                // view is hidden, the surface container's size is used instead.
                private void prepareImageView() {
                    if (imageView.getZoomHelper() != null) {
                        imageView.getZoomHelper().resetZoom();
                    }
                    if (imageView.getVisibility() == View.VISIBLE) {
                        int w = imageView.getWidth();
                        int h = imageView.getHeight();
                        int limit = Math.max(w, h);
                        if (limit > 3840) {
                            if (imageView.getZoomHelper() != null) {
                                float s = ((float) limit) / 3840.0F;
                                w = (int) ((float) w / s);
                                h = (int) ((float) h / s);
                                imageView.getZoomHelper().setZoomScale(s);
                            }
                        }
                        streamParams.put("DestWidth", Integer.toString(w));
                        streamParams.put("DestHeight", Integer.toString(h));
                    } else {
                        streamParams.put("DestWidth",
                                Integer.toString(surfaceView.getSurfaceContainer().getWidth()));
                        streamParams.put("DestHeight",
                                Integer.toString(surfaceView.getSurfaceContainer().getHeight()));
                    }
                    streamParams.put("ResizeAvailable", "Yes");
                    videoHelper.playTranscoded(streamParams);
                }

                private void resetAlpha() {
                    resetImageAlpha();
                }

                public void run() {
                    // Runs on the worker thread; the alpha reset is posted to the UI thread
                    // because it touches a view.
                    videoHelper.refreshPullFlag();
                    if (streamParams == null) {
                        streamParams = new HashMap<String, String>();
                    }
                    runOnUiThread(() -> resetAlpha());

                    streamParams.put("UserInitiatedDownsampling", getVApp().isUserInitiatedDownsampling() ? "Yes" : "No");
                    if (getVApp().getConnectionSession() != null) {
                        if (getVApp().getConnectionSession().supportsDirectStreaming() &&
                                getVApp().isDirectStreamingEnabled() &&
                                !videoHelper.isTranscodeStarted() &&
                                videoHelper.isLive()) {
                            // The direct surface path is chosen only when four things hold: the
                            // server supports direct streaming, the app has direct streaming enabled,
                            // transcoding has not started and the stream is live. Every other case
                            // goes through the transcoded image view. With no session,
                            // nothing is requested at all.
                            surfaceView.getSurfaceContainer().post(() -> prepareSurface());
                        } else {
                            // post runs either preparation on the UI thread, where view sizes and
                            // visibility can be read and the zoom helpers changed.
                            imageView.post(() -> prepareImageView());
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onStateChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayHeight = 0;
                displayWidth = 0;
                if (!videoHelper.isDirectSurface()) {
                    imageView.setVisibility(View.VISIBLE);
                    if (surfaceView != null) {
                        surfaceView.getSurfaceContainer().setVisibility(View.GONE);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                    if (surfaceView != null) {
                        surfaceView.getSurfaceContainer().setVisibility(View.VISIBLE);
                    }
                }

                // Only the slow-connection text is hidden here; any other message stays on screen.
                if (messageText != null && getString(com.siemens.siveillancevms.R.string.error_slow_connection).equals(messageText.getText())) {
                    messageText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts the helper's code to uiHandler, where 1, 2 and 3 have the meanings handled there.
     */
    public void onMessage(int message) {
        uiHandler.sendEmptyMessage(message);
    }

    /**
     * VideoZoomController reports the size of the zoomed picture and its display rectangle; the
     * stream is asked for images of the zoomed size, as a digital zoom of the image view does.
     */
    public void onZoomChanged(int width, int height, int left, int top, int right, int bottom) {
        // Only the zoomed size is forwarded; the display rectangle is not used.
        changeImageSize(width, height);
    }

    /**
     * A ReentrantLock lets its holder lock it again, so the isLocked check is what makes a second
     * menu action fail, even on the UI thread, while one is running.
     */
    protected boolean tryAcquireMenuLock() {
        Logger.debug(TAG, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
        if (!menuLock.isLocked()) {
            return menuLock.tryLock();
        }
        return false;
    }

    /**
     * Any exception from unlock, such as when another thread holds the lock, is swallowed, so this
     * can be called when the lock state is unknown.
     */
    protected void releaseMenuLock() {
        try {
            if (menuLock.isLocked()) {
                Logger.debug(TAG, "AB Menu action release lock.");
                menuLock.unlock();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void restart() {
        if (null != audioPlayer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioPlayer.pause();
                }
            });
        }
    }

    /**
     * Change URL parameters in parallel thread.
     *
     * @param width  output image width
     * @param height output image height
     */
    public void changeImageSize(int width, int height) {
        // setImageSize runs on its own thread so the UI thread does not wait on it; it is keyed by
        // the helper's current video id.
        Logger.debug(TAG, "changeVideoStream called");
        new Thread("Change image parameters") {
            @Override
            public void run() {
                getVApp().setImageSize(videoHelper.getVideoId(), width, height);
            }
        }.start();
    }

    /**
     * Change URL parameters in parallel thread.
     *
     * @param scale   image scale
     * @param imgLeft x coordinate of crop rectangle
     * @param imgTop  y coordinate of crop rectangle
     * @param imgW    width of crop rectangle
     * @param imgH    height of crop rectangle
     */
    public void changeImageParams(int scale, int imgLeft, int imgTop, int imgW, int imgH, int quality) {
        // Same threading as changeImageSize; all crop values and the quality are passed through
        // unchanged.
        Logger.debug(TAG, "changeVideoStream called");
        new Thread("Change image parameters") {
            @Override
            public void run() {
                getVApp().setImageParams(videoHelper.getVideoId(), scale, imgLeft, imgTop, imgW, imgH, quality);
            }
        }.start();
    }

    @Override
    public void onOriginalSize() {
        // Resets the image view on the UI thread, since the callback may arrive on another thread.
        runOnUiThread(() -> imageView.reset());
    }

    protected boolean hasDisplaySize() {
        return displayWidth != 0 && displayHeight != 0;
    }

    /**
     * Returns false only when canShow is true and the donut exists and is visible; every other
     * case returns true.
     */
    boolean canShowDonut(boolean canShow) {
        if (!canShow || donutLayer == null || donutLayer.getVisibility() != View.VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void onTranscodeSwitch() {
        if (this.surfaceView != null) {
            this.surfaceView.release();
        }
    }

    /**
     * Read parameters from {@link Intent#getExtras()}.
     */
    protected void readIntentExtras() {
        // With no extras, the fields keep their defaults, but the helper is still created with a
        // null camera id.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            cameraName = b.getString("CameraName");
            cameraId = b.getString("CameraId");
            if (b.getInt("CameraWidth") != 0) {
                cameraWidth = b.getInt("CameraWidth");
            } else {
                // Missing or zero dimensions fall back to 1920×1200, so setViewport never gets a
                // zero camera size from here.
                cameraWidth = 1920;
            }

            if (b.getInt("CameraHeight") != 0) {
                cameraHeight = b.getInt("CameraHeight");
            } else {
                cameraHeight = 1200;
            }

            cameraCount = b.getInt("CameraCount");
            cameraCurrent = b.getInt("CameraCurrent");
            doNotKeepActivity = b.getBoolean("DoNotKeepCurrentActivity");
        }
        if (cameraCount == 1) {
            CameraItem[] cameras = new CameraItem[]{new CameraItem(cameraId, cameraName, null, null)};
            getVApp().setCameras(cameras);
        }
        // Creating the helper here means onCreate must build diagnosticOverlay first, and every
        // later lifecycle method relies on videoHelper being set.
        videoHelper = new VideoStreamHelper(this.getVApp(), cameraId, diagnosticOverlay, this, this, false);
    }

    @Override
    public void onVideoInfo(VideoFrame videoFrame) {
        // In the Segmented, H264 and H265 states the frame bytes are not decoded here; a non-empty
        // frame only dismisses the donut. Other states decode each non-empty frame on the calling
        // thread and draw it on the UI thread.
        if ("Segmented".equals(videoHelper.getState()) ||
                "H264".equals(videoHelper.getState()) ||
                "H265".equals(videoHelper.getState())) {
            if (videoFrame.getLength() > 0) {
                dismissDonut();
            }
        } else {
            if (videoFrame.getLength() > 0) {
                if (frameStream != null) {
                    // Closes the stream left from the previous frame before wrapping the new
                    // bytes.
                    try {
                        frameStream.close();
                    } catch (IOException e) {
                        // Can be ignored.
                    }
                }
                frameStream = new ByteArrayInputStream(videoFrame.getData(), 0, videoFrame.getLength());
                try {
                    currentBitmap = BitmapFactory.decodeStream(frameStream);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDonut();
                            if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            }
                            if (null != videoFrame.getStatistics()) {
                                // Adds the measured frame rate from getFpsText to the statistics
                                // text shown on the image.
                                imageView.setStatistics(videoFrame.getStatistics() + getFpsText());
                            }
                            displayFrame(videoFrame);
                            if (errorShown) {
                                hideErrorMessage();
                            }
                        }
                    });
                } catch (OutOfMemoryError e) {
                    // The out-of-memory text is shown only while no error is marked shown. The
                    // delivering thread then waits up to 1.5 s on this object before it returns
                    // for the next frame.
                    if (!errorShown) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != messageText) {
                                    messageText.setText("OutOfMemoryError");
                                    messageText.setTextColor(Color.WHITE);
                                    messageText.setBackgroundResource(com.siemens.siveillancevms.R.drawable.rounded_edges);
                                    messageText.setPadding(12, 12, 12, 12);
                                    messageText.setVisibility(View.VISIBLE);
                                    messageText.bringToFront();
                                }
                            }
                        });
                    }
                    synchronized (this) {
                        try {
                            this.wait(1500);
                        } catch (InterruptedException ignore) {
                        }
                    }
                } finally {
                    // Runs after every decode, including after an out-of-memory error, so no
                    // frame's stream is kept.
                    if (frameStream != null) {
                        try {
                            frameStream.close();
                        } catch (Exception ignore) {
                        }
                        frameStream = null;
                    }
                }
            }
        }

        // Empty frames still reach the frame sink and the diagnostic overlay. The sink gets
        // frameInfo only when accepts returns true.
        if (videoFrame.frameInfo != null && frameSink != null) {
            if (frameSink.accepts(videoFrame.frameInfo)) {
                frameSink.onFrame(videoFrame.frameInfo);
            }
        }
        // The overlay is updated on the UI thread with every frame, including empty ones.
        if (diagnosticOverlay != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    diagnosticOverlay.update(videoFrame);
                }
            });
        }
    }

    protected String getCameraDescription(RelatedCamera relatedCamera) {
        // Returns null when no related device is known, so callers must handle null.
        if (null != relatedCamera) {
            return relatedCamera.getDescription().toString();
        }
        return null;
    }

    protected String getCurrentCameraDescription() {
        // Looked up only while the cache is empty; a null result is not cached, so the lookup is
        // tried again on the next call.
        if (relatedCamera == null && videoHelper != null) {
            relatedCamera = getVApp().getMicrophoneForCamera(videoHelper.getCameraId());
        }
        return getCameraDescription(relatedCamera);
    }

    protected String getSecondaryCameraDescription() {
        // Same lazy lookup as getCurrentCameraDescription, but for the speaker tied to the camera.
        if (secondaryCamera == null && videoHelper != null) {
            secondaryCamera = getVApp().getSpeakerForCamera(videoHelper.getCameraId());
        }
        return getCameraDescription(secondaryCamera);
    }

    protected void animateOutImage(final CustomImageView view, boolean slideLeftToRight) {

        Animation animation;
        // The direction is stored in the static field so the next animateInImage, even on a new
        // activity instance, slides in from the matching side; the view is hidden when the
        // animation ends.
        if (slideLeftToRight) {
            animation = AnimationUtils.loadAnimation(this, com.siemens.siveillancevms.R.anim.slide_out_left);
            transitionDirection = 1; // left
        } else {
            animation = AnimationUtils.loadAnimation(this, com.siemens.siveillancevms.R.anim.slide_out_right);
            transitionDirection = 2; // right
        }
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    protected void animateInImage(final CustomImageView view) {
        // Direction 2 slides in from the left, 1 from the right and 0 plays nothing. Resetting to
        // 0 makes each recorded transition play once.
        if (transitionDirection == 2) {
            Animation animation = AnimationUtils.loadAnimation(this, com.siemens.siveillancevms.R.anim.slide_in_left);
            view.startAnimation(animation);
            transitionDirection = 0;
        } else if (transitionDirection == 1) {
            Animation animation = AnimationUtils.loadAnimation(this, com.siemens.siveillancevms.R.anim.slide_in_right);
            view.startAnimation(animation);
            transitionDirection = 0;
        }
    }

    void hideControls() {
        List<View> views;
        // Full screen hides only the toolbar; other screens also slide the content layout out. The
        // action bar is hidden once the animation ends.
        if (this instanceof FullScreenActivity) {
            views = Collections.singletonList(toolbar);
        } else {
            views = Arrays.asList(contentLayout, toolbar);
        }
        animationHelper.pushUpOut(views, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onFinished() {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
            }
        });
    }

    protected void hideErrorMessage() {
        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
        if (errorImage != null) {
            errorImage.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a screenshot and saves it as a JPEG image.
     */
    protected void takeScreenshot() {
        // Returns at once while another menu action holds the lock. Every later exit, including
        // the early return for a null bitmap, releases the lock in the finally block.
        if (!tryAcquireMenuLock()) {
            return;
        }
        OutputStream output = null;
        View view = null;
        String savePath = File.separator + getString(com.siemens.siveillancevms.R.string.folder_name) + File.separator;
        // Now add date time stamp at end of file name
        Date d = new Date();
        // The name has one-second resolution, so two screenshots taken in the same second get the
        // same name.
        String dateTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(d);
        String fileName = dateTimeStamp + ".jpg";
        String fullPath;
        try {
            view = imageView.getRootView();

            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheBackgroundColor(0);
            Bitmap bm = captureBitmap();
            if (bm == null) return;
            // From API 29 (Q) the image is inserted through MediaStore under Pictures/<folder>/.
            // Older versions write a file in that folder at the root of external storage and
            // create the folder when needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativeLocation = Environment.DIRECTORY_PICTURES + savePath;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                ContentResolver contentResolver = getContentResolver();
                Uri imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                output = contentResolver.openOutputStream(imageUri);
                fullPath = relativeLocation + fileName;
            } else {
                String path = Environment.getExternalStorageDirectory().toString();
                File dir = new File(path, savePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File img = new File(path, savePath + fileName);
                img.createNewFile();
                output = new FileOutputStream(img);
                fullPath = img.getPath();
            }
            // Compressed as JPEG at quality 59.
            bm.compress(Bitmap.CompressFormat.JPEG, 59, output);
            output.flush();
            output.close();
            // Nulling the stream after closing it keeps the finally block from closing it a second
            // time.
            output = null;
            // Recycles only the copy made by captureBitmap, not the bitmap on screen.
            bm.recycle();
            ViewUtils.makeToast(this, getString(com.siemens.siveillancevms.R.string.save_screenshot, fullPath),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure while capturing or writing shows the error toast; the finally block
            // still releases the drawing cache, the stream and the lock.
            ViewUtils.makeToastFromResource(this, com.siemens.siveillancevms.R.string.error_screenshot, Toast.LENGTH_LONG).show();
        } finally {
            if (view != null) {
                view.setDrawingCacheEnabled(false);
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Can be ignored.
                }
            }
            releaseMenuLock();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(TAG, "onConfigurationChanged");
        // A missing channel means no stream is open yet, so the start is marked pending.
        VideoStream c = videoHelper.getChannel();
        if (c == null) {
            pendingVideoStart = true;
        }
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.onConfigurationChanged(newConfig);
        // While the surface is shown, this waits for the container's next layout pass to send its
        // new size, then removes the listener so it fires only once per change.
        if (imageView.getVisibility() != View.VISIBLE) {
            surfaceView.getSurfaceContainer().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    changeImageSize(surfaceView.getSurfaceContainer().getWidth(),
                            surfaceView.getSurfaceContainer().getHeight());
                    surfaceView.getSurfaceContainer().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        toolbar = findViewById(com.siemens.siveillancevms.R.id.action_bar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar(); // getting the actionbar
        actionBar.setDisplayHomeAsUpEnabled(true);

        autoHideEnabled = getVApp().isDefaultOverlayEnabled();

        if (getVApp().isVideoDiagnosticsOverlayEnabled()) {
            diagnosticOverlay = new DiagnosticOverlay(findViewById(com.siemens.siveillancevms.R.id.videoOverlay));
        }
        readIntentExtras();
        actionBar.setTitle("");
        createSplashDialog();
        // Makes onLayoutChange run whenever the content view is laid out, which supplies
        // displayWidth and displayHeight.
        getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(this);
        if (getVApp().isKeepAlive()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        loadBookmarkPermissions();
        bookmarkView = findViewById(com.siemens.siveillancevms.R.id.create_bookmark_view);

        if (!bookmarkAddAllowed) {
            // video view has no way to create bookmark, remain hidden
            bookmarkView.setVisibility(View.GONE);
        }
        bookmarkRepository = new BookmarkRepository(this);
        messageText = (TextView) findViewById(com.siemens.siveillancevms.R.id.fs_item_text);
        errorImage = (ImageView) findViewById(com.siemens.siveillancevms.R.id.errorImageView);
        donutLayer = findViewById(com.siemens.siveillancevms.R.id.donut_layer);
        Bundle b = getIntent().getExtras();
        if (null != b) {
            invokedFromSearch = b.getBoolean("InvokedFromSearch", false);
        }
        if (getVApp() != null && getVApp().getConnectionSession() != null && getVApp().getConnectionSession().getServerName() != null && getVApp().getUserFolder() != null)
            basePath = getVApp().getConnectionSession().getServerName() + getVApp().getUserFolder() + "/Video/";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates whatever menu menuId names.
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.surfaceView != null) {
            this.surfaceView.release();
            this.surfaceView = null;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        if (displayWidth != (right - left) || displayHeight != (bottom - top)) {
            displayWidth = (right - left);
            displayHeight = (bottom - top);
            Logger.debug(TAG, "onLayoutChange , displayWidth = " + displayWidth + " displayHeight=" + displayHeight);
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setViewport(cameraWidth, cameraHeight, displayWidth, displayHeight);
            }
            if (connectionWatcher.isServerConnected() && !videoHelper.isStopped() && started) { // only when application is started
                onReady();
            }

            // The texture surface size is updated only while direct streaming is possible and the
            // surface, backed by a TextureView, is visible.
            if (getVApp().getConnectionSession() != null &&
                    getVApp().isDirectStreamingEnabled() &&
                    getVApp().getConnectionSession().supportsDirectStreaming()) {
                if (surfaceView != null &&
                        surfaceView.getSurfaceContainer() != null &&
                        surfaceView.getSurfaceContainer().getVisibility() == View.VISIBLE &&
                        surfaceView.getSurfaceContainer().getVideoSurfaceView() instanceof TextureView) {
                    surfaceView.setSurfaceSize(surfaceView.getSurfaceContainer().getWidth(), surfaceView.getSurfaceContainer().getHeight());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        shouldReloadOnStart = false;
        // We want home to respond to normal clicks like back
        switch (item.getItemId()) {
            case android.R.id.home:
                shouldReloadOnStart = true;
                finish();
                break;
            case com.siemens.siveillancevms.R.id.item_screenshot:
                onScreenshotRequested();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surfaceView != null) surfaceView.getController().setEnabled(false);
        if (imageView != null && imageView.getZoomHelper() != null)
            imageView.getZoomHelper().setEnabled(false);
        Logger.debug(TAG, "onPause() " + videoHelper.getVideoId());
        overridePendingTransition(com.siemens.siveillancevms.R.anim.fadein, com.siemens.siveillancevms.R.anim.anim_fade_out);
        videoHelper.pauseStream();
        ConnectivityStateReceiver.removeHandler(uiHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectivityStateReceiver.addHandler(uiHandler);
        releaseMenuLock();

        setFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (connectionWatcher.isServerConnected()) {
            videoHelper.resumeStream();
        } else {
            ConnectionManager.reconnectCurrent();
        }
    }

    @Override
    protected void onStart() {
        started = true;
        videoHelper.setUseDirect(true);

        // A bitmap left by buildCameraBundle is shown only when the transcoded path will be used;
        // it is then cleared so it is shown once. Errors while showing it are ignored.
        Bitmap bitmap = getVApp().getCapturedBitmap();
        if (null != bitmap) {
            try {
                if ((getVApp().getConnectionSession() != null && !getVApp().getConnectionSession().supportsDirectStreaming()) || videoHelper.isTranscodeStarted() || !getVApp().isDirectStreamingEnabled()) {
                    imageView.setImageBitmap(bitmap);
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Throwable t) {
            }
            getVApp().setCapturedBitmap(null);
        }
        // Requests the stream now when connected and the size is already known; otherwise the next
        // onLayoutChange does it.
        if (connectionWatcher.isServerConnected() && hasDisplaySize()) {
            onReady();
        }

        animationHelper = new AnimationHelper(this);
        super.onStart();
        // startVideo runs unless the previous menu action cleared the flag. The flag is then
        // restored so later starts reload.
        if (shouldReloadOnStart) {
            startVideo();
        }
        shouldReloadOnStart = true;
        // The donut is shown on every start until message 2 hides it.
        if (donutLayer != null) {
            donutLayer.setVisibility(View.VISIBLE);
            canShowDonut(false);
        }
    }

    /**
     * Called from onStart while shouldReloadOnStart is true.
     */
    abstract void startVideo();

    @Override
    protected void onStop() {
        // With skipStop set, the stream keeps running. The cache directory is still deleted, and
        // direct use is turned off.
        Logger.debug(TAG, "onStop() " + videoHelper.getVideoId());
        started = false;
        super.onStop();
        if (!skipStop) {
            stopVideoStream();
        }
        videoHelper.setUseDirect(false);
        clearImageCache();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Records whether the overlay controls are shown.
     *
     * @return false when they already were in that state; subclasses then leave their own
     * controls as they are
     */
    boolean setOverlayVisible(boolean visible) {
        if (controlsShown == visible) {
            return false;
        }
        controlsShown = visible;
        return true;
    }

    /**
     * overlayMode picks the direction: true shows the controls, false hides them.
     */
    public void toggleControls() {
        if (overlayMode) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Restarts the 5000 ms timer; when it fires, uiHandler gets message 1 and calls hideControls.
     */
    protected void resetHideTimer() {
        if (this.autoHideEnabled) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 5000L);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onStreamDetached() {
    }

    /**
     * Default action for the screenshot menu item; overriding it changes what that item does.
     */
    protected void onScreenshotRequested() {
        takeScreenshot();
    }

    /**
     * Uses the same extras keys that readIntentExtras reads. When the index has no camera, the
     * current camera's values are reused, but CameraCurrent is still set to the requested index.
     */
    protected Bundle buildCameraBundle(boolean resetTransition, int cameraSequenceIndex) {
        CameraItem selectedCamera = getVApp().getCamera(cameraSequenceIndex);
        Bundle bundle = new Bundle();
        if (selectedCamera == null) {
            bundle.putString("CameraName", cameraName);
            bundle.putString("CameraId", cameraId);
            bundle.putInt("CameraWidth", cameraWidth);
            bundle.putInt("CameraHeight", cameraHeight);
        } else {
            bundle.putString("CameraName", selectedCamera.getName());
            bundle.putString("CameraId", selectedCamera.getId());
            bundle.putInt("CameraWidth", selectedCamera.getWidth());
            bundle.putInt("CameraHeight", selectedCamera.getHeight());
        }
        bundle.putInt("CameraCount", cameraCount);
        bundle.putInt("CameraCurrent", cameraSequenceIndex);
        bundle.putBoolean("InvokedFromSearch", invokedFromSearch);
        if (doNotKeepActivity) {
            bundle.putBoolean("DoNotKeepCurrentActivity", true);
        }
        // Unless resetTransition is set, the current thumbnail is stored in the app for the next
        // screen's onStart to show while it loads.
        if (!resetTransition) {
            Bitmap bitmap = imageView.getThumbnail();
            getVApp().setCapturedBitmap(bitmap);
        }
        return bundle;
    }

    /**
     * Not permitted: enabled with the permissions icon. Permitted and available: enabled and
     * active. Otherwise: disabled. The titles are fixed strings, not resources.
     */
    protected void updateScreenshotItem(boolean available) {
        if (screenshotItem != null) {
            if (!screenshotPermitted) {
                screenshotItem.setEnabled(true);
                screenshotItem.setIcon(com.siemens.siveillancevms.R.drawable.ic_screenshot_permissions);
                screenshotItem.setTitle("screenshot_denied");
            } else if (available) {
                screenshotItem.setEnabled(true);
                screenshotItem.setIcon(com.siemens.siveillancevms.R.drawable.ic_screenshot);
                screenshotItem.setTitle("screenshot_active");
            } else {
                screenshotItem.setEnabled(false);
                screenshotItem.setIcon(com.siemens.siveillancevms.R.drawable.ic_screenshot_disabled);
                screenshotItem.setTitle("screenshot_disabled");
            }
        }
    }

    @Override
    public void onRequestResult(int result) {
        if (stateListener != null) {
            stateListener.onStateChanged(result);
        }
    }

    /**
     * Phase 2 ends every stream request: the stream answered.
     */
    @Override
    public void setPhase(int phase) {
        if (phase == 2) {
            uiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onErrorCode(int errorCode) {
        if (errorListener != null) {
            errorListener.onErrorCode(errorCode);
        }
    }

    /**
     * Frames are drawn only while the image view is visible; while the surface is shown, decoded
     * bitmaps are kept but not drawn.
     */
    protected void displayFrame(VideoFrame videoFrame) {
        if (this.imageView.getVisibility() == View.VISIBLE) {
            this.imageView.setImage(this.currentBitmap, videoFrame.displayInfo);
        }
    }

    /**
     * Each flag is only ever set to true here, never cleared, so calling this again cannot take
     * away a permission. Without a helper or with bookmarks unsupported, all three stay false.
     */
    protected void loadBookmarkPermissions() {
        if (getVApp() != null && getVApp().getConnectionSession() != null) {
            bookmarkEnabled = getVApp().getConnectionSession().supportsBookmarks();

            if (bookmarkEnabled && videoHelper != null) {
                String cameraId = videoHelper.getCameraId();
                if (getVApp().isCameraPropertyYes(cameraId, "BookmarkAdd")) {
                    bookmarkAddAllowed = true;
                }
                if (getVApp().isCameraPropertyYes(cameraId, "BookmarkEdit")) {
                    bookmarkEditAllowed = true;
                }
                if (getVApp().isCameraPropertyYes(cameraId, "BookmarkView")) {
                    bookmarkViewAllowed = true;
                }
            }
        }
    }


    /**
     * Wraps in both directions. With max 4, next from 3 gives 0 and previous from 0 gives 3; other
     * values move by one.
     */
    public int cycleIndex(boolean next, int idx, int max) {
        if (!next) {
            idx = idx == 0 ? max - 1 : idx - 1;
        } else {
            idx = idx == max - 1 ? 0 : idx + 1;
        }
        return idx;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onPlaybackReset() {
    }
}
