/*
 * Sends requests to one fixed path on one host through Apache HttpClient and exposes the body of
 * the latest response as a stream. sendString and sendBytes POST a body and keep the response in a
 * shared field, which getContentStream then reads; that read requires status 200 and a content
 * type the response kind allows. requestStream does a GET and returns its body at once. Each new
 * request first drains the previous response. Send failures come back as integer codes, with 0
 * meaning success.
 */
package app.comm;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import logging.Logger;

public class HttpConnection implements Connection {

	protected String tag = HttpConnection.class.getSimpleName();
	private final String xmlMimeType = "text/xml";
	private final String imageMimeType = "image/jpeg";
	private final String binaryMimeType = "application/octet";
	private final String jsonMimeType = "application/json";

	/**
	 * Selects both the request headers and the accepted reply types. 0 means XML both ways, 1
	 * accepts JPEG, octet or JSON replies, and 2 sends an octet-stream body. With 2 or any other
	 * value no content type is accepted, so getContentStream returns null.
	 */
	private int responseKind = 0;
	private HttpClient client = null;
	private HttpPost postRequest = null;
	private String url = null;
	private HttpResponse response = null;
	private InputStream contentStream = null;

	protected HttpHost host = null;
	protected HttpParams params = null;
	protected ClientConnectionManager connectionManager = null;
	private boolean keepAlive = false;
	private boolean notifiedConnectivity = false;

	private Map<String, String> customHeaders = new HashMap<String, String>();
	private Map<String, String> responseHeaders = new HashMap<String, String>();

	public HttpConnection(String hostname, int port, String path, int responsePolicy) {
		responseKind = responsePolicy;
		url = path;
		host = new HttpHost(hostname, port, "http");
		/* Construct default HttpParams */
		params = new BasicHttpParams();
		/* Set the timeout in milliseconds until a connection is established. */
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		/* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. */
		int timeoutSocket = 12000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		HttpConnectionParams.setTcpNoDelay(params, true);

		// Builds the client with whatever connectionManager exists at this point, which is null
		// here. A subclass that installs a manager after calling super must call createClient
		// again.
		createClient();
	}

	@Override
	public InputStream getContentStream() throws IOException {
		return readResponseStream(true);
	}

	/**
	 * The prefix match lets a value such as "text/xml; charset=UTF-8" pass for kind 0. A missing
	 * Content-Type header is always rejected.
	 */
	private boolean isAcceptedContentType(Header type) {
		if (type == null) {
			return false;
		}

		String value = type.getValue();
		switch (responseKind) {
			case 0:
				if (value.startsWith(xmlMimeType)) {
					return true;
				}
				break;
			case 1:
				if (value.startsWith(imageMimeType) || value.startsWith(binaryMimeType)
						|| value.startsWith(jsonMimeType)) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Consuming the previous entity frees its connection before the next execute. Clearing the
	 * cached stream makes the next read fetch the new body.
	 */
	private void resetResponse() throws IOException {
		contentStream = null;
		if (response != null && response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
	}

	private InputStream readResponseStream(boolean compareMime) throws IOException {
		if (response == null) {
			Logger.debug(tag, "No response!!!");
			return null;
		}
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();

		// Any status other than 200, other 2xx codes included, is raised as IOException instead of
		// returning null.
		if (statusCode != 200) {
			String message = "Connection refused: " + statusCode + ", " + status.getReasonPhrase() + ".";
			Logger.warn(tag, message);
			throw new IOException(message);
		}
		try {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			Header contentType = entity.getContentType();

			boolean contentTypeCorrect = true;

			if (compareMime) {
				contentTypeCorrect = isAcceptedContentType(contentType);
			}

			if (contentTypeCorrect) {
				// Cached so that repeated calls for one response return the same stream instead of
				// asking the entity again.
				if (contentStream == null) {
					contentStream = entity.getContent();
				}
				return contentStream;
			} else {
				Logger.warn(tag, "Content type is not correct '" + contentType + "'!");
				// Reading the rejected body as text consumes it for logging, and null is returned.
				String errMsg = EntityUtils.toString(entity);
				Logger.warn(tag, "Content type is not correct!\nReceived error: " + errMsg);
			}
		} catch (IOException e) {
			Logger.error(tag, "Exception while consuming response!", e);
		} catch (IllegalStateException e) {
			Logger.error(tag, "IllegalException while consuming response!", e);
		}
		return null;

	}

	@Override
	public int sendString(String cmdText) {
		try {
			// The protocol header terminator is appended to every text command before UTF-8
			// encoding.
			StringEntity encodedEntity = new StringEntity(cmdText + String.copyValueOf(CommandProtocol.HEADER_TERMINATOR), "UTF-8");
			return sendRequest(encodedEntity);
		} catch (UnsupportedCharsetException e) {
			Logger.error(tag, "Enconding is not supported!", e);
			return 9997;
		}
	}

	@Override
	public void closeConnection() {

		if (postRequest != null) {
			postRequest.abort();
			postRequest = null;
		}
		try {
			if (contentStream != null) {
				contentStream.close();
			}
		} catch (IOException e) {
			// nothing
		} finally {
			contentStream = null;
		}
		if (connectionManager != null) {
			if (!keepAlive) {
				connectionManager.shutdown();
			}
			connectionManager = null;
		}

		response = null;
	}

	/**
	 * Headers of the last response to a POST; empty before the first one.
	 */
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public void addHeader(String key, String value) {
		customHeaders.put(key, value);
	}

	@Override
	public void setKeepAlive(boolean keep) {
		keepAlive = keep;
	}

	protected void createClient() {
		if (connectionManager == null) {
			client = new DefaultHttpClient(params);
		} else {
			client = new DefaultHttpClient(connectionManager, params);
		}
	}

	public int sendBytes(byte[] data) {
		ByteArrayEntity encodedEntity = new ByteArrayEntity(data);
		return sendRequest(encodedEntity);
	}

	/**
	 * Synchronized with requestStream so that only one request at a time replaces the shared
	 * response and stream fields.
	 */
	protected synchronized int sendEntity(HttpEntity entity) throws IOException {
		try {
			resetResponse();

			postRequest = new HttpPost(url);
			postRequest.setEntity(entity);
			// Kind 2 falls through into default after setting its type, and kind 1 sets no type
			// headers. Custom headers are applied afterwards, so they replace these when the names
			// are equal.
			switch (responseKind) {
				case 0:
					postRequest.setHeader("Content-type", xmlMimeType);
					postRequest.setHeader("Accept", xmlMimeType);
					break;
				case 2:
					postRequest.setHeader("Content-type", "application/octet-stream");
				default:
					break;
			}
			for (Map.Entry<String, String> header : customHeaders.entrySet()) {
				Logger.debug(tag, "Adding custom header: " + header.getKey() + ":" + header.getValue());
				postRequest.setHeader(header.getKey(), header.getValue());
			}

			// responseHeaders is replaced only after a successful execute, so a failed send leaves
			// the previous headers in place. When a header name repeats, the last value is kept.
			response = client.execute(host, postRequest);
			responseHeaders = new HashMap<String, String>();
			for (Header header : response.getAllHeaders()) {
				responseHeaders.put(header.getName(), header.getValue());
			}
			return 0;

		} catch (SocketTimeoutException e) {
			Logger.warn(tag, "Socket Timeout Exception " + e.getMessage());
			return 9997;
		} catch (HttpHostConnectException e) {
			Logger.debug(tag, "Host Connection Exception - " + e.getMessage());
			return 9997;
		} catch (SocketException e) {
			return 9997;
		} catch (ConnectTimeoutException e) {
			Logger.error(tag, "Connection  Timeout!", e);
			// Returns 1000 only for a connect timeout, and the connectivity receiver is told only
			// while notifiedConnectivity is false.
			if (!notifiedConnectivity) { // if connectivity state
				// receiver has not been notified yet
				ConnectivityStateReceiver.markDisconnectedIfConnected(); // Trigger disconnect event
			}
			return 1000;
		} catch (OutOfMemoryError e) {
			Logger.fatal(tag, "Out of memory while sending request!", e);
		}
		return 9997;
	}

	/**
	 * Issues a GET and skips the content-type check. On a caught failure it returns contentStream,
	 * which resetResponse has already cleared to null.
	 */
	public synchronized InputStream requestStream() {
		try {
			resetResponse();
			HttpGet request = new HttpGet(url);
			response = client.execute(host, request);
			return readResponseStream(false);
		} catch (ConnectTimeoutException e) {
			Logger.error(tag, "Connection  Timeout!", e);
			ConnectivityStateReceiver.markDisconnectedIfConnected(); // Trigger disconnect event
		} catch (OutOfMemoryError e) {
			Logger.fatal(tag, "Out of memory while sending request!", e);
		} catch (IOException e) {
			Logger.error(tag, "Exception while sending request!: ", e);
		}
		return contentStream;
	}

	protected int sendRequest(HttpEntity data) {
		try {

			// Any other IOException from sendEntity, such as a failure while draining the previous
			// response, becomes code 9997 here; SecureHttpConnection overrides this to map TLS
			// errors.
			return sendEntity(data);
		} catch (IOException e) {
			Logger.error(tag, "Exception while sending request!: ", e);
		}
		return 9997;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
