/*
 * Sends a request body with HTTP POST and reads back the reply through the Connection interface.
 * Each send goes through openOutputStream, which opens a fresh connection from url, sets the
 * method and headers, and then writeAndClose writes the bytes. getInputStream then reads the reply
 * of that same connection, so a send must come before a read. Failures come back as numeric result
 * codes. SSL handshake errors and HTTP error replies are the exception: they are rethrown
 * unchecked through sneakyThrow.
 */
package app.model;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;

import common.Constants;
import logging.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpConnection<T extends HttpURLConnection> implements Connection {

    /**
     * 0 sends text/xml and accepts text/xml replies. 1 sends no Content-type and accepts jpeg,
     * octet or json replies. 2 sends application/octet-stream and accepts no reply type while
     * checking is on.
     */
    protected int connectionType = 0;

    protected final String mimeXml = "text/xml";
    private final String mimeJpeg = "image/jpeg";
    private final String mimeOctet = "application/octet";
    private final String mimeJson = "application/json";

    protected String tag = HttpConnection.class.getSimpleName();

    private boolean checkContentType = true;

    /**
     * Filled by readResponse after each 200 reply and cleared at its start; getResponseHeaders
     * hands out this same map.
     */
    protected Map<String, String> responseHeaders;
    /**
     * Added to every POST after the Content-type, so an entry with the same key replaces it.
     */
    protected Map<String, String> requestHeaders;

    protected URL url = null;
    private String path = null;
    protected T connection = null;

    /**
     * These are in milliseconds, as URLConnection takes them. They are applied only when
     * resetConnection opens a new connection, so the setters affect the next send.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 12000;
    private boolean suppressConnectivityEvent = false;

    public HttpConnection(URL url, int connectionType) {
        responseHeaders = new HashMap<>();
        requestHeaders = new HashMap<>();
        this.url = url;
        this.connectionType = connectionType;
        try {
            // The connection opened here carries no timeouts; the first send replaces it through
            // resetConnection, as in the other constructor.
            this.connection = (T) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public HttpConnection(String host, int port, String path) {
        this(host, port, path, 1);
    }

    public HttpConnection(String host, int port, String path, int connectionType) {
        responseHeaders = new HashMap<>();
        requestHeaders = new HashMap<>();
        this.connectionType = connectionType;
        this.path = path;
        try {
            this.url = new URL("http", host, port, this.path);
            connection = (T) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A URLConnection throws IllegalStateException when setDoOutput is called after it has
     * connected. Setting the flag to its current value therefore tests for that without changing
     * anything. A null connection counts as not stale.
     */
    protected boolean isStale(URLConnection connection) {
        if (connection != null) {
            try {
                connection.setDoOutput(connection.getDoOutput());
                return false;
            } catch (IllegalStateException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the text as UTF-8 and posts it. SSL handshake and peer verification failures are
     * rethrown unchecked, where SecureHttpConnection.sendText catches them; any other IOException
     * becomes 9997.
     */
    protected synchronized int sendText(String obj) {
        try {
            return sendBytes(obj.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.exception(tag, "Exception while sending request!: ", e);
            if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException)
                throw sneakyThrow(e);
            else
                return 9997;
        }
    }

    /**
     * Matches by prefix, so 'text/xml; charset=UTF-8' passes for type 0. A null or empty type, or
     * any connectionType other than 0 and 1, gives false.
     */
    private boolean isAcceptedContentType(String contentType) {
        if (contentType != null && !contentType.isEmpty()) {
            switch (connectionType) {
                case 0:
                    if (contentType.startsWith(mimeXml))
                        return true;
                    break;
                case 1:
                    if (contentType.startsWith(mimeJpeg) ||
                            contentType.startsWith(mimeOctet) || contentType.startsWith(mimeJson))
                        return true;
                    break;
            }
        }
        return false;
    }

    private synchronized int sendBytes(byte[] event) throws IOException {

        DataOutputStream ostream = openOutputStream();

        // By this point the connection is already open and the stream obtained. An empty payload
        // therefore still connects and then returns 9997 without writing anything.
        if (ostream == null || event.length <= 0)
            return 9997;

        return writeAndClose(ostream, event);
    }

    private synchronized DataOutputStream openOutputStream() throws IOException {
        // An HttpURLConnection serves one request, and its method and properties must be set
        // before getOutputStream connects it, so a fresh connection is opened first.
        resetConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        if (connectionType == 0) {
            connection.setRequestProperty("Content-type", "text/xml");
        } else if (connectionType == 2) {
            connection.setRequestProperty("Content-type", "application/octet-stream");
        }
        for (Map.Entry<String, String> element : requestHeaders.entrySet()) {
            Logger.debug(tag, "Adding custom header: " + element.getKey() + ":" +
                    element.getValue());
            connection.setRequestProperty(element.getKey(), element.getValue());
        }
        connection.setDoOutput(true);
        return new DataOutputStream(connection.getOutputStream());
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    private void resetConnection() throws IOException {
        if (isStale(connection)) {
            connection.disconnect();
        }
        connection = (T) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
    }

    @Override
    public InputStream getInputStream() {
        return readResponse(checkContentType);
    }

    @Override
    public int sendMessage(String message) {
        try {
            // Appends the message terminator; any exception, including the SSL errors sendText
            // rethrows, becomes 9997.
            return sendText(message + Constants.MESSAGE_TERMINATOR);
        } catch (Exception e) {
            return 9997;
        }
    }

    @Override
    public void setCheckContentType(boolean attribute) {
        this.checkContentType = attribute;
    }

    @Override
    public void setSuppressConnectivityEvent(boolean attribute) {
        this.suppressConnectivityEvent = attribute;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * On a 200 reply this copies all headers and returns the body stream if the content type
     * passes. On another code with a non-empty reason phrase it throws an IOException unchecked.
     * In every other case it returns null.
     */
    private InputStream readResponse(boolean checkContentType) {
        if (connection == null) {
            Logger.debug(tag, "No response!!!");
            return null;
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    responseHeaders.clear();
                    String key, value, contentType = null;
                    // Header index 0 of an HttpURLConnection is the status line, whose key is
                    // null, so it is stored under the empty key. The loop ends at the first index
                    // where key and value are both null.
                    for (int i = 0; ; i++) {
                        key = connection.getHeaderFieldKey(i);
                        value = connection.getHeaderField(i);
                        if (key != null) {
                            responseHeaders.put(key, value);
                        } else if (value != null) {
                            responseHeaders.put("", value);
                        } else {
                            contentType = connection.getContentType();
                            break;
                        }
                    }

                    if ((checkContentType && isAcceptedContentType(contentType)) || !checkContentType) {
                        if (connection.getInputStream() != null) {
                            return connection.getInputStream();
                        }
                    } else {
                        Logger.error(tag, "Content type is not correct '" + contentType + "'!");
                        Logger.error(tag, "Content type is not correct!\nReceived error: " + connection.getResponseMessage());
                    }
                } catch (IOException e) {
                    Logger.exception(tag, "Exception while consuming response!", e);
                } catch (IllegalStateException e) {
                    Logger.exception(tag, "IllegalException while consuming response!", e);
                }
            } else {
                String msg = connection.getResponseMessage();
                if (msg != null && !msg.isEmpty()) {
                    msg = "Connection refused: " + responseCode + ", " + msg + ".";
                    Logger.error(tag, msg);
                    throw new IOException(msg);
                }
            }
        } catch (IOException e) {
            // Only IOExceptions from getResponseCode, from the non-200 getResponseMessage, or from
            // the refused-connection throw reach here. Those inside the 200 branch are logged by
            // the inner catches.
            throw sneakyThrow(e);
        }

        return null;
    }

    /**
     * Returns 0 once the bytes are written and the stream closed, and 9997 on a socket timeout or
     * an out-of-memory error. A ConnectException gives 1000 and, unless suppressed, marks
     * connectivity as lost. Other IOExceptions propagate to the caller.
     */
    private int writeAndClose(DataOutputStream ostream, byte[] event) throws IOException {
        int retValue = 9997;
        try {
            ostream.write(event);
            ostream.flush();
            ostream.close();
            retValue = 0;
        } catch (SocketTimeoutException e) {
            Logger.error(tag, "Socket Timeout Exception " + e.getMessage());
        } catch (ConnectException e) {
            Logger.exception(tag, "Connection  Timeout!", e);
            if (!suppressConnectivityEvent)
                ConnectivityStateReceiver.markDisconnectedIfConnected();
            retValue = 1000;
        } catch (OutOfMemoryError e) {
            Logger.fatal(tag, "Out of memory while sending request!", e);
        }
        return retValue;
    }

    @Override
    public void closeConnection() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void closeInputStream() {
        if (connection != null) {
            try {
                connection.getInputStream().close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the buffer as it is, without the message terminator; an IOException that reaches here
     * becomes 9997.
     */
    @Override
    public int sendData(byte[] buffer) {
        try {
            return sendBytes(buffer);
        } catch (IOException ex) {
            return 9997;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Generics erase the cast to E, so the original checked exception propagates unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (E) thrown;
    }

}
