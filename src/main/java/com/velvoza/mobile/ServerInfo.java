/*
 * Turns a stored server row into a mutable object. The connections JSON is split into automatic
 * and manual address lists at construction and rebuilt by getConnections, and the setters of
 * stored fields set the modified mark that needsUpdate reports. Login state lives in volatile
 * fields apart from the stored data and is cleared by resetSession: the connected URL, token
 * credentials, second-step request and cancellation. The URL, host, port and security readers
 * prefer the connected URL over the first address and the secure flag. Only fetchConnectionMethods
 * and readConfiguration reach the network.
 */
package com.velvoza.mobile;

import alarmfilter.AlarmFilter;
import alarmfilter.EventFilter;
import alarmfilter.ServerAddress;
import app.server.ServerConfig;
import callbacks.RefreshListener;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A saved server: the row of the servers_data table (name, description, credentials, flags,
 * filters, UDN, connections, alarm and access-control filters, notification flags, recent
 * assignees, user type) and the state of a login to it (connected address, token credentials,
 * second-step request).
 *
 * <p>Flags (only the low 12 bits are stored):
 * 0x001 stay signed in: the credentials are saved (the server form copies it as "cloud id");
 * 0x002 default server, connected automatically;
 * 0x004 entry enabled (always set by the forms);
 * 0x008 the demo server;
 * 0x010 use the secure (https) port;
 * 0x040 automatic connections: the server may update the address list;
 * 0x100 show only my investigations;
 * 0x200 a session was started by the login (the server form copies it as "cloud connection
 * limited");
 * 0x400 configured by the app restrictions, read-only (the server form copies it as "reachable by
 * cloud").
 *
 * <p>Notification flags: 0x1 push notifications enabled; 0x2 registered for push; 0x4 alarm
 * notifications off; 0x8 only my alarms; 0x20 access requests off.
 *
 * <p>The connections column holds JSON: {@code [[automatic], [manual]]}, each a list of
 * {@code {"ConnectionHost": h, "ConnectionPort": "p", "ConnectionSecurePort": "s"}}. Automatic
 * connections come from the server (or discovery); manual ones were entered by the user.
 */
public class ServerInfo {

    private static final String TAG = ServerInfo.class.getSimpleName();

    public static final int FLAG_STAY_SIGNED_IN = 0x1;
    public static final int FLAG_DEFAULT = 0x2;
    public static final int FLAG_ENABLED = 0x4;
    public static final int FLAG_DEMO = 0x8;
    public static final int FLAG_SECURE = 0x10;
    public static final int FLAG_AUTOMATIC_CONNECTIONS = 0x40;
    public static final int FLAG_MY_INVESTIGATIONS = 0x100;
    public static final int FLAG_SESSION = 0x200;
    public static final int FLAG_APP_CONFIG = 0x400;

    public static final int NOTIFICATION_PUSH = 0x1;
    public static final int NOTIFICATION_REGISTERED = 0x2;

    /**
     * These are the JSON keys of each address object. Ports are written as strings, but optInt
     * reads either a string or a number.
     */
    private static final String HOST = "ConnectionHost";
    private static final String PORT = "ConnectionPort";
    private static final String SECURE_PORT = "ConnectionSecurePort";
    /**
     * Connect and read timeout of each fetchConnectionMethods exchange, so an unreachable address
     * fails after about ten seconds per phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private long id;
    private String name;
    private String description;
    private String userName;
    private String password;
    private int flags;
    /**
     * Holds the comma-joined hidden camera and view ids that isCameraVisible checks.
     */
    private String filters;
    private String udn;
    /** The connections text as read from the store; null for a new entry. */
    private final String storedConnections;
    private String alarmFilters;
    private String acFilters;
    private int notificationsFlags;
    private String assignedToRecent;
    private String userType;

    /**
     * Both lists are owned here and returned without copying by several getters. Changes made
     * through those returned lists do not set modified.
     */
    private final ArrayList<ServerAddress> autoConnections = new ArrayList<>();
    private final ArrayList<ServerAddress> manualConnections = new ArrayList<>();

    /**
     * Set by the setters of stored fields and cleared only by setModified(false). Together with
     * storedConnections it drives needsUpdate.
     */
    private boolean modified = false;
    /**
     * The volatile login fields let a write on one thread be seen by readers on another. Readers
     * copy the field to a local once, so a concurrent reset cannot null it between the check and
     * the use.
     */
    private volatile String connectedAddress = null;
    private volatile LoginCredentials credentials = null;
    private volatile SecondAuthRequest secondAuthRequest = null;
    /**
     * Set by cancelRequest and cleared at the start of each readConfiguration.
     */
    private volatile boolean requestCancelled = false;

    /**
     * A server as stored.
     *
     * @param connections the connections JSON; null or unreadable gives no addresses
     */
    public ServerInfo(long id, String name, String description, String userName, String password, int flags,
            String filters, String udn, String connections, String alarmFilters, String acFilters,
            int notificationsFlags, String assignedToRecent, String userType) {
        this.id = id;
        // Every text field is stored as "" instead of null, so the getters and hasSameData can
        // call equals without null checks. storedConnections alone keeps null, which marks a new
        // entry.
        this.name = nonNull(name);
        this.description = nonNull(description);
        this.userName = nonNull(userName);
        this.password = nonNull(password);
        this.flags = flags;
        this.filters = nonNull(filters);
        this.udn = nonNull(udn);
        this.storedConnections = connections;
        this.alarmFilters = nonNull(alarmFilters);
        this.acFilters = nonNull(acFilters);
        this.notificationsFlags = notificationsFlags;
        this.assignedToRecent = nonNull(assignedToRecent);
        this.userType = nonNull(userType);
        // parseConnections clears both lists first. A blank or broken JSON text leaves them empty,
        // but construction still succeeds.
        parseConnections(connections);
    }

    /**
     * A server found by discovery or by its id: enabled, with automatic connections, its
     * addresses taken from the given URLs (unreadable ones are dropped).
     */
    public ServerInfo(String udn, String name, String description, List<String> connectionUrls) {
        // Id 0 makes isNew true, null connections start both lists empty, and the null user type
        // becomes "".
        this(0, name, description, "", "", FLAG_ENABLED | FLAG_AUTOMATIC_CONNECTIONS, "", udn, null, "", "", 0, "",
                null);
        if (connectionUrls != null) {
            // The given URLs are added as manual connections in their order, after parseAddresses
            // drops the unreadable ones. The copy is needed because parseAddresses takes an
            // ArrayList.
            manualConnections.addAll(parseAddresses(new ArrayList<>(connectionUrls)));
        }
        // Marked modified, so needsUpdate reports the entry as unsaved even though nothing changed
        // after construction.
        modified = true;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // ---- connections ---------------------------------------------------------------------------

    private void parseConnections(String json) {
        autoConnections.clear();
        manualConnections.clear();
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            JSONArray lists = new JSONArray(json);
            // Index 0 is the automatic list and index 1 the manual one. optJSONArray gives null
            // for a missing or non-array element, which readConnectionList skips, so "[[...]]"
            // yields automatic addresses only.
            readConnectionList(lists.optJSONArray(0), autoConnections);
            readConnectionList(lists.optJSONArray(1), manualConnections);
        } catch (JSONException e) {
            // The JSONArray constructor fails before any address is added, so both lists stay
            // empty. Because the bad text remains in storedConnections and differs from "[[],[]]",
            // needsUpdate stays true.
            Logger.warn(TAG, "Unreadable connections of server " + id + ": " + e.getMessage());
        }
    }

    private static void readConnectionList(JSONArray list, List<ServerAddress> into) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Elements that are not objects or that lack a non-empty host are skipped. A missing
            // or unreadable port becomes -1.
            if (o != null && o.optString(HOST, "").length() > 0) {
                into.add(new ServerAddress(o.optString(HOST), o.optInt(PORT, -1), o.optInt(SECURE_PORT, -1)));
            }
        }
    }

    private static JSONArray writeConnectionList(List<ServerAddress> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (ServerAddress a : list) {
            JSONObject o = new JSONObject();
            o.put(HOST, a.getHost());
            // Ports are written as strings, so 8081 is stored as "8081" and -1 as "-1".
            o.put(PORT, String.valueOf(a.getPort()));
            o.put(SECURE_PORT, String.valueOf(a.getSecurePort()));
            array.put(o);
        }
        return array;
    }

    /**
     * @return the connections JSON of this server
     */
    public String getConnections() {
        // Both lists are always written, so an entry with no addresses gives "[[],[]]".
        try {
            JSONArray lists = new JSONArray();
            lists.put(writeConnectionList(autoConnections));
            lists.put(writeConnectionList(manualConnections));
            return lists.toString();
        } catch (JSONException e) {
            // put declares JSONException. It is rethrown unchecked so that callers need not handle
            // it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return all addresses: the manual ones first, then the automatic ones
     */
    public List<ServerAddress> getAddresses() {
        // Builds a fresh list on each call, so changing it does not change the entry. Manual
        // addresses come first, which makes getAddress and getUrl prefer a user-entered address.
        ArrayList<ServerAddress> all = new ArrayList<>(manualConnections);
        all.addAll(autoConnections);
        return all;
    }

    /** Same as {@link #getAddresses()}. */
    public Collection<ServerAddress> getServerAddresses() {
        return getAddresses();
    }

    /**
     * Replaces the automatic connections (the list the server or discovery reported).
     */
    public void setAddresses(ArrayList<ServerAddress> addresses) {
        // A null list clears the automatic connections. The manual ones are left untouched.
        autoConnections.clear();
        if (addresses != null) {
            autoConnections.addAll(addresses);
        }
        modified = true;
    }

    public List<ServerAddress> getAutoConnections() {
        return autoConnections;
    }

    public List<ServerAddress> getManualConnections() {
        return manualConnections;
    }

    /** The automatic connections, reported in addition to the entered ones. */
    public List<ServerAddress> getExtraItems() {
        return autoConnections;
    }

    /** Same as {@link #getAutoConnections()}. */
    public List<ServerAddress> getSources() {
        return autoConnections;
    }

    /** Same as {@link #setAddresses(ArrayList)}. */
    public void setSources(List<ServerAddress> sources) {
        // Copies into an ArrayList because setAddresses takes that type. A null list clears the
        // automatic connections.
        setAddresses(sources == null ? null : new ArrayList<>(sources));
    }

    /**
     * @return whether the server's own connection list is used (automatic connections)
     */
    public boolean usesSources() {
        return hasFlag(FLAG_AUTOMATIC_CONNECTIONS);
    }

    /** Takes the automatic connections of another entry of the same server. */
    public void copyConnectionMethods(ServerInfo other) {
        // Copies the list, so the two entries never share one list object.
        setAddresses(new ArrayList<>(other.autoConnections));
    }

    public void addAddress(ServerAddress address) {
        manualConnections.add(address);
        modified = true;
    }

    public void setAddress(int index, ServerAddress address) {
        // Throws IndexOutOfBoundsException for an index outside the manual list.
        manualConnections.set(index, address);
        modified = true;
    }

    public void removeManualConnection(int index) {
        // Removes by position, and throws IndexOutOfBoundsException for an index outside the
        // manual list.
        manualConnections.remove(index);
        modified = true;
    }

    /**
     * @return the first address, or null
     */
    public ServerAddress getAddress() {
        List<ServerAddress> all = getAddresses();
        // Takes the first of getAddresses, so a manual address wins over an automatic one.
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Makes the given address the only manual connection.
     */
    public void setAddress(ServerAddress address) {
        // Automatic connections are kept, and a null address leaves no manual connection.
        manualConnections.clear();
        if (address != null) {
            manualConnections.add(address);
        }
        modified = true;
    }

    /** Same as {@link #setAddress(ServerAddress)}. */
    public void setServerAddress(ServerAddress address) {
        setAddress(address);
    }

    /**
     * Puts an address restored from the address book first among the automatic connections.
     */
    public void setRestoredAddress(ServerAddress address) {
        if (address == null) {
            return;
        }
        // Walks backwards so that removing at i does not shift entries still to be checked. Hosts
        // compare without case and both ports must match, so "Cam.local" port 80 replaces
        // "cam.local" port 80 but not "cam.local" port 8080.
        for (int i = autoConnections.size() - 1; i >= 0; i--) {
            ServerAddress a = autoConnections.get(i);
            if (a.getHost().equalsIgnoreCase(address.getHost()) && a.getPort() == address.getPort()
                    && a.getSecurePort() == address.getSecurePort()) {
                autoConnections.remove(i);
            }
        }
        // Placed first, so getAddresses lists it right after the manual connections, and
        // getAddress picks it when there are none.
        autoConnections.add(0, address);
        modified = true;
    }

    /**
     * Sets the base URL the login connected through; host, port and security follow it.
     */
    public void setConnectedAddress(String url) {
        // Part of the login state only: it is not part of the stored data, does not set modified,
        // and is cleared by resetSession.
        connectedAddress = url;
    }

    /**
     * @return the base URL of each address to try: the secure one when flag 0x10 is set, else the
     * plain one, each falling back to the other
     */
    public List<String> getConnectionUrls() {
        List<String> urls = new ArrayList<>();
        boolean secure = hasFlag(FLAG_SECURE);
        for (ServerAddress a : getAddresses()) {
            String url = a.getUrl(secure);
            if (url == null) {
                url = a.getUrl(!secure);
            }
            // Duplicates are dropped by exact text, keeping the earlier position, so the order
            // stays manual then automatic.
            if (url != null && !urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * @return the base URL of the first address ("scheme://host:port/"), or "" without one
     */
    public String getUrl() {
        ServerAddress a = getAddress();
        if (a == null) {
            return "";
        }
        boolean secure = hasFlag(FLAG_SECURE);
        return (secure ? "https" : "http") + "://" + a.getHost() + ":" + (secure ? a.getSecurePort() : a.getPort())
                + "/";
    }

    /**
     * @return the URL connected through, else {@link #getUrl()}
     */
    public String getServerUrl() {
        String connected = connectedAddress;
        // Read once into a local, so a concurrent resetSession between the check and the return
        // cannot make this return null.
        return connected != null ? connected : getUrl();
    }

    public String getHost() {
        String connected = connectedAddress;
        if (connected != null) {
            // An unreadable connected URL falls back to the first stored address, and no address
            // gives "".
            ServerAddress a = parseAddress(connected);
            if (a != null) {
                return a.getHost();
            }
        }
        ServerAddress a = getAddress();
        return a == null ? "" : a.getHost();
    }

    public int getPort() {
        String connected = connectedAddress;
        if (connected != null) {
            ServerAddress a = parseAddress(connected);
            if (a != null) {
                return connected.regionMatches(true, 0, "https", 0, 5) ? a.getSecurePort() : a.getPort();
            }
        }
        ServerAddress a = getAddress();
        if (a == null) {
            // Returns -1 when the entry has no address at all.
            return -1;
        }
        return hasFlag(FLAG_SECURE) ? a.getSecurePort() : a.getPort();
    }

    /**
     * @return whether the connection is (or will be) https
     */
    public boolean isSecure() {
        String connected = connectedAddress;
        if (connected != null) {
            return connected.regionMatches(true, 0, "https", 0, 5);
        }
        return hasFlag(FLAG_SECURE);
    }

    /**
     * Reads a connection string such as "https://host:8082/"; the scheme decides whether the port
     * is the plain or the secure one (missing ports take the scheme's default).
     *
     * @return the address, or null when the text is not a URL with a host
     */
    public static ServerAddress parseAddress(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String text = url.trim();
        // Bare text is taken as http, so "cam.local:8080" gives host cam.local, plain port 8080
        // and secure port -1.
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            // new URL throws MalformedURLException, a subclass of IOException, for an unknown
            // scheme or bad text. The catch turns that into null.
            URL u = new URL(text);
            if (u.getHost() == null || u.getHost().isEmpty()) {
                return null;
            }
            int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
            if ("https".equalsIgnoreCase(u.getProtocol())) {
                return new ServerAddress(u.getHost(), -1, port);
            }
            if ("http".equalsIgnoreCase(u.getProtocol())) {
                return new ServerAddress(u.getHost(), port, -1);
            }
        } catch (IOException e) {
            Logger.debug(TAG, "Not a connection string: " + url);
        }
        // Reached for any scheme other than http or https, such as ftp, and after a parse failure.
        return null;
    }

    /**
     * @return the readable addresses of the given connection strings
     */
    public static ArrayList<ServerAddress> parseAddresses(ArrayList<String> urls) {
        // Readable entries keep their order, and null input gives an empty list, never null.
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                ServerAddress a = parseAddress(url);
                if (a != null) {
                    addresses.add(a);
                }
            }
        }
        return addresses;
    }

    /**
     * Asks the server at {@code communicationUrl} (its base URL and communication alias) for its
     * connection methods: sends Connect, reads the ConnectionString of each endpoint item of the
     * reply, and closes the session with Disconnect.
     *
     * @return the addresses, or null when the server could not be asked
     */
    public static ArrayList<ServerAddress> fetchConnectionMethods(String communicationUrl) {
        if (communicationUrl == null) {
            return null;
        }
        String url = communicationUrl + (communicationUrl.endsWith("/") ? "" : "/") + "Communication";
        try {
            // The first exchange carries no connection id. A non-200 answer, or text with no '>',
            // gives a null reply and so a null result.
            Document reply = exchange(url, request(null, "Connect"));
            if (reply == null) {
                return null;
            }
            ArrayList<String> connectionStrings = new ArrayList<>();
            // Every Properties element anywhere in the reply is read. One without the attribute
            // gives "" from getAttribute and is skipped.
            NodeList properties = reply.getElementsByTagName("Properties");
            for (int i = 0; i < properties.getLength(); i++) {
                String cs = ((Element) properties.item(i)).getAttribute("ConnectionString");
                if (cs != null && !cs.isEmpty()) {
                    connectionStrings.add(cs);
                }
            }
            // The session is closed only when the reply named a ConnectionId, and the Disconnect
            // reply is ignored. A failure during Disconnect goes to the catch, so the addresses
            // already read are not returned.
            String connectionId = outputParam(reply, "ConnectionId");
            if (connectionId != null) {
                exchange(url, request(connectionId, "Disconnect"));
            }
            // Strings that parseAddress cannot read are dropped, so a reply with none readable
            // gives an empty list, not null.
            return parseAddresses(connectionStrings);
        } catch (Exception e) {
            Logger.warn(TAG, "Reading the connection methods of " + communicationUrl + " failed: " + e.getMessage());
            return null;
        }
    }

    private static String request(String connectionId, String name) {
        // Only the connection id is escaped, and the command name goes in as given. The body ends
        // with CR LF CR LF after the XML.
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication>"
                + (connectionId == null ? "" : "<ConnectionId>" + escape(connectionId) + "</ConnectionId>")
                + "<Command><Type>Request</Type><Name>" + name + "</Name><InputParams /></Command></Communication>"
                + "\r\n\r\n";
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the ampersands of the later entities are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String outputParam(Document doc, String name) {
        NodeList params = doc.getElementsByTagName("Param");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            // Only a Param directly under OutputParams counts, so an input Param of the same name
            // is passed over. The first match wins, and a missing Value attribute gives "".
            if (name.equals(p.getAttribute("Name")) && p.getParentNode() != null
                    && "OutputParams".equals(p.getParentNode().getNodeName())) {
                return p.getAttribute("Value");
            }
        }
        return null;
    }

    private static Document exchange(String url, String body) throws Exception {
        // openConnection does not connect yet. The timeouts, method and headers must be set before
        // getOutputStream sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "text/xml");
            connection.setRequestProperty("Accept", "text/xml");
            // The body is sent as UTF-8 bytes, and the stream is closed before the response code
            // is read.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
            }
            String text = buffer.toString("UTF-8");
            // Text after the last '>' is cut off so trailing characters do not break the parser:
            // "<a/>\r\n\r\n" parses as "<a/>".
            int end = text.lastIndexOf('>');
            if (end < 0) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities resolve to empty text, so a DOCTYPE in the reply does not make the
            // parser load other files or URLs.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(
                    new ByteArrayInputStream(text.substring(0, end + 1).getBytes(StandardCharsets.UTF_8)));
        } finally {
            // disconnect runs on every path, including the early null returns and thrown
            // exceptions.
            connection.disconnect();
        }
    }

    // ---- configuration -------------------------------------------------------------------------

    /**
     * Reads the server's configuration from the first of its addresses that answers.
     *
     * @return the configuration; null when no address answered or the read was cancelled
     */
    public ServerConfig readConfiguration() {
        // Cleared first, so a cancel from an earlier read does not drop this one. A cancel that
        // arrives while connectToAny runs drops the result even if it succeeded.
        requestCancelled = false;
        ServerConfig config = ServerConfig.connectToAny(getConnectionUrls());
        return requestCancelled ? null : config;
    }

    /** Same as {@link #readConfiguration()}. */
    public ServerConfig getServerConfig() {
        return readConfiguration();
    }

    /** Same as {@link #readConfiguration()}. */
    public ServerConfig getConfig() {
        return readConfiguration();
    }

    /**
     * Cancels a configuration read in progress (its result is dropped) and tells the listener.
     */
    public void cancelRequest(RefreshListener listener) {
        // This does not stop connectToAny; readConfiguration discards its result when it returns.
        // The listener is told at once, through onRefresh rather than onComplete.
        requestCancelled = true;
        if (listener != null) {
            listener.onRefresh();
        }
    }

    // ---- stored fields -------------------------------------------------------------------------

    public long getId() {
        return id;
    }

    public void setId(long id) {
        // A positive id makes isNew false. The modified mark is not touched.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = nonNull(description);
        modified = true;
    }

    public String getUserName() {
        return userName;
    }

    /** Same as {@link #getUserName()}. */
    public String getUsername() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getFlags() {
        return flags;
    }

    /** @return the flags; bit 0x4 makes the client skip the system status */
    public int getSettings() {
        return flags;
    }

    public String getFilters() {
        return filters;
    }

    public String getUdn() {
        return udn;
    }

    public String getAlarmFilters() {
        return alarmFilters;
    }

    public String getAcFilters() {
        return acFilters;
    }

    public int getNotificationsFlags() {
        return notificationsFlags;
    }

    public String getAssignedToRecent() {
        return assignedToRecent;
    }

    /** Same as {@link #getAssignedToRecent()}. */
    public String getRecentAssignees() {
        return assignedToRecent;
    }

    public void setRecentAssignees(String recent) {
        // nonNull keeps the rule that stored text fields are never null.
        this.assignedToRecent = nonNull(recent);
        modified = true;
    }

    /**
     * @return the user type ("Basic", "ActiveDirectory", "External", ...); "" when not chosen yet
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = nonNull(userType);
        modified = true;
    }

    /**
     * The user type, which the login sends as UserId so the server knows which kind of user logs
     * in; null when not chosen yet.
     */
    public String getUserId() {
        // An empty type gives null rather than "".
        return userType.isEmpty() ? null : userType;
    }

    /** Same as {@link #getUserType()}. */
    public String getLoginType() {
        return userType;
    }

    /**
     * @return the server id, kept as the UDN; "" when unknown
     */
    public String getServerId() {
        return udn;
    }

    public void setServerId(String serverId) {
        // The server id and the UDN are one field, so this also changes getUdn and can change
        // isAddressBookEnabled.
        this.udn = nonNull(serverId);
        modified = true;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * An entry the user added by hand has data to save until the login stores it.
     */
    public void setManuallyAdded(boolean manuallyAdded) {
        // Passing false never clears the mark; only setModified(false) does.
        if (manuallyAdded) {
            modified = true;
        }
    }

    /**
     * @return whether the entry has changes to save, or its connections text is not in the current
     * form
     */
    public boolean needsUpdate() {
        // A stored text in another form counts too. Since "[[],[]]" is what gets written, a stored
        // "[]" gives true until the entry is saved. A new entry, with null text, depends on
        // modified alone.
        return modified || (storedConnections != null && !storedConnections.equals(getConnections()));
    }

    /**
     * Marks the entry to be saved again; saving writes the connections in the current form.
     */
    public void refresh() {
        modified = true;
    }

    /**
     * @return whether auto-login at start may open the entry: it is valid and has the auto-login flag (0x2, the
     * "auto login" switch of ServerDetailsForm)
     */
    public boolean matchesFilter() {
        return isValid() && hasFlag(FLAG_DEFAULT);
    }

    public boolean isValid() {
        // A blank name, no addresses, or any address with a blank host or no URL for either scheme
        // makes the entry invalid. One bad address fails the whole entry.
        if (name.trim().isEmpty()) {
            return false;
        }
        List<ServerAddress> addresses = getAddresses();
        if (addresses.isEmpty()) {
            return false;
        }
        for (ServerAddress a : addresses) {
            if (a.getHost() == null || a.getHost().trim().isEmpty()
                    || (a.getUrl(false) == null && a.getUrl(true) == null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the stored fields equal those of the other entry (the id aside)
     */
    public boolean hasSameData(ServerInfo other) {
        if (other == null) {
            return false;
        }
        // Connections compare by their rebuilt JSON, so stored texts that differ only in form
        // still match. The id, the modified mark and the login state are left out.
        return name.equals(other.name) && description.equals(other.description) && userName.equals(other.userName)
                && password.equals(other.password) && flags == other.flags && filters.equals(other.filters)
                && udn.equals(other.udn) && getConnections().equals(other.getConnections())
                && alarmFilters.equals(other.alarmFilters) && acFilters.equals(other.acFilters)
                && notificationsFlags == other.notificationsFlags
                && assignedToRecent.equals(other.assignedToRecent)
                && userType.equals(other.userType);
    }

    /**
     * Two entries are equal when they have the same id and the same stored fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerInfo)) {
            return false;
        }
        ServerInfo other = (ServerInfo) o;
        return id == other.id && hasSameData(other);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which equals also compares, so equal entries share a hash even after
        // their other fields change.
        return Long.hashCode(id);
    }

    // ---- flags ---------------------------------------------------------------------------------

    public boolean hasFlag(int flag) {
        // Every bit of the mask must be set, so hasFlag(0x2 | 0x4) is true only when both bits
        // are.
        return (flags & flag) == flag;
    }

    public void setFlag(int flag, boolean on) {
        int before = flags;
        // Clears a flag through its complement. modified is set only when a bit actually changes,
        // so setting a flag that is already set marks nothing.
        flags = on ? flags | flag : flags & ~flag;
        if (flags != before) {
            modified = true;
        }
    }

    /** Same as {@link #setFlag(int, boolean)}. */
    public void setFlags(int flag, boolean on) {
        setFlag(flag, on);
    }

    public boolean hasNotificationFlag(int flag) {
        return (notificationsFlags & flag) == flag;
    }

    public boolean isDemo() {
        return hasFlag(FLAG_DEMO);
    }

    /** Same as {@link #isDemo()}. */
    public boolean isDemoServer() {
        return isDemo();
    }

    public boolean isDefault() {
        return hasFlag(FLAG_DEFAULT);
    }

    /** Same as {@link #isDefault()}. */
    public boolean isDefaultServer() {
        return isDefault();
    }

    /** Same as {@link #isDefault()}. */
    public boolean isFavorite() {
        return isDefault();
    }

    public boolean isActive() {
        return hasFlag(FLAG_ENABLED);
    }

    public boolean isAppConfigServer() {
        return hasFlag(FLAG_APP_CONFIG);
    }

    /** An entry configured by the app restrictions cannot be edited. */
    public boolean isReadOnly() {
        return isAppConfigServer();
    }

    public boolean isPushNotificationsEnabled() {
        return hasNotificationFlag(NOTIFICATION_PUSH);
    }

    /** Same as {@link #isPushNotificationsEnabled()}. */
    public boolean isPushEnabled() {
        return isPushNotificationsEnabled();
    }

    /**
     * @return whether the entry notifies (push enabled or registered), as the store counts it
     */
    public boolean isPushRegistered() {
        // Unlike hasNotificationFlag, either bit is enough here, so flags holding only 0x2 give
        // true.
        return (notificationsFlags & (NOTIFICATION_PUSH | NOTIFICATION_REGISTERED)) != 0;
    }

    /**
     * @return whether the server may change the address list (automatic connections)
     */
    public boolean isUpdateAllowed() {
        return hasFlag(FLAG_AUTOMATIC_CONNECTIONS);
    }

    /**
     * @return whether a lost address may be restored from the address book: the server has an id
     * and automatic connections
     */
    public boolean isAddressBookEnabled() {
        // Needs both flag 0x40 and a non-empty UDN.
        return isUpdateAllowed() && !udn.isEmpty();
    }

    /** Bit 0x1, as the server form copies it. */
    public boolean isCloudId() {
        return hasFlag(FLAG_STAY_SIGNED_IN);
    }

    /** Bit 0x200, as the server form copies it. */
    public boolean isCloudConnectionLimited() {
        return hasFlag(FLAG_SESSION);
    }

    /** Bit 0x400, as the server form copies it. */
    public boolean isReachableByCloud() {
        return hasFlag(FLAG_APP_CONFIG);
    }

    /**
     * @return whether the entry is not stored yet
     */
    public boolean isNew() {
        // An id of 0 or below means the entry was never stored, and the discovery constructor
        // gives 0.
        return id <= 0;
    }

    /**
     * @return whether the user chose to stay signed in, so the credentials are stored
     */
    public boolean rememberMeEnabled() {
        return hasFlag(FLAG_STAY_SIGNED_IN);
    }

    /** Same as {@link #rememberMeEnabled()}. */
    public boolean shouldSaveCredentials() {
        return rememberMeEnabled();
    }

    public boolean hasStoredCredentials() {
        // Both name and password must be non-empty. clearCredentials and onLoginFinished can empty
        // the password, which makes this false.
        return !userName.isEmpty() && !password.isEmpty();
    }

    public boolean hasStoredToken() {
        // Only the token held in memory counts; it is not one of the stored fields.
        return credentials != null && credentials.getAccessToken() != null;
    }

    public boolean isExternalLogin() {
        // An exact, case-sensitive match with "External".
        return "External".equals(userType);
    }

    public boolean isSessionActive() {
        return hasFlag(FLAG_SESSION);
    }

    // ---- login ---------------------------------------------------------------------------------

    /**
     * Sets the credentials of a login; they are stored only when staying signed in.
     */
    public void setLoginDetails(String user, String password, boolean staySignedIn) {
        this.userName = nonNull(user);
        this.password = nonNull(password);
        setFlag(FLAG_STAY_SIGNED_IN, staySignedIn);
        // Set directly because setFlag marks a change only when the flag changes, while the name
        // or password may have changed even when the flag did not.
        modified = true;
    }

    /**
     * @return the token credentials of an external login, or null
     */
    public LoginCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        // A Credentials is a LoginCredentials, so getCredentials returns it as the base type. This
        // is login state only and is not marked modified.
        this.credentials = credentials;
    }

    /**
     * Forgets the stored password and the token credentials, as on a log out; the user name stays.
     */
    public void clearCredentials() {
        // Only the password change is marked for saving; the token lives only in memory.
        password = "";
        credentials = null;
        modified = true;
    }

    public void setSecondAuthRequest(SecondAuthRequest request) {
        this.secondAuthRequest = request;
    }

    public boolean isSecondStepRequired() {
        return secondAuthRequest != null;
    }

    /** @return the pending second-step request, or null */
    public SecondAuthRequest getSecondStepInfo() {
        return secondAuthRequest;
    }

    /** Same as {@link #getSecondStepInfo()}. */
    public SecondAuthRequest getVerificationInfo() {
        return secondAuthRequest;
    }

    /**
     * Drops the state of the current login: connected address, token credentials and second-step
     * request.
     */
    public void resetSession() {
        connectedAddress = null;
        credentials = null;
        secondAuthRequest = null;
    }

    /**
     * Cancels a configuration read in progress and drops the login state.
     */
    public void logout(RefreshListener listener) {
        resetSession();
        // The session is dropped before the cancel, so the entry is already logged out when the
        // listener's onRefresh runs.
        cancelRequest(listener);
    }

    /**
     * Called when a login attempt ended: a password the user did not ask to keep is forgotten.
     */
    public void onLoginFinished() {
        if (!rememberMeEnabled()) {
            // Does not set modified.
            password = "";
        }
    }

    /**
     * @return whether the branding and login options must be read from the server's
     * configuration; the demo server has none
     */
    public boolean needsBrandingRefresh() {
        return !isDemo();
    }

    public String getSmallLogoFile() {
        // Named by row id, so every entry not yet stored (id 0) shares "logo_small_0.png", as it
        // does the large logo name.
        return "logo_small_" + id + ".png";
    }

    public String getLargeLogoFile() {
        return "logo_large_" + id + ".png";
    }

    // ---- filters -------------------------------------------------------------------------------

    /**
     * @return false when the camera or view id is among the hidden ids stored in the filters
     */
    public boolean isCameraVisible(String id) {
        // Splits on commas without trimming, so filters "a,b" hide "a" and "b", but " b" would not
        // hide "b". Empty filters split to [""], which hides only an empty id.
        return !Arrays.asList(filters.split(",")).contains(id);
    }

    /** Stores the hidden camera and view ids, comma-joined, as this server's filters. */
    public void setHiddenCameraIds(List<String> ids) {
        // An empty list stores "", and an id that contains a comma would read back as several ids.
        filters = String.join(",", ids);
        modified = true;
    }

    public AlarmFilter getAlarmFilter() {
        // Builds a new AlarmFilter from the stored JSON on each call, so changes to the returned
        // object are kept only through setAlarmFilter.
        return new AlarmFilter(alarmFilters);
    }

    public void setAlarmFilter(AlarmFilter filter) {
        // A null filter stores "", which getAlarmFilter then passes to the AlarmFilter
        // constructor.
        alarmFilters = filter == null ? "" : filter.toJson();
        modified = true;
    }

    /**
     * @return the access-control event filter of this server
     */
    public EventFilter getEventFilter() {
        // Builds a new EventFilter on each call, so changes are kept only through setEventFilter.
        return new EventFilter(acFilters);
    }

    public void setEventFilter(EventFilter filter) {
        acFilters = filter == null ? "" : filter.toJson();
        modified = true;
    }

    @Override
    public String toString() {
        // Returns just the name, which may be "".
        return name;
    }

    // ---- nested types --------------------------------------------------------------------------

    /**
     * Token credentials of a login through an identity provider.
     */
    public static class LoginCredentials {
        /**
         * Every field is set once in the constructor, and any of them may be null.
         */
        private final String provider;
        private final String accessToken;
        private final String refreshToken;
        private final String tokenType;

        public LoginCredentials(String provider, String accessToken, String refreshToken, String tokenType) {
            this.provider = provider;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.tokenType = tokenType;
        }

        public String getProvider() {
            return provider;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getTokenType() {
            return tokenType;
        }
    }

    /**
     * The tokens an OpenID Connect login returned; the access token is a bearer token.
     */
    public static class Credentials extends LoginCredentials {
        private final String idToken;

        public Credentials(String providerId, String accessToken, String refreshToken, String idToken) {
            // The provider slot takes providerId, and the token type is always "Bearer".
            super(providerId, accessToken, refreshToken, "Bearer");
            this.idToken = idToken;
        }

        public String getIdToken() {
            return idToken;
        }
    }

    /**
     * The server's request for a second login step; its message names the verification provider.
     */
    public static class SecondAuthRequest {
        /**
         * getValue and getProvider return this same text.
         */
        private final String message;

        public SecondAuthRequest(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /** Same as {@link #getMessage()}. */
        public String getValue() {
            return message;
        }

        /** Same as {@link #getMessage()}. */
        public String getProvider() {
            return message;
        }
    }
}
