/*
 * Runs the same request flow over HTTPS, with a thread-safe connection manager that registers the
 * default SSL socket factory for the given port. TLS and certificate failures raised during a send
 * are mapped to their own error codes.
 */
package app.comm;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import logging.Logger;

public class SecureHttpConnection extends HttpConnection {

	public SecureHttpConnection(String hostname, int port, String path, int responsePolicy) {
		super(hostname, port, path, responsePolicy);
		tag = SecureHttpConnection.class.getSimpleName();
		host = new HttpHost(hostname, port, "https");

		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", sslFactory, port));
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		// The client must be rebuilt here, because the superclass built it before
		// connectionManager existed.
		createClient();
	}

	@Override
	protected int sendRequest(HttpEntity encodedEntity) {
		try {
			return super.sendEntity(encodedEntity);
		} catch (Exception e) {
			Throwable cause = e.getCause();
			Logger.info(tag, "Exception while sending request!: " + e.getMessage());
			// The checks run in order and later matches win. A handshake failure gives 1011 or
			// 1010, depending on its message. An expired or not-yet-valid certificate cause gives
			// 1014. A certificate cause with the exact message "Rejected!" or "Invalid
			// certificate!" then gives 1011 or 1012. For example, an expired-certificate cause
			// with any other message stays at 1014.
			int error = 9998;
			if (e instanceof SSLHandshakeException) {
				error = 1011;
				if (!"Rejected!".equals(e.getMessage())) {
					error = 1010;
				}
			}
			if (cause instanceof CertificateNotYetValidException || cause instanceof CertificateExpiredException) {
				error = 1014;
			}
			if (cause instanceof CertificateException) {
				if ("Rejected!".equals(cause.getMessage())) {
					error = 1011;
				} else if ("Invalid certificate!".equals(cause.getMessage())) {
					error = 1012;
				}
			}

			return error;
		}
	}
}
