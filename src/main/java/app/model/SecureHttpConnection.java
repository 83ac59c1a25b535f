/*
 * Runs the HttpConnection request flow over https, swapping in a connection opened from the same
 * url. SSL failures during a text send become result codes instead of exceptions.
 */
package app.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

public class SecureHttpConnection extends HttpConnection {

    public SecureHttpConnection(URL url, int connectionType) {
        super(url, connectionType);
        tag = SecureHttpConnection.class.getSimpleName();
        initSecureConnection();
    }

    /**
     * Replaces the connection the superclass opened, and the cast needs url to open an
     * HttpsURLConnection. Any failure is only printed, which leaves the superclass connection in
     * place.
     */
    private void initSecureConnection() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            connection = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SecureHttpConnection(String host, int port, String path) throws MalformedURLException {
        this(host, port, path, 1);
    }

    public SecureHttpConnection(String host, int port, String path, int connectionType) throws MalformedURLException {
        super(new URL("https", host, port, path), connectionType);
        tag = SecureHttpConnection.class.getSimpleName();
        initSecureConnection();
    }

    @Override
    protected int sendText(String obj) {
        // super.sendText rethrows handshake and peer verification failures unchecked, so they land
        // here. The code starts at 9998, and a handshake exception gives 1010. A certificate cause
        // overrides that, with each later check replacing an earlier match.
        try {
            return super.sendText(obj);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            int err = 9998;
            if (e instanceof SSLHandshakeException) {
                err = 1010;
            }
            if (cause instanceof CertificateNotYetValidException
                    || cause instanceof CertificateExpiredException) {
                err = 1014;
            }
            if (cause instanceof CertificateException) {
                err = 1012;
            }
            return err;
        }
    }

}
