/*
 * Defines the transport the video and configuration code talks through: an implementation sends a
 * text or byte request, then exposes the reply as a stream. The default methods add no behaviour
 * of their own and forward to the abstract ones. An implementation therefore needs only the
 * abstract methods, and callers may use either naming.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request/response channel to the server (HTTP, HTTPS or a raw socket) used for video,
 * video push and configuration requests.
 */
public interface Connection {

    /**
     * @return the stream of the response to the most recent send, or null when there is none
     */
    InputStream getInputStream();

    /**
     * Sends a text message; the implementation appends the message terminator.
     *
     * @return 0 on success, otherwise an error code
     */
    int sendMessage(String message);

    /**
     * Sends raw bytes.
     *
     * @return 0 on success, otherwise an error code
     */
    int sendData(byte[] buffer);

    void setCheckContentType(boolean attribute);

    void setSuppressConnectivityEvent(boolean attribute);

    boolean isConnected();

    void closeConnection();

    void closeInputStream();

    /**
     * Sends a request message, see {@link #sendMessage(String)}.
     */
    default int sendRequest(String message) {
        return sendMessage(message);
    }

    /**
     * Opens the response stream of the request sent last.
     *
     * @throws IOException when no response stream is available
     */
    default InputStream receiveResponse() throws IOException {
        // Turns the null that getInputStream allows into an IOException, so callers of this name
        // never get a null stream.
        InputStream stream = getInputStream();
        if (stream == null) {
            throw new IOException("No response stream");
        }
        return stream;
    }

    /**
     * Sets whether the response content type is checked, see {@link #setCheckContentType(boolean)}.
     */
    default void configure(boolean checkContentType) {
        setCheckContentType(checkContentType);
    }

    /**
     * @return the response stream, see {@link #getInputStream()}
     */
    default InputStream openStream() {
        return getInputStream();
    }

    /**
     * Only closeConnection is called; closeInputStream remains a separate call.
     */
    default void close() {
        closeConnection();
    }

    /**
     * Sends one binary frame, see {@link #sendData(byte[])}.
     */
    default int sendBinary(byte[] frame) {
        return sendData(frame);
    }

    /**
     * Called after a frame was sent successfully: reads the server's answer to it, which completes
     * the request; a refusal comes back as the exception of {@link #getInputStream()}.
     */
    default void onFrameSent() {
        // The returned stream is discarded; only the effect of the call inside the implementation
        // is wanted.
        getInputStream();
    }
}
