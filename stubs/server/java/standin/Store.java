/*
 * Stand-in for the management server (not the server itself): the data it answers from, read from
 * the data file at start, and everything that requests change afterwards (kept in memory only).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Store {
    final long startTime = System.currentTimeMillis();

    final Map<String, String> server = new LinkedHashMap<>();
    final List<Map<String, String>> users = new ArrayList<>();
    final Map<String, String> userProperties = new LinkedHashMap<>();
    final Map<String, Item> cameras = new LinkedHashMap<>();
    Item viewsRoot;
    final List<Map<String, String>> outputs = new ArrayList<>();
    final List<Map<String, String>> events = new ArrayList<>();
    final List<Map<String, String>> alarmStates = new ArrayList<>();
    final List<Map<String, String>> alarmPriorities = new ArrayList<>();
    String acknowledgeState;
    final List<Item> alarms = new ArrayList<>();
    final List<Item> access = new ArrayList<>();
    final List<Item> bookmarks = new ArrayList<>();
    final List<Item> investigations = new ArrayList<>();
    /** The exports CreateInvestigation makes (Type, Extension, BytesPerSecond), and its progress per poll. */
    final List<Map<String, String>> newExports = new ArrayList<>();
    int progressStep;
    final List<Item> banners = new ArrayList<>();
    String bannerStateId;
    final List<long[]> sequences = new ArrayList<>();
    final List<String> sequenceCameras = new ArrayList<>();
    final List<Item> map = new ArrayList<>();

    /** Open command sessions by connection id. */
    final Map<String, Session> sessions = new HashMap<>();
    /** Video, audio and upload streams by id. */
    final Map<String, Stream> streams = new HashMap<>();
    /** Export files that uploads produced, by export id. */
    final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    /** Outputs and events triggered, in order: "<name> at <time>". */
    final List<String> triggered = new ArrayList<>();
    /** Devices registered for notifications: DeviceId to the registration's parameters. */
    final Map<String, Map<String, String>> devices = new HashMap<>();
    /** Items shared as links (Share/api/SharedLinks), as their JSON. */
    final List<String> sharedLinks = new ArrayList<>();

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final ServerCipher cipher;
        Map<String, String> user;
        Map<String, String> pendingUser;
        final List<Item> notifications = new ArrayList<>();

        Session(ServerCipher cipher) {
            this.cipher = cipher;
        }
    }

    static final class Stream {
        final String id = UUID.randomUUID().toString();
        final String kind;
        final Item camera;
        final String mode;
        boolean pull;
        double fps = 8;
        /** When the last pulled frame went out: a pull waits for the next frame interval, as a camera gives frames. */
        long lastPull;
        int width;
        int height;
        long time;
        long clock = System.currentTimeMillis();
        double speed = 1;
        boolean paused;
        volatile boolean closed;
        int frameNumber;
        String ptz = "Home";
        long received;
        int geoFrames;

        Stream(String kind, Item camera, String mode) {
            this.kind = kind;
            this.camera = camera;
            this.mode = mode;
        }

        /** The time the next frame shows: wall clock for live, the advancing position for playback. */
        synchronized long frameTime() {
            long now = System.currentTimeMillis();
            if (!"Playback".equals(mode)) {
                return now;
            }
            if (!paused) {
                time += (long) ((now - clock) * speed);
            }
            clock = now;
            return time;
        }

        synchronized void seek(long t) {
            time = t;
            clock = System.currentTimeMillis();
        }
    }

    Store(File file) throws Exception {
        Document doc = Xml.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Element root = doc.getDocumentElement();
        server.putAll(attrs(first(root, "Server")));
        for (Element e : children(first(root, "Users"), "User")) {
            users.add(attrs(e));
        }
        userProperties.putAll(attrs(first(root, "UserProperties")));
        for (Element e : children(first(root, "Cameras"), "Item")) {
            Item c = Item.parse(e, this);
            cameras.put(c.id.toLowerCase(), c);
        }
        viewsRoot = Item.parse(children(first(root, "Views"), "Item").get(0), this);
        for (Element e : children(first(root, "Outputs"), "Output")) {
            outputs.add(attrs(e));
        }
        for (Element e : children(first(root, "Events"), "Event")) {
            events.add(attrs(e));
        }
        Element states = first(root, "AlarmStates");
        acknowledgeState = states.getAttribute("Acknowledge");
        for (Element e : children(states, "State")) {
            alarmStates.add(attrs(e));
        }
        for (Element e : children(first(root, "AlarmPriorities"), "Priority")) {
            alarmPriorities.add(attrs(e));
        }
        for (Element e : children(first(root, "Alarms"), "Alarm")) {
            Map<String, String> a = attrs(e);
            Item alarm = new Item(a.remove("Id"), "Alarm", a.remove("Name"));
            alarm.props.putAll(a);
            alarms.add(alarm);
        }
        for (Element e : children(first(root, "AccessControl"), "Item")) {
            access.add(Item.parse(e, this));
        }
        for (Element e : children(first(root, "Bookmarks"), "Bookmark")) {
            Map<String, String> a = attrs(e);
            Item b = new Item(a.remove("Id"), "Bookmark", a.remove("Name"));
            b.props.putAll(a);
            bookmarks.add(b);
        }
        Element invs = first(root, "Investigations");
        progressStep = Integer.parseInt(invs.getAttribute("ProgressStep"));
        for (Element e : children(invs, "NewExport")) {
            newExports.add(attrs(e));
        }
        for (Element e : children(invs, "Investigation")) {
            Map<String, String> a = attrs(e);
            Item inv = new Item(a.remove("Id"), "Investigation", a.remove("Name"));
            inv.props.putAll(a);
            for (Element x : children(e, "Export")) {
                Map<String, String> xa = attrs(x);
                Item export = new Item(xa.remove("Id"), "Export", xa.get("FileName"));
                export.props.putAll(xa);
                inv.children.add(export);
            }
            investigations.add(inv);
        }
        for (Element e : children(first(root, "Recordings"), "Sequence")) {
            Map<String, String> a = attrs(e);
            sequenceCameras.add(a.get("CameraId").toLowerCase());
            sequences.add(new long[] { Long.parseLong(a.get("StartTime")), Long.parseLong(a.get("EndTime")) });
        }
        Element bannerList = first(root, "Banners");
        bannerStateId = bannerList.getAttribute("ChangesStateId");
        for (Element e : children(bannerList, "Item")) {
            banners.add(Item.parse(e, this));
        }
        for (Element e : children(first(root, "Map"), "Item")) {
            map.add(Item.parse(e, this));
        }
    }

    /** "now-<seconds>" counts back from the start; anything else stays as written. */
    String value(String v) {
        if (v != null && v.startsWith("now-")) {
            return Long.toString(startTime - Long.parseLong(v.substring(4)) * 1000L);
        }
        if ("now".equals(v)) {
            return Long.toString(startTime);
        }
        return v;
    }

    private Map<String, String> attrs(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        if (e == null) {
            return m;
        }
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            m.put(a.item(i).getNodeName(), value(a.item(i).getNodeValue()));
        }
        return m;
    }

    private static Element first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    Item camera(String id) {
        return id == null ? null : cameras.get(id.toLowerCase());
    }

    /** The camera as views and related-camera lists show it: no presets, only its audio devices. */
    Item cameraEntry(String id) {
        Item c = camera(id);
        if (c == null) {
            return null;
        }
        Item entry = new Item(c.id, "Camera", c.name);
        entry.props.putAll(c.props);
        for (Item d : c.children) {
            if ("Microphone".equals(d.type) || "Speaker".equals(d.type)) {
                entry.children.add(d.copy());
            }
        }
        return entry;
    }

    List<String> presets(Item camera) {
        List<String> names = new ArrayList<>();
        for (Item d : camera.children) {
            if ("Preset".equals(d.type)) {
                names.add(d.name);
            }
        }
        return names;
    }

    /** The device (microphone or speaker) of this id, with its camera as the result's folder. */
    Item device(String id) {
        for (Item c : cameras.values()) {
            for (Item d : c.children) {
                if (d.id != null && d.id.equalsIgnoreCase(id)) {
                    Item found = d.copy();
                    found.folder = c.id;
                    return found;
                }
            }
        }
        return null;
    }

    Map<String, String> user(String name) {
        for (Map<String, String> u : users) {
            if (u.get("Username") != null && u.get("Username").equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    Item accessItem(String id) {
        for (Item i : access) {
            if (i.id != null && i.id.equalsIgnoreCase(id)) {
                return i;
            }
        }
        return null;
    }

    static Item byId(List<Item> list, String id) {
        for (Item i : list) {
            if (i.id != null && i.id.equalsIgnoreCase(id)) {
                return i;
            }
        }
        return null;
    }

    /** Queues a notification for every logged-in session. */
    void notifyAll(String title, String message, String category, String target) {
        for (Session s : sessions.values()) {
            if (s.user != null) {
                Item n = new Item(UUID.randomUUID().toString(), "Notification", title);
                n.prop("Message", message).prop("Category", category);
                if (target != null) {
                    n.add(new Item(target, "Target", target));
                }
                s.notifications.add(n);
            }
        }
    }
}
