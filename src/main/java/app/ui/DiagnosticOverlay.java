/*
 * Fills a video overlay with four labelled readings: frame rate, codec, resolution and streaming
 * type. Each reading shows as its label plus a value, or its label plus a dash when the value is
 * unknown. update is the per-frame entry point. H264 and H265 frames spread their stats' frame
 * count over the stats' duration, while any other codec is labelled JPEG and adds one timestamp
 * per call; both feed a shared list read over a five-second window. Built without an overlay view,
 * every view stays null and each setter does nothing.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.siemens.siveillancevms.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.model.VideoFrame;

public class DiagnosticOverlay {
    /**
     * Maps the raw type names to localized text. Any other name yields null, which shows as a
     * dash.
     */
    private Map<String, String> streamingTypes = new HashMap<String, String>();
    private TextView    fpsView;
    private TextView    codecView;
    private TextView    resolutionView;
    private TextView    streamingView;

    private String      fpsLabel;
    private String      codecLabel;
    private String      resolutionLabel;
    private String      streamingLabel;
    private String      codec;
    private boolean     enabled = true;

    /**
     * The rate is the number of timestamps inside this window divided by its length in seconds.
     */
    private final double           windowMillis = 5000.0;
    /**
     * Timestamps in insertion order; currentFps trims them from the front.
     */
    private final ArrayList<Long>  frameTimes = new ArrayList<>();
    private final DecimalFormat    fpsFormat = new DecimalFormat("0.00");

    public DiagnosticOverlay(View videoOverlay) {
        if (null != videoOverlay) {
            videoOverlay.setVisibility(View.VISIBLE);

            fpsView         = videoOverlay.findViewById(R.id.videoOverlay_fps);
            codecView       = videoOverlay.findViewById(R.id.videoOverlay_codec);
            resolutionView  = videoOverlay.findViewById(R.id.videoOverlay_resolution);
            streamingView   = videoOverlay.findViewById(R.id.videoOverlay_streaming);

            fpsLabel        = videoOverlay.getContext().getString(R.string.diagnostic_overlay_fps);
            codecLabel      = videoOverlay.getContext().getString(R.string.diagnostic_overlay_codec);
            resolutionLabel = videoOverlay.getContext().getString(R.string.diagnostic_overlay_resolution);
            streamingLabel  = videoOverlay.getContext().getString(R.string.diagnostic_overlay_streaming_type);

            streamingTypes.put("Direct", videoOverlay.getContext().getString(R.string.streaming_type_direct));
            streamingTypes.put("Transcoded", videoOverlay.getContext().getString(R.string.streaming_type_transcoded));

            fpsView.setText(formatLabel(fpsLabel, null));
            codecView.setText(formatLabel(codecLabel, null));
            resolutionView.setText(formatLabel(resolutionLabel, null));
            streamingView.setText(formatLabel(streamingLabel, null));
        }
    }

    public void resetOverlay() {
        if (null != resolutionView) {
            resolutionView.setText(formatLabel(resolutionLabel, null));
        }
        if (null != fpsView) {
            fpsView.setText(formatLabel(fpsLabel, null));
        }
    }

    public void setCodec(String codecName) {
        // The cached codec is only updated when the view exists, and an unchanged name skips the
        // redraw.
        if (codecName == null || codecName.equals(codec))
            return;
        if (codecView != null) {
            codec = codecName;
            codecView.setText(formatLabel(codecLabel, codecName));
        }
    }

    public void setFps(String fps) {
        if (null != fpsView) {
            fpsView.setText(formatLabel(fpsLabel, fps));
        }
    }

    public void postStreamingType(final String streamingType) {
        // Moves the view update onto the main thread, so callers on other threads can report the
        // type.
        android.os.Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> updateStreamingType(streamingType));
    }

    /**
     * Disabling shows a rate of 0 once. update then neither records timestamps nor writes rates,
     * though codec and resolution keep updating.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            setFps(String.format(Locale.getDefault(), "%d", 0));
        }
    }

    public void setResolution(int width, int height) {
        // Only a fully zero size is ignored; 0x480 is still shown.
        if ((height == 0) && (width == 0)) {
            return;
        }
        String resolutionValue = String.format(Locale.getDefault(), "%dx%d", width, height);

        if (null != resolutionView) {
            resolutionView.setText(formatLabel(resolutionLabel, resolutionValue));
        }
    }

    public void update(VideoFrame videoFrame) {
        // Frames carrying no images leave every reading untouched.
        if (null == videoFrame || videoFrame.getImageCount() < 1)
          return;

        String codecName = videoFrame.getCodecName();

        if (codecName != null && (codecName.equals("H265") || codecName.equals("H264"))) {
            setCodec(codecName);
            if (enabled) {
                setFps(formatFpsFromStats(videoFrame));
            }
        }
        else {
            setCodec("JPEG");
            if (enabled) {
                setFps(nowFps());
            }
        }
        if (null != videoFrame.resolution) {
            setResolution(videoFrame.resolution.getWidth(), videoFrame.resolution.getHeight());
        }
    }


    private void updateStreamingType(final String streamingType) {
        if (null != streamingView) {
            streamingView.setText(formatLabel(streamingLabel, streamingTypes.get(streamingType)));
        }
    }

    /**
     * Spreads the frame count evenly across the reported duration from the current time, then
     * moves now to the end of that span so every new stamp lies inside the window. For example, 25
     * frames over 1000 ms give a 40 ms period, stamps at now through now+960, and now advanced by
     * 1000. Integer division truncates the period, so 3 frames over 1000 ms are spaced 333 ms
     * apart. Zero frames adds nothing.
     */
    private String formatFpsFromStats(VideoFrame videoFrame) {
        if (null == videoFrame || null == videoFrame.stats)
            return " -";
        long now = System.currentTimeMillis(); //pretend all frames has its proper time in the last period
        int j = videoFrame.stats.getFrameCount();

        long periodMillis = 0;
        if (j > 0) {
            periodMillis = videoFrame.stats.getDurationMillis() / j;

            for (int i = 0; i < j; i++) {
                frameTimes.add(now + i * periodMillis);
            }
        }
        now += periodMillis * j;
        return fpsFormat.format(currentFps(now));
    }

    private String nowFps() {
        long now = System.currentTimeMillis();
        frameTimes.add(now);
        return fpsFormat.format(currentFps(now));
    }

    /**
     * Drops stamps older than the window or later than now from the front, stopping at the first
     * one in range. Later stamps can exist after formatFpsFromStats advanced an earlier now. For
     * example, 50 remaining stamps give 50 / 5000 * 1000 = 10.00.
     */
    private Double currentFps(long now) {
        while (frameTimes.size() > 0 && (now - frameTimes.get(0) > windowMillis || now - frameTimes.get(0) < 0))
            frameTimes.remove(0);

        return frameTimes.size() / windowMillis * 1000; //1000 ms per sec
    }

    /**
     * A null value yields the label followed by a dash.
     */
    private String formatLabel(String label, String value) {
        if (value == null)
            return label + " -";
        else
            return label + " " + value;
    }
}
