/*
 * start launches one worker thread that runs run. The worker opens an HTTP connection from the
 * application's connection session, then opens the microphone. It then loops, reading a chunk,
 * putting a header filled by VideoCommand with a frame number and the time in front of it, and
 * sending it. stop only clears active and stops the recorder, while the worker releases everything
 * itself. thread and recorder are shared under this object's monitor, and a worker goes on and
 * reports errors only while thread still names it.
 */
package stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.MainApplication;

import java.io.IOException;
import java.io.InputStream;

import app.comm.HttpConnection;
import app.comm.SecureHttpConnection;
import app.comm.VideoCommand;
import logging.Logger;

/**
 * Sends the microphone to the server while push-to-talk is held: PCM, 8000 Hz, 16 bit, mono, as
 * requested with the speaker's stream. Every chunk of about 100 ms is POSTed to
 * /&lt;alias&gt;/Stream/&lt;streamId&gt;/ behind the 36-byte header that uploads use. A failed send ends
 * the session and is reported to the listener with code -2.
 */
public class StreamSession {

    private static final String TAG = StreamSession.class.getSimpleName();

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 100 ms of 16-bit mono samples at 8000 Hz.
     */
    private static final int CHUNK_BYTES = SAMPLE_RATE * 2 / 10;
    /**
     * Each packet is this many bytes, left for fillHeader, followed by the PCM that was read.
     */
    private static final int HEADER_BYTES = 36;

    private final Context context;
    private final String streamId;
    private final StreamListener listener;

    /**
     * True from start until the session stops, by stop or by an error. Read directly by the
     * microphone views.
     */
    public volatile boolean active = false;

    /**
     * The current session's worker, null after stop; a worker compares it with itself to learn
     * whether it still owns the session.
     */
    private Thread thread = null;
    /**
     * Published by the worker so that stop can stop a recording in progress.
     */
    private AudioRecord recorder = null;

    public StreamSession(Context context, String streamId, StreamListener listener) {
        this.context = context;
        this.streamId = streamId;
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while running spawns no thread; after stop or a failure, a new worker
        // starts even if the old one is still finishing.
        if (active) {
            return;
        }
        active = true;
        thread = new Thread(this::run, "Push-to-talk " + streamId);
        thread.start();
    }

    /**
     * Returns without waiting: the recorder is released and the connection closed in the worker's
     * finally block.
     */
    public synchronized void stop() {
        active = false;
        AudioRecord r = recorder;
        if (r != null) {
            try {
                r.stop();
            } catch (IllegalStateException ignore) {
            }
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Null when there is no connection session or the connection cannot be built, and run reports
     * both as -2. For streamId s the path is /alias/Stream/s/, where alias is the
     * communication_alias string.
     */
    private HttpConnection openConnection() {
        MainApplication app = (MainApplication) context.getApplicationContext();
        MainApplication.ConnectionSession session = app.getConnectionSession();
        if (session == null) {
            return null;
        }
        String path = "/" + context.getString(R.string.communication_alias) + "/Stream/" + streamId + "/";
        try {
            if (session.isSecureConnection()) {
                return new SecureHttpConnection(session.getHost(), session.getPort(), path, 2);
            }
            return new HttpConnection(session.getHost(), session.getPort(), path, 2);
        } catch (Exception e) {
            Logger.error(TAG, "Cannot open the audio upstream", e);
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private void run() {
        HttpConnection connection = openConnection();
        if (connection == null) {
            fail(-2);
            return;
        }
        // getMinBufferSize returns a negative code on error, and the max with 6400 bytes (four
        // chunks, 400 ms) then still yields 6400.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        AudioRecord r;
        try {
            r = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    Math.max(minBuffer, CHUNK_BYTES * 4));
        } catch (Exception e) {
            Logger.error(TAG, "Cannot open the microphone", e);
            connection.closeConnection();
            fail(-2);
            return;
        }
        // The constructor can return an uninitialised recorder instead of throwing, and that
        // recorder must still be released.
        if (r.getState() != AudioRecord.STATE_INITIALIZED) {
            r.release();
            connection.closeConnection();
            fail(-2);
            return;
        }
        synchronized (this) {
            // If stop ran meanwhile, the recorder is not published; the loop then never runs, and
            // finally releases it.
            if (thread == Thread.currentThread()) {
                recorder = r;
            }
        }
        VideoCommand header = new VideoCommand(streamId);
        byte[] pcm = new byte[CHUNK_BYTES];
        int frame = 0;
        try {
            r.startRecording();
            while (isCurrent()) {
                int read = r.read(pcm, 0, pcm.length);
                // A read of 0 or an error code sends nothing and reads again while the session is
                // current.
                if (read <= 0) {
                    if (!isCurrent()) {
                        break;
                    }
                    continue;
                }
                byte[] packet = new byte[HEADER_BYTES + read];
                System.arraycopy(pcm, 0, packet, HEADER_BYTES, read);
                header.fillHeader(packet, ++frame, System.currentTimeMillis());
                if (connection.sendBytes(packet) != 0) {
                    fail(-2);
                    break;
                }
                // The response body is closed unread after every packet, and an IOException ends
                // the session.
                try {
                    InputStream in = connection.getContentStream();
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    fail(-2);
                    break;
                }
            }
        } finally {
            try {
                r.stop();
            } catch (IllegalStateException ignore) {
            }
            r.release();
            connection.closeConnection();
            // A leftover worker must not clear the recorder or the active flag of a newer session.
            synchronized (this) {
                if (recorder == r) {
                    recorder = null;
                }
                if (thread == Thread.currentThread()) {
                    active = false;
                }
            }
        }
    }

    /**
     * Synchronized because thread is not volatile; the worker needs the monitor to see what stop
     * or start wrote.
     */
    private synchronized boolean isCurrent() {
        return active && thread == Thread.currentThread();
    }

    /** Reports an error of the current session; a thread whose session was replaced reports nothing. */
    private void fail(int code) {
        // Also reports nothing after stop, since active is false by then.
        if (!isCurrent()) {
            return;
        }
        active = false;
        if (listener != null) {
            listener.onStreamError(code);
        }
    }
}
