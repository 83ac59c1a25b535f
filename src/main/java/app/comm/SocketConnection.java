/*
 * Wraps a plain TCP socket as a Connection. The constructor opens the socket to the given host and
 * port and keeps both streams. sendString writes text followed by
 * ServerConnection.HEADER_TERMINATOR, getContentStream hands out the raw input stream, and
 * closeConnection closes and clears each part. Headers and keep-alive settings are accepted but
 * ignored.
 */
package app.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import lombok.SneakyThrows;

public class SocketConnection implements Connection {

	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	
	/**
	 * Constructor
	 * 
	 * @param server
	 * @param port
	 */
	public SocketConnection(String server, int port) throws IOException {
		super();
		
		// The connect happens here, so an unreachable host makes the constructor throw IOException
		// and no object is returned.
		socket = new Socket(server, port);
		
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}
	
	/* (non-Javadoc)
	 * @see app.comm.Connection#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		// After closeConnection has nulled the fields this returns false; before that,
		// Socket.isConnected stays true once the connect succeeded.
		if (input != null && output != null && socket != null) {
			return socket.isConnected();
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see app.comm.Connection#getContentStream()
	 */
	@Override
	public InputStream getContentStream() {
		return input;
	}
	
	/* (non-Javadoc)
	 * @see app.comm.Connection#sendString(java.lang.String)
	 */
	@Override
	public int sendString(String str) {
		// A new writer wraps the shared output stream on each call and is flushed but never
		// closed, because closing it would also close the socket's output stream.
		PrintWriter pw = new PrintWriter(output, true);
		
		pw.write(str);
		pw.write(ServerConnection.HEADER_TERMINATOR);
		pw.flush();
		
		// The result is always 0, whatever was written.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see app.comm.Connection#addHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void addHeader(String key, String value) {
	}
	
	/* (non-Javadoc)
	 * @see app.comm.Connection#closeConnection()
	 */
	@Override
	@SneakyThrows
	public void closeConnection() {
		// Closing runs input, output, then socket, and nulls each one, so a second call does
		// nothing; @SneakyThrows lets an IOException from close escape unchecked.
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
	}

	/* (non-Javadoc)
	 * @see app.comm.Connection#setKeepAlive(boolean)
	 */
	@Override
	public void setKeepAlive(boolean keepAlive) {
	}
}
