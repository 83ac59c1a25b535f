/*
 * Exchanges messages over a plain TCP socket opened in the constructor and exposes its raw streams
 * through the Connection interface. The content-type and connectivity-event switches have no
 * effect here. closeConnection nulls the fields, so isConnected then reports false.
 */
package app.model;

import common.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketConnection implements Connection {

    private Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Connects at once and blocks while doing so; any failure, including a checked IOException, is
     * rethrown unchecked.
     */
    public SocketConnection(String host, int port) {
        try {
            socket = new Socket(host, port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void setCheckContentType(boolean attribute) {

    }

    @Override
    public void setSuppressConnectivityEvent(boolean attribute) {

    }

    @Override
    public boolean isConnected() {
        return input != null && output != null && socket != null ? socket.isConnected() : false;
    }

    @Override
    public int sendMessage(String message) {
        // A new PrintWriter wraps output on each call. PrintWriter swallows IOExceptions, so a
        // failed write still returns 0.
        PrintWriter out = new PrintWriter(output, true);
        out.write(message);
        out.write(Constants.MESSAGE_TERMINATOR);
        out.flush();
        return 0;
    }

    @Override
    public void closeConnection() {
        try {
            // Each field is nulled right after it closes, so a repeated call skips what is already
            // closed.
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public void closeInputStream() {
    }

    @Override
    public int sendData(byte[] buffer) {
        return 0;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
