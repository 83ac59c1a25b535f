/*
 * Holds the settings for one server connection: host, user name, password, SSL flag and label from
 * the constructor, plus a URL that can be set later from a string.
 */
package app.model;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectionParams implements Serializable {

    private URL url;
    private String host;
    private String username;
    private boolean useSsl;
    private String password;
    private String label;

    public ConnectionParams(String host, String username, boolean useSsl, String password, String label) {
        this.host = host;
        this.username = username;
        this.useSsl = useSsl;
        this.password = password;
        this.label = label;
    }

    /**
     * A malformed string only prints a stack trace and leaves the previous url in place, which is
     * null at first.
     */
    public void setUrl(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
