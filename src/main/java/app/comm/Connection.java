package app.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * A generic connection to a server.
 */
public interface Connection {

	/**
	 * Get the content stream of the last response.
	 * 
	 * @return An input stream of the response content.
	 */
	public InputStream getContentStream() throws IOException;

	/**
	 * Check if this connection is still available.
	 * 
	 * @return true if we can send a response, false otherwise.
	 */
	public boolean isAvailable();

	/**
	 * Send a string to a server (and return 0 on success)
	 * 
	 * @param request The string to be sent.
	 * @return An error code, set to 0 if everything went right.
	 */
	public int sendString(String request);

	/**
	 * Close this connection.
	 */
	public void closeConnection();

	/**
	 * Add a header to this connection.
	 * 
	 * @param key The header key.
	 * @param value The header value.
	 */
	public void addHeader(String key, String value);

	/**
	 * Set this connection to be persistent.
	 * 
	 * @param alive true for keeping the connection, false to close it after we are done with it.
	 */
	public void setKeepAlive(boolean alive);
}
