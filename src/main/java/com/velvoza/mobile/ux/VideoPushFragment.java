/*
 * Captures camera frames with CameraX, encodes each one as JPEG behind a fixed-size header and
 * optional location bytes, and posts it over an HTTP or HTTPS connection to a video channel
 * obtained from the server. Control runs from onAudioPushToggle to startVideoPush, then to
 * requestStream on a worker thread, which fetches the channel id, opens streamSender and sets
 * streaming. From then on the analyzer thread calls sendFrame for each frame until stopStreaming
 * or stopVideoPush clears the flags. The camera is bound only after the button animation has
 * ended, the preview texture exists, the provider has loaded and permissions are granted, all
 * checked in requestPermissionsIfNeeded. LocationTracker writes readings into the geo header of
 * the current VideoCommand, which sendFrame appends to each frame, and fields such as streaming,
 * videoId and pushStream are read and written from the UI, request and analyzer threads.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;
import app.ui.ConnectionBannerManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.AudioPushIcon;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.siemens.siveillancevms.R;

import app.model.Connection;
import app.model.HttpConnection;
import app.model.SecureHttpConnection;
import app.comm.VideoCommand;
import app.manager.AnimationHelper;
import app.manager.SnackbarDefaultsKt;
import app.manager.SnackbarHelperKt;
import app.bookmarks.BookmarkRepository;
import app.transfer.UploadThread;
import app.settings.item.Setting;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Streams camera frames to the server as video push, optionally with location data.
 */
@SuppressLint("ValidFragment")
public class VideoPushFragment extends Fragment {
    private static final String TAG = VideoPushFragment.class.getSimpleName();

    /**
     * Capture sizes picked by the "CameraResolution" preference index; bindCamera falls back to
     * index 3 (640x480) when the stored index is out of range, and swaps width and height in
     * portrait.
     */
    private static final Size RESOLUTIONS[] = new Size[] {
            new Size(1920, 1020),
            new Size(1280, 720),
            new Size(800, 600),
            new Size(640, 480)
    };
    /**
     * JPEG quality used until onResume reads the "JPEGQuality" preference, and the fallback for
     * that read when nothing is stored.
     */
    private final int defaultJpegQuality = 89;

    private MainApplication app = null;
    private AppCompatActivity activity = null;

    private TextureView cameraPreview = null;
    /**
     * Set when the controls' slide-in animation ends; one of three gates in
     * requestPermissionsIfNeeded, together with surfaceAvailable and cameraProvider.
     */
    private boolean layoutReady = false;
    /**
     * Set when the preview texture first becomes available and not cleared afterwards in this
     * class, even when the texture is destroyed.
     */
    private boolean surfaceAvailable = false;
    /**
     * Current texture of the preview view, null after it is destroyed; applySurfaceToPreview needs
     * it non-null before it can hand a surface to CameraX.
     */
    SurfaceTexture surfaceTexture;
    private RelativeLayout previewPage = null;
    private FrameLayout fpsLayout = null;
    /**
     * Resolution of the latest CameraX surface request; sizes the texture buffer and feeds the
     * preview transform, so both stay no-ops until a request has arrived.
     */
    private Size previewSize;
    /**
     * Edge the push buttons sit on, derived from display rotation; starts at BOTTOM so
     * updateLayoutForRotation re-lays out only when a rotation moves the buttons elsewhere.
     */
    private int buttonsGravity = Gravity.BOTTOM;
    private RelativeLayout pushButtonsLayout;
    private Button videoPushButton = null;
    private View bookmarkView = null;
    /**
     * True only while a channel exists and frames should go out; sendFrame returns at once while
     * it is false.
     */
    private boolean streaming = false;
    /**
     * 36 bytes written at the start of every frame; pushStream.fillHeader is later called on the
     * assembled buffer with the frame id and timestamp.
     */
    private byte frameHeader[] = new byte[36];
    /**
     * Pre-incremented for each frame that reaches the send step, so the first id is 1; nothing in
     * this class resets it between pushes.
     */
    private int frameCounter = 0;
    private int jpegQuality = defaultJpegQuality;
    /**
     * UI-level push state set by startVideoPush and cleared by resetUiState; it differs from
     * streaming, which follows the server channel and can be false while the UI still shows an
     * active push.
     */
    private boolean pushActive = false;
    private Toolbar toolbar;
    private AnimationHelper buttonAnimator = null;
    /**
     * Channel id from the server; null makes requestStream ask for a new channel and makes
     * sendFrame drop frames.
     */
    private String videoId = null;
    /**
     * Header builder for the current channel; also carries the geo header that LocationTracker
     * fills and sendFrame appends.
     */
    private app.comm.VideoCommand pushStream = null;
    private MainApplication.ConnectionSession session = null;
    /**
     * Plain or secure HTTP connection for the current channel, replaced each time requestStream
     * builds a new one.
     */
    private Connection streamSender = null;
    /**
     * Buffer of the frame being sent; cleared after each send and when streaming stops or the
     * camera is unbound.
     */
    private byte pendingFrame[];
    private boolean failed = false;
    private TextView fpsView = null;
    /**
     * Created anew for every push in startVideoPush with a 5000 ms window; null until the first
     * push.
     */
    private FpsCounter fpsCounter = null;
    /**
     * Last computed frame rate; the FPS text is refreshed only when a new value differs from this
     * one.
     */
    private double fps = 0;
    private AppCompatImageButton switchCameraButton;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Display rotation as a Surface.ROTATION_* constant (0 to 3), used as target rotation for the
     * use cases and compared by the display listener to detect turns.
     */
    private int rotation;
    /**
     * CameraX surface request not yet answered; cleared once a surface is provided or the request
     * is cancelled.
     */
    private SurfaceRequest surfaceRequest;
    /**
     * Completes when CameraX has finished with the provided surface; while it is pending the
     * texture must not be released directly.
     */
    private ListenableFuture<SurfaceRequest.Result> surfaceFuture;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private ImageView locationIcon = null;
    private LocationTracker locationListener = null;
    /**
     * Combined result of the app-wide location setting, the "VideoPushLocation" preference and
     * server support, computed in updateLocationIndicator.
     */
    private boolean locationEnabled;
    private AudioPushIcon audioPushButton = null;
    /**
     * Connection banner helper; its isServerConnected result gates requesting a channel and
     * stopping on a failed send.
     */
    private ConnectionBannerManager videoPushSession;
    /**
     * Null until the CameraX provider future resolves; while null, requestPermissionsIfNeeded
     * returns before touching the camera.
     */
    ProcessCameraProvider cameraProvider;

    private AppCompatImageButton streamToggleButton = null;

    /**
     * True only when the server's channel properties carry "Yes" for VideoPushLocation; location
     * updates start for a channel only then.
     */
    private boolean hasVideoPushLocation = false;
    /**
     * Counts failures whose message holds the Bad Request text; reset each time requestStream runs
     * with a server connection.
     */
    private int badRequestCount = 0;
    /**
     * Keeps a second permission dialog from launching while one is open; cleared in
     * onPermissionsResult.
     */
    private boolean permissionRequestPending = false;
    /**
     * Id of the last channel opened; kept after videoId is cleared so stopVideoChannel can still
     * close it.
     */
    private String channelId = null;

    /**
     * Registered in a field initializer because the activity result API requires registration
     * before the fragment is started; the granted map is handled by onPermissionsResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionsResult);

    /**
     * Receives location readings, keeps the best recent one and copies it into the current
     * stream's geo header, while showing progress on locationIcon. startLocationUpdates registers
     * with the enabled providers; onStatusChanged tracks provider availability and stops
     * everything once both are down.
     */
    public class LocationTracker implements LocationListener {
        /**
         * Age gap in ms beyond which a newer reading always wins and an older one always loses,
         * whatever their accuracy.
         */
        private final int maxAgeMs = 30000;
        private LocationManager locationManager = null;

        private Location lastLocation = null;
        private boolean hasFix = false;
        /**
         * Bits handed to the new GeoHeader: 1 when GPS is enabled, 6 when the network provider is
         * enabled, so 7 for both.
         */
        private int providerMask = 0;

        /**
         * Per-provider availability from startLocationUpdates and onStatusChanged; once both are
         * false, updates are stopped.
         */
        private boolean networkEnabled = true;
        private boolean gpsEnabled = true;

        public LocationTracker(Activity owner) {
            locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Decides by time first, then by accuracy: a reading over 30 s newer wins and one over 30
         * s older loses; otherwise it wins if more accurate, or if newer and less than 50 m worse.
         * Example: a reading 5 s newer with accuracy 60 against a kept 20 gives deltaAcc 40, which
         * is under 50, so it is accepted.
         */
        private boolean isBetterLocation(Location loc) {
            if (lastLocation == null) {
                return true;
            }
            long delta = loc.getTime() - lastLocation.getTime();
            // The cast truncates toward zero, so a difference of -0.5 becomes 0 and no longer
            // counts as more accurate.
            int deltaAcc = (int)(loc.getAccuracy() - lastLocation.getAccuracy());
            if (delta > maxAgeMs) {
                return true;
            }
            if (delta < -maxAgeMs) {
                return false;
            }
            if (deltaAcc < 0 || (delta > 0 && deltaAcc < 50)) {
                return true;
            }
            return false;
        }

        /**
         * Active starts the animation, loading the animated drawable first if another image is
         * showing; inactive stops it and shows the connected icon once hasFix is set, otherwise
         * the plain icon. It changes views, so it must run on the UI thread.
         */
        private void updateIcon(boolean active) {
            if (locationIcon != null) {
                Drawable drawable = locationIcon.getDrawable();
                AnimationDrawable loadingIcon = drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
                if (active) {
                    if (loadingIcon == null) {
                        locationIcon.setImageResource(R.drawable.icon_location_animation);
                        // setImageResource replaced the drawable, so it is read back to get the
                        // AnimationDrawable instance to start.
                        loadingIcon = (AnimationDrawable) locationIcon.getDrawable();
                    }
                    loadingIcon.start();
                } else {
                    if (loadingIcon != null) {
                        loadingIcon.stop();
                    }
                    if (hasFix) {
                        locationIcon.setImageResource(R.drawable.icon_location_connected);
                    } else {
                        locationIcon.setImageResource(R.drawable.icon_location);
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        public void startLocationUpdates() {
            if (locationManager == null) {
                return;
            }
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger.verbose(TAG, "Location providers: GPS[" + isGpsProviderEnabled + "], Net[" + isNetworkProviderEnabled + "]");
            if (isNetworkProviderEnabled) {
                // Minimum interval 3000 ms and minimum distance 0, so readings are limited by time
                // only.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
            }
            if (isGpsProviderEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }

            networkEnabled = isNetworkProviderEnabled;
            gpsEnabled = isGpsProviderEnabled;

            // With no provider the not-available icon is shown and providerMask keeps whatever
            // value it had before.
            if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
                locationIcon.setImageResource(R.drawable.icon_location_na);
            } else {
                updateIcon(true);
                // Example: GPS on and network on gives 1 | 6 = 7; network alone gives 6.
                providerMask = (isGpsProviderEnabled ? 1 : 0) | (isNetworkProviderEnabled ? 6 : 0);
            }
        }

        /**
         * Unregisters, forgets hasFix and the kept reading, and drops the geo header so later
         * frames carry no location. The icon change is posted because this runs from the request
         * and analyzer threads too, through stopStreaming.
         */
        public void stopLocationUpdates() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            hasFix = false;
            lastLocation = null;
            // With geo null, sendFrame skips the location block for the following frames.
            if (pushStream != null) {
                pushStream.geo = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIcon(false);
                }
            });
            Logger.verbose(TAG, "Location stopped.");
        }

        @Override
        public void onLocationChanged(Location loc) {
            Logger.verbose(TAG, "Received Location: " + loc);
            if (!hasFix) {
                hasFix = true;
                updateIcon(false);
            }
            if (isBetterLocation(loc)) {
                Logger.info(TAG, "Set new location data.");
                lastLocation = loc;
                // Without a stream the reading is still kept in lastLocation, so later readings
                // are compared against it.
                if (pushStream == null) {
                    return;
                }
                if (pushStream.geo == null) {
                    // GeoHeader is an inner class of VideoCommand, so it is built against the
                    // current pushStream; a new stream from requestStream needs its own header
                    // built here.
                    pushStream.geo = pushStream.new GeoHeader(0, providerMask);
                }
                pushStream.geo.setPosition(loc.getLongitude(), loc.getLatitude(), loc.getAccuracy());
                // Speed with heading, accuracy and altitude are written only when the reading
                // reports them.
                if (loc.hasSpeed()) {
                    pushStream.geo.setSpeedAndHeading(loc.getSpeed(), loc.getBearing());
                }
                if (loc.hasAccuracy()) {
                    pushStream.geo.setAccuracy(loc.getAccuracy());
                }
                if (loc.hasAltitude()) {
                    pushStream.geo.setAltitude(loc.getAltitude());
                }

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.verbose(TAG, "[LocationService] Provider disabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.verbose(TAG, "[LocationService] Provider enabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.verbose(TAG, "[LocationService] onStatusChanged: " + status + ", provider: " + provider);
            switch (status) {
                case LocationProvider.AVAILABLE:
                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        networkEnabled = true;
                    } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        gpsEnabled = true;
                    }
                    // Provider is back, restart updates if no fix was received yet
                    if (!hasFix) {
                        startLocationUpdates();
                    }
                    break;
                // default falls through to the unavailable cases, so an unknown status is treated
                // as the provider going away.
                default:
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (provider != null) {
                        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                            networkEnabled = false;
                        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
                            gpsEnabled = false;
                        }
                        if (!gpsEnabled && !networkEnabled) {
                            stopLocationUpdates();
                            // Comes after stopLocationUpdates, whose icon reset runs at once when
                            // called on the UI thread, so the not-available icon is the one left
                            // showing.
                            locationIcon.setImageResource(R.drawable.icon_location_na);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the single-thread executor set in bindCamera and hands every frame to sendFrame.
     */
    private class FrameAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(ImageProxy image) {
            try {
                // An IllegalStateException from sendFrame is printed and that frame dropped; the
                // stream keeps running for the next frame.
                sendFrame(image);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // Always release the frame.
                image.close();
            }
        }
    }

    /**
     * Sliding-window frame rate: each getFps call counts as one sample, samples older than the
     * window are pruned, and the count is divided by the time since reset, capped at the window.
     * With a 5000 ms window, 40 samples 2 s after reset give 40 / 2000 * 1000 = 20 fps; 125
     * samples within the last 5 s, 10 s after reset, give 125 / 5000 * 1000 = 25 fps.
     */
    private class FpsCounter {
        // msec
        private long fpsWindowMs = 0;
        /**
         * Kept oldest first, so pruning only needs to look at the head.
         */
        private LinkedList<Long> sampleTimes = new LinkedList<Long>();
        private long lastResetTime = 0;

        public FpsCounter(long windowMs) {
            fpsWindowMs = windowMs;
            reset();
        }

        /**
         * Also zeroes the outer fps field, so the first value after a reset differs from it and
         * refreshes the FPS text.
         */
        private void reset() {
            lastResetTime = SystemClock.elapsedRealtime();
            sampleTimes.clear();
            fps = 0;
        }

        public double getFps() {
            long now = pruneAndGetTime();
            sampleTimes.add(now);

            // The window is anchored to the last reset timestamp.
            long timePassed = now - lastResetTime;
            // If more than fpsWindowMs passed, then time base is fpsWindowMs, otherwise timePassed.
            timePassed = timePassed > fpsWindowMs ? fpsWindowMs : timePassed;

            // Samples per millisecond over the time base, scaled to per second.
            double result = (double) sampleTimes.size() / timePassed * 1000.0;
            return result;
        }

        /**
         * Drops samples more than fpsWindowMs older than now and returns now, so getFps uses a
         * single timestamp for both pruning and the new sample.
         */
        public long pruneAndGetTime() {
            long now = SystemClock.elapsedRealtime();
            while (sampleTimes.size() > 0) {
                // prune older samples
                if (now - sampleTimes.getFirst() > fpsWindowMs) {
                    sampleTimes.removeFirst();
                } else {
                    break;
                }
            }
            return now;
        }
    }

    /**
     * Builds one frame as header bytes, optional geo bytes, then JPEG data, stamps it through
     * pushStream.fillHeader with the next frame id and wall-clock time, and posts it with
     * streamSender. Runs on the analyzer thread; frames are dropped while streaming is false or
     * videoId is null, and a failed header write drops just that frame.
     */
    private void sendFrame(ImageProxy image)
    {
        byte data[] = null;
        if (!streaming || videoId == null)
        {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            baos.write(frameHeader);

            // Geo bytes are added only when a geo header exists and reports non-zero flags.
            if (pushStream != null
                    && pushStream.geo != null
                    && pushStream.geo.getFlags() != 0)
            {
                baos.write(pushStream.geo.toBytes());
            }
        }
        catch (IOException e)
        {
            Logger.logException(TAG, "Cannot write frame header, skipping this frame!", e);
            return;
        }
        // JPEG frames are copied as they are, YUV frames are converted and encoded here, and any
        // other format drops the frame.
        if (image.getFormat() == ImageFormat.JPEG)
        {
            // Copies the whole first plane, which holds the compressed image for JPEG frames.
            data = new byte[image.getPlanes()[0].getBuffer().limit()];
            image.getPlanes()[0].getBuffer().get(data);
            try
            {
                baos.write(data);
            } catch (IOException e)
            {
                Logger.logException(TAG, "Cannot write image bytes, skipping this frame!", e);
                e.printStackTrace();
                return;
            }
        }
        else if (image.getFormat() == ImageFormat.YUV_420_888)
        {
            // YuvImage accepts NV21, so the three planes are merged into that layout first.
            byte[] nv21 = yuv420ToNv21(image);
            // The rotation is applied to the pixels before encoding, so the JPEG carries the
            // turned image instead of a rotation value.
            int rotation = image.getImageInfo().getRotationDegrees();

            if (rotation == 90) {
                nv21 = rotateYuv90(nv21, image.getWidth(), image.getHeight());
            } else if (rotation == 180) {
                nv21 = rotateYuv180(nv21, image.getWidth(), image.getHeight());
            } else if (rotation == 270) {
                nv21 = rotateYuv270(nv21, image.getWidth(), image.getHeight());
            }

            int encodeWidth = image.getWidth();
            int encodeHeight = image.getHeight();
            // A quarter turn swaps the dimensions; a 640x480 frame at 90 degrees is encoded as
            // 480x640.
            if (rotation == 90 || rotation == 270) {
                encodeWidth = image.getHeight();
                encodeHeight = image.getWidth();
            }
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, encodeWidth, encodeHeight, null);
            // compressToJpeg appends to baos after the header and geo bytes already written.
            yuvImage.compressToJpeg(new Rect(0, 0, encodeWidth, encodeHeight), jpegQuality, baos);
        }
        else {
            Logger.error(TAG, "Unsupported image format: " + image.getFormat());
            return;
        }

        // Without pushStream a frame cannot be stamped, so streaming is stopped instead.
        if (pushStream != null) {
            pendingFrame = baos.toByteArray();
            int frameId = ++frameCounter;
            pushStream.fillHeader(pendingFrame, frameId, System.currentTimeMillis());

            // A non-zero result is treated as a failed send; streaming is stopped only while the
            // banner still reports a server connection.
            if (streamSender.sendBinary(pendingFrame) != 0) {
                if (videoPushSession.isServerConnected()) {
                    stopStreaming();
                }
            } else {
                try {
                    // Update metrics...
                    streamSender.onFrameSent();

                    // Check FPS calculation
                    if (fpsCounter != null) {
                        double fpsTmp = fpsCounter.getFps();
                        if (failed) {
                            throw new NullPointerException();
                        }
                        // Text updates go to the UI thread and only with debug logging on, the
                        // same condition under which fpsView is looked up.
                        if (fps != fpsTmp && Logger.isDebugEnabled()) {
                            activity.runOnUiThread(() -> updateFpsText(fpsTmp));
                        }
                        fps = fpsTmp;
                    }


                } catch (Exception e) {
                    // Exceptions from the metrics step are sorted by message text, and only while
                    // streaming: a refused or reset connection ends the push with a network error,
                    // Bad Request is tolerated until its seventh occurrence, and anything else
                    // asks for a new channel at once.
                    String msg = e.getMessage();
                    Logger.verbose(TAG, e.getMessage());
                    if (streaming) {
                        if ( (msg.contains("Connection refused") ||
                                (msg.contains("Connection reset")))) {
                            // videoId is cleared before stopping so following frames are dropped;
                            // showErrorMessage then also runs stopVideoPush on the UI thread.
                            videoId = null;
                            stopStreaming();
                            showErrorMessage(getContext().getString(R.string.audioStreamErrorNetwork));
                        } else if (msg.contains("400, Bad Request.")) {
                            // Request a new stream only after repeated Bad Request responses.
                            if (++badRequestCount == 7) {
                                // Fires only when the count reaches exactly 7; requestStream sets
                                // it back to 0 when the server is connected.
                                Logger.warn(TAG, "Continuos Bad Request response, request new stream.");
                                videoId = null;
                                requestStream();
                            }
                        } else {
                            e.printStackTrace();
                            Logger.warn(TAG, "Connection to host rejected, request new one.");
                            // Clearing videoId makes requestStream ask the server for a fresh
                            // channel instead of reusing the old id.
                            videoId = null;
                            requestStream();
                        }
                    }
                }
            }
            // Released whether the send worked or not.
            pendingFrame = null;
        } else {
            stopStreaming();
        }
    }

    /**
     * Does nothing unless the banner reports a server connection. On a worker thread it disables
     * the buttons, asks for an upload channel when videoId is null, builds a VideoCommand and a
     * plain or secure connection to /connectionId/Video/videoId/, starts location updates if
     * allowed, and sets streaming. The finally block re-enables the buttons and resumes audio push
     * only when a channel id exists and the connection was built.
     */
    private void requestStream() {
        if (videoPushSession.isServerConnected()) {
            badRequestCount = 0;
            Logger.verbose(TAG, "===---===000===---===000===---===000===---===");
            new Thread("Request video push stream") {
                @Override
                public void run() {
                    // Buttons stay disabled when creating the stream connection failed
                    boolean releaseButtons = true;
                    try {
                        // UI work is posted from this thread, so the buttons may change state only
                        // after the network request has begun.
                        activity.runOnUiThread(() -> {
                            disableButtons();
                        });

                        // An existing videoId is reused, so callers clear it to force a new
                        // channel.
                        if (videoId == null)
                        {
                            // Get video push properties
                            HashMap<String, Object> vProps = app.requestVideoStreamChannel(null, null, null, "Upload", true, null);
                            Logger.debug(TAG, "vProps: " + vProps);
                            if (vProps == null || vProps.containsKey("ErrorCode"))
                            {
                                Logger.error(TAG, "Problem while requesting video push ID.");

                                boolean success = false;
                                if (vProps != null) {
                                    Object error = vProps.get("ErrorCode");
                                    // Error code 12 stops streaming and marks connectivity as lost
                                    // instead of showing an error, leaving recovery to the
                                    // reconnection message handled by the handler.
                                    if (error != null && (int) error == 12) {
                                        Logger.debug(TAG, "Wrong connection ID. Stop stream and wait for reconnection.");
                                        stopStreaming();
                                        ConnectivityStateReceiver.markDisconnectedIfConnected();
                                        success = true;
                                    }
                                }
                                if (!success) {
                                    showErrorMessage(getString(R.string.videopush_error_2));
                                }

                                // Returning here skips channel setup; the finally block leaves the
                                // buttons alone because videoId is still null.
                                return;
                            }
                            Logger.debug(TAG, "vProps.keySet(): " + vProps.keySet());
                            Logger.debug(TAG, "vProps.values(): " + vProps.values());

                            videoId = (String)vProps.get("VideoId");
                            // Only the exact string "Yes" enables location for this channel.
                            hasVideoPushLocation = "Yes".equals(vProps.get("VideoPushLocation"));
                        }

                        if (videoId != null) {
                            // channelId remembers the channel so stopVideoChannel can close it
                            // after videoId has been cleared.
                            channelId = videoId;
                            pushStream = new VideoCommand(videoId);
                            try {
                                // Example: connection id c1 and video id v9 give the path
                                // /c1/Video/v9/.
                                String url = "/" + app.getConnectionId()
                                        + "/Video/" + videoId
                                        + "/";
                                if (!session.isSecureConnection()) {
                                    streamSender = new HttpConnection<>(session.getHost(), session.getPort(), url);
                                } else {
                                    streamSender = new SecureHttpConnection(session.getHost(), session.getPort(), url);
                                }
                                // Location starts on the UI thread only when a tracker exists, the
                                // server allows it for this channel and the user has enabled it.
                                if (locationListener != null
                                        && hasVideoPushLocation
                                        && locationEnabled) {
                                    activity.runOnUiThread(() -> {
                                        locationListener.startLocationUpdates();
                                    });
                                }
                                // Sets streaming only after streamSender has been assigned, so the
                                // analyzer starts sending once the connection object exists.
                                startStreaming();
                            } catch (IOException e) {
                                Logger.error(TAG, "Error creating stream for " + videoId + ", " + e.getMessage() + ".");
                                showErrorMessage(getString(R.string.videopush_error_1));
                                // A failed connection keeps the buttons disabled here; the error
                                // toast's stopVideoPush then re-enables the push button through
                                // resetUiState.
                                releaseButtons = false;
                            }
                        } else {
                            Logger.error(TAG, "No valid video push ID from server.");
                            showErrorMessage(getString(R.string.videopush_error_2));
                        }
                    } finally {
                        if (releaseButtons && videoId != null) {
                            // Called on the worker thread, so the audio button has the channel id
                            // before audio push may be started in the posted block.
                            audioPushButton.setSpeakerID(videoId);
                            activity.runOnUiThread(() -> {
                                enableButtons();
                                if (audioPushButton != null && audioPushButton.isPressed()) {
                                    audioPushButton.startPushStream();
                                }
                            });
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Turns an NV21 frame upside down by reversing the Y bytes and reversing the order of VU pairs
     * while keeping V before U inside each pair. Example for 4x2: Y indices 0 to 7 map to 7 to 0,
     * and the two VU pairs at 8-9 and 10-11 trade places.
     */
    private byte[] rotateYuv180(byte[] yuv, int width, int height) {
        int size = width * height;
        int total = size * 3 / 2;
        byte[] out = new byte[total];

        // Copy Y values in reverse order
        for (int i = 0; i < size; i++) {
            out[i] = yuv[size - i - 1];
        }
        // Copy VU pairs in reverse order, keeping the byte order inside each pair
        for (int i = 0; i < total - size - 1; i += 2) {
            out[size + i] = yuv[total - i - 2];
            out[size + i + 1] = yuv[total - i - 1];
        }
        return out;
    }

    /**
     * Rotates an NV21 frame a quarter turn counter-clockwise: each output row is an input column
     * taken from the right edge and read top to bottom, giving a height-wide, width-tall image,
     * and the chroma plane is turned the same way in units of VU pairs. Example for 4x2 rows abcd
     * and efgh: the output rows are dh, cg, bf, ae.
     */
    private byte[] rotateYuv270(byte[] yuv, int width, int height) {
        int position = 0;

        int size = width  * height;
        int total = size * 3 / 2;
        byte[] out = new byte[total];

        // rotate Y
        for (int i = width - 1; i >= 0; i--)
        {
            // k walks the start of every row, so yuv[k + i] reads column i from top to bottom.
            for (int k = 0; k <= size - width; k += width)
            {
                out[position] = yuv[k + i];
                position++;
            }
        }

        // rotate VU pairs
        for (int inc = width - 2; inc >= 0; inc -= 2)
        {
            // Chroma rows are width bytes long and there are height / 2 of them, so row steps
            // through their starts while inc picks one VU pair column.
            for (int row = 0; row < total - size; row += width)
            {
                int index = size + row + inc;
                out[position] = yuv[index];
                out[position + 1] = yuv[index + 1];
                position += 2;
            }
        }
        return out;
    }

    /**
     * Rotates an NV21 frame a quarter turn clockwise: each output row is an input column read from
     * bottom to top, starting at the left edge. Example for 4x2 rows abcd and efgh: the output
     * rows are ea, fb, gc, hd.
     */
    private byte[] rotateYuv90(byte[] yuv, int width, int height) {
        int position = 0;

        int size = width  * height;
        int total = size * 3 / 2;
        byte[] rotatedData = new byte[total];

        // rotate Y
        for (int i = 0; i < width; i++)
        {
            for (int k = size-width; k >= 0; k-=width)
            {
                rotatedData[position] = yuv[k + i];
                position++;
            }
        }

        // rotate VU pairs
        for (int i = 0; i < width; i+=2)
        {
            // Starts at the last chroma row and walks upward, matching the bottom-to-top order
            // used for Y.
            int row = total - size - width;
            while (row >= 0) {
                rotatedData[position] = yuv[size + row + i];
                rotatedData[position + 1] = yuv[size + row + i + 1];
                row -= width;
                position+=2;
            }
        }

        return rotatedData;
    }

    /**
     * Convert a YUV_420_888 image into an NV21 byte array.
     */
    private static byte[] yuv420ToNv21(ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] nv21 = new byte[uvSize * 2 + ySize];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int rowStride = image.getPlanes()[0].getRowStride();
        int position;
        // Without row padding the whole Y plane is one contiguous read.
        if (rowStride == width) {
            // Y plane has no padding, copy it at once
            yBuffer.get(nv21, 0, ySize);
            position = ySize;
        } else {
            // Copy Y row by row, skipping the padding
            int bufferPosition = -rowStride;
            for (position = 0; position < ySize; position += width) {
                // Each row starts rowStride bytes after the previous one and only its first width
                // bytes are pixels; with width 640 and stride 704 the reads start at 0, 704, 1408
                // and so on.
                bufferPosition += rowStride;
                ((Buffer) yBuffer).position(bufferPosition);
                yBuffer.get(nv21, position, width);
            }
        }

        // U is indexed with the V plane's strides as well.
        int uvRowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // Check whether the V and U buffers overlap as interleaved NV21 data
        if (pixelStride == 2 && uvRowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            // Probes by writing two different values into V byte 1 and reading U byte 0 after each
            // write; the saved byte is put back on every path.
            byte savedPixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) -1);
                if (uBuffer.get(0) == 255) {
                    vBuffer.put(1, savedPixel);
                    vBuffer.get(nv21, ySize, uvSize);
                    return nv21;
                }
            }
            vBuffer.put(1, savedPixel);
        }

        // Interleave V and U values pixel by pixel
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int uvIndex = col * pixelStride + row * uvRowStride;
                nv21[position++] = vBuffer.get(uvIndex);
                nv21[position++] = uBuffer.get(uvIndex);
            }
        }
        return nv21;
    }

    /**
     * Posts to the UI thread, where showToast also ends the push, so every error shown this way
     * stops video push.
     */
    private void showErrorMessage(String errorMessage)
    {
        activity.runOnUiThread(() -> {
            showToast(errorMessage);
        });
    }

    /**
     * stopVideoPush runs before the toast, so the error also resets the buttons and closes the
     * channel.
     */
    private void showToast(String message) {
        stopVideoPush();
        ViewUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Lifts the snackbar above the button bar when it is at the bottom, by twice the button height
     * plus the buttons margin; other edges use the default bottom margin.
     */
    private void showMessage(String message) {
        int bottomMargin = buttonsGravity == Gravity.BOTTOM ?
                getResources().getDimensionPixelSize(R.dimen.button_height) * 2 +
                        getResources().getDimensionPixelSize(R.dimen.video_push_buttons_margin) :
                SnackbarDefaultsKt.getDefaultSnackbarBottomMargin();
        SnackbarHelperKt.showSnackbar(
                getActivity(),
                message,
                3500,
                null,
                null,
                bottomMargin);
    }


    /**
     * Opens the settings screen on the VideoPush section, passed as an extra keyed by the Setting
     * class name.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(getActivity(), SettingsActivity.class);
        settingsIntent.putExtra(Setting.class.getSimpleName(), "VideoPush");
        startActivity(settingsIntent);
    }

    /**
     * Reset counters and mark the stream as active.
     */
    private void startStreaming() {
        Logger.info(TAG, "########## Start video push ##########");

        // A fresh window keeps the idle time before streaming out of the first computed rate.
        if (fpsCounter != null) {
            fpsCounter.reset();
        }

        // Without a channel id streaming stays false, so sendFrame keeps dropping frames.
        if (videoId != null) {
            streaming = true;
        }

        // enableButtons changes views, and this runs on the request thread, so it is posted.
        activity.runOnUiThread(() -> enableButtons());

    }

    /**
     * Stop sending frames and location updates.
     */
    protected void stopStreaming() {
        // Leaves the server channel and videoId as they are; stopVideoPush and stopVideoChannel
        // close the channel.
        streaming = false;
        pendingFrame = null;

        if (locationListener != null) {
            locationListener.stopLocationUpdates();
        }
    }

    /**
     * Used by the handler on reconnection: stops audio push, closes the last channel through
     * app.stopVideo on a worker thread and resets the buttons, without touching streaming or
     * location.
     */
    protected void stopVideoChannel()
    {
        // Stop speaker notification
        if (audioPushButton.isPressed()) {
            audioPushButton.stopPushStream();
        }
        if (this.channelId != null)
        {
            // Both ids are cleared here, and the background thread stops the channel it was given.
            final String stoppedChannelId = channelId;
            channelId = null;
            videoId = null;
            new Thread("Stop video channel") {
                @Override
                public void run()
                {
                    app.stopVideo(stoppedChannelId);
                }
            }.start();
        }
        // Runs whether or not a channel was open, so the UI always returns to its idle state.
        resetUiState();
    }

    /**
     * Resets the UI, stops sending and location, stops audio push and closes the channel through
     * app.stopVideoChannel on a worker thread. channelId is left set, so a later stopVideoChannel
     * closes that id again through app.stopVideo.
     */
    protected void stopVideoPush() {
        Logger.debug(TAG, "Stop Video push");
        resetUiState();
        stopStreaming();

        // Stop speaker notification
        if (audioPushButton.isPressed()){
            audioPushButton.stopPushStream();
        }

        // videoId is cleared here, and the background thread stops the id it was given.
        final String stoppedVideoId = videoId;
        videoId = null;
        new Thread("Stop video push stream") {
            @Override
            public void run() {
                Logger.info(TAG, "########## Stop video push ##########");
                app.stopVideoChannel(stoppedVideoId);
            }
        }.start();
    }

    /**
     * Swaps the start button for the stop toggle, hides camera switching and the options menu,
     * keeps the screen on and creates a new FPS window before requesting the channel. pushActive
     * is set first, so a toggle while the request runs goes to stopVideoPush.
     */
    protected void startVideoPush() {
        Logger.debug(TAG, "Start Video push");

        pushActive = true;

        videoPushButton.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        switchCameraButton.setEnabled(false);
        streamToggleButton.setVisibility(View.VISIBLE);
        if (fpsView != null) {
            fpsView.setVisibility(View.VISIBLE);
        }
        setHasOptionsMenu(false);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        previewPage.setBackgroundResource(R.drawable.tiled_background);

        // A new counter per push drops samples from any earlier push.
        fpsCounter = new FpsCounter(5000);

        requestStream();

    }

    /**
     * Undoes the view changes of startVideoPush; the keep-screen-on flag stays when the app-wide
     * keep-alive setting is on, matching what onCreate set.
     */
    protected void resetUiState() {
        pushActive = false;

        videoPushButton.setVisibility(View.VISIBLE);
        videoPushButton.setEnabled(true);
        switchCameraButton.setVisibility(View.VISIBLE);
        switchCameraButton.setEnabled(true);
        streamToggleButton.setVisibility(View.INVISIBLE);

        if (fpsView != null) {
            fpsView.setVisibility(View.GONE);
        }
        setHasOptionsMenu(true);

        if (!app.isKeepAlive())
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        toolbar = activity.findViewById(R.id.action_bar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getString(R.string.tab_videoPush));

        locationIcon = (ImageView)activity.findViewById(R.id.location_icon);
        videoPushButton = (Button) activity.findViewById(R.id.button_videoPush);
        streamToggleButton = (AppCompatImageButton) activity.findViewById(R.id.button_videoPushImageView);
        switchCameraButton = activity.findViewById(R.id.button_switch_camera);
        streamToggleButton.setImageResource(R.drawable.ic_vpush_stop_state);
        pushButtonsLayout = activity.findViewById(R.id.layout_pushButtons);
        cameraPreview = (TextureView) activity.findViewById(R.id.camera_preview);

        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // Any pending surface request is answered first, then the permission gate may open
                // the camera now that the texture exists.
                surfaceAvailable = true;
                VideoPushFragment.this.surfaceTexture = surfaceTexture;
                applySurfaceToPreview();
                requestPermissionsIfNeeded();
                Logger.debug(TAG, "onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                // Re-fits the preview with the last known camera resolution; does nothing until
                // one has arrived.
                updatePreviewTransform(previewSize);

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Logger.debug(TAG, "onSurfaceTextureDestroyed");
                VideoPushFragment.this.surfaceTexture = null;
                // When a surface was handed to CameraX and is still in use, returning false keeps
                // the texture alive and releases it on the main thread once the surface future
                // completes; otherwise the view releases it itself.
                if (surfaceRequest == null && surfaceFuture != null) {
                    surfaceFuture.addListener(surfaceTexture::release, ContextCompat.getMainExecutor(cameraPreview.getContext()));
                    return false;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        audioPushButton = activity.findViewById(R.id.btnAudioPush);
        // fpsView exists only with debug logging, which is why other code checks it for null.
        if (Logger.isDebugEnabled()) {
            fpsView = activity.findViewById(R.id.fpsView);
            fpsView.setText("");
        }
        // Audio push is hidden and made unclickable when the session reports no audio support for
        // video push.
        if (app != null && app.getConnectionSession() != null && !app.getConnectionSession().supportsVideoPushAudio())
        {
            audioPushButton.setVisibility(View.INVISIBLE);
            audioPushButton.setClickable(false);
        }
        previewPage = activity.findViewById(R.id.camera_preview_page);
        fpsLayout = activity.findViewById(R.id.fps_layout);

        audioPushButton.setOnClickListener(this::onAudioPushClick);

        buttonAnimator = new AnimationHelper(activity);

        // Sets up displayManager here; onStart, which runs after this callback, registers the
        // listener.
        setupDisplayListener();
        // Places the buttons for the current rotation before showControls picks its animation from
        // buttonsGravity.
        updateLayoutForRotation();
        showControls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.upstream_page, container, false);
    }

    @Override
    public void onDestroy() {
        AudioPushIcon.centerToasts = false;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.videopush_menu, menu);
        menu.removeItem(R.id.bookmark);

        // Check if server supports footage uploading... remove menu item otherwise
        if ((session != null) && !session.supportsFootages()) {
            menu.removeItem(R.id.item_upload_footage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.bookmark) {
            Logger.info(TAG, "Bookmark clicked...");
            bookmarkView = previewPage.findViewById(R.id.videoPush_Bookmark);

            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!bookmarkView.isShown()) {
                if (fpsView!= null) {
                    fpsView.setVisibility(View.GONE);
                }
                bookmarkView.setVisibility(View.VISIBLE);
                final EditText bookmarkText = (EditText)bookmarkView.findViewById(R.id.videoPush_BookmarkText);
                if (bookmarkText != null) {
                    bookmarkText.setFocusable(true);
                    bookmarkText.requestFocus();
                    // Forces the keyboard open for the text field that just took focus.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                Button send = (Button)bookmarkView.findViewById(R.id.button_videoPushSend);
                // A new listener is attached each time the panel opens, replacing the one set
                // before.
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String desc = bookmarkText.getText().toString();
                        bookmarkText.setText(null);

                        bookmarkView.setVisibility(View.GONE);
                        inputMethodManager.hideSoftInputFromWindow(
                                bookmarkView.getApplicationWindowToken(),
                                0);

                        BookmarkRepository bookmarkRepository = new BookmarkRepository(app);
                        // The returned packet decides the toast: null or empty counts as failure.
                        String packet = bookmarkRepository.addBookmark(
                                videoId,
                                null,
                                desc,
                                getString(R.string.bookmark_quick_name),
                                null,
                                null,
                                null,
                                null);
                        ViewUtils.makeToastFromResource(getContext(),
                                (packet == null || packet.isEmpty()) ?
                                        R.string.videopush_bookmark_error :
                                        R.string.videopush_bookmark_set,
                                Toast.LENGTH_SHORT).show();
                        if (fpsView!= null) {
                            fpsView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                bookmarkView.setVisibility(View.GONE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                if (fpsView!= null) {
                    fpsView.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == R.id.item_settings_page) {
            openSettings();

        } else if (id == R.id.item_upload_footage) {
            Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            openFileIntent.setType("*/*");
            openFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // 123 must match the case in onActivityResult.
            startActivityForResult(openFileIntent, 123);

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // Matches the request code used for the file picker in onOptionsItemSelected.
                case 123:
                    if (data != null && data.getData() != null)
                    {
                        Uri selectedFileUri = data.getData();
                        UploadThread uploadThread = new UploadThread(getActivity(), selectedFileUri);
                        uploadThread.start();
                    }
                    break;
            }
        }
    }

    /**
     * Entry point for the push toggle: audio push shows its enable toast only if the microphone is
     * not already on, and toasts stay centered until onDestroy resets the flag. pushActive decides
     * between start and stop.
     */
    public void onAudioPushToggle() {
        AudioPushIcon.showToastOnEnable = !audioPushButton.isPressed();
        AudioPushIcon.centerToasts = true;
        if (!pushActive) {
            startVideoPush();
        } else {
            stopVideoPush();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AppCompatActivity) getActivity();
        app = (MainApplication)activity.getApplication();
        session = app.getConnectionSession();
        pushActive = false;

        androidx.activity.OnBackPressedCallback backPressedCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                hideControls();
                activity.finish();
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
        this.activity.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        this.setHasOptionsMenu(true);

        // Same keep-alive condition that resetUiState checks before clearing the flag.
        if (app.isKeepAlive())
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        videoPushSession = ConnectionBannerManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        videoPushSession.attach(getActivity());
        SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);

        if (session != null) {
            Logger.debug(TAG, "session.hasVideoPushLocation(): " + session.supportsVideoPushLocation());
        }
        Logger.debug(TAG, "set location pref: " + prefs.getBoolean("VideoPushLocation", false));

        // Defaults to false when the preference was never saved.
        updateLocationIndicator(prefs.getBoolean("VideoPushLocation", false));
        jpegQuality = prefs.getInt("JPEGQuality", defaultJpegQuality);

        // Paired with removeHandler in onPause.
        ConnectivityStateReceiver.addHandler(handler);


        if (cameraProvider == null) {
            ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
            // The provider loads asynchronously; its callback runs on the main thread and
            // continues with initCameraUi.
            cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(getActivity()));

        } else {
            requestPermissionsIfNeeded();
        }

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainSpinnerActivity)
        {
            ((MainSpinnerActivity)fragmentActivity).resumeCommunication();
        }
        else if (fragmentActivity instanceof VideoPushActivity)
        {
            ((VideoPushActivity)fragmentActivity).onPlaybackResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // displayManager is null if onActivityCreated has not run, and then no listener is
        // registered.
        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause(), " + pushActive);

        unbindCamera();
        if (locationListener != null) {
            locationListener.stopLocationUpdates();
        }

        videoPushSession.detach();
        stopVideoPush();
        ConnectivityStateReceiver.removeHandler(handler);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainSpinnerActivity)
        {
            ((MainSpinnerActivity)fragmentActivity).pauseCommunication();
        }
        else if (fragmentActivity instanceof VideoPushActivity)
        {
            ((VideoPushActivity)fragmentActivity).onPlaybackPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.warn(TAG, "onStop(), " + pushActive);
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        if (pushActive) {
            stopVideoPush();
        }
    }

    /**
     * Handles connectivity messages from ConnectivityStateReceiver and the delayed openCamera
     * retries; built without a looper argument, so it uses the looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // Message 1000 stops sending but keeps the channel and the UI state.
                case 1000:
                {
                    Logger.info(TAG, "Network disconnected, stop stream.");
                    if (streaming) {
                        Logger.debug(TAG, "Stop stream.");
                        stopStreaming();
                    }
                } break;
                // Message 1003 closes the previous channel and resets the UI, so the user starts a
                // new push.
                case 1003: {
                    stopVideoChannel();

                    Logger.info(TAG, "Reconnected.");
                } break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Removes every positioning rule layoutButtons may add, so switching between vertical and
     * horizontal layouts leaves no stale constraint.
     */
    private void clearRules(RelativeLayout.LayoutParams p)
    {
        p.removeRule(RelativeLayout.ABOVE);
        p.removeRule(RelativeLayout.START_OF);
        p.removeRule(RelativeLayout.END_OF);
        p.removeRule(RelativeLayout.BELOW);
        p.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        p.removeRule(RelativeLayout.CENTER_VERTICAL);
    }

    @SuppressLint("RtlHardcoded")
    private void updateLayoutForRotation()
    {
        int rotationDegrees;

        if (pushButtonsLayout == null) {
            return;
        }

        rotationDegrees = getDisplayRotationDegrees();

        int newGravity;
        switch (rotationDegrees) {
            case 90: {
                newGravity = Gravity.RIGHT;
            } break;
            case 180: {
                newGravity = Gravity.TOP;
            } break;
            case 270: {
                newGravity = Gravity.LEFT;
            } break;
            case 0:
            default: {
                newGravity = Gravity.BOTTOM;
            }
        }

        if (buttonsGravity == newGravity) {
            return;
        }

        layoutPreview(newGravity);
        layoutButtons(newGravity);
        buttonsGravity = newGravity;

    }

    @SuppressLint("RtlHardcoded")
    private void layoutButtons(int gravity) {
        boolean isRtl = getResources()
                .getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        boolean isPhoneVertical = gravity == Gravity.LEFT || gravity == Gravity.RIGHT;

        View button1, button2;
        if (gravity == Gravity.BOTTOM || (gravity == Gravity.LEFT && isRtl) ||
                (gravity == Gravity.RIGHT && !isRtl)) {
            button1 = switchCameraButton;
            button2 = audioPushButton;
        } else {
            button1 = audioPushButton;
            button2 = switchCameraButton;
        }

        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) button1.getLayoutParams();
        clearRules(p1);
        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) button2.getLayoutParams();
        clearRules(p2);

        if (isPhoneVertical)
        {
            p1.addRule(RelativeLayout.ABOVE, videoPushButton.getId());
            p2.addRule(RelativeLayout.BELOW, videoPushButton.getId());

            p1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        else
        {
            p1.addRule(RelativeLayout.START_OF, videoPushButton.getId());
            p2.addRule(RelativeLayout.END_OF, videoPushButton.getId());

            p1.addRule(RelativeLayout.CENTER_VERTICAL);
            p2.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        button1.setLayoutParams(p1);
        button2.setLayoutParams(p2);
    }

    @SuppressLint("RtlHardcoded")
    private void layoutPreview(int gravity) {
        int margin = (int)getResources().getDimension(R.dimen.video_push_buttons_margin);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pushButtonsLayout.getLayoutParams();
        p.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams fpsLayoutParams =
                (RelativeLayout.LayoutParams) fpsLayout.getLayoutParams();
        fpsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        fpsLayoutParams.removeRule(RelativeLayout.BELOW);

        switch (gravity) {
            case Gravity.RIGHT: {
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                fpsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(0, 0, margin, 0);
            } break;
            case Gravity.LEFT: {
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                fpsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(margin, 0, 0, 0);
            } break;
            case Gravity.TOP: {
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                fpsLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_pushButtons);
                p.setMargins(0, margin, 0, 0);
            } break;
            // default falls through to BOTTOM, so an unexpected gravity is laid out as the bottom
            // edge.
            default:
            case Gravity.BOTTOM: {
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fpsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(0, 0, 0, margin);
            }
        }

        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        pushButtonsLayout.setLayoutParams(p);
        fpsLayout.setLayoutParams(fpsLayoutParams);


    }

    /**
     * Converts Surface.ROTATION_* to degrees; any other value throws.
     */
    private int getDisplayRotationDegrees() {
        int rotationDegrees;
        int displayRotation = getActivity()
                .getWindowManager()
                .getDefaultDisplay()
                .getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_0: {
                rotationDegrees = 0;
            } break;
            case Surface.ROTATION_90: {
                rotationDegrees = 90;
            } break;
            case Surface.ROTATION_180: {
                rotationDegrees = 180;
            } break;
            case Surface.ROTATION_270: {
                rotationDegrees = 270;
            } break;
            default:
                throw new UnsupportedOperationException("Unsupported display rotation: " + displayRotation);
        }
        return rotationDegrees;
    }

    /**
     * Exposes the index order that the "CameraResolution" preference refers to.
     */
    public static Size[] getSupportedSizes() {
        return RESOLUTIONS;
    }


    @SuppressLint("RestrictedApi")
    private void openCamera()
    {
        if (cameraPreview.getDisplay() == null)
        {
            Logger.debug(TAG, "OpenCamera: postponing...");
            handler.postDelayed(this::openCamera, 100);
        }
        else {
            Logger.debug(TAG, "OpenCamera: opening");

            SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
            CameraSelector cameraSelector = prefs.getBoolean("FrontCamera", false) ?
                    CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector.DEFAULT_BACK_CAMERA;

            int captureMode = prefs.getInt("CameraResolution", -1);
            int camerasFound = getAvailableCameras();
            if (camerasFound != 0) {

                // Drops earlier bindings so rebinding after a camera switch or a resume does not
                // stack use cases.
                cameraProvider.unbindAll();
                bindCamera(cameraSelector, captureMode);
            }
        }
    }

    private void bindCamera(CameraSelector cameraSelector, int captureMode)
    {
        Size captureSize;
        if (captureMode >= 0 && captureMode <= getSupportedSizes().length) {
            captureSize = getSupportedSizes()[captureMode];
        } else {
            captureSize = getSupportedSizes()[3];
        }

        if (getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            //noinspection SuspiciousNameCombination
            captureSize = new Size(
                    captureSize.getHeight(),
                    captureSize.getWidth());
        }
        rotation = cameraPreview.getDisplay().getRotation();

        preview = new Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(captureSize)
                .build();

        // CameraX asks onSurfaceRequested for a surface, which is then drawn into the TextureView.
        preview.setSurfaceProvider(this::onSurfaceRequested);

        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(captureSize)
                .build();

        // A fresh single-thread executor per bind keeps analysis off the UI thread and handles
        // frames one at a time in order.
        imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), new FrameAnalyzer());

        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

        updateLayoutForRotation();
    }

    private Size getAspectFitSize(Size previewSize,
                                  int viewportWidth,
                                  int viewportHeight,
                                  int rotationDegrees) {
        int aspectWidth = viewportWidth;
        int aspectHeight = viewportHeight;
        int surfaceWidth = previewSize.getWidth();
        int surfaceHeight = previewSize.getHeight();

        if (rotationDegrees == 0 || rotationDegrees == 180) {
            surfaceWidth = previewSize.getHeight();
            surfaceHeight = previewSize.getWidth();
        }

        // A zero dimension would divide by zero, so the viewport size is returned unchanged.
        if (surfaceWidth != 0 && surfaceHeight != 0) {
            float surfaceRatio = (float) surfaceWidth / (float) surfaceHeight;
            if (surfaceRatio < (float) viewportWidth / (float) viewportHeight) {
                aspectHeight = Math.round((float) viewportWidth / surfaceRatio);
            } else {
                aspectWidth = Math.round((float) viewportHeight * surfaceRatio);
            }
        }
        return new Size(aspectWidth, aspectHeight);
    }

    /**
     * Watches display changes to catch rotation: updates the analysis target rotation so frames
     * are turned for the new orientation, moves the buttons, and refits the preview on half turns.
     */
    private void setupDisplayListener() {
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }

            @Override
            public void onDisplayChanged(int id) {
                int oldRotation = rotation;
                int newRotation = cameraPreview.getDisplay().getRotation();
                if (oldRotation == newRotation) {
                    return;
                }
                rotation = newRotation;

                if (imageAnalysis != null) {
                    imageAnalysis.setTargetRotation(rotation);
                }

                updateLayoutForRotation();
                // Rotation constants run 0 to 3, so a difference of 2 is a half turn, such as
                // ROTATION_90 (1) to ROTATION_270 (3).
                boolean swapedRotation = Math.abs(oldRotation - newRotation) == 2;
                if (swapedRotation) {
                    updatePreviewTransform(previewSize);
                }
            }
        };
    }

    /**
     * A lookup error counts as a missing camera.
     */
    private boolean hasFrontAndBackCamera() {
        boolean hasFrontCamera = false, hasBackCamera = false;
        try {
            hasFrontCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
            hasBackCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (CameraInfoUnavailableException ignored) { }
        return hasFrontCamera && hasBackCamera;
    }

    /**
     * Bit 1 for a front camera and bit 2 for a back camera, so 0 means none and 3 both; a lookup
     * error keeps the bits found before it.
     */
    public int getAvailableCameras() {
        int result = 0;
        try {
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                result |= 1;
            }
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                result |= 2;
            }
        } catch (CameraInfoUnavailableException ignored) {}
        return result;
    }

    /**
     * Also drops any frame buffer still held, since no more frames will arrive.
     */
    private void unbindCamera() {
        pendingFrame = null;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    /**
     * Rotates the texture back by the display rotation about the view center and scales it so the
     * camera frame fills the view at its aspect ratio. Returns early until both the camera size
     * and the view size are known.
     */
    void updatePreviewTransform(Size size) {
        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) return;
        if (cameraPreview.getWidth() == 0 || cameraPreview.getHeight() == 0) return;
        Matrix matrix = new Matrix();

        int previewLeft = cameraPreview.getLeft();
        int previewRight = cameraPreview.getRight();
        int previewTop = cameraPreview.getTop();
        int previewBottom = cameraPreview.getBottom();

        int previewWidth = previewRight - previewLeft;
        int previewHeight = previewBottom - previewTop;

        int rotationDegrees = getDisplayRotationDegrees();
        Size fittedPreviewSize = getAspectFitSize(size,
                previewWidth, previewHeight, rotationDegrees);

        int centerX = previewWidth / 2;
        int centerY = previewHeight / 2;
        matrix.postRotate(-rotationDegrees, centerX, centerY);

        float scaleX = (float) fittedPreviewSize.getWidth() / (float) previewWidth;
        float scaleY = (float) fittedPreviewSize.getHeight() / (float) previewHeight;

        // At quarter turns the rotated texture's axes are swapped, so each fitted side is divided
        // by the other view side.
        if (getDisplayRotationDegrees() == 90 || getDisplayRotationDegrees() == 270) {
            scaleX = (float)fittedPreviewSize.getWidth() / (float)previewHeight;
            scaleY = (float)fittedPreviewSize.getHeight() / (float)previewWidth;
        }
        // BigDecimal allows ceiling rounding to two places, so 1.0417 becomes 1.05 and rounding
        // errs toward overfilling the view.
        BigDecimal bigDecimalX = new BigDecimal(scaleX);
        BigDecimal bigDecimalY = new BigDecimal(scaleY);

        // Set the scale precision
        bigDecimalX = bigDecimalX.setScale(2, BigDecimal.ROUND_CEILING);
        bigDecimalY = bigDecimalY.setScale(2, BigDecimal.ROUND_CEILING);

        scaleX = bigDecimalX.floatValue();
        scaleY = bigDecimalY.floatValue();

        matrix.postScale(scaleX, scaleY, centerX, centerY);
        cameraPreview.setTransform(matrix);
    }

    /**
     * Hands the surface to the pending request and completes the adapter's future with CameraX's
     * result once the camera stops using it; the returned string only labels the future.
     */
    private Object provideSurfaceToRequest(Surface surface, CallbackToFutureAdapter.Completer completer) {
        surfaceRequest.provideSurface(surface, CameraXExecutors.directExecutor(), completer::set);
        return "provideSurface[request=" + surfaceRequest + " surface=" + surface + "]";
    }

    /**
     * Clears state only when the cancelled request is still the current one, so a late
     * cancellation of an old request cannot wipe a newer one.
     */
    private void clearSurfaceRequest(SurfaceRequest request) {
        if (surfaceRequest != null && surfaceRequest == request) {
            surfaceRequest = null;
            surfaceFuture = null;
        }
    }

    /**
     * Releases the Surface wrapper once CameraX is done and forgets the future only if no newer
     * one has replaced it.
     */
    private void releaseSurface(Surface surface, ListenableFuture surfaceFuture)
    {
        surface.release();
        if (this.surfaceFuture == surfaceFuture)
        {
            this.surfaceFuture = null;
        }
    }

    /**
     * Needs the camera resolution, a live texture and an unanswered request at once; both the
     * texture and the request callbacks call it, so whichever comes second does the work. The
     * texture buffer is sized to the camera resolution and the surface's release is tied to the
     * result future.
     */
    void applySurfaceToPreview() {
        if (previewSize != null && surfaceTexture != null && surfaceRequest != null) {
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface surface = new Surface(surfaceTexture);
            final ListenableFuture future = CallbackToFutureAdapter.getFuture(completer -> provideSurfaceToRequest(surface, completer));
            surfaceFuture = future;
            future.addListener(() -> releaseSurface(surface, future),
                    ContextCompat.getMainExecutor(cameraPreview.getContext()));
            // Cleared so the same request is never answered twice; onSurfaceTextureDestroyed reads
            // null here plus a pending future as a surface in use.
            surfaceRequest = null;
            updatePreviewTransform(previewSize);
        }
    }

    private void onSurfaceRequested(SurfaceRequest request)
    {
        // The resolution is stored before anything else so applySurfaceToPreview can size the
        // texture buffer for this request.
        previewSize = request.getResolution();
        // Make sure previous surface request is terminated.
        if (surfaceRequest != null) {
            surfaceRequest.willNotProvideSurface();
        }
        surfaceRequest = request;
        // The cancellation listener runs on the main thread and clears only this request.
        request.addRequestCancellationListener(ContextCompat.getMainExecutor(cameraPreview.getContext()),
                () -> clearSurfaceRequest(request));
        applySurfaceToPreview();
    }

    private void onCameraProviderReady(ListenableFuture cameraProviderFuture)
    {
        try {
            Logger.debug(TAG, "cameraProviderFuture");
            cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
            initCameraUi();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void onAudioPushClick(View v)
    {
        Toast msg;
        if (!v.isPressed()) {
            ((AudioPushIcon)v).showPressedIcon();
            msg = ViewUtils.makeToast(getContext(), getString(R.string.msg_microphone_on), Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            msg.show();
            // The toast was already shown here, so the enable toast is turned off.
            AudioPushIcon.showToastOnEnable = false;
            if (pushActive) {
                audioPushButton.startPushStream();
            }
        } else {
            ((AudioPushIcon)v).showIdleIcon();
            msg = ViewUtils.makeToast(getContext(), getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            msg.show();
            if (pushActive) {
                if (audioPushButton.isStreamActive()) {
                    audioPushButton.stopPushStream();
                }
            }
        }
    }

    private void updateFpsText(double fpsValue)
    {
        fpsView.setText("FPS: " + new DecimalFormat("#.00").format(fpsValue).toString());
    }

    private void enableButtons()
    {
        videoPushButton.setEnabled(true);
        streamToggleButton.setEnabled(true);
    }

    private void disableButtons() {
        // Disabled while a channel is requested so a second toggle cannot start another request.
        videoPushButton.setEnabled(false);
        streamToggleButton.setEnabled(false);
    }

    @SuppressLint("RtlHardcoded")
    void showControls() {
        int gravity = buttonsGravity;
        AnimationHelper.AnimationEndListener buttonAnimationEndListener = new AnimationHelper.AnimationEndListener() {
            @Override
            public void onFinished() {
                layoutReady = true;
                requestPermissionsIfNeeded();
            }
        };
        List<View> buttonsLayout = Collections.singletonList(pushButtonsLayout);

        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            buttonAnimator.slideInLeft(buttonsLayout, buttonAnimationEndListener);
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            buttonAnimator.pushDownIn(buttonsLayout, buttonAnimationEndListener);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            buttonAnimator.slideInRight(buttonsLayout, buttonAnimationEndListener);
        } else {
            buttonAnimator.pushUpIn(buttonsLayout, buttonAnimationEndListener);
        }

        List<View> toolbarView = Collections.singletonList(toolbar);
        buttonAnimator.pushDownIn(toolbarView, null);
    }

    @SuppressLint("RtlHardcoded")
    private void hideControls() {
        int gravity = buttonsGravity;
        List<View> buttonsLayout = Collections.singletonList(pushButtonsLayout);

        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            buttonAnimator.slideOutLeft(buttonsLayout, null);
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            buttonAnimator.pushUpOut(buttonsLayout, null);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            buttonAnimator.slideOutRight(buttonsLayout, null);
        } else {
            buttonAnimator.pushDownOut(buttonsLayout, null);
        }

        List<View> toolbarView = Collections.singletonList(toolbar);
        buttonAnimator.pushUpOut(toolbarView, null);
    }

    /**
     * Single gate for opening the camera: waits for layoutReady, surfaceAvailable and
     * cameraProvider, finishes a VideoPushActivity host when the app is offline, then asks for
     * missing camera, microphone (if the server takes audio) and location (if enabled)
     * permissions, or opens the camera when none is missing. Several callbacks call it, and
     * permissionRequestPending keeps the dialog to one at a time.
     */
    private void requestPermissionsIfNeeded() {
        if (!layoutReady || !surfaceAvailable || cameraProvider == null) {
            return;
        }
        if (!app.isConnected()) {
            if (getActivity() != null && getActivity() instanceof VideoPushActivity) {
                getActivity().finish();
            }
            return;
        }

        if (getContext() == null) {
            return;
        }

        boolean hasCameraPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
        boolean hasAudioPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission ||
                (session.supportsVideoPushAudio() && !hasAudioPermission) ||
                (locationEnabled && !hasLocationPermission)) {
            if (!permissionRequestPending) {
                permissionRequestPending = true;
                ArrayList<String> permissions = new ArrayList<>();
                if (!hasCameraPermission) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (session.supportsVideoPushAudio() && !hasAudioPermission) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
                if (locationEnabled && !hasLocationPermission) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    // Coarse location is asked for along with fine, but only the fine grant is
                    // read in onPermissionsResult.
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                permissionLauncher.launch(permissions.toArray(new String[0]));
            }
        } else {
            openCamera();
        }

    }

    /**
     * Permissions that were not asked for count as granted. Camera and audio must both be granted
     * to continue; a missing location grant only turns the location preference off and explains
     * why. Otherwise the host finishes with result code 100.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        boolean hasCameraPermission = true;
        boolean hasAudioPermission = true;
        boolean hasLocationPermission = true;

        if (result.containsKey(Manifest.permission.CAMERA)) {
            hasCameraPermission = Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA));
        }
        if (result.containsKey(Manifest.permission.RECORD_AUDIO)) {
            hasAudioPermission = hasCameraPermission &
                    Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO));
        }
        if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasLocationPermission = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        if (hasCameraPermission && hasAudioPermission) {
            if (!hasLocationPermission) {
                disableLocationPref();
                showMessage(getString(
                        R.string.videopush_location_permission_needed,
                        getString(R.string.app_name_full)));
            }
            openCamera();
        } else {
            Activity fragmentHost = getActivity();
            if (fragmentHost != null) {
                fragmentHost.setResult(100);
                fragmentHost.finish();
            }
        }
        // Cleared only after handling, so a gate call during the dialog does not launch another.
        permissionRequestPending = false;
    }

    /**
     * Saves the preference off so the next onResume reads it as disabled too.
     */
    private void disableLocationPref() {
        app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("VideoPushLocation", false)
                .apply();
        updateLocationIndicator(false);
    }

    /**
     * locationEnabled needs the app-wide location setting, the given value and server support
     * together. A tracker is created once and kept while location stays enabled; when it turns off
     * the reference is set to null.
     */
    private void updateLocationIndicator(boolean enable) {
        boolean locationEnabledPref = SettingsActivity.isLocationEnabled(activity);
        boolean sessionSupportsVideoPushLocation = session != null && session.supportsVideoPushLocation();
        locationEnabled = locationEnabledPref && enable && sessionSupportsVideoPushLocation;
        if (locationEnabled) {
            if (locationIcon != null) {
                locationIcon.setVisibility(View.VISIBLE);
            }
            if (locationListener == null) {
                locationListener = new LocationTracker(activity);
            }
        } else {
            if (locationIcon != null && locationIcon.getVisibility() == View.VISIBLE) {
                locationIcon.setVisibility(View.GONE);
            }
            locationListener = null;
        }
    }

    /**
     * Finishes the host when no camera exists. The switch button appears only with both front and
     * back cameras, and each tap unbinds, flips the "FrontCamera" preference and opens the camera
     * again.
     */
    private void initCameraUi() {
        if (getAvailableCameras() == 0) {
            Logger.debug(TAG, "No cameras found.");
            activity.finish();
            return;
        } else {
            if (hasFrontAndBackCamera()) {
                switchCameraButton.setVisibility(View.VISIBLE);
                switchCameraButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        unbindCamera();

                        SharedPreferences prefs = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
                        if (prefs.getBoolean("FrontCamera", false)) {
                            prefs.edit().putBoolean("FrontCamera", false).commit();
                        } else {
                            prefs.edit().putBoolean("FrontCamera", true).commit();
                        }

                        openCamera();
                    }
                });
            }
            // cameraProvider is set by now, so this passes the gate once the layout and surface
            // are ready too.
            requestPermissionsIfNeeded();
        }
    }
}
