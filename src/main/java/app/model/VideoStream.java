/*
 * Receives one camera's video over HTTP, HTTPS or a plain socket and turns the byte stream into
 * VideoFrame objects. The constructor picks a Connection, sends the video request through
 * readResponse and keeps the returned InputStream. run then submits a reader task to a cached
 * executor and blocks until that task ends. The reader takes a 36-byte header, accepts it only
 * when findSyncPattern matches this channel's pattern, then reads the optional header extensions
 * and the payload and hands the frame to the frame sink or the VideoChannelListener. In throttled
 * mode every pass is followed by a fresh request, and close, usually called from another thread,
 * clears the volatile running flag, closes the connection and cancels the reader task.
 */
package app.model;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import logging.Logger;
import callbacks.CameraViewCallback;
import callbacks.VideoChannelListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * run only waits on the executor task while the reading happens on a pool thread, so interrupting
 * this thread ends run but not the reading; close stops the reading.
 */
public class VideoStream extends Thread
{
    private static final String TAG = VideoStream.class.getSimpleName();

    /**
     * Width and height given to the placeholder frame sent by notifyConnectionLost; it is public
     * and not final, so a change affects every instance.
     */
    public static int DEFAULT_SIZE = 16;

    /**
     *  pattern to identify a new video frame
     *
     *  frame detection depends on the ability to recognize the frame header.
     *  the header contains a known pattern which is readable at offsets: 3,2,1,0,5,4,7,6,8,9,10,11,12,13,14,15
     */
    private byte[] syncPattern = null;

    private String videoId = null;
    /**
     * Set to false only by close; read by the reader loop on each pass and by the socket error
     * handlers, and volatile because close usually runs on a different thread from the reader.
     */
    private volatile boolean running = true;
    private Connection connection = null;
    /**
     * Replaced by every readResponse and set to null by close; volatile so the reader task sees
     * both changes.
     */
    private volatile InputStream stream = null;
    /**
     * Frame number of the last accepted header, used only to log gaps in Transcoded streams; -1
     * before any frame.
     */
    private long lastFrameNumber = -1;
	// Number of bytes in the message header
	private static final int HEADERSIZE = 36;
	/**
	 * Upper bound in bytes for both the payload size and the header extension length of one frame;
	 * negative or larger values make the reader skip that header.
	 */
	private final long maxBufferSize = 10000000;
	private CameraViewCallback frameSink = null;
    /**
     * When true, every pass of the reader sends a new request and pauses for frameDelay
     * milliseconds inside readResponse.
     */
    private boolean throttled = false;
    private long frameDelay = 0;

    /**
     * Runs the reader task submitted by run; task keeps its Future so that cancelTask can
     * interrupt it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future task;
    private String streamType;
    private VideoChannelListener frameHandler;
    /**
     * Passed on to readExtensionFlag1 and readExtensionFlag64.
     */
    private boolean extensionOption = false;

    /**
	* This constructor creates a connection to the server, sends a video request and opens the
	* InputStream of the video.
	* @param id      Video stream identity e.g. CamId1
	* @param host   Host of the server
	* @param port Connection port of the server. Integer.
	* @param serverId Server id used in the request path
	* @param protocol null, TCP, https or any other value for plain http
	* @param throttled whether to wait between frames according to the frame rate
    * @param streamType transcoded or segmented stream
    * @param fps frames per second
    * @param extensionOption passed on when reading the first header extension
	* @param listener Handler (implements VideoChannelListener) where the received frames are forwarded to.
	 * @throws java.io.IOException when the InputStream was not initialized
	*/
    public VideoStream(String id, String host, int port, String serverId, String protocol, boolean throttled, String streamType, float fps, boolean extensionOption, VideoChannelListener listener) throws IOException
    {
        videoId = id;
        this.throttled = throttled;
        syncPattern = VideoFrame.createSyncPattern(id);
        this.streamType = streamType;
        frameHandler = listener;
        this.extensionOption = extensionOption;

        // create new connection
        if (protocol == null) {
            connection = new HttpConnection<>(host, port, "/" + serverId + "/" + "Video" + "/" + videoId + "/");
        } else if (protocol.equalsIgnoreCase("TCP")) {
            connection = new SocketConnection(host, port);
        } else if ("https".equalsIgnoreCase(protocol)) {
            connection = new SecureHttpConnection(host, port, "/" + serverId + "/" + "Video" + "/" + videoId + "/");
        } else {
            connection = new HttpConnection<>(host, port, "/" + serverId + "/" + "Video" + "/" + videoId + "/");
        }

        if ( throttled )
        {
            // don't go faster than supplied frame rate
            frameDelay = (long)(1/fps * 1000);
            if ( frameDelay > 150 )
            {
                // shorten the delay by a fixed 80 ms
                frameDelay -= 80;
            }
            else
            frameDelay = 0;
        }

        // Sends the first request; if no stream comes back, readResponse has already called close,
        // so running is false before the exception below is thrown.
        readResponse();

        // if no input stream could be retrieved
        if (stream == null)
        {
            notifyConnectionLost();

            throw new IOException("InputStream of Video is not correctly initialized!");
        }
	}

    // Cancels the submitted reading task
    private void cancelTask() {
        // cancel(true) interrupts the pool thread running the reader and makes the waiting
        // task.get in run throw CancellationException.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Start of the current 2-second window and the number of end-of-stream events inside it, used
     * only by isReconnectingTooOften.
     */
    long windowStart = 0;
    int reconnectCount = 0;
    /**
     * Counts one end-of-stream event and reports whether they arrive too fast. A call at least
     * 2000 ms after windowStart opens a new window with count 0, and each call inside the window
     * adds one, so the sixth call within 2 s (count 5) returns true. The first call always opens a
     * window because windowStart starts at 0.
     */
    private boolean isReconnectingTooOften() {

        if ( System.currentTimeMillis() - windowStart < 2000 )
        {
            reconnectCount++;
        }
        else
        {
            reconnectCount = 0;
            windowStart = System.currentTimeMillis();
        }

        return reconnectCount > 4;
    }

    /**
	 * This method compares the received data with the marker
     * bytes in order to find the header of a new frame.
     *
     * @param data from the InputStream
     * @param len data length
	 * @return true if the pattern was found, false otherwise
	 */
    private boolean findSyncPattern(byte[] data, int len)
	{
        boolean isFrameStart = false;

        // slide over the buffer looking for the pattern
        for (int i = 0; i < len - 16; i++)
        {
            if (data[ 3 + i ] != syncPattern[ 0 ] || data[15 + i] != syncPattern[15])
                continue;

            if (data[ 2 + i ] != syncPattern[ 1 ] || data[14 + i] != syncPattern[14])
                continue;

            if (data[ 1 + i ] != syncPattern[ 2 ] || data[13 + i] != syncPattern[13])
                continue;

            if (data[ 0 + i ] != syncPattern[ 3 ] || data[12 + i] != syncPattern[12])
                continue;

            if (data[ 5 + i ] != syncPattern[ 4 ] || data[11 + i] != syncPattern[11])
                continue;

            if (data[ 4 + i ] != syncPattern[ 5 ] || data[10 + i] != syncPattern[10])
                continue;

            if (data[ 7 + i ] != syncPattern[ 6 ] || data[ 9 + i] != syncPattern[ 9])
                continue;

            if (data[ 6 + i ] != syncPattern[ 7 ] || data[ 8 + i] != syncPattern[ 8])
                continue;

            isFrameStart = true;

            break;
        }

        return isFrameStart;
	}

	/**
	 * Method invokes receiveResponse and opens InputStream.
	 */
	private void readResponse()
	{
	    // After close the connection is null, so a late call from the throttled reader or from
	    // restart does nothing here.
	    if ( connection != null )
        {
            // Requests the stream with "1". A nonzero result leaves the previous stream in place,
            // and only a missing stream leads to close below.
            if (connection.sendRequest("1") == 0) // 0 - video feed started ok
            {
                try
                {
                    stream = connection.receiveResponse();
                }
                catch (IOException e) {
                    Logger.error(TAG, "Exception in vStream.receiveResponse()", e);
                    stream = null;
                }

                // The pause follows each successful request, which is how throttled mode limits
                // the frame rate; it waits on this object's monitor for at most frameDelay ms.
                if ( frameDelay != 0 )
                {
                    synchronized (this)
                    {
                        try
                        {
                            this.wait( frameDelay );
                        }
                        catch (InterruptedException e)
                        {
                        }

                    }
                }
            }

            // close makes running false, which ends the reader loop or, during construction, makes
            // the constructor throw.
            if (stream == null)
                close();
        }
	}

    /**
     * This method is called when there is a connection lost event; the
     * frame sink gets a frame set to the default size.
     */
    private void notifyConnectionLost()
    {
        // The placeholder frame carries only the id and a DEFAULT_SIZE by DEFAULT_SIZE size, and
        // it reaches only a frame sink; the VideoChannelListener is not told.
        VideoFrame vf = new VideoFrame(videoId);

        vf.setSize( DEFAULT_SIZE, DEFAULT_SIZE );

        if (frameSink != null)
        {
            frameSink.onFrame( vf );
        }
    }

    /**
	 * This method runs the thread reading InputStream.
	 */
    @Override
    public void run()
	{
        /*
         * Frames are read by a task on the executor until the stream is closed
         * or reading fails; this thread waits for that task to finish.
         */

            this.task = executor.submit(new Runnable()
            {
                public void run()
                {
                    // One header buffer is reused by every pass of the loop.
                    byte[] responseBuffer = new byte[VideoStream.HEADERSIZE];

                    try {
                        while (running) {
                            int offset = 0;

                            try {

                                // A single read may return fewer than 36 bytes, and the loop below
                                // tops it up. A header cut short by the end of the stream fails
                                // the read == HEADERSIZE test and is dropped.
                                int read = stream.read(responseBuffer, 0, HEADERSIZE);

                                if (read == -1) {

                                    // After a burst of end-of-stream results the channel is closed
                                    // and the device marked disconnected. Otherwise the loop goes
                                    // on, and in throttled mode the readResponse below requests a
                                    // new stream.
                                    if ( isReconnectingTooOften() )
                                    {
                                        VideoStream.this.close();
                                        ConnectivityStateReceiver.markDisconnectedIfConnected();
                                        break;
                                    }
                                }
                                else
                                {
                                    // reading the header of packet should be finished
                                    while (read != HEADERSIZE) {
                                        int more = stream.read(
                                                responseBuffer,
                                                read,
                                                HEADERSIZE - read);
                                        if (more == -1) {
                                            break;
                                        }
                                        read += more;
                                    }
                                }

                                // look for the frame header
                                if (read == HEADERSIZE && findSyncPattern(responseBuffer, read))
                                {
                                    VideoFrame vf = new VideoFrame(videoId, responseBuffer);

                                    // The check runs only for Transcoded streams and is skipped
                                    // while lastFrameNumber is 0; after restart it is -1, so a
                                    // first frame numbered 0 passes and any other number is
                                    // logged.
                                    if ("Transcoded".equals(streamType) && (lastFrameNumber + 1) != vf.getFrameNumber() && lastFrameNumber != 0) {
                                        Logger.warn(TAG, "Error in received video frame. Missed frame(s) current: " + vf.getFrameNumber() +
                                                ", lastone: " + lastFrameNumber + "!");
                                    }

                                    lastFrameNumber = vf.getFrameNumber();

                                    // A rejected size skips the rest of this pass, including the
                                    // throttled request, and its payload bytes stay in the stream
                                    // for the following header reads.
                                    if (vf.getDataSize() < 0 || vf.getDataSize() > maxBufferSize) {
                                        Logger.warn(TAG, "Error in received video frame. The size of the buffer is not correct size[" + vf.getDataSize() + "]!");
                                        continue;
                                    }

                                    short extensionFlags = vf.getExtensionFlags();

                                    if (extensionFlags != 0) {

                                        // Extensions fill the header bytes past the fixed 36; for
                                        // example, a header size of 92 leaves 56 extension bytes.
                                        int extensionLength = vf.getHeaderSize() - VideoStream.HEADERSIZE;

                                        if (extensionLength < 0 || extensionLength > maxBufferSize) {
                                            Logger.warn(TAG, "Error in received video frame. The size of the header is not correct size[" + vf.getHeaderSize() + "]!");
                                            continue;
                                        }

                                        byte[] extensionBytes = new byte[extensionLength];

                                        int cnt;
                                        // Reads until all extension bytes have arrived or the
                                        // stream ends.
                                        for (int pos = 0; pos != extensionLength; pos += cnt) {
                                            cnt = stream.read(extensionBytes, pos, extensionLength - pos);

                                            if (cnt == -1) {
                                                break;
                                            }
                                        }

                                        // offset of the next extension
                                        int extensionOffset = 0;

                                        if ((extensionFlags & 1) == 1) {
                                            vf.readExtensionFlag1(extensionBytes, extensionOption);
                                            extensionOffset += 48;
                                        }

                                        if ((extensionFlags & 2) == 2) {
                                            vf.readExtensionFlag2(extensionBytes, extensionOffset);
                                            extensionOffset += 8;
                                        }

                                        if ((extensionFlags & 4) == 4) {
                                            vf.readExtensionFlag4(extensionBytes, extensionOffset);
                                            extensionOffset += 8;
                                        }

                                        if ((extensionFlags & 8) == 8) {
                                            vf.readExtensionFlag8(extensionBytes, extensionOffset);
                                            extensionOffset += vf.variableExtension.length;
                                        }

                                        if ((extensionFlags & 16) == 16) {
                                            vf.readExtensionFlag16(extensionBytes, extensionOffset);
                                            extensionOffset += 8;
                                        }

                                        if ((extensionFlags & 32) == 32) {
                                            extensionOffset += 48;
                                        }

                                        if ((extensionFlags & 64) == 64) {
                                            vf.readExtensionFlag64(extensionBytes, extensionOffset, extensionOption);
                                            extensionOffset += 52;
                                        }

                                        if ((extensionFlags & 128) == 128) {
                                            extensionOffset += 24;
                                        }

                                        if ((extensionFlags & 256) == 256) {
                                            extensionOffset += 16;
                                        }

                                        if ((extensionFlags & 512) == 512) {
                                            vf.readExtensionFlag512(extensionBytes, extensionOffset);
                                            extensionOffset += 16;
                                        }

                                        // Bytes past the last known block are kept on the frame as
                                        // raw extension data; with 56 extension bytes and flags 3,
                                        // nothing is left over.
                                        if (extensionBytes.length > extensionOffset) {
                                            byte[] buf = new byte[extensionBytes.length - extensionOffset];
                                            System.arraycopy(extensionBytes, extensionOffset, buf, 0, extensionBytes.length - extensionOffset);
                                            vf.setExtensionData(buf);
                                        }
                                    }

                                    int dataSize = vf.getDataSize();

                                    // A payload size of 0 leaves the frame without data.
                                    if (dataSize != 0)
                                    {
                                        byte[] buffer = new byte[dataSize];

                                        int cnt;
                                        // Reads the payload in as many chunks as the stream
                                        // delivers; offset starts again at 0 on every pass of the
                                        // outer loop.
                                        for (; offset != dataSize; offset += cnt) {
                                            cnt = stream.read(buffer, offset, vf.getDataSize() - offset);

                                            if (cnt == -1) {
                                                break;
                                            }
                                        }

                                        vf.setData(buffer);
                                    }

                                    // A frame sink takes precedence over the listener; without
                                    // one, Segmented frames are not forwarded at all.
                                    if (frameSink != null) {
                                        frameSink.onFrame(vf);
                                    } else if (!"Segmented".equals(streamType)) {
                                        frameHandler.onVideoFrame(videoId, vf);
                                    }
                                }

                                // Throttled mode requests a new stream after every header read,
                                // matched or not, including after an end of stream.
                                if ( throttled )
                                {
                                    if (connection != null) {
                                        // poll for next frame
                                        VideoStream.this.readResponse();

                                        if (stream == null) {
                                            Logger.info(TAG, "video stream has been closed; sending connection lost event.");
                                            notifyConnectionLost();
                                        }
                                    }
                                }

                            } catch (java.net.SocketException s) {

                                // A reset by the peer closes the channel without a connection lost
                                // frame. Other socket errors report only while the channel is
                                // still running, so errors caused by close itself stay quiet.
                                if ("Connection reset by peer".equals(s.getMessage())) {
                                    VideoStream.this.close();
                                    Logger.info(TAG, "Closing VideoStream '" + videoId + "' by peer!");
                                } else if (running) {
                                    Logger.info(TAG, "Socket error in video stream, sending connection lost event.");
                                    notifyConnectionLost();
                                    VideoStream.this.close();
                                }

                            } catch (java.net.SocketTimeoutException s) {
                                // A timeout never ends the loop; while running it sends a
                                // connection lost frame, and the next pass tries to read again.
                                if (!running) {
                                    Logger.warn(TAG, "Timeout in reading video stream!");
                                } else {
                                    Logger.info(TAG, "Timeout in reading video stream, sending connection lost event.");
                                    notifyConnectionLost();
                                }

                            } catch (IOException ioex) {
                                // End of stream and protocol errors end the loop; any other
                                // IOException is logged and reading continues.
                                if ((ioex instanceof java.io.EOFException) || (ioex instanceof ProtocolException)) {
                                    notifyConnectionLost();
                                    ConnectivityStateReceiver.markDisconnectedIfConnected();
                                    break;
                                }

                                Logger.error(TAG, "Exception while reading video stream!", ioex);

                            } catch (java.lang.OutOfMemoryError ex) {
                            }
                        }
                    } catch (RuntimeException rex) {
                        // Any RuntimeException ends the loop and falls through to the closing
                        // notice below. This includes a NullPointerException when close has set
                        // stream to null during a pass.
                        rex.printStackTrace();
                    }

                    Logger.debug(TAG, "Thread for VideoStream '" + videoId + "' has been closed!");
                    try {
                        // The listener learns of the end in every case that leaves the loop; if it
                        // fails, the failure is only logged.
                        frameHandler.onVideoChannelClosed(videoId);
                    } catch (Exception ex) {
                        Logger.warn(TAG, "Exception while closing videochannel!");
                    }
                }
            });

        try {
           // Blocks this thread until the reader task finishes or close cancels it, which shows up
           // as CancellationException.
           task.get();
        } catch (ExecutionException ex) {
            ex.printStackTrace();

        } catch (InterruptedException ex) {
            ex.printStackTrace();

        } catch (CancellationException ex) {
            ex.printStackTrace();

        }
     }

    /**
	 * This method returns camera id.
     * @return camera view id
	 */
	public String getVideoId()
    {
		return videoId;
	}

    /**
     * This method sets frame sink.
     * @param sink consumer of the stream frames
     */
    public void setFrameSink(CameraViewCallback sink)
    {
        // Only one sink is kept, so a later call replaces the earlier one, and null switches
        // delivery back to the VideoChannelListener.
        frameSink = sink;
    }

    /**
     * Same as {@link #setFrameSink(CameraViewCallback)}.
     */
    public void attachCallback(CameraViewCallback sink)
    {
        setFrameSink(sink);
    }

    /**
     * Same as {@link #setFrameSink(CameraViewCallback)}.
     */
    public void addCallback(CameraViewCallback sink)
    {
        setFrameSink(sink);
    }

    /**
     * Same as {@link #setFrameSink(CameraViewCallback)}: the view shows the frames of this channel.
     */
    public void setVideoView(CameraViewCallback view)
    {
        setFrameSink(view);
    }

    /**
     * Requests the video of this channel again on its connection, for example after the server
     * restarted it; a channel that gets no stream sends a connection lost frame.
     */
    public void restart()
    {
        // With -1 the gap check accepts a first frame numbered 0 after the new request. restart
        // reuses the existing connection, so after close it only sends the connection lost frame.
        lastFrameNumber = -1;
        readResponse();

        if (stream == null)
        {
            notifyConnectionLost();
        }
    }

    /**
     * Same as {@link #close()}.
     */
    public void stopChannel()
    {
        close();
    }

	/**
	 * This method closes communication with the server.
	 */
	public void close()
	{
        // The running check makes repeated calls do nothing: only the first one closes the
        // connection and cancels the task.
        if (running)
        {
            Logger.debug("RECEIVE_VIDEO", "Thread for VideoStream '" + videoId + "' will be closed.");

            // indicate that thread should be stopped
            running = false;

            try
            {
                if (connection != null)
                    connection.closeConnection();
            }
            catch (Exception e) {
                Logger.info("RECEIVE_VIDEO", "Exception while closing InputStream.");
            }

            // A null connection stops throttled re-requests and restart, and a null stream makes
            // any further read in the reader throw.
            connection = null;
            stream = null;

            if (this.task != null) {
                cancelTask();
            }
        }
	}
}
