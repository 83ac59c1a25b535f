package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;


import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.VideoFrame;
import callbacks.CameraViewCallback;
import logging.Logger;

/**
 * Plays a direct (fragmented MP4) video stream in an ExoPlayer {@link PlayerView}. The payload of
 * every frame that reaches onFrame (also handleFrame and pushFrame) is queued and read by the
 * player as one endless progressive stream; the player starts with the first frame. A transcoded
 * frame (a JPEG picture) is shown as the view's artwork instead. The surface
 * can be pinch-zoomed through getTouchListener, and getController resets that zoom.
 */
public class PlayerSurface {

    private static final String TAG = PlayerSurface.class.getSimpleName();

    /**
     * Implementers override the names they use. The defaults pass each event down its chain:
     * onVideoStateChanged, setFitToFrame, setDirectPlayback (the argument is true once the stream
     * must be transcoded because the device cannot decode it), and onStreamError, onIOError,
     * onErrorCode.
     */
    public static final class Callbacks {
        private Callbacks() {
        }

        public interface StreamListener extends CameraViewCallback {
            default void onVideoStateChanged(boolean transcoded) {
                setFitToFrame(transcoded);
            }

            default void setFitToFrame(boolean transcoded) {
                setDirectPlayback(transcoded);
            }

            default void setDirectPlayback(boolean transcoded) {
            }

            default void onStreamError(IOException e) {
                onIOError(e);
            }

            default void onIOError(IOException e) {
                onErrorCode(2);
            }

            default void onErrorCode(int code) {
            }

            /**
             * The player's state: {@link Player#STATE_BUFFERING}, {@link Player#STATE_READY} or
             * {@link Player#STATE_ENDED}.
             */
            default void onPlaybackEvent(int event) {
            }
        }
    }

    public static final class Playback {
        private Playback() {
        }

        public interface Listener extends Callbacks.StreamListener {
        }
    }

    public interface SizeListener {
        void onSize(int width, int height);
    }

    /**
     * Pinch zoom of the video surface.
     */
    public final class Controller implements View.OnTouchListener {
        private final ScaleGestureDetector detector;
        private float scale = 1f;
        private boolean enabled = true;

        Controller(Context context) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    scale = Math.max(1f, Math.min(8f, scale * d.getScaleFactor()));
                    View v = playerView.getVideoSurfaceView();
                    if (v != null) {
                        v.setPivotX(d.getFocusX());
                        v.setPivotY(d.getFocusY());
                    }
                    applyScale();
                    return true;
                }
            });
        }

        private void applyScale() {
            View v = playerView.getVideoSurfaceView();
            if (v != null) {
                v.setScaleX(scale);
                v.setScaleY(scale);
            }
        }

        public void resetZoom() {
            scale = 1f;
            applyScale();
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isZoomed() {
            return scale > 1f;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!enabled) {
                return false;
            }
            detector.onTouchEvent(event);
            return detector.isInProgress() || event.getPointerCount() > 1;
        }
    }

    /**
     * The queue the player reads: each entry is the payload of one frame. An empty array marks
     * the end of the stream.
     */
    private static final byte[] END = new byte[0];

    private final PlayerView playerView;
    private final Context context;
    private final boolean direct;
    private final Controller controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    private Callbacks.StreamListener listener;
    private SizeListener sizeListener = null;
    private ExoPlayer player = null;
    private volatile boolean started = false;
    private volatile boolean released = false;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * @param direct true for a live stream shown as it arrives (small buffers); false buffers a
     *               little more for smooth playback.
     */
    public PlayerSurface(PlayerView view, Context context, Callbacks.StreamListener listener,
                         boolean direct, int videoWidth, int videoHeight) {
        this.playerView = view;
        this.context = context;
        this.listener = listener;
        this.direct = direct;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.controller = new Controller(context);
        if (playerView != null) {
            playerView.setUseController(false);
        }
    }

    public void setStreamListener(Callbacks.StreamListener listener) {
        this.listener = listener;
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public PlayerView getSurfaceContainer() {
        return playerView;
    }

    public Controller getController() {
        return controller;
    }

    public View.OnTouchListener getTouchListener() {
        return controller;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getSurfaceWidth() {
        if (surfaceWidth > 0) {
            return surfaceWidth;
        }
        View v = playerView.getVideoSurfaceView();
        return v != null ? v.getWidth() : playerView.getWidth();
    }

    public int getSurfaceHeight() {
        if (surfaceHeight > 0) {
            return surfaceHeight;
        }
        View v = playerView.getVideoSurfaceView();
        return v != null ? v.getHeight() : playerView.getHeight();
    }

    /**
     * The size of the area the video is fitted into; the zoom is reset since its pivot no longer
     * applies.
     */
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        mainHandler.post(() -> {
            controller.resetZoom();
            playerView.requestLayout();
        });
    }

    public void updateSize(int width, int height) {
        setSurfaceSize(width, height);
    }

    /**
     * True once the stream has started and until it is released.
     */
    public boolean isPlaying() {
        return started && !released;
    }

    public void pause() {
        mainHandler.post(() -> {
            if (player != null) {
                player.pause();
            }
        });
    }

    public void resume() {
        mainHandler.post(() -> {
            if (player != null) {
                player.play();
            }
        });
    }

    public void release() {
        released = true;
        started = false;
        frames.clear();
        frames.offer(END);
        mainHandler.post(() -> {
            if (player != null) {
                player.release();
                player = null;
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
        });
    }

    public void onFrame(VideoFrame frame) {
        if (released || frame == null) {
            return;
        }
        byte[] data = frame.getData();
        int length = frame.getLength();
        if (data == null || length <= 0) {
            return;
        }
        byte[] copy = new byte[Math.min(length, data.length)];
        System.arraycopy(data, 0, copy, 0, copy.length);
        if (copy.length > 1 && copy[0] == (byte) 0xFF && copy[1] == (byte) 0xD8) {
            // A transcoded frame is a JPEG picture, which the player does not read: the view
            // shows it as its artwork.
            Bitmap picture = BitmapFactory.decodeByteArray(copy, 0, copy.length);
            mainHandler.post(() -> {
                ImageView artwork = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_artwork);
                artwork.setImageBitmap(picture);
                artwork.setVisibility(View.VISIBLE);
            });
            return;
        }
        frames.offer(copy);
        if (!started) {
            started = true;
            mainHandler.post(this::startPlayer);
        }
    }

    public void handleFrame(VideoFrame frame) {
        onFrame(frame);
    }

    public void pushFrame(VideoFrame frame) {
        onFrame(frame);
    }

    private void startPlayer() {
        if (released || player != null) {
            return;
        }
        DefaultLoadControl loadControl = direct
                ? new DefaultLoadControl.Builder().setBufferDurationsMs(500, 2000, 100, 200).build()
                : new DefaultLoadControl.Builder().setBufferDurationsMs(1000, 5000, 500, 1000).build();
        player = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (size.width > 0 && size.height > 0) {
                    videoWidth = size.width;
                    videoHeight = size.height;
                    if (sizeListener != null) {
                        sizeListener.onSize(size.width, size.height);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (listener != null) {
                    listener.onPlaybackEvent(state);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.error(TAG, "Direct playback failed", error);
                if (listener != null) {
                    if (error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                            && error.errorCode <= PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
                        // The device cannot decode the stream: fall back to transcoded images.
                        listener.onVideoStateChanged(true);
                    } else {
                        listener.onStreamError(new IOException(error));
                    }
                }
            }
        });
        playerView.setPlayer(player);
        DataSource.Factory dataSourceFactory = FrameDataSource::new;
        MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory,
                () -> new Extractor[]{new FragmentedMp4Extractor()})
                .createMediaSource(MediaItem.fromUri(Uri.parse("frames://direct")));
        player.setMediaSource(source);
        player.setPlayWhenReady(true);
        player.prepare();
        if (listener != null) {
            listener.onVideoStateChanged(false);
        }
    }

    /**
     * Reads the queued frame payloads as one continuous stream.
     */
    private final class FrameDataSource implements DataSource {
        private byte[] current = null;
        private int position = 0;
        private Uri uri = null;

        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) {
            uri = dataSpec.uri;
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            while (current == null || position >= current.length) {
                if (released) {
                    return C.RESULT_END_OF_INPUT;
                }
                try {
                    byte[] next = frames.poll(200, TimeUnit.MILLISECONDS);
                    if (next == END) {
                        return C.RESULT_END_OF_INPUT;
                    }
                    if (next != null) {
                        current = next;
                        position = 0;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(length, current.length - position);
            System.arraycopy(current, position, buffer, offset, n);
            position += n;
            return n;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            uri = null;
        }
    }
}
