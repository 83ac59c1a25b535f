/*
 * Keeps the last shown header flags, so the stream thread can check each frame with accepts and
 * pass only changed ones to show. show records the flags at once and posts the view work to the UI
 * thread. Each setter changes a mode flag and calls refresh, which forgets the shown flags so the
 * next frame is applied again under the new mode. All state is volatile because the stream thread
 * writes it and the UI thread reads it.
 */
package alarmfilter;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import app.model.VideoFrame;

/**
 * Shows the state that each video frame header carries next to the video: the motion and
 * recording indicators (set from the header flags), the status view (a connection-lost text or
 * frame, hidden while frames arrive) and the progress bar (hidden by the first frame). Frames are
 * read on the stream thread; the views change on the UI thread, and only when the state changes.
 */
public class FrameSink {

    /** Header flag: motion is detected on the camera. */
    public static final int FLAG_MOTION = 0x02;
    /** Header flag: the camera is recording. */
    public static final int FLAG_RECORDING = 0x04;

    private final View statusView;
    private final View motionView;
    private final View recordingView;
    private final ProgressBar progressBar;
    private final Activity activity;

    private volatile boolean overlayEnabled = true;
    private volatile boolean showIndicators = true;
    private volatile boolean suspended = false;
    private volatile boolean visible = true;

    /**
     * The flags last shown; -1 forces the next frame through.
     */
    private volatile int shownFlags = -1;
    private volatile boolean frameShown = false;

    public FrameSink(View statusView, View motionView, View recordingView, ProgressBar progressBar, Activity activity) {
        this.statusView = statusView;
        this.motionView = motionView;
        this.recordingView = recordingView;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * True when the frame changes what is shown, so it must reach show. Frames with the same
     * state may be dropped.
     */
    public boolean accepts(VideoFrame.FrameInfo2 info) {
        if (info == null || suspended) {
            return false;
        }
        // Before any frame is shown every frame passes; after flags 0x06 are shown, another 0x06
        // is dropped and 0x02 passes.
        return !frameShown || info.getFlags() != shownFlags;
    }

    public boolean needsOverlayUpdate(VideoFrame.FrameInfo2 info) {
        return accepts(info);
    }

    public void show(VideoFrame.FrameInfo2 info) {
        if (info == null) {
            return;
        }
        final int flags = info.getFlags();
        // The state is set on the calling thread before posting, so the next accepts call already
        // compares with these flags.
        shownFlags = flags;
        frameShown = true;
        runOnUi(() -> apply(flags));
    }

    public void onFrame(VideoFrame.FrameInfo2 info) {
        show(info);
    }

    public void updateOverlay(VideoFrame.FrameInfo2 info) {
        show(info);
    }

    private void apply(int flags) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The status view is hidden here only while visible; with visible false, refresh hides it
        // instead.
        if (statusView != null && visible) {
            statusView.setVisibility(View.GONE);
        }
        // With indicators on, flags 0x06 show both views, 0x04 only the recording one and 0
        // neither.
        boolean indicators = visible && overlayEnabled && showIndicators && !suspended;
        setShown(motionView, indicators && (flags & FLAG_MOTION) == FLAG_MOTION);
        setShown(recordingView, indicators && (flags & FLAG_RECORDING) == FLAG_RECORDING);
    }

    private static void setShown(View view, boolean shown) {
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private void refresh() {
        // Resetting lets the next frame pass accepts even with unchanged flags. Here the
        // indicators are only hidden; showing them again waits for that frame.
        shownFlags = -1;
        frameShown = false;
        runOnUi(() -> {
            boolean indicators = visible && overlayEnabled && showIndicators && !suspended;
            if (!indicators) {
                setShown(motionView, false);
                setShown(recordingView, false);
            }
            if (!visible && statusView != null) {
                statusView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * With the overlay off, neither indicator is shown.
     */
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        refresh();
    }

    public void setShowIndicators(boolean show) {
        showIndicators = show;
        refresh();
    }

    /**
     * While suspended (the view is off screen), frames change nothing.
     */
    public void setSuspended(boolean suspend) {
        suspended = suspend;
        refresh();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    /**
     * Runs through the activity if there is one, else posts on the first non-null view; with none
     * of these the runnable is not run.
     */
    private void runOnUi(Runnable r) {
        if (activity != null) {
            activity.runOnUiThread(r);
        } else if (statusView != null) {
            statusView.post(r);
        } else if (motionView != null) {
            motionView.post(r);
        }
    }
}
