/*
 * Stand-in for the management server (not the server itself): a small HTTP server on the JDK alone
 * that lets the app's own code run over loopback. It serves
 *   GET  /Configuration, /<alias>/Configuration   the server configuration (JSON)
 *   POST /<alias>/Communication                   the command channel (Communication XML envelope)
 *   POST /<any>/Video/<VideoId>/                  live and recorded video frames, or frames pushed up
 *   POST /<alias>/Stream/<StreamId>/              uploads (footage import, push-to-talk audio)
 *   GET  /<alias>/Audio/<VideoId>                 microphone audio (MP3)
 *   GET  /<url-encoded export link>               export downloads
 *   /idp/...                                      the identity provider's stand-in (IdentityProvider)
 *   GET  /upnp/description.xml, SSDP over UDP     the UPnP device description and search answers (Discovery)
 *   POST /api/v1/GetServerConfiguration           the cloud address book's stand-in (AddressBook)
 *   POST /api/v1/register/                        the cloud push-registration service's stand-in (PushService)
 *   GET  /Share/api/SharedLinks?payload=...       a shared link's public address (JSON)
 * Usage: java -cp <classes> standin.StandInServer [--port N] [--data file]
 * (or -Dstandin.port=N -Dstandin.data=file); the port defaults to 8081, bound to 127.0.0.1.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {
    private static final String TERMINATOR = "\r\n\r\n";
    private static final Pattern COMMUNICATION = Pattern.compile("^/([^/]*)/Communication/?$");
    private static final Pattern VIDEO = Pattern.compile("^/([^/]*)/Video/([^/]+)/?$");
    private static final Pattern UPLOAD = Pattern.compile("^/([^/]*)/Stream/([^/]+)/?$");
    private static final Pattern AUDIO = Pattern.compile("^/([^/]*)/Audio/([^/]+)/?$");
    private static final Pattern CONFIGURATION = Pattern.compile("^(/[^/]*)?/Configuration/?$");
    private static final Pattern EXPORT = Pattern.compile("^/exports/([^/]+)/(.+)$");
    private static final Pattern TILE = Pattern.compile("^/Tiles/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern LOGO = Pattern.compile("^/Logos/(Small|Large)\\.png$");

    private final Store store;
    private final Commands commands;
    private final IdentityProvider idp;
    private final PushService push = new PushService();
    private final int port;
    private HttpServer http;
    private Discovery discovery;

    public StandInServer(File data, int port) throws Exception {
        this.store = new Store(data);
        this.port = port;
        this.commands = new Commands(store, this::port);
        this.idp = new IdentityProvider(store);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.getInteger("standin.port", 8081);
        String data = System.getProperty("standin.data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--data".equals(args[i])) {
                data = args[i + 1];
            }
        }
        File file = data != null ? new File(data) : new File("stubs/server/data.xml");
        if (!file.isFile()) {
            file = new File("data.xml");
        }
        StandInServer server = new StandInServer(file, port);
        server.start();
        System.out.println("Stand-in management server listening on http://127.0.0.1:" + server.port() + "/ (data "
                + file.getPath() + "), UPnP searches on UDP 127.0.0.1:" + server.discoveryPort());
    }

    /** Starts listening; with port 0 the system picks a free port, which port() then gives. */
    public void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
        http.start();
        discovery = new Discovery(store, this::port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The loopback UDP port that answers UPnP (SSDP) searches. */
    public int discoveryPort() {
        return discovery.port();
    }

    /** The certificate of the identity provider's TLS listener, or null before the provider was first asked. */
    public java.security.cert.X509Certificate idpCertificate() {
        return idp.certificate();
    }

    /** For tests: the speed a playback stream plays at (0 while paused), or null without that stream. */
    public Double playbackSpeed(String videoId) {
        synchronized (store) {
            Store.Stream st = store.streams.get(String.valueOf(videoId).toLowerCase());
            return st == null ? null : st.paused ? 0.0 : st.speed;
        }
    }

    /** For tests: the recorded time a playback stream shows now, or null without that stream. */
    public Long playbackTime(String videoId) {
        synchronized (store) {
            Store.Stream st = store.streams.get(String.valueOf(videoId).toLowerCase());
            return st == null ? null : st.frameTime();
        }
    }

    /** For tests: how many open sessions have a logged-in user. */
    public int loggedInSessions() {
        synchronized (store) {
            return (int) store.sessions.values().stream().filter(s -> s.user != null).count();
        }
    }

    /** For tests: a property of an access-control item (a door's DoorState, a request's Answer), or null. */
    public String accessProperty(String id, String key) {
        synchronized (store) {
            Item item = store.accessItem(id);
            return item == null ? null : item.prop(key);
        }
    }

    /** For tests: the PTZ position (or preset) a video stream shows, or null without that stream. */
    public String ptzPosition(String videoId) {
        synchronized (store) {
            Store.Stream st = store.streams.get(String.valueOf(videoId).toLowerCase());
            return st == null ? null : st.ptz;
        }
    }

    /** For tests: the image size ("640x360") a video stream is sent at, or null without that stream. */
    public String imageSize(String videoId) {
        synchronized (store) {
            Store.Stream st = store.streams.get(String.valueOf(videoId).toLowerCase());
            return st == null ? null : st.width + "x" + st.height;
        }
    }

    /** For tests: bytes the open audio (sent) or speaker (received) streams of the device moved. */
    public long streamBytes(String kind, String deviceId) {
        long bytes = 0;
        synchronized (store) {
            for (Store.Stream st : store.streams.values()) {
                if (kind.equals(st.kind) && st.camera.id != null && st.camera.id.equalsIgnoreCase(deviceId)) {
                    bytes += st.received;
                }
            }
        }
        return bytes;
    }

    /**
     * For tests: each open stream the phone pushes video up on, as "<frames> frames, <with location> located", with
     * ", <bytes> sound bytes" once its sound comes too.
     */
    public java.util.List<String> pushStreams() {
        java.util.List<String> out = new java.util.ArrayList<>();
        synchronized (store) {
            for (Store.Stream st : store.streams.values()) {
                if ("Push".equals(st.kind)) {
                    long sound = streamBytes("Speaker", st.id);
                    out.add(st.frameNumber + " frames, " + st.geoFrames + " located" + (sound > 0 ? ", " + sound + " sound bytes" : ""));
                }
            }
        }
        return out;
    }

    /** For tests: each imported footage file as "<file name>: <bytes received> of <file size>". */
    public java.util.List<String> footageUploads() {
        java.util.List<String> out = new java.util.ArrayList<>();
        synchronized (store) {
            for (Item inv : store.investigations) {
                inv.children.stream().filter(x -> x.prop("Expected") != null)
                        .forEach(x -> out.add(x.name + ": " + x.prop("Size") + " of " + x.prop("Expected")));
            }
        }
        return out;
    }

    /** For tests: each investigation as "<name>: <export types>", e.g. "Lobby visit: Db Avi Mkv". */
    public java.util.List<String> investigations() {
        synchronized (store) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (Item inv : store.investigations) {
                StringBuilder sb = new StringBuilder(inv.name).append(':');
                inv.children.forEach(x -> sb.append(' ').append(x.prop("Type")));
                out.add(sb.toString());
            }
            return out;
        }
    }

    /** For tests: the outputs and events triggered, in order ("<name> at <time>"). */
    public java.util.List<String> triggered() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.triggered);
        }
    }

    /** For tests: each bookmark as "<name> (<description>) on <camera id> -<before ms>+<after ms>". */
    public java.util.List<String> bookmarks() {
        synchronized (store) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (Item b : store.bookmarks) {
                out.add(b.name + " (" + b.prop("Description") + ") on " + b.prop("CameraId") + " -"
                        + b.prop("BeforeTime") + "+" + b.prop("AfterTime"));
            }
            return out;
        }
    }

    /** Stops as a server shuts down: its open video streams end (the client reads their end) before it closes. */
    public void stop() {
        synchronized (store) {
            for (Store.Stream st : store.streams.values()) {
                st.closed = true;
            }
        }
        http.stop(1);
        discovery.close();
        idp.stop();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m;
            if ((m = CONFIGURATION.matcher(path)).matches()) {
                configuration(ex, m.group(1) == null ? "" : m.group(1).substring(1));
            } else if ((m = COMMUNICATION.matcher(path)).matches()) {
                communication(ex);
            } else if ((m = VIDEO.matcher(path)).matches()) {
                video(ex, m.group(2));
            } else if ((m = UPLOAD.matcher(path)).matches()) {
                upload(ex, m.group(2));
            } else if ((m = AUDIO.matcher(path)).matches()) {
                audio(ex, m.group(2));
            } else if ((m = TILE.matcher(path)).matches()) {
                send(ex, 200, "image/png", Media.drawTile(Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            } else if ((m = LOGO.matcher(path)).matches()) {
                send(ex, 200, "image/png", Media.drawLogo("Small".equals(m.group(1)) ? 64 : 256));
            } else if ((m = EXPORT.matcher(path)).matches()) {
                download(ex, m.group(1), m.group(2));
            } else if (Discovery.DESCRIPTION.equals(path)) {
                send(ex, 200, "text/xml; charset=utf-8", discovery.description());
            } else if (AddressBook.PATH.equals(path)) {
                send(ex, 200, "text/xml; charset=utf-8", AddressBook.answer(store, port(), readBody(ex)));
            } else if (PushService.PATH.equals(path)) {
                send(ex, 200, "text/xml; charset=utf-8", push.answer(readBody(ex)));
            } else if ("/Share/api/SharedLinks".equals(path)) {
                sharedLink(ex);
            } else if (path.startsWith("/idp/")) {
                idp.handle(ex);
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * A shared link: the payload (URL-safe base64 of the shared item's JSON) must name this server;
     * the public address is the app's share link with the same payload.
     */
    private void sharedLink(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String payload = query == null || !query.startsWith("payload=") ? "" : query.substring(8);
        String item = new String(java.util.Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
        if (!item.contains("\"mobileServerId\":\"" + store.server.get("Id") + "\"")) {
            send(ex, 404, "text/plain", "Unknown server".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (store) {
            store.sharedLinks.add(item);
        }
        send(ex, 200, "application/json", ("[{\"key\":\"Public\",\"value\":\"vmsmobile://share?payload=" + payload
                + "\"}]").getBytes(StandardCharsets.UTF_8));
    }

    /** For tests: the devices registered for notifications on this server, DeviceId to the registration. */
    public Map<String, Map<String, String>> notificationDevices() {
        synchronized (store) {
            return new HashMap<>(store.devices);
        }
    }

    /** For tests: what the push service was asked, in order ("register|unregister DeviceId ServerId"). */
    public java.util.List<String> pushServiceRequests() {
        synchronized (push) {
            return new java.util.ArrayList<>(push.history);
        }
    }

    /** For tests: the items shared so far, as JSON. */
    public java.util.List<String> sharedLinks() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.sharedLinks);
        }
    }

    // ---- configuration -------------------------------------------------------------------------

    private void configuration(HttpExchange ex, String alias) throws IOException {
        String json = "{\"BasicUserManagementEnabled\":true,"
                + "\"ChangePasswordRelativePath\":\"" + store.server.get("ChangePasswordRelativePath") + "\","
                + "\"ExternalUsersEnabled\":" + (store.server.get("IdpRelativePath") != null)
                + ",\"IdpRelativePath\":\"" + store.server.getOrDefault("IdpRelativePath", "") + "\",\"CollectUsageData\":false,"
                + "\"Version\":\"" + store.server.get("Version") + "\",\"Footages\":true,"
                + "\"CommunicationChanel\":\"/" + alias + "/Communication\","
                + "\"VideoChanel\":\"/" + alias + "/Video/\",\"AudioChannel\":\"/" + alias + "/Audio/\"}";
        // Sent as text/xml: the probe's connection accepts that content type whether or not it checks.
        send(ex, 200, "text/xml; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- command channel -----------------------------------------------------------------------

    private void communication(HttpExchange ex) throws Exception {
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        int end = body.indexOf(TERMINATOR);
        Document doc = Xml.parse((end >= 0 ? body.substring(0, end) : body).trim());
        String connectionId = text(doc.getDocumentElement(), "ConnectionId");
        Store.Session session;
        synchronized (store) {
            session = connectionId == null ? null : store.sessions.get(connectionId);
        }
        Element command = first(doc.getDocumentElement(), "Command");
        boolean encrypted = false;
        if (command == null) {
            Element enc = first(doc.getDocumentElement(), "EncryptedCommand");
            if (enc == null || session == null || session.cipher == null) {
                send(ex, 400, "text/plain", "No command".getBytes(StandardCharsets.UTF_8));
                return;
            }
            command = Xml.parse(session.cipher.decrypt(enc.getTextContent())).getDocumentElement();
            encrypted = true;
        }
        String name = text(command, "Name");
        Map<String, String> in = new HashMap<>();
        Element params = first(command, "InputParams");
        if (params != null) {
            NodeList list = params.getElementsByTagName("Param");
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                in.put(p.getAttribute("Name"), p.getAttribute("Value"));
            }
        }
        Reply reply;
        if ("Connect".equals(name)) {
            reply = connect(in);
        } else if (session == null) {
            reply = Reply.error(name, Commands.WRONG_CONNECTION, "Wrong connection id");
        } else {
            reply = commands.handle(session, name, in);
        }
        String cmdXml = reply.commandXml();
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication>");
        if (encrypted) {
            sb.append("<EncryptedCommand>").append(session.cipher.encrypt(cmdXml)).append("</EncryptedCommand>");
        } else {
            sb.append(cmdXml);
        }
        sb.append("</Communication>").append(TERMINATOR);
        send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply connect(Map<String, String> in) {
        ServerCipher cipher = null;
        String clientKey = in.get("PublicKey");
        if (clientKey != null && !clientKey.isEmpty()) {
            try {
                cipher = new ServerCipher(clientKey);
            } catch (Exception e) {
                return Reply.error("Connect", 9, "Invalid public key");
            }
        }
        Store.Session s = new Store.Session(cipher);
        synchronized (store) {
            store.sessions.put(s.id, s);
        }
        Reply r = new Reply("Connect").out("ConnectionId", s.id).out("ServerId", store.server.get("Id"))
                .out("ServerName", store.server.get("Name")).out("CollectUsageData", "No")
                .out("ChangePasswordRelativePath", store.server.get("ChangePasswordRelativePath"))
                .out("PublicKey", cipher == null ? null : cipher.publicKey());
        Item endpoints = new Item("00000000-0000-0000-0000-000000000000", "Endpoint", "Endpoints");
        endpoints.folder = "Yes";
        endpoints.add(new Item("00000000-0000-0000-0000-000000000000", "Endpoint", "Loopback")
                .prop("ConnectionString", "http://127.0.0.1:" + port() + "/").prop("EndpointType", "AutomaticUrl"));
        r.items.add(endpoints);
        return r;
    }

    private static Element first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? null : e.getTextContent();
    }

    // ---- media ---------------------------------------------------------------------------------

    private Store.Stream stream(String id) {
        synchronized (store) {
            return store.streams.get(id.toLowerCase());
        }
    }

    private void video(HttpExchange ex, String id) throws IOException {
        byte[] request = readBody(ex);
        Store.Stream st = stream(id);
        if (st == null) {
            send(ex, 404, "text/plain", ("No video " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("Push".equals(st.kind)) {
            // A frame the phone pushes up: header + optional geo block + JPEG; kept as a count.
            int[] header = Media.readHeader(request);
            synchronized (st) {
                st.received += header == null ? 0 : header[0];
                st.frameNumber++;
                st.geoFrames += header != null && header[1] > Media.HEADER_SIZE ? 1 : 0;
            }
            send(ex, 200, "application/octet-stream", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (st.pull) {
            long wait;
            synchronized (st) {
                wait = st.lastPull + (long) (1000 / Math.max(0.5, st.fps)) - System.currentTimeMillis();
                st.lastPull = System.currentTimeMillis() + Math.max(0, wait);
            }
            if (wait > 0) {
                sleep(wait);
            }
            byte[] frame = nextFrame(st);
            ex.sendResponseHeaders(200, frame.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(frame);
            }
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (!st.closed) {
                out.write(nextFrame(st));
                out.flush();
                sleep((long) (1000 / Math.max(0.5, st.fps)));
            }
        }
    }

    private byte[] nextFrame(Store.Stream st) {
        long t = st.frameTime();
        String ptz = "Yes".equals(st.camera.prop("PTZ")) ? st.ptz : null;
        String label = "Playback".equals(st.mode) ? (st.paused ? "Playback (paused)" : "Playback x" + st.speed) : st.mode;
        // the picture is the camera's whole image (its source size), fitted into the requested size
        int sw = Integer.parseInt(st.camera.prop("Width"));
        int sh = Integer.parseInt(st.camera.prop("Height"));
        int w = Math.min(st.width, st.height * sw / sh);
        int h = Math.min(st.height, st.width * sh / sw);
        if ("Playback".equals(st.mode)) {
            boolean recorded = recorded(st.camera.id, t);
            byte[] jpeg = recorded ? Media.drawFrame(st.camera.name, t, label, ptz, w, h) : new byte[0];
            synchronized (st) {
                return Media.playbackFrame(st.id, t, ++st.frameNumber, jpeg, w, h, sw, sh, recorded ? 0 : 0x0020);
            }
        }
        byte[] jpeg = Media.drawFrame(st.camera.name, t, label, ptz, w, h);
        synchronized (st) {
            // live frames carry the frame info too, its flags 0x0010: PTZ and live controls available
            return Media.playbackFrame(st.id, t, ++st.frameNumber, jpeg, w, h, sw, sh, 0x0010);
        }
    }

    /** True when one of the camera's sequences covers the time. */
    private boolean recorded(String cameraId, long t) {
        for (int i = 0; i < store.sequences.size(); i++) {
            long[] seq = store.sequences.get(i);
            if (store.sequenceCameras.get(i).equalsIgnoreCase(cameraId) && seq[0] <= t && t <= seq[1]) {
                return true;
            }
        }
        return false;
    }

    private void upload(HttpExchange ex, String id) throws IOException {
        byte[] block = readBody(ex);
        Store.Stream st = stream(id);
        int[] header = Media.readHeader(block);
        if (st == null || header == null) {
            send(ex, 404, "text/plain", ("No stream " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int offset = Math.min(header[1], block.length);
        synchronized (store) {
            ByteArrayOutputStream data = store.uploads.computeIfAbsent(st.camera.id != null ? st.camera.id : st.id,
                    k -> new ByteArrayOutputStream());
            data.write(block, offset, block.length - offset);
            st.received = data.size();
            if ("Upload".equals(st.kind)) {
                // Footage import: the export grows, and the investigation completes with the last byte.
                st.camera.prop("Size", Long.toString(st.received));
                long expected = Long.parseLong(st.camera.prop("Expected"));
                for (Item inv : store.investigations) {
                    if (inv.children.contains(st.camera)) {
                        inv.prop("StatusProgress", Long.toString(expected <= 0 ? 100 : Math.min(100, st.received * 100 / expected)));
                        inv.prop("Status", st.received >= expected ? "Completed" : "Uploading");
                        inv.prop("ModifiedAt", Long.toString(System.currentTimeMillis()));
                    }
                }
            }
        }
        send(ex, 200, "application/octet-stream", new byte[0]);
    }

    private void audio(HttpExchange ex, String id) throws IOException {
        Store.Stream st = stream(id);
        if (st == null || !"Audio".equals(st.kind)) {
            send(ex, 404, "text/plain", ("No audio " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        long start = System.nanoTime();
        long frames = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (!st.closed) {
                out.write(Media.MP3_FRAME);
                frames++;
                st.received += Media.MP3_FRAME.length;
                long due = frames * Media.MP3_FRAME_MICROS - (System.nanoTime() - start) / 1000;
                if (due > 0) {
                    out.flush();
                    sleep(due / 1000);
                }
            }
        }
    }

    private void download(HttpExchange ex, String exportId, String fileName) throws IOException {
        Item export = null;
        synchronized (store) {
            for (Item inv : store.investigations) {
                Item x = Store.byId(inv.children, exportId);
                export = x != null ? x : export;
            }
            ByteArrayOutputStream uploaded = store.uploads.get(exportId);
            if (uploaded != null) {
                send(ex, 200, "application/octet-stream", uploaded.toByteArray());
                return;
            }
        }
        if (export == null) {
            send(ex, 404, "text/plain", ("No export " + exportId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            // served as a file download, like every export (a JVM client's getContent() then gives the stream)
            send(ex, 200, "application/octet-stream", Media.drawFrame(export.name, store.startTime, fileName, null, 640, 360));
            return;
        }
        // The stand-in keeps no recorded files: an export's content is its name repeated to its size.
        byte[] body = new byte[Integer.parseInt(export.prop("Size"))];
        byte[] pattern = (export.name + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] = pattern[i % pattern.length];
        }
        send(ex, 200, "application/octet-stream", body);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
