/*
 * Stand-in for the management server (not the server itself): answers the requests of the command
 * channel from the store's data, and records what they change. One method per request family.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Commands {
    static final int WRONG_CONNECTION = 12;
    static final int WRONG_PASSWORD = 15;
    static final int NOT_LOGGED_IN = 23;
    static final int NO_RIGHTS = 25;
    static final int SECOND_STEP_REQUIRED = 34;
    static final int WRONG_PIN = 36;
    static final int FILE_TOO_LARGE = 38;
    static final int FILE_TYPE_NOT_ALLOWED = 39;
    static final int PASSWORD_CHANGE_REQUIRED = 60;
    static final int ACCOUNT_LOCKED = 61;
    static final int NOT_FOUND = 17;
    static final int UNKNOWN_COMMAND = 1;

    static final long MAX_UPLOAD = 100L * 1024 * 1024;
    static final String[] UPLOAD_TYPES = { ".mp4", ".avi", ".mkv", ".mov", ".jpg", ".jpeg", ".png" };

    private final Store store;
    private final java.util.function.IntSupplier port;

    Commands(Store store, java.util.function.IntSupplier port) {
        this.store = store;
        this.port = port;
    }

    /** Answers one request of session s (null before Connect). */
    Reply handle(Store.Session s, String name, Map<String, String> in) {
        synchronized (store) {
            switch (name) {
                case "Connect": return null; // answered by the server, which owns the key exchange
                case "Disconnect": store.sessions.remove(s.id); return new Reply(name);
                case "CheckAlive": return new Reply(name);
                case "Login": return login(s, name, in);
                case "LoginWithToken": return loginWithToken(s, name, in);
                case "RequestSecondStepPin": return requestPin(s, name);
                case "VerifySecondStepPin": return verifyPin(s, name, in);
                case "RegisterForNotifications": return register(s, name, in);
                default:
                    break;
            }
            if (s.user == null) {
                return Reply.error(name, NOT_LOGGED_IN, "Not logged in");
            }
            switch (name) {
                case "GetUserProperties": return userProperties(new Reply(name), s.user);
                case "GetServerStatus": return serverStatus(name);
                case "LiveMessage": return liveMessage(s, name);
                case "GetViews": return views(name);
                case "GetCamerasForView": return camerasForView(name, in);
                case "GetOutputsAndEvents": return outputsAndEvents(name, in);
                case "TriggerOutput": return trigger(name, in, store.outputs, false);
                case "TriggerEvent": return trigger(name, in, store.events, true);
                case "GetMapData": return mapData(name);
                case "UpdateCameraSettings": return updateCamera(name, in);
                case "RequestStream": case "RequestDirectStream": return requestStream(name, in);
                case "CloseVideo": case "CloseStream": case "StopStream": return closeStream(name, in);
                case "RequestNextFrame": case "GetStreamInfo": case "ChangeStream": case "SendCameraCommand":
                case "SendClientCommand": case "SendCameraSetting": case "SendCameraPreset": case "SetPtzPosition":
                case "SendPlaybackCommand": case "SetPlaybackSpeed": case "MovePtz":
                    return streamControl(name, in);
                case "SendPresetValue": return cameraControl(name, in);
                case "RequestAudioStream": case "RequestAudioStreams": return requestAudio(name, in);
                case "RequestCameraStatus": case "RequestCameraState": return requestSpeaker(name, in);
                case "GetSequences": case "GetRecordings": return sequences(name, in);
                case "GetThumbnail": return thumbnail(name, in);
                case "GetAlarmSettings": return alarmSettings(name);
                case "GetAlarms": return alarms(s, name, in);
                case "UpdateAlarm": return updateAlarm(name, in);
                case "ValidateSession": return acknowledge(name, in);
                case "GetUsernames": return usernames(name, in);
                case "GetAccessFilters": return accessSystems(name);
                case "GetAccessEvents": case "GetLatestAccessEvents": case "GetAccessEvent": return accessEvents(name, in);
                case "GetAccessControlState": case "GetAccessDoor": return doors(name, in);
                case "GetDoorState": return doorState(name, in);
                case "GetDeviceProfile": case "GetDeviceDetails": return doorCommand(name, in);
                case "RequestVideoExport": case "CreateBookmark": return createBookmark(s, name, in);
                case "GetCameraConfig": case "UpdateBookmark": return updateBookmark(name, in);
                case "GetDeviceStatus": return deleteBookmark(name, in);
                case "GetCameraDetails": return bookmarkWindow(name, in);
                case "GetBookmarks": return bookmarks(s, name, in);
                case "GetInvestigations": return investigations(s, name, in);
                case "CreateInvestigation": return createInvestigation(s, name, in);
                case "GetExports": case "GetLicenseItems": return exports(name, in);
                case "StartInvestigation": return deleteInvestigation(name, in);
                case "ChangeCredentials": return deleteExport(name, in);
                case "RequestFootageStream": return footageStream(s, name, in);
                case "GetBanners": return banners(name);
                case "GetChangesStateId": return new Reply(name).out("BannerChangesStateId", store.bannerStateId);
                default: return Reply.error(name, UNKNOWN_COMMAND, "Unknown command " + name);
            }
        }
    }

    // ---- session ------------------------------------------------------------------------------

    private Reply login(Store.Session s, String name, Map<String, String> in) {
        Map<String, String> u = store.user(in.get("Username"));
        if (u == null || u.get("Password") == null || !u.get("Password").equals(in.get("Password"))) {
            return Reply.error(name, WRONG_PASSWORD, "Incorrect username/password");
        }
        return admit(s, name, u);
    }

    private Reply loginWithToken(Store.Session s, String name, Map<String, String> in) {
        for (Map<String, String> u : store.users) {
            if (u.get("AccessToken") != null && u.get("AccessToken").equals(in.get("AccessToken"))) {
                return admit(s, name, u);
            }
        }
        return Reply.error(name, WRONG_PASSWORD, "Incorrect username/password");
    }

    private Reply admit(Store.Session s, String name, Map<String, String> u) {
        if ("Yes".equals(u.get("Locked"))) {
            return Reply.error(name, ACCOUNT_LOCKED, "Account locked");
        }
        if ("Yes".equals(u.get("MustChangePassword"))) {
            return Reply.error(name, PASSWORD_CHANGE_REQUIRED, "Password must be changed");
        }
        if (u.get("Pin") != null) {
            s.pendingUser = u;
            s.user = null;
            return Reply.error(name, SECOND_STEP_REQUIRED, "Second step authentication required")
                    .out("SecondStepAuthenticationProvider", u.get("SecondStepAuthenticationProvider"));
        }
        s.user = u;
        return userProperties(new Reply(name), u);
    }

    private Reply requestPin(Store.Session s, String name) {
        if (s.pendingUser == null) {
            return Reply.error(name, NOT_LOGGED_IN, "No second step pending");
        }
        System.out.println("Second-step PIN for " + s.pendingUser.get("Username") + " sent by "
                + s.pendingUser.get("SecondStepAuthenticationProvider") + ": " + s.pendingUser.get("Pin"));
        return new Reply(name).out("SecondStepAuthenticationProvider", s.pendingUser.get("SecondStepAuthenticationProvider"));
    }

    private Reply verifyPin(Store.Session s, String name, Map<String, String> in) {
        if (s.pendingUser == null) {
            return Reply.error(name, NOT_LOGGED_IN, "No second step pending");
        }
        if (!s.pendingUser.get("Pin").equals(in.get("Pin"))) {
            return Reply.error(name, WRONG_PIN, "Incorrect PIN");
        }
        s.user = s.pendingUser;
        s.pendingUser = null;
        return userProperties(new Reply(name), s.user);
    }

    private Reply userProperties(Reply r, Map<String, String> u) {
        r.out.putAll(store.userProperties);
        r.out("Username", u.get("Username")).out("Email", u.get("Email"));
        return r;
    }

    private Reply serverStatus(String name) {
        int users = 0;
        for (Store.Session x : store.sessions.values()) {
            users += x.user != null ? 1 : 0;
        }
        return new Reply(name).out("ServerId", store.server.get("Id")).out("ServerName", store.server.get("Name"))
                .out("Version", store.server.get("Version")).out("Cameras", store.cameras.size())
                .out("Sessions", store.sessions.size()).out("LoggedInUsers", users)
                .out("Streams", store.streams.size());
    }

    private Reply liveMessage(Store.Session s, String name) {
        Reply r = new Reply(name);
        r.items.addAll(s.notifications);
        s.notifications.clear();
        return r;
    }

    /** Records a device's registration for notifications (DeviceName decrypted); Settings 0 ends it. */
    private Reply register(Store.Session s, String name, Map<String, String> in) {
        String device = in.get("DeviceId");
        if (device == null || device.isEmpty()) {
            return Reply.error(name, NOT_FOUND, "No DeviceId");
        }
        if ("0".equals(in.get("Settings"))) {
            store.devices.remove(device);
            System.out.println(name + ": " + device + " unregistered");
            return new Reply(name);
        }
        Map<String, String> registration = new LinkedHashMap<>(in);
        if (in.get("DeviceName") != null && s.cipher != null) {
            try {
                registration.put("DeviceName", s.cipher.decrypt(in.get("DeviceName")));
            } catch (Exception e) {
                // not sealed with this connection's key: kept as it came
            }
        }
        registration.put("Username", s.user != null ? s.user.get("Username") : "");
        store.devices.put(device, registration);
        System.out.println(name + ": " + device + " " + registration);
        return new Reply(name);
    }

    private Reply banners(String name) {
        Reply r = new Reply(name).out("BannerChangesStateId", store.bannerStateId);
        for (Item b : store.banners) {
            r.items.add(b.copy());
        }
        return r;
    }

    // ---- views, cameras, outputs and events, map -------------------------------------------------

    private Reply views(String name) {
        Reply r = new Reply(name);
        r.items.add(expand(store.viewsRoot));
        return r;
    }

    /** Copies a view tree, putting each camera's data in place of a reference by id. */
    private Item expand(Item node) {
        if ("Camera".equals(node.type)) {
            Item c = store.cameraEntry(node.id);
            return c != null ? c : node.copy();
        }
        Item copy = new Item(node.id, node.type, node.name);
        copy.props.putAll(node.props);
        for (Item child : node.children) {
            copy.children.add(expand(child));
        }
        return copy;
    }

    private Item findView(Item node, String id) {
        if ("View".equals(node.type) && node.id.equalsIgnoreCase(id)) {
            return node;
        }
        for (Item c : node.children) {
            Item found = findView(c, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Reply camerasForView(String name, Map<String, String> in) {
        String viewId = in.get("ViewId");
        List<Item> cams = new ArrayList<>();
        if (viewId == null || viewId.isEmpty()) {
            cams.addAll(store.cameras.values());
        } else {
            Item view = findView(store.viewsRoot, viewId);
            if (view == null) {
                return Reply.error(name, NOT_FOUND, "No view " + viewId);
            }
            for (Item ref : view.children) {
                if (store.camera(ref.id) != null) {
                    cams.add(store.camera(ref.id));
                }
            }
        }
        Reply r = new Reply(name);
        r.extra.append("<SubItems>");
        for (Item c : cams) {
            int devices = store.cameraEntry(c.id).children.size();
            r.extra.append("<Item");
            Xml.attr(r.extra, "Name", c.name);
            Xml.attr(r.extra, "Type", "Camera");
            Xml.attr(r.extra, "Id", c.id);
            Xml.attr(r.extra, "SubsCount", Integer.toString(devices));
            Xml.attr(r.extra, "SrcWidth", c.prop("Width"));
            Xml.attr(r.extra, "SrcHeight", c.prop("Height"));
            r.extra.append("/>");
        }
        r.extra.append("</SubItems>");
        return r;
    }

    private Reply outputsAndEvents(String name, Map<String, String> in) {
        String cameraId = in.get("CameraId");
        Reply r = new Reply(name);
        oeGroup(r.extra, "Outputs", store.outputs, cameraId);
        oeGroup(r.extra, "Events", store.events, cameraId);
        return r;
    }

    /** Objects tied to a camera go into that camera's OEGroup; the others are listed directly. */
    private void oeGroup(StringBuilder sb, String groupName, List<Map<String, String>> objects, String cameraId) {
        boolean all = cameraId == null || cameraId.isEmpty();
        sb.append("<OEHeaderGroup Name=\"").append(groupName).append("\">");
        for (Item camera : store.cameras.values()) {
            StringBuilder g = new StringBuilder();
            for (Map<String, String> o : objects) {
                if (camera.id.equalsIgnoreCase(o.get("CameraId")) && (all || camera.id.equalsIgnoreCase(cameraId))) {
                    oeItem(g, o);
                }
            }
            if (g.length() > 0) {
                sb.append("<OEGroup");
                Xml.attr(sb, "Name", camera.name);
                Xml.attr(sb, "CameraId", camera.id);
                sb.append('>').append(g).append("</OEGroup>");
            }
        }
        for (Map<String, String> o : objects) {
            String c = o.get("CameraId");
            if (c == null || c.isEmpty()) {
                oeItem(sb, o);
            }
        }
        sb.append("</OEHeaderGroup>");
    }

    private void oeItem(StringBuilder sb, Map<String, String> o) {
        sb.append("<OEItem");
        Xml.attr(sb, "ObjectId", o.get("Id"));
        Xml.attr(sb, "Name", o.get("Name"));
        Xml.attr(sb, "CameraId", o.get("CameraId"));
        sb.append("/>");
    }

    private Reply trigger(String name, Map<String, String> in, List<Map<String, String>> objects, boolean raisesAlarm) {
        String id = in.get("ObjectId");
        for (Map<String, String> o : objects) {
            if (o.get("Id").equalsIgnoreCase(String.valueOf(id))) {
                long now = System.currentTimeMillis();
                store.triggered.add(o.get("Name") + " at " + now);
                System.out.println(name + ": " + o.get("Name"));
                if (raisesAlarm) {
                    Item alarm = new Item(UUID.randomUUID().toString(), "Alarm", o.get("Name"));
                    Item camera = store.camera(o.get("CameraId"));
                    alarm.prop("Timestamp", Long.toString(now)).prop("Message", o.get("Name") + " triggered")
                            .prop("Source", camera != null ? camera.name : o.get("Name"))
                            .prop("SourceId", o.get("Id")).prop("CameraId", camera != null ? camera.id : "")
                            .prop("AssignedTo", "").prop("Description", "User-defined event")
                            .prop("State", store.alarmStates.get(0).get("Level"))
                            .prop("Priority", store.alarmPriorities.get(0).get("Level"))
                            .prop("Category", "0").prop("CategoryName", "").prop("Type", "UserDefinedEvent");
                    store.alarms.add(alarm);
                    store.notifyAll(o.get("Name"), o.get("Name") + " triggered", "Alarm", alarm.id);
                }
                return new Reply(name);
            }
        }
        return Reply.error(name, NOT_FOUND, "No object " + id);
    }

    private Reply mapData(String name) {
        Reply r = new Reply(name);
        for (Item i : store.map) {
            Item copy = i.copy();
            String address = copy.prop("Address");
            if (address != null && address.startsWith("/")) {
                // Tiles that this stand-in serves itself, on its own address.
                copy.prop("Address", "http://127.0.0.1:" + port.getAsInt() + address);
            }
            r.items.add(copy);
        }
        for (Item c : store.cameras.values()) {
            if (c.prop("Latitude") != null) {
                r.items.add(store.cameraEntry(c.id));
            }
        }
        return r;
    }

    private Reply updateCamera(String name, Map<String, String> in) {
        Item c = store.camera(in.get("CameraId"));
        if (c == null) {
            return Reply.error(name, NOT_FOUND, "No camera");
        }
        for (Map.Entry<String, String> e : in.entrySet()) {
            if (!"CameraId".equals(e.getKey())) {
                c.props.put(e.getKey(), e.getValue());
            }
        }
        return new Reply(name);
    }

    // ---- video, PTZ, playback, audio ----------------------------------------------------------

    private Reply requestStream(String name, Map<String, String> in) {
        String mode = in.getOrDefault("Mode", "Live");
        if ("Upload".equals(mode)) {
            Store.Stream st = new Store.Stream("Push", null, mode);
            store.streams.put(st.id, st);
            return new Reply(name).out("VideoId", st.id).out("VideoPushLocation", store.userProperties.get("VideoPushLocation"));
        }
        Item c = store.camera(in.get("CameraId"));
        if (c == null) {
            return Reply.error(name, NO_RIGHTS, "No rights for camera " + in.get("CameraId"));
        }
        Store.Stream st = new Store.Stream("Video", c, mode);
        st.pull = "Pull".equals(in.get("PushMode"));
        st.fps = parseDouble(in.get("Fps"), 8);
        st.width = (int) parseDouble(in.get("DestWidth"), Integer.parseInt(c.prop("Width")));
        st.height = (int) parseDouble(in.get("DestHeight"), Integer.parseInt(c.prop("Height")));
        long first = firstRecording(c.id);
        st.seek(in.get("Time") != null ? (long) parseDouble(in.get("Time"), first) : first);
        st.paused = "Playback".equals(mode); // playback shows the requested time until told to play
        store.streams.put(st.id, st);
        boolean ptz = "Yes".equals(c.prop("PTZ"));
        return new Reply(name).out("VideoId", st.id).out("StreamType", "Transcoded")
                .out("SrcWidth", c.prop("Width")).out("SrcHeight", c.prop("Height"))
                .out("OriginalSize", c.prop("Width") + "x" + c.prop("Height"))
                .out("PTZ", ptz ? "Yes" : "No").out("Preset", ptz && !store.presets(c).isEmpty() ? "Yes" : "No")
                .out("Playback", "Yes").out("Sequences", "Yes").out("ExportAvi", "Yes").out("ExportJpeg", "Yes")
                .out("DbStartTime", "Playback".equals(mode) ? Long.toString(first) : null);
    }

    private long firstRecording(String cameraId) {
        long first = store.startTime;
        for (int i = 0; i < store.sequences.size(); i++) {
            if (store.sequenceCameras.get(i).equalsIgnoreCase(cameraId)) {
                first = Math.min(first, store.sequences.get(i)[0]);
            }
        }
        return first;
    }

    /** The given time where the camera has a recording then, else the nearest recorded moment before or after it. */
    private long recordedMoment(String cameraId, long time, boolean before) {
        long nearest = time;
        long distance = Long.MAX_VALUE;
        for (int i = 0; i < store.sequences.size(); i++) {
            long[] seq = store.sequences.get(i);
            if (!store.sequenceCameras.get(i).equalsIgnoreCase(cameraId)) {
                continue;
            }
            if (seq[0] <= time && time <= seq[1]) {
                return time;
            }
            long edge = before ? seq[1] : seq[0];
            if ((before ? edge < time : edge > time) && Math.abs(time - edge) < distance) {
                nearest = edge;
                distance = Math.abs(time - edge);
            }
        }
        return nearest;
    }

    private Reply closeStream(String name, Map<String, String> in) {
        String id = in.containsKey("VideoId") ? in.get("VideoId") : in.get("StreamId");
        Store.Stream st = store.streams.remove(String.valueOf(id).toLowerCase());
        if (st == null) {
            return Reply.error(name, NOT_FOUND, "No stream " + id);
        }
        st.closed = true;
        return new Reply(name);
    }

    private Reply streamControl(String name, Map<String, String> in) {
        String id = in.containsKey("VideoId") ? in.get("VideoId") : in.get("StreamId");
        Store.Stream st = store.streams.get(String.valueOf(id).toLowerCase());
        if (st == null || st.camera == null) {
            return Reply.error(name, NOT_FOUND, "No stream " + id);
        }
        Reply r = new Reply(name);
        List<String> presets = store.presets(st.camera);
        switch (name) {
            case "GetStreamInfo":
                for (int i = 0; i < presets.size(); i++) {
                    r.out("Preset" + (i + 1), presets.get(i));
                }
                break;
            case "ChangeStream":
                st.width = (int) parseDouble(in.get("Width"), st.width);
                st.height = (int) parseDouble(in.get("Height"), st.height);
                st.fps = parseDouble(in.get("Fps"), st.fps);
                break;
            case "SendCameraCommand":
            case "SendClientCommand":
                if ("Time".equals(in.get("Command"))) {
                    st.seek((long) parseDouble(in.get("Parameters"), st.time));
                } else if ("TimeOrBefore".equals(in.get("Command")) || "TimeOrAfter".equals(in.get("Command"))) {
                    st.seek(recordedMoment(st.camera.id, (long) parseDouble(in.get("Parameters"), st.time),
                            "TimeOrBefore".equals(in.get("Command"))));
                } else if ("Speed".equals(in.get("Command"))) {
                    st.speed = parseDouble(in.get("Parameters"), st.speed);
                }
                break;
            case "SendCameraSetting":
                if (!"Yes".equals(st.camera.prop("PTZ"))) {
                    return Reply.error(name, NO_RIGHTS, "Camera has no PTZ");
                }
                st.ptz = in.get("Command");
                break;
            case "SendCameraPreset":
                if (!presets.contains(in.get("Preset"))) {
                    return Reply.error(name, NOT_FOUND, "No preset " + in.get("Preset"));
                }
                st.ptz = "Preset " + in.get("Preset");
                break;
            case "MovePtz":
                if (!"Yes".equals(st.camera.prop("PTZ"))) {
                    return Reply.error(name, NO_RIGHTS, "Camera has no PTZ");
                }
                st.ptz = "move " + in.get("Degrees") + " deg, speed " + in.get("Speed");
                break;
            case "SetPtzPosition":
                st.ptz = "x=" + in.get("X") + " y=" + in.get("Y") + " zoom=" + in.get("Zoom");
                break;
            case "SendPlaybackCommand":
                if (in.get("SeekUnit") != null) {
                    st.seek(st.frameTime() + (long) parseDouble(in.get("SeekUnit"), 0) * 1000L);
                }
                if (in.get("Speed") != null) {
                    st.speed = parseDouble(in.get("Speed"), st.speed);
                }
                if (in.get("Pause") != null) {
                    st.frameTime();
                    st.paused = !"0".equals(in.get("Pause"));
                }
                break;
            case "SetPlaybackSpeed":
                st.frameTime();
                st.speed = parseDouble(in.get("Speed"), st.speed);
                st.paused = st.speed == 0;
                break;
            default:
                break;
        }
        return r;
    }

    private Reply cameraControl(String name, Map<String, String> in) {
        Item c = store.camera(in.get("CameraId"));
        if (c == null || !"Yes".equals(c.prop("PTZ"))) {
            return Reply.error(name, NO_RIGHTS, "Camera has no PTZ");
        }
        String position = in.get("Name") + "=" + in.get("Value");
        for (Store.Stream st : store.streams.values()) {
            if (st.camera == c) {
                st.ptz = position;
            }
        }
        return new Reply(name);
    }

    private Reply requestAudio(String name, Map<String, String> in) {
        String ids = in.containsKey("CameraIds") ? in.get("CameraIds") : in.get("CameraId");
        Item microphone = null;
        for (String id : String.valueOf(ids).split(",")) {
            Item c = store.camera(id.trim());
            if (c != null) {
                for (Item d : c.children) {
                    if ("Microphone".equals(d.type)) {
                        microphone = d;
                    }
                }
            } else if (store.device(id.trim()) != null && "Microphone".equals(store.device(id.trim()).type)) {
                microphone = store.device(id.trim()); // the app names the microphone itself
            }
        }
        if (microphone == null) {
            return Reply.error(name, NO_RIGHTS, "No microphone for " + ids);
        }
        Store.Stream st = new Store.Stream("Audio", microphone, in.getOrDefault("Source", "Live"));
        store.streams.put(st.id, st);
        return new Reply(name).out("VideoId", st.id);
    }

    private Reply requestSpeaker(String name, Map<String, String> in) {
        Item speaker = store.device(in.get("SpeakerId"));
        Store.Stream pushed = store.streams.get(String.valueOf(in.get("SpeakerId")).toLowerCase());
        if (speaker == null && pushed != null && "Push".equals(pushed.kind)) {
            speaker = new Item(pushed.id, "Speaker", "Phone"); // the sound of the video the phone pushes
        }
        if (speaker == null || !"Speaker".equals(speaker.type)) {
            return Reply.error(name, NO_RIGHTS, "No speaker " + in.get("SpeakerId"));
        }
        Store.Stream st = new Store.Stream("Speaker", speaker, "Upload");
        store.streams.put(st.id, st);
        return new Reply(name).out("StreamId", st.id).out("Encoding", in.get("Encoding"))
                .out("SampleRate", in.get("SampleRate"));
    }

    private Reply sequences(String name, Map<String, String> in) {
        String cameraId = in.get("CameraId");
        long from = (long) parseDouble(in.get("StartTime"), Long.MIN_VALUE);
        long to = (long) parseDouble(in.get("EndTime"), Long.MAX_VALUE);
        if (in.get("Time") != null) {
            long t = (long) parseDouble(in.get("Time"), store.startTime);
            long before = (long) parseDouble(in.containsKey("Before") ? in.get("Before") : in.get("BeforeTime"), 0);
            long after = (long) parseDouble(in.get("After"), 0);
            from = t - before * 1000L;
            to = t + after * 1000L;
        }
        if (store.camera(cameraId) == null) {
            return Reply.error(name, NOT_FOUND, "No camera " + cameraId);
        }
        List<long[]> found = new ArrayList<>();
        for (int i = 0; i < store.sequences.size(); i++) {
            long[] seq = store.sequences.get(i);
            if (store.sequenceCameras.get(i).equalsIgnoreCase(cameraId) && seq[1] >= from && seq[0] <= to) {
                found.add(seq);
            }
        }
        found.sort(Comparator.comparingLong(seq -> seq[0]));
        int count = (int) parseDouble(in.get("BeforeCount"), found.size());
        Reply r = new Reply(name);
        r.extra.append("<Sequences>");
        for (long[] seq : found.subList(Math.max(0, found.size() - count), found.size())) {
            r.extra.append("<Sequence StartTime=\"").append(seq[0]).append("\" EndTime=\"").append(seq[1]).append("\"/>");
        }
        r.extra.append("</Sequences>");
        return r;
    }

    private Reply thumbnail(String name, Map<String, String> in) {
        Item c = store.camera(in.get("CameraId"));
        if (c == null) {
            return Reply.error(name, NOT_FOUND, "No camera");
        }
        long t = (long) parseDouble(in.get("Time"), System.currentTimeMillis());
        int w = (int) parseDouble(in.get("Width"), 320);
        int h = (int) parseDouble(in.get("Height"), 240);
        String jpeg = Base64.getEncoder().encodeToString(Media.drawFrame(c.name, t, "Thumbnail", null, w, h));
        Reply r = new Reply(name).out("Thumbnail", jpeg).out("Timestamp", t);
        Xml.element(r.extra, "Thumbnail", jpeg);
        return r;
    }

    // ---- alarms and users ----------------------------------------------------------------------

    private Reply alarmSettings(String name) {
        Reply r = new Reply(name);
        r.items.add(options("States", store.alarmStates));
        r.items.add(options("Priorities", store.alarmPriorities));
        return r;
    }

    private static Item options(String name, List<Map<String, String>> list) {
        Item group = new Item(null, "Group", name);
        for (Map<String, String> o : list) {
            Item option = new Item(null, "Option", o.get("Name"));
            option.props.putAll(o);
            group.add(option);
        }
        return group;
    }

    private Reply alarms(Store.Session s, String name, Map<String, String> in) {
        String alarmId = in.get("AlarmId");
        int count = (int) parseDouble(in.get("Count"), 30);
        long timestamp = (long) parseDouble(in.get("Timestamp"), 0);
        boolean forward = "Yes".equals(in.get("Forward"));
        boolean onlyMine = "Yes".equals(in.get("OnlyMine"));
        List<String> states = list(in.get("States"));
        List<String> priorities = list(in.get("Priorities"));
        List<Item> found = new ArrayList<>();
        for (Item a : store.alarms) {
            if (alarmId != null && !alarmId.isEmpty()) {
                if (a.id.equalsIgnoreCase(alarmId)) {
                    found.add(a);
                }
                continue;
            }
            long t = Long.parseLong(a.prop("Timestamp"));
            if (timestamp > 0 && (forward ? t <= timestamp : t >= timestamp)) {
                continue;
            }
            if (onlyMine && !s.user.get("Username").equalsIgnoreCase(a.prop("AssignedTo"))) {
                continue;
            }
            // the filters name the options left out by Id; an alarm holds the option's Level
            if (states.contains(optionId(store.alarmStates, a.prop("State")))
                    || priorities.contains(optionId(store.alarmPriorities, a.prop("Priority")))) {
                continue;
            }
            found.add(a);
        }
        found.sort((x, y) -> Long.compare(Long.parseLong(y.prop("Timestamp")), Long.parseLong(x.prop("Timestamp"))));
        Reply r = new Reply(name);
        for (Item a : found.subList(0, Math.min(count, found.size()))) {
            Item copy = a.copy();
            copy.prop("StateName", optionName(store.alarmStates, a.prop("State")));
            copy.prop("PriorityName", optionName(store.alarmPriorities, a.prop("Priority")));
            Item related = new Item(null, "Group", "RelatedCameras");
            Item camera = store.cameraEntry(a.prop("CameraId"));
            if (camera != null) {
                related.add(camera);
            }
            copy.add(related);
            r.items.add(copy);
        }
        return r;
    }

    private static String optionName(List<Map<String, String>> options, String level) {
        for (Map<String, String> o : options) {
            if (o.get("Level").equals(level)) {
                return o.get("Name");
            }
        }
        return "";
    }

    /** The Id (lower case) of the option of this level; "" when there is none. */
    private static String optionId(List<Map<String, String>> options, String level) {
        for (Map<String, String> o : options) {
            if (o.get("Level").equals(level)) {
                return o.get("Id").toLowerCase(Locale.ROOT);
            }
        }
        return "";
    }

    private static Map<String, String> option(List<Map<String, String>> options, String id) {
        for (Map<String, String> o : options) {
            if (o.get("Id").equalsIgnoreCase(id)) {
                return o;
            }
        }
        return null;
    }

    /** Changes an alarm: State and Priority name an option by its Id, AssignedTo a user ("" for no one). */
    private Reply updateAlarm(String name, Map<String, String> in) {
        Item a = Store.byId(store.alarms, in.get("AlarmId"));
        if (a == null) {
            return Reply.error(name, NOT_FOUND, "No alarm " + in.get("AlarmId"));
        }
        Map<String, String> state = option(store.alarmStates, in.get("State"));
        Map<String, String> priority = option(store.alarmPriorities, in.get("Priority"));
        String assignee = in.get("AssignedTo");
        Map<String, String> user = assignee == null || assignee.isEmpty() ? null : store.user(assignee);
        if (in.get("State") != null && state == null) {
            return Reply.error(name, NOT_FOUND, "No state " + in.get("State"));
        }
        if (in.get("Priority") != null && priority == null) {
            return Reply.error(name, NOT_FOUND, "No priority " + in.get("Priority"));
        }
        if (assignee != null && !assignee.isEmpty() && user == null) {
            return Reply.error(name, NOT_FOUND, "No user " + assignee);
        }
        if (state != null) {
            a.prop("State", state.get("Level"));
        }
        if (priority != null) {
            a.prop("Priority", priority.get("Level"));
        }
        if (assignee != null) {
            a.prop("AssignedTo", user != null ? user.get("Username") : "");
        }
        return new Reply(name);
    }

    private Reply acknowledge(String name, Map<String, String> in) {
        Item a = Store.byId(store.alarms, in.get("AlarmId"));
        if (a == null) {
            return Reply.error(name, NOT_FOUND, "No alarm " + in.get("AlarmId"));
        }
        a.prop("State", store.acknowledgeState);
        return new Reply(name);
    }

    /** The users an alarm can be assigned to: Filter is the alarm's source, which every user here may see. */
    private Reply usernames(String name, Map<String, String> in) {
        Reply r = new Reply(name);
        for (Map<String, String> u : store.users) {
            r.items.add(new Item(null, "Username", u.get("Username")).prop("Username", u.get("Username")));
        }
        return r;
    }

    // ---- access control ------------------------------------------------------------------------

    private int systemsCount() {
        int n = 0;
        for (Item i : store.access) {
            n += "AccessControlSystem".equals(i.type) ? 1 : 0;
        }
        return n;
    }

    /** The events filter's choices: the event categories. */
    private Reply accessSystems(String name) {
        Reply r = new Reply(name);
        for (Item i : store.access) {
            if ("AccessControlEventCategory".equals(i.type)) {
                r.items.add(i.copy());
            }
        }
        return r;
    }

    /** An event or door as sent: camera references filled in, credential holder attached. */
    private Item accessEntry(Item i) {
        Item copy = expand(i);
        String holder = i.prop("CredentialHolderId");
        if (holder != null && store.accessItem(holder) != null) {
            Item group = new Item(null, "Group", "AccessControlCredentialHolders");
            group.add(store.accessItem(holder).copy());
            copy.add(group);
        }
        if ("AccessControlEvent".equals(i.type) && copy.childNamed("RelatedCameras") == null) {
            Item door = store.accessItem(i.prop("SourceId"));
            Item doorCameras = door == null ? null : door.childNamed("RelatedCameras");
            copy.add(doorCameras != null ? expand(doorCameras) : new Item(null, "Group", "RelatedCameras"));
        }
        return copy;
    }

    private Reply accessEvents(String name, Map<String, String> in) {
        List<Item> found = new ArrayList<>();
        List<String> systems = list(in.get("SystemIds"));
        long before = (long) parseDouble(in.get("Timestamp"), 0);
        for (Item i : store.access) {
            if (!"AccessControlEvent".equals(i.type)) {
                continue;
            }
            if ("GetAccessEvent".equals(name)) {
                if (i.id.equalsIgnoreCase(in.get("EventId"))) {
                    found.add(i);
                }
                continue;
            }
            // the filter names the categories left out; the latest events are the requests not yet answered
            if (systems.contains(String.valueOf(i.prop("AccessControlEventCategoryId")).toLowerCase())
                    || ("GetLatestAccessEvents".equals(name) && (i.prop("Request") == null || i.prop("Answer") != null))
                    || (before > 0 && Long.parseLong(i.prop("Timestamp")) > before)) {
                continue;
            }
            found.add(i);
        }
        found.sort((x, y) -> Long.compare(Long.parseLong(y.prop("Timestamp")), Long.parseLong(x.prop("Timestamp"))));
        int offset = (int) parseDouble(in.get("Offset"), 0);
        int count = (int) parseDouble(in.get("Count"), 10);
        Reply r = new Reply(name).out("AccessControlEventsCount", found.size())
                .out("AccessControlSystemsCount", systemsCount());
        for (int k = offset; k < found.size() && k < offset + count; k++) {
            r.items.add(accessEntry(found.get(k)));
        }
        return r;
    }

    private Reply doors(String name, Map<String, String> in) {
        Reply r = new Reply(name).out("AccessControlSystemsCount", systemsCount());
        for (Item i : store.access) {
            if ("AccessControlDoor".equals(i.type)
                    && (!"GetAccessDoor".equals(name) || i.id.equalsIgnoreCase(in.get("DoorId")))) {
                r.items.add(accessEntry(i));
            }
        }
        return r;
    }

    private Reply doorState(String name, Map<String, String> in) {
        Item door = store.accessItem(in.get("DoorId"));
        if (door == null || !"AccessControlDoor".equals(door.type)) {
            return Reply.error(name, NOT_FOUND, "No door " + in.get("DoorId"));
        }
        Item state = new Item(door.id, "AccessControlDoorStates", door.name);
        state.prop("AccessControlDoorStatesReceivedTime", door.props.getOrDefault("DoorStateTime", Long.toString(store.startTime)));
        Item names = new Item(null, "Group", "AccessControlDoorStateNames");
        for (String s : door.prop("DoorState").split(",")) {
            names.add(new Item(null, "AccessControlDoorState", s.trim()));
        }
        state.add(names);
        Reply r = new Reply(name);
        r.items.add(state);
        return r;
    }

    /** Runs a door command: an event's command (GetDeviceProfile) or a door's own (GetDeviceDetails). */
    private Reply doorCommand(String name, Map<String, String> in) {
        boolean fromEvent = "GetDeviceProfile".equals(name);
        String doorId = in.get(fromEvent ? "AccessControlTriggerSourceObjectId" : "AccessControlOperationalInstanceId");
        String kind = in.get(fromEvent ? "AccessControlKindId" : "AccessControlCommandTypeId");
        Item owner = store.accessItem(fromEvent ? in.get("EventId") : doorId);
        Item door = store.accessItem(doorId);
        Item commands = owner == null ? null : owner.childNamed("AccessControlCommands");
        if (door == null || commands == null) {
            return Reply.error(name, NOT_FOUND, "No door command");
        }
        if (owner.prop("Answer") != null) {
            return Reply.error(name, NOT_FOUND, "Request already answered: " + owner.prop("Answer"));
        }
        for (Item c : commands.children) {
            String k = c.prop(fromEvent ? "AccessControlKindId" : "AccessControlCommandTypeId");
            if (k != null && k.equals(kind)) {
                if (owner.prop("Request") != null) {
                    owner.prop("Answer", kind);
                }
                door.prop("DoorState", c.prop("DoorState"));
                door.prop("DoorStateTime", Long.toString(System.currentTimeMillis()));
                return new Reply(name);
            }
        }
        return Reply.error(name, NOT_FOUND, "No command " + kind);
    }

    // ---- bookmarks -----------------------------------------------------------------------------

    private Reply createBookmark(Store.Session s, String name, Map<String, String> in) {
        Item camera = store.camera(in.get("CameraId"));
        Store.Stream pushed = store.streams.get(String.valueOf(in.get("DeviceId")).toLowerCase());
        if (camera == null && pushed != null && "Push".equals(pushed.kind)) {
            camera = new Item(pushed.id, "Camera", "Phone"); // a quick bookmark on the video the phone pushes
        }
        if (camera == null) {
            return Reply.error(name, NOT_FOUND, "No camera " + in.get("CameraId"));
        }
        Item b = new Item(UUID.randomUUID().toString(), "Bookmark", in.getOrDefault("Name", ""));
        long time = (long) parseDouble(in.get("Time"), System.currentTimeMillis());
        // without start and end times the camera's default window applies (in seconds)
        long start = (long) parseDouble(in.get("StartTime"), time - 1000 * parseDouble(camera.prop("BookmarkBeforeTime"), 0));
        long end = (long) parseDouble(in.get("EndTime"), time + 1000 * parseDouble(camera.prop("BookmarkAfterTime"), 0));
        b.prop("CameraId", camera.id).prop("Time", Long.toString(time))
                .prop("BeforeTime", Long.toString(time - start)).prop("AfterTime", Long.toString(end - time))
                .prop("Reference", in.getOrDefault("Reference", "")).prop("Description", in.getOrDefault("Description", ""))
                .prop("Username", in.getOrDefault("Username", s.user.get("Username")));
        store.bookmarks.add(b);
        return new Reply(name).out("BookmarkId", b.id);
    }

    private Reply updateBookmark(String name, Map<String, String> in) {
        Item b = Store.byId(store.bookmarks, in.get("BookmarkId"));
        if (b == null) {
            return Reply.error(name, NOT_FOUND, "No bookmark " + in.get("BookmarkId"));
        }
        if (in.get("Name") != null) {
            b.name = in.get("Name");
        }
        for (String key : new String[] { "CameraId", "Description", "Time", "Reference" }) {
            b.prop(key, in.get(key));
        }
        long time = Long.parseLong(b.prop("Time"));
        if (in.get("StartTime") != null) {
            b.prop("BeforeTime", Long.toString(time - (long) parseDouble(in.get("StartTime"), time)));
        }
        if (in.get("EndTime") != null) {
            b.prop("AfterTime", Long.toString((long) parseDouble(in.get("EndTime"), time) - time));
        }
        return new Reply(name).out("BookmarkId", b.id);
    }

    private Reply deleteBookmark(String name, Map<String, String> in) {
        Item b = Store.byId(store.bookmarks, in.get("BookmarkId"));
        if (b == null) {
            return Reply.error(name, NOT_FOUND, "No bookmark " + in.get("BookmarkId"));
        }
        store.bookmarks.remove(b);
        return new Reply(name).out("BookmarkId", b.id);
    }

    /** A camera's default bookmark window in seconds. */
    private Reply bookmarkWindow(String name, Map<String, String> in) {
        Item camera = store.camera(in.get("CameraId"));
        if (camera == null) {
            return Reply.error(name, NOT_FOUND, "No camera " + in.get("CameraId"));
        }
        return new Reply(name).out("BeforeTime", camera.prop("BookmarkBeforeTime"))
                .out("AfterTime", camera.prop("BookmarkAfterTime")).out("Reference", "");
    }

    private Reply bookmarks(Store.Session s, String name, Map<String, String> in) {
        List<String> cameras = list(in.get("CameraIds"));
        long start = (long) parseDouble(in.get("StartTime"), Long.MIN_VALUE);
        long end = (long) parseDouble(in.get("EndTime"), Long.MAX_VALUE);
        String keyword = in.get("Keyword") == null ? "" : in.get("Keyword").trim().toLowerCase(Locale.ROOT);
        List<String> filter = list(in.get("Cameras"));
        boolean mine = "No".equals(in.get("AllUsers"));
        List<Item> found = new ArrayList<>();
        for (Item b : store.bookmarks) {
            long t = Long.parseLong(b.prop("Time"));
            String text = (b.name + " " + b.prop("Description") + " " + b.prop("Reference")).toLowerCase(Locale.ROOT);
            // CameraIds holds camera ids, or the id of a bookmark itself
            if ((!filter.isEmpty() && !filter.contains(b.prop("CameraId").toLowerCase()))
                    || (!cameras.isEmpty() && !cameras.contains(b.prop("CameraId").toLowerCase())
                            && !cameras.contains(b.id.toLowerCase()))
                    || t < Math.min(start, end) || t > Math.max(start, end) || !text.contains(keyword)
                    || (mine && !s.user.get("Username").equals(b.prop("Username")))) {
                continue;
            }
            found.add(b);
        }
        found.sort((x, y) -> Long.compare(Long.parseLong(y.prop("Time")), Long.parseLong(x.prop("Time"))));
        int count = (int) parseDouble(in.get("Count"), found.size());
        Reply r = new Reply(name);
        for (Item b : found.subList(0, Math.min(count, found.size()))) {
            Item copy = b.copy();
            long t = Long.parseLong(b.prop("Time"));
            copy.prop("StartTime", Long.toString(t - Long.parseLong(b.prop("BeforeTime"))));
            copy.prop("EndTime", Long.toString(t + Long.parseLong(b.prop("AfterTime"))));
            Item camera = store.cameraEntry(b.prop("CameraId"));
            copy.add(camera != null ? camera : new Item(b.prop("CameraId"), "Camera", ""));
            r.items.add(copy);
        }
        return r;
    }

    // ---- investigations, exports, uploads ------------------------------------------------------

    /** The list query ids: all investigations the user may see, and the user's own. */
    private static final String ALL_INVESTIGATIONS = "00000000-0000-0000-0000-000000000000";
    private static final String MY_INVESTIGATIONS = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";

    private Reply investigations(Store.Session s, String name, Map<String, String> in) {
        String id = in.get("InvestigationId");
        boolean mine = MY_INVESTIGATIONS.equalsIgnoreCase(id);
        if (mine || ALL_INVESTIGATIONS.equals(id)) {
            id = null;
        }
        Reply r = new Reply(name);
        for (Item inv : store.investigations) {
            if (id != null && !id.isEmpty() && !inv.id.equalsIgnoreCase(id)
                    || mine && !String.valueOf(s.user.get("Username")).equalsIgnoreCase(inv.prop("CreatedBy"))) {
                continue;
            }
            advance(inv);
            Item copy = new Item(inv.id, "Investigation", inv.name);
            copy.props.putAll(inv.props);
            for (Item x : inv.children) {
                copy.prop(x.prop("Type") + "ExportId", x.id);
                // its files, with the download path
                copy.add(new Item(x.id, "Export", x.name).prop("FileName", x.prop("FileName"))
                        .prop("Size", x.prop("Size")).prop("Link", "exports/" + x.id + "/" + x.prop("FileName")));
            }
            Item camera = store.cameraEntry(inv.prop("CameraId"));
            if (camera != null) {
                copy.add(camera);
            }
            r.items.add(copy);
        }
        if (id != null && !id.isEmpty() && r.items.isEmpty()) {
            return Reply.error(name, -104, "No investigation " + id);
        }
        return r;
    }

    private Reply exports(String name, Map<String, String> in) {
        String id = in.get("InvestigationId");
        Reply r = new Reply(name);
        r.extra.append("<Exports>");
        for (Item inv : store.investigations) {
            // InvestigationId names an investigation, or one export of it
            boolean oneExport = id != null && !id.isEmpty() && !inv.id.equalsIgnoreCase(id);
            if (oneExport && Store.byId(inv.children, id) == null) {
                continue;
            }
            advance(inv);
            Item camera = store.camera(inv.prop("CameraId"));
            for (Item x : inv.children) {
                if (oneExport && !x.id.equalsIgnoreCase(id)) {
                    continue;
                }
                StringBuilder sb = r.extra;
                sb.append("<Export");
                Xml.attr(sb, "ExportId", x.id);
                Xml.attr(sb, "Name", inv.name + " (" + x.prop("Type") + ")");
                String cameraId = camera != null ? camera.id : inv.prop("CameraId");
                // an export without a camera (an imported one) has no CameraId
                Xml.attr(sb, "CameraId", cameraId == null || cameraId.isEmpty() ? null : cameraId);
                Xml.attr(sb, "CameraName", camera != null ? camera.name : "");
                Xml.attr(sb, "Type", x.prop("Type"));
                Xml.attr(sb, "Size", x.prop("Size"));
                Xml.attr(sb, "User", inv.prop("CreatedBy"));
                Xml.attr(sb, "ThumbLink", "exports/" + x.id + "/thumbnail.jpg");
                Xml.attr(sb, "Link", "exports/" + x.id + "/" + x.prop("FileName"));
                Xml.attr(sb, "StartTime", inv.prop("StartTime"));
                Xml.attr(sb, "EndTime", inv.prop("EndTime"));
                Xml.attr(sb, "QueuedTime", inv.prop("CreatedAt"));
                Xml.attr(sb, "CompletedTime", inv.prop("ModifiedAt"));
                Xml.attr(sb, "State", inv.prop("StatusProgress"));
                sb.append("/>");
            }
        }
        r.extra.append("</Exports>");
        return r;
    }

    /**
     * Creates an investigation of a camera from StartTime to EndTime (ms), with one export of each new-export
     * type of the data; polls then move it on (see advance). The reply's ItemId names it.
     */
    private Reply createInvestigation(Store.Session s, String name, Map<String, String> in) {
        if (!"Yes".equals(store.userProperties.get("Investigations"))) {
            return Reply.error(name, NO_RIGHTS, "No rights to create investigations");
        }
        Item camera = store.camera(in.get("CameraId"));
        if (camera == null) {
            return Reply.error(name, NO_RIGHTS, "No rights for camera " + in.get("CameraId"));
        }
        String title = in.get("Name");
        if (title == null || title.trim().isEmpty()) {
            return Reply.error(name, -11, "Invalid investigation name");
        }
        for (Item inv : store.investigations) {
            if (inv.name.equalsIgnoreCase(title)) {
                return Reply.error(name, -109, "Investigation name already used");
            }
        }
        long start = (long) parseDouble(in.get("StartTime"), -1);
        long end = (long) parseDouble(in.get("EndTime"), -1);
        if (start < 0 || end <= start) {
            return Reply.error(name, -10, "Invalid time range");
        }
        long now = System.currentTimeMillis();
        Item inv = new Item(UUID.randomUUID().toString(), "Investigation", title);
        inv.prop("CreatedBy", s.user.get("Username")).prop("CameraId", camera.id).prop("StartTime", Long.toString(start))
                .prop("EndTime", Long.toString(end)).prop("CreatedAt", Long.toString(now))
                .prop("ModifiedAt", Long.toString(now)).prop("State", "InProgress").prop("Status", "InProgress")
                .prop("StatusProgress", "0");
        for (Map<String, String> type : store.newExports) {
            String file = title.replace('/', '-').replace('\\', '-') + "." + type.get("Extension");
            Item export = new Item(UUID.randomUUID().toString(), "Export", file);
            export.prop("Type", type.get("Type")).prop("FileName", file).prop("Size", "0")
                    .prop("BytesPerSecond", type.get("BytesPerSecond"));
            inv.add(export);
        }
        store.investigations.add(inv);
        return new Reply(name).out("ItemId", inv.id);
    }

    /**
     * One poll of an investigation in progress: its exports grow by the data's progress step, up to
     * StatusProgress 101 (done); without recordings of its camera in its time range it fails with -104.
     */
    private void advance(Item inv) {
        int progress = Integer.parseInt(inv.prop("StatusProgress"));
        if (!"InProgress".equals(inv.prop("State")) || progress < 0 || progress > 100) {
            return;
        }
        long recorded = recorded(inv.prop("CameraId"), Long.parseLong(inv.prop("StartTime")),
                Long.parseLong(inv.prop("EndTime")));
        inv.prop("ModifiedAt", Long.toString(System.currentTimeMillis()));
        if (recorded == 0) {
            inv.prop("State", "Failed").prop("Status", "Failed").prop("StatusProgress", "-104");
            return;
        }
        progress = progress == 100 ? 101 : Math.min(100, progress + store.progressStep);
        for (Item x : inv.children) {
            long full = Long.parseLong(x.prop("BytesPerSecond")) * recorded / 1000;
            x.prop("Size", Long.toString(full * Math.min(progress, 100) / 100));
        }
        inv.prop("StatusProgress", Integer.toString(progress));
        if (progress == 101) {
            inv.prop("State", "Completed").prop("Status", "Completed");
        }
    }

    /** How many ms the camera recorded between start and end. */
    private long recorded(String cameraId, long start, long end) {
        long total = 0;
        for (int i = 0; i < store.sequences.size(); i++) {
            long[] seq = store.sequences.get(i);
            if (store.sequenceCameras.get(i).equalsIgnoreCase(cameraId)) {
                total += Math.max(0, Math.min(end, seq[1]) - Math.max(start, seq[0]));
            }
        }
        return total;
    }

    private Reply deleteInvestigation(String name, Map<String, String> in) {
        String id = in.get("InvestigationId");
        Item inv = Store.byId(store.investigations, id);
        if (inv != null) {
            store.investigations.remove(inv);
            return new Reply(name);
        }
        for (Item i : store.investigations) {
            Item x = Store.byId(i.children, id);
            if (x != null) {
                i.children.remove(x);
                store.uploads.remove(x.id);
                return new Reply(name);
            }
        }
        return Reply.error(name, -104, "No investigation " + id);
    }

    private Reply deleteExport(String name, Map<String, String> in) {
        Item inv = Store.byId(store.investigations, in.get("InvestigationId"));
        if (inv == null) {
            return Reply.error(name, -104, "No investigation " + in.get("InvestigationId"));
        }
        String type = String.valueOf(in.get("ExportType")).replace("ExportId", "");
        for (Item x : inv.children) {
            if (type.equalsIgnoreCase(x.prop("Type"))) {
                inv.children.remove(x);
                return new Reply(name);
            }
        }
        return Reply.error(name, -105, "No " + type + " export");
    }

    private Reply footageStream(Store.Session s, String name, Map<String, String> in) {
        String file = String.valueOf(in.get("FileName"));
        long size = (long) parseDouble(in.get("FileSize"), -1);
        if (size > MAX_UPLOAD) {
            return Reply.error(name, FILE_TOO_LARGE, "File too large");
        }
        String ext = file.contains(".") ? file.substring(file.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        boolean allowed = false;
        for (String t : UPLOAD_TYPES) {
            allowed |= t.equals(ext);
        }
        if (!allowed) {
            return Reply.error(name, FILE_TYPE_NOT_ALLOWED, "File type not allowed");
        }
        long now = System.currentTimeMillis();
        Item inv = new Item(UUID.randomUUID().toString(), "Investigation", in.getOrDefault("FootageName", file));
        inv.prop("CreatedBy", s.user.get("Username")).prop("CameraId", "").prop("StartTime", Long.toString(now))
                .prop("EndTime", Long.toString(now)).prop("CreatedAt", Long.toString(now))
                .prop("ModifiedAt", Long.toString(now)).prop("State", "New").prop("Status", "Uploading")
                .prop("StatusProgress", "0");
        Item export = new Item(UUID.randomUUID().toString(), "Export", file);
        export.prop("Type", "Db").prop("FileName", file).prop("Size", "0").prop("Expected", Long.toString(size));
        inv.add(export);
        store.investigations.add(inv);
        store.uploads.put(export.id, new ByteArrayOutputStream());
        Store.Stream st = new Store.Stream("Upload", export, "Upload");
        store.streams.put(st.id, st);
        return new Reply(name).out("ExportId", export.id).out("Protocol", "http").out("Address", "127.0.0.1")
                .out("Port", port.getAsInt()).out("StreamId", st.id).out("VideoId", UUID.randomUUID().toString());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static double parseDouble(String v, double fallback) {
        try {
            return v == null || v.isEmpty() ? fallback : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A comma-separated list, lower-cased; empty for null or "". */
    private static List<String> list(String v) {
        List<String> l = new ArrayList<>();
        if (v != null) {
            for (String p : v.split(",")) {
                if (!p.trim().isEmpty()) {
                    l.add(p.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return l;
    }
}
