/*
 * Sends named requests to the management server and hands each reply to the caller's callbacks
 * before the method returns. Every public method builds a Command with request or withParams and
 * passes it to send, which runs one exchange under the channel's lock, may reconnect and repeat
 * once on an unknown connection id, keeps a reply-less request for retry and skips the callbacks
 * after a cancel. Connect must succeed first for credentials to go encrypted. A successful login
 * in background mode starts a daemon thread that polls LiveMessage through the same lock for the
 * notification listener; cancel and close stop it.
 */
package core;

import com.velvoza.mobile.MainApplication;

import app.comm.Command;
import app.comm.ServerConnection;
import app.model.CameraModels;
import app.model.RelatedCamera;
import callbacks.ErrorCallback;
import callbacks.NotificationCallback;
import callbacks.RefreshListener;
import callbacks.ResultCallback;
import common.ExportResult;
import crypto.CommandCipher;
import logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client of the management server's command channel. Each request goes out in the
 * Communication envelope that ServerConnection builds, on a channel of its own to
 * /&lt;alias&gt;/Communication, and its reply is handed back as CameraModels: to the result callback,
 * or to the error callback when the result is "Error" or no reply arrived (then with null). Every
 * request calls back before it returns; either callback may be null.
 */
public class ExportObserver {

    private static final String TAG = ExportObserver.class.getSimpleName();

    /** Server error code for a connection id the server does not know (any more). */
    private static final int WRONG_CONNECTION_ID = 12;
    /** How often, in ms, the server's notifications are fetched while in background mode. */
    private static final long NOTIFICATION_INTERVAL = 5000L;

    /**
     * This client's key pair for the key exchange of Connect. ConnectionRacer hands the same
     * cipher to the ServerConnection it opens beside this client.
     */
    public final CommandCipher cipher;

    /**
     * The result callback of the latest request. Setting it to null drops the reply of a request
     * still in progress (a screen closing before its reply arrives).
     */
    public volatile ResultCallback callback;

    /**
     * Used only to name the server in the reconnect log line.
     */
    private final URL serverUrl;
    /**
     * Also the lock object: exchange synchronizes on it, so requests from callers and the polls of
     * the notification thread go out one at a time.
     */
    private final ServerConnection channel;
    /**
     * Read by the notification thread on each poll; volatile makes a setListener from another
     * thread visible there.
     */
    private volatile NotificationCallback listener;
    private volatile boolean autoReconnect;
    private volatile boolean background;
    /**
     * Set by cancel and close and cleared only by connect; while set, send skips the exchange and
     * the polling loop ends.
     */
    private volatile boolean closed;
    /**
     * True after an OK login, token login or second-step PIN, false after close;
     * startNotifications needs it together with background.
     */
    private volatile boolean loggedIn;
    /** The server's public value from the Connect reply; credentials are sent encrypted once set. */
    private volatile String serverKey;
    /** The last login request, sent again after a reconnect. */
    private volatile Command lastLogin;
    /** Counts cancels: a reply to a request started before the latest cancel is dropped. */
    private volatile int generation;
    /** The last request that got no reply, for retry. */
    private volatile PendingRequest failed;
    /**
     * Listeners whose retry is running; cancelRequests and unregister remove them so that retry
     * skips their onComplete. Guarded by its own monitor, and being a set it holds a listener
     * added twice only once.
     */
    private final Set<RefreshListener> waiting = new LinkedHashSet<>();
    /** HTTP headers of the latest reply. */
    private Map<String, String> lastHeaders = new HashMap<>();
    /**
     * Guarded by this object's monitor through the synchronized start and stop methods; non-null
     * while a polling thread is meant to run.
     */
    private Thread notificationThread;

    /**
     * Everything send needs to repeat a request unchanged; kept in failed until retry or
     * cancelRequests takes it.
     */
    private static final class PendingRequest {
        final Command command;
        final boolean encrypt;
        final ResultCallback onResult;
        final ErrorCallback onError;

        PendingRequest(Command command, boolean encrypt, ResultCallback onResult, ErrorCallback onError) {
            this.command = command;
            this.encrypt = encrypt;
            this.onResult = onResult;
            this.onError = onError;
        }
    }

    /**
     * @param app the application
     * @param serverUrl the server address (scheme, host and port)
     * @param alias the communication alias: requests go to /&lt;alias&gt;/Communication
     * @param listener receives the notifications the server sends during the session
     * @param autoReconnect whether a request the server refuses for an unknown connection id makes
     *                      the client connect and log in again, then repeat it
     */
    public ExportObserver(MainApplication app, URL serverUrl, String alias, NotificationCallback listener,
            boolean autoReconnect) {
        this.serverUrl = serverUrl;
        this.listener = listener;
        this.autoReconnect = autoReconnect;
        // The key pair is made before the channel because the channel is given this same cipher.
        this.cipher = new CommandCipher(2048);
        this.channel = new ServerConnection(app, serverUrl, null, "/" + alias + "/Communication", cipher);
    }

    // ---- sending -------------------------------------------------------------------------------

    /** Builds a request from name/value pairs; a null value leaves its parameter out. */
    private static Command request(String name, String... params) {
        // Parameters come as name/value pairs; the loop stops before a trailing name without a
        // value. Example: request("X", "A", "1", "B", null, "C") adds only A=1, since B's value is
        // null and C has no partner.
        Command cmd = new Command("Request", name);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                cmd.addInputParam(params[i], params[i + 1]);
            }
        }
        return cmd;
    }

    /**
     * Appends the map's entries after the fixed parameters in the map's iteration order; an entry
     * with a null key or null value is skipped, and a null map adds nothing.
     */
    private static Command withParams(Command cmd, Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    cmd.addInputParam(e.getKey(), e.getValue());
                }
            }
        }
        return cmd;
    }

    /**
     * Null stays null so that request leaves the parameter out; primitive booleans passed here are
     * boxed and never null, so they always become Yes or No.
     */
    private static String yesNo(Boolean b) {
        return b == null ? null : (b ? "Yes" : "No");
    }

    /**
     * Null stays null and is then omitted; everything else goes through String.valueOf, so an int
     * 45 becomes "45", a double 1.5 becomes "1.5" and a double 2 becomes "2.0".
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Shorthand for requests that carry no credentials.
     */
    private CameraModels send(Command cmd, ResultCallback onResult, ErrorCallback onError) {
        return send(cmd, false, onResult, onError);
    }

    /**
     * Sends the request, turns the reply into CameraModels and calls back before returning.
     * Credentials (encrypt) go as an EncryptedCommand once the key exchange has taken place.
     */
    private CameraModels send(Command cmd, boolean encrypt, ResultCallback onResult, ErrorCallback onError) {
        // Read before anything else: a cancel that bumps generation while the exchange runs makes
        // started differ afterwards, and then both callbacks are skipped.
        final int started = generation;
        if (onResult != null) {
            // Only a non-null onResult replaces callback, so a request without one does not clear
            // the previous request's callback.
            callback = onResult;
        }
        CameraModels result = null;
        // After cancel or close no exchange happens and result stays null, so the request ends in
        // onError(null) until connect clears closed.
        if (!closed) {
            Command reply = exchange(cmd, encrypt);
            // Repeats at most once: on error code WRONG_CONNECTION_ID, with autoReconnect on and
            // for any request but Connect itself, a successful reconnect lets the same command go
            // out again. If reconnect fails, the first error reply is kept and reaches onError.
            if (reply != null && reply.getErrorCode() == WRONG_CONNECTION_ID && autoReconnect
                    && !"Connect".equals(cmd.getName()) && reconnect()) {
                reply = exchange(cmd, encrypt);
            }
            if (reply == null) {
                // Only a missing reply is recorded, not an error reply; a later missing reply
                // overwrites an earlier one, so only the latest can be retried.
                failed = new PendingRequest(cmd, encrypt, onResult, onError);
                Logger.warn(TAG, "No reply to " + cmd.getName());
            } else {
                result = toResult(reply);
            }
        }
        // A cancel since the start, or callback set to null while this request ran, drops both
        // callbacks; the result is still returned, so the login methods still record a success.
        if (started != generation || (onResult != null && callback == null)) {
            // cancelled while in progress
            return result;
        }
        // A Result of Error, in any letter case, goes to onError like a missing reply: Result
        // "error" calls onError(result), while Result "OK" calls onResult(result).
        if (result != null && !"Error".equalsIgnoreCase(result.getResult())) {
            if (onResult != null) {
                onResult.onResult(result);
            }
        } else if (onError != null) {
            onError.onError(result);
        }
        return result;
    }

    /** One exchange on the channel; the reply's HTTP headers are read under the same lock. */
    private Command exchange(Command cmd, boolean encrypt) {
        synchronized (channel) {
            Command reply = channel.sendCommand(cmd, encrypt && serverKey != null);
            if (reply != null) {
                // Only an OK Connect reply updates the channel and serverKey, so a failed Connect
                // keeps the previous key.
                if ("Connect".equals(cmd.getName()) && "OK".equalsIgnoreCase(reply.getResult())) {
                    // keeps the connection id and the server's public value for the requests after it
                    channel.checkResponse(reply, null, null);
                    serverKey = reply.getOutputParams().get("PublicKey");
                }
                // Replaced only when a reply arrived; after a missing reply the previous headers
                // stay.
                lastHeaders = channel.getResponseHeaders();
            }
            return reply;
        }
    }

    private CameraModels toResult(Command reply) {
        // Combines the reply with whatever headers lastHeaders holds when this runs.
        return CameraModels.from(reply, lastHeaders);
    }

    /** Connects again and repeats the last login; true when both succeeded. */
    private boolean reconnect() {
        // Runs inside send, so its exchanges take the channel lock like any other; the Connect
        // reply refreshes serverKey before the stored login goes out encrypted.
        Logger.info(TAG, "Reconnecting to " + serverUrl);
        Command connect = connectRequest();
        Command reply = exchange(connect, false);
        if (reply == null || !"OK".equalsIgnoreCase(reply.getResult())) {
            return false;
        }
        Command login = lastLogin;
        // Without a stored login, since none has succeeded yet, a successful Connect alone counts
        // as success.
        if (login == null) {
            return true;
        }
        Command loginReply = exchange(login, true);
        return loginReply != null && "OK".equalsIgnoreCase(loginReply.getResult());
    }

    private Command connectRequest() {
        // Each Connect carries this client's public value from the cipher made in the constructor.
        return request("Connect", "PublicKey", cipher.getPublicKey());
    }

    // ---- session -------------------------------------------------------------------------------

    /**
     * Opens the session: sends this client's public value, and keeps the connection id and the
     * server's public value that the reply carries.
     */
    public void connect(ResultCallback onResult, ErrorCallback onError) {
        // Clearing closed first lets a connect after cancel or close send again.
        closed = false;
        send(connectRequest(), onResult, onError);
    }

    /**
     * Checks the reply to Connect: null when the session can go on, otherwise the error.
     */
    public ExportResult validateLogin(CameraModels response) {
        if (response == null) {
            return new ExportResult(1, "The server did not answer.");
        }
        if ("Error".equalsIgnoreCase(response.getResult())) {
            // Errors 1010 to 1014 all become code 12 and 25 becomes 13, both without a message;
            // any other error becomes code 1 quoting the server, e.g. ErrorString Busy with
            // ErrorCode 7 gives "Server responded with: Busy(7).".
            switch (response.getErrorCode()) {
                case 1010:
                case 1011:
                case 1012:
                case 1013:
                case 1014:
                    return new ExportResult(12);
                case 25:
                    return new ExportResult(13);
                default:
                    return new ExportResult(1, "Server responded with: " + response.getErrorString() + "("
                            + response.getErrorCode() + ").");
            }
        }
        // A reply that is not Error still needs a non-empty ConnectionId; only then is null
        // returned.
        String connectionId = response.getOutputParams().get("ConnectionId");
        if (connectionId == null || connectionId.isEmpty()) {
            return new ExportResult(1, "The server gave no connection id.");
        }
        return null;
    }

    public void login(String username, String password, String userId, ResultCallback onResult,
            ErrorCallback onError) {
        // Sent with encrypt true; on an OK result the command becomes lastLogin so reconnect can
        // repeat it. A null username, password or userId leaves that parameter out.
        Command cmd = request("Login", "Username", username, "Password", password, "UserId", userId);
        loggedIn(send(cmd, true, onResult, onError), cmd);
    }

    public void loginWithToken(String accessToken, String refreshToken, String tokenType, String provider,
            ResultCallback onResult, ErrorCallback onError) {
        Command cmd = request("LoginWithToken", "AccessToken", accessToken, "RefreshToken", refreshToken,
                "TokenType", tokenType, "Provider", provider);
        // Kept for reconnect in the same way as login, replacing any earlier stored login.
        loggedIn(send(cmd, true, onResult, onError), cmd);
    }

    /** Asks the server to send the second-step PIN to the user (after a login answered with 34). */
    public void requestSecondStepPin(ResultCallback onResult, ErrorCallback onError) {
        send(request("RequestSecondStepPin"), onResult, onError);
    }

    /** Sends the second-step PIN; a good one completes the login. */
    public void verifySecondStepPin(String pin, ResultCallback onResult, ErrorCallback onError) {
        // Passes null as the login, so lastLogin keeps the request that led to the PIN step; an OK
        // reply still marks the session logged in and may start polling.
        loggedIn(send(request("VerifySecondStepPin", "Pin", pin), true, onResult, onError), null);
    }

    private void loggedIn(CameraModels result, Command login) {
        // Runs even when send dropped the callbacks, because it uses the returned result. Only an
        // OK Result counts; anything else leaves loggedIn and lastLogin as they were.
        if (result != null && "OK".equalsIgnoreCase(result.getResult())) {
            loggedIn = true;
            if (login != null) {
                lastLogin = login;
            }
            startNotifications();
        }
    }

    public void getUserProperties(String sessionId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetUserProperties", "SessionId", sessionId), onResult, onError);
    }

    public void checkAlive(ResultCallback onResult, ErrorCallback onError) {
        send(request("CheckAlive"), onResult, onError);
    }

    public void getServerStatus(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetServerStatus"), onResult, onError);
    }

    /** Deletes one export (by type) of an investigation. */
    public void deleteExport(String investigationId, String exportType, ResultCallback onResult,
            ErrorCallback onError) {
        send(request("ChangeCredentials", "InvestigationId", investigationId, "ExportType", exportType),
                onResult, onError);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /** In background mode the server's notifications are fetched while logged in. */
    public void setBackground(boolean background) {
        // Turning it on starts polling at once when already logged in and not closed; otherwise
        // polling starts with the next successful login.
        this.background = background;
        if (background) {
            startNotifications();
        }
    }

    /** Replaces the receiver of the server's notifications; null stops their delivery. */
    public void setListener(NotificationCallback listener) {
        this.listener = listener;
    }

    /** Stops this client: requests in progress are dropped, no more are sent. */
    public void cancel() {
        // Setting closed stops later exchanges and the polling loop; the increment makes every
        // send still waiting on a reply skip its callbacks.
        closed = true;
        generation++;
        stopNotifications();
    }

    /** Ends this client's use of the session (the ServerConnection beside it disconnects). */
    public void close() {
        cancel();
        // With loggedIn cleared, polling restarts only after a new successful login, even if
        // connect is called again.
        loggedIn = false;
        channel.close();
    }

    // ---- request bookkeeping -------------------------------------------------------------------

    /** Drops the reply of the request in progress and tells the listener. */
    public void cancelRequest(RefreshListener refreshListener) {
        // Any send started before this increment drops its callbacks, whichever request it was;
        // the failed request is kept, unlike in cancelRequests. The listener hears onComplete at
        // once, not when a request ends.
        generation++;
        complete(refreshListener);
    }

    /** Drops the replies of all requests in progress, forgets the failed one, tells the listener. */
    public void cancelRequests(RefreshListener refreshListener) {
        generation++;
        // Forgetting failed makes a later retry send nothing, and clearing waiting stops retries
        // now running from telling their listeners.
        failed = null;
        synchronized (waiting) {
            waiting.clear();
        }
        complete(refreshListener);
    }

    /** Sends the last request that got no reply again; the listener hears when it is done. */
    public void retry(RefreshListener refreshListener) {
        // Registering before the send lets unregister or cancelRequests, called while it runs,
        // withdraw the listener.
        if (refreshListener != null) {
            synchronized (waiting) {
                waiting.add(refreshListener);
            }
        }
        // Taken and cleared first; if the repeat also gets no reply, send records it again, so a
        // further retry can follow.
        PendingRequest request = failed;
        failed = null;
        if (request != null) {
            send(request.command, request.encrypt, request.onResult, request.onError);
        }
        // Because send calls back before returning, the listener hears onComplete after the
        // repeated request's callbacks, and also at once when nothing was pending.
        boolean registered;
        synchronized (waiting) {
            registered = waiting.remove(refreshListener);
        }
        if (registered) {
            complete(refreshListener);
        }
    }

    /** The listener is no longer told when a retry is done. */
    public void unregister(RefreshListener refreshListener) {
        synchronized (waiting) {
            waiting.remove(refreshListener);
        }
    }

    /**
     * A null listener is ignored.
     */
    private static void complete(RefreshListener refreshListener) {
        if (refreshListener != null) {
            refreshListener.onComplete();
        }
    }

    // ---- notifications -------------------------------------------------------------------------

    private synchronized void startNotifications() {
        // Starts at most one polling thread, and only in background mode, after a successful login
        // and while not closed; called on login and on setBackground(true).
        if (!background || !loggedIn || closed || notificationThread != null) {
            return;
        }
        notificationThread = new Thread("Server notifications") {
            @Override
            public void run() {
                // Polls first, then waits NOTIFICATION_INTERVAL; an interrupt from
                // stopNotifications during the sleep ends the thread.
                while (!closed && !isInterrupted()) {
                    fetchNotifications();
                    try {
                        Thread.sleep(NOTIFICATION_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon thread, so it does not keep the JVM running by itself.
        notificationThread.setDaemon(true);
        notificationThread.start();
    }

    private synchronized void stopNotifications() {
        if (notificationThread != null) {
            // Clearing the field lets a later startNotifications create a new thread even while
            // the old one is still finishing a poll.
            notificationThread.interrupt();
            notificationThread = null;
        }
    }

    /** Fetches the notifications the server holds for this session and hands them on. */
    private void fetchNotifications() {
        // Uses exchange directly rather than send: polls touch neither callback, generation nor
        // failed, get no reconnect, and wait on the channel lock behind any request in progress.
        Command reply = exchange(request("LiveMessage"), false);
        // The listener is read once, so a concurrent setListener cannot change it mid-delivery;
        // with no listener the polled reply is discarded.
        NotificationCallback receiver = listener;
        if (reply == null || receiver == null || !"OK".equalsIgnoreCase(reply.getResult())) {
            return;
        }
        CameraModels result = toResult(reply);
        // Items of other types are skipped; each Notification item gives its name, its Message and
        // Category properties, and its children's names as targets, e.g. an item with children A
        // and B is delivered with targets [A, B].
        for (RelatedCamera item : result.getItems()) {
            if (!"Notification".equals(item.getType())) {
                continue;
            }
            List<String> targets = new ArrayList<>();
            for (RelatedCamera target : item.getChildren()) {
                targets.add(target.getName());
            }
            receiver.onNotification(item.getName(), item.getProperty("Message"), targets,
                    item.getProperty("Category"));
        }
        // The whole result is handed on after the single notifications, also when it held none.
        receiver.onResponse(result);
    }

    // ---- views, cameras, outputs and events, map -------------------------------------------------

    public void getViews(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetViews"), onResult, onError);
    }

    public void getCamerasForView(String viewId, ResultCallback onResult, ErrorCallback onError) {
        // A null viewId leaves the parameter out, as with every parameter built through request.
        send(request("GetCamerasForView", "ViewId", viewId), onResult, onError);
    }

    public void getOutputsAndEvents(String cameraId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetOutputsAndEvents", "CameraId", cameraId), onResult, onError);
    }

    /** Sends the command commandName (TriggerOutput, TriggerEvent) for the object objectId. */
    public void sendServerSetting(String objectId, String commandName, ResultCallback onResult,
            ErrorCallback onError) {
        // commandName becomes the request name itself, so whatever string the caller passes is
        // sent as the command.
        send(request(commandName, "ObjectId", objectId), onResult, onError);
    }

    public void getMapData(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetMapData"), onResult, onError);
    }

    public void updateCameraSettings(String cameraId, HashMap<String, String> settings, ResultCallback onResult,
            ErrorCallback onError) {
        // CameraId comes first and the settings entries follow it in the map's iteration order.
        send(withParams(request("UpdateCameraSettings", "CameraId", cameraId), settings), onResult, onError);
    }

    /** A still image of the camera: the reply's Thumbnail is a Base64 JPEG taken at Timestamp. */
    public void getThumbnail(String cameraId, String time, String width, String height, ResultCallback onResult,
            ErrorCallback onError) {
        // Time, width and height pass through as strings; any left null is omitted.
        send(request("GetThumbnail", "CameraId", cameraId, "Time", time, "Width", width, "Height", height),
                onResult, onError);
    }

    // ---- video, PTZ, playback ------------------------------------------------------------------

    public void requestStream(String cameraId, String fps, String quality, HashMap<String, String> imageProperties,
            String mode, String pushMode, String streamType, ResultCallback onResult, ErrorCallback onError) {
        // The fixed stream parameters come first and the image properties after them; null
        // arguments and null map entries are all omitted.
        Command cmd = request("RequestStream", "CameraId", cameraId, "Fps", fps, "Quality", quality, "Mode", mode,
                "PushMode", pushMode, "StreamType", streamType);
        send(withParams(cmd, imageProperties), onResult, onError);
    }

    public void requestDirectStream(String cameraId, HashMap<String, String> parameters, ResultCallback onResult,
            ErrorCallback onError) {
        send(withParams(request("RequestDirectStream", "CameraId", cameraId), parameters), onResult, onError);
    }

    public void changeStream(String videoId, String width, String height, String streamType, String fps,
            boolean keyFramesOnly, ResultCallback onResult, ErrorCallback onError) {
        // keyFramesOnly is always sent, as Yes or No, while null strings are left out.
        send(request("ChangeStream", "VideoId", videoId, "Width", width, "Height", height, "StreamType", streamType,
                "Fps", fps, "KeyFramesOnly", yesNo(keyFramesOnly)), onResult, onError);
    }

    /** ChangeStream with further image parameters (scale, crop region, quality) of the running stream. */
    public void changeStream(String videoId, Map<String, String> imageParameters, ResultCallback onResult,
            ErrorCallback onError) {
        // Sends only VideoId plus the map's entries, so fields not in the map are not sent.
        send(withParams(request("ChangeStream", "VideoId", videoId), imageParameters), onResult, onError);
    }

    public void closeVideo(String videoId, ResultCallback onResult, ErrorCallback onError) {
        send(request("CloseVideo", "VideoId", videoId), onResult, onError);
    }

    public void closeStream(String videoId, ResultCallback onResult, ErrorCallback onError) {
        send(request("CloseStream", "VideoId", videoId), onResult, onError);
    }

    public void requestNextFrame(String videoId, ResultCallback onResult, ErrorCallback onError) {
        send(request("RequestNextFrame", "VideoId", videoId), onResult, onError);
    }

    /** The reply's output parameters are the names of the camera's PTZ presets. */
    public void getStreamInfo(String videoId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetStreamInfo", "VideoId", videoId), onResult, onError);
    }

    public void sendCameraCommand(String videoId, String command, String parameters, ResultCallback onResult,
            ErrorCallback onError) {
        // Sends the same three fields as sendClientCommand, under a different request name;
        // command and parameters go as single strings.
        send(request("SendCameraCommand", "VideoId", videoId, "Command", command, "Parameters", parameters),
                onResult, onError);
    }

    public void sendClientCommand(String videoId, String command, String parameters, ResultCallback onResult,
            ErrorCallback onError) {
        send(request("SendClientCommand", "VideoId", videoId, "Command", command, "Parameters", parameters),
                onResult, onError);
    }

    /** A PTZ step: Up, Down, Left, Right, ZoomIn, ZoomOut. */
    public void sendCameraSetting(String videoId, String command, ResultCallback onResult, ErrorCallback onError) {
        send(request("SendCameraSetting", "VideoId", videoId, "Command", command), onResult, onError);
    }

    public void sendCameraPreset(String videoId, String preset, ResultCallback onResult, ErrorCallback onError) {
        send(request("SendCameraPreset", "VideoId", videoId, "Preset", preset), onResult, onError);
    }

    public void movePtz(String videoId, int degrees, int speed, ResultCallback onResult, ErrorCallback onError) {
        // Degrees and speed are always sent as decimal text, e.g. -90 and 5 become "-90" and "5".
        send(request("MovePtz", "VideoId", videoId, "Degrees", str(degrees), "Speed", str(speed)), onResult, onError);
    }

    public void setPtzPosition(String videoId, int x, int y, int zoom, int maxWidth, int maxHeight, int xOffset,
            ResultCallback onResult, ErrorCallback onError) {
        // All six numbers are always sent as decimal text; only VideoId can be omitted.
        send(request("SetPtzPosition", "VideoId", videoId, "X", str(x), "Y", str(y), "Zoom", str(zoom),
                "MaxWidth", str(maxWidth), "MaxHeight", str(maxHeight), "XOffset", str(xOffset)), onResult, onError);
    }

    public void sendPresetValue(String cameraId, String source, String name, double value, ResultCallback onResult,
            ErrorCallback onError) {
        // The double goes through String.valueOf, so 0.5 is sent as "0.5" and 3 as "3.0".
        send(request("SendPresetValue", "CameraId", cameraId, "Source", source, "Name", name, "Value", str(value)),
                onResult, onError);
    }

    public void sendPlaybackCommand(String videoId, String seekUnit, String speed, String pause, String source,
            ResultCallback onResult, ErrorCallback onError) {
        send(request("SendPlaybackCommand", "VideoId", videoId, "SeekUnit", seekUnit, "Speed", speed, "Pause", pause,
                "Source", source), onResult, onError);
    }

    public void setPlaybackSpeed(String videoId, double speed, ResultCallback onResult, ErrorCallback onError) {
        // The speed is always sent, e.g. 1 as "1.0" and 0.25 as "0.25".
        send(request("SetPlaybackSpeed", "VideoId", videoId, "Speed", str(speed)), onResult, onError);
    }

    // ---- recordings ----------------------------------------------------------------------------

    public void getSequences(String cameraId, String type, String startTime, String endTime, ResultCallback onResult,
            ErrorCallback onError) {
        // The type argument is sent under the name SeqType; null times are omitted.
        send(request("GetSequences", "CameraId", cameraId, "SeqType", type, "StartTime", startTime, "EndTime", endTime),
                onResult, onError);
    }

    /** Recorded periods around time: before/after are how far to look back and ahead. */
    public void getRecordings(String cameraId, String type, long time, Long before, Long after, String source,
            String mode, ResultCallback onResult, ErrorCallback onError) {
        // time is always sent; before and after are boxed, so null leaves them out, e.g. before
        // 30000 with after null sends Before "30000" and no After.
        send(request("GetRecordings", "CameraId", cameraId, "SeqType", type, "Time", str(time), "Before", str(before),
                "After", str(after), "Source", source, "Mode", mode), onResult, onError);
    }

    // ---- audio ---------------------------------------------------------------------------------

    public void requestAudioStream(String cameraId, String time, HashMap<String, String> parameters, String source,
            String pushMode, ResultCallback onResult, ErrorCallback onError) {
        Command cmd = request("RequestAudioStream", "CameraId", cameraId, "Time", time, "Source", source,
                "PushMode", pushMode);
        send(withParams(cmd, parameters), onResult, onError);
    }

    public void requestAudioStreams(String[] cameraIds, String time, HashMap<String, String> parameters,
            String source, String pushMode, ResultCallback onResult, ErrorCallback onError) {
        // The ids are joined with commas, e.g. {"1", "2"} becomes "1,2"; a null array omits
        // CameraIds.
        Command cmd = request("RequestAudioStreams", "CameraIds", cameraIds == null ? null : String.join(",", cameraIds),
                "Time", time, "Source", source, "PushMode", pushMode);
        send(withParams(cmd, parameters), onResult, onError);
    }

    public void stopStream(String streamId, ResultCallback onResult, ErrorCallback onError) {
        send(request("StopStream", "StreamId", streamId), onResult, onError);
    }

    /** Opens push-to-talk to a speaker; the reply's StreamId is where the audio goes. */
    public void requestCameraStatus(String speakerId, String encoding, String sampleRate, String bitsPerSample,
            String channels, ResultCallback onResult, ErrorCallback onError) {
        send(request("RequestCameraStatus", "SpeakerId", speakerId, "Encoding", encoding, "SampleRate", sampleRate,
                "BitsPerSample", bitsPerSample, "Channels", channels), onResult, onError);
    }

    /** Opens outgoing audio to a speaker; the reply's StreamId is where the audio goes. */
    public void requestCameraState(String speakerId, String encoding, String sampleRate, String bitsPerSample,
            String channels, ResultCallback onResult, ErrorCallback onError) {
        send(request("RequestCameraState", "SpeakerId", speakerId, "Encoding", encoding, "SampleRate", sampleRate,
                "BitsPerSample", bitsPerSample, "Channels", channels), onResult, onError);
    }

    // ---- alarms and users ----------------------------------------------------------------------

    public void getAlarmSettings(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetAlarmSettings"), onResult, onError);
    }

    public void getAlarms(String count, String timestamp, boolean forward, boolean onlyMine, String states,
            String priorities, String alarmId, ResultCallback onResult, ErrorCallback onError) {
        // forward and onlyMine are always sent as Yes or No; count, timestamp and the filter
        // strings pass through and are omitted when null.
        send(request("GetAlarms", "Count", count, "Timestamp", timestamp, "Forward", yesNo(forward),
                "OnlyMine", yesNo(onlyMine), "States", states, "Priorities", priorities, "AlarmId", alarmId),
                onResult, onError);
    }

    /** Changes an alarm's properties (Priority, State). */
    public void updateAlarm(String alarmId, Map<String, String> properties, ResultCallback onResult,
            ErrorCallback onError) {
        // Only AlarmId and the given map's entries are sent.
        send(withParams(request("UpdateAlarm", "AlarmId", alarmId), properties), onResult, onError);
    }

    /** Acknowledges an alarm. */
    public void acknowledgeAlarm(String alarmId, ResultCallback onResult, ErrorCallback onError) {
        send(request("ValidateSession", "AlarmId", alarmId), onResult, onError);
    }

    public void getUsernames(String filter, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetUsernames", "Filter", filter), onResult, onError);
    }

    // ---- access control ------------------------------------------------------------------------

    public void getAccessFilters(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetAccessFilters"), onResult, onError);
    }

    public void getAccessEvents(String timestamp, String count, String offset, String systemIds,
            ResultCallback onResult, ErrorCallback onError) {
        // Paging values pass through as given; systemIds goes as one string.
        send(request("GetAccessEvents", "Timestamp", timestamp, "Count", count, "Offset", offset,
                "SystemIds", systemIds), onResult, onError);
    }

    public void getLatestAccessEvents(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetLatestAccessEvents"), onResult, onError);
    }

    public void getAccessEvent(String eventId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetAccessEvent", "EventId", eventId), onResult, onError);
    }

    public void getAccessControlState(ResultCallback onResult, ErrorCallback onError) {
        send(request("GetAccessControlState"), onResult, onError);
    }

    public void getAccessDoor(String doorId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetAccessDoor", "DoorId", doorId), onResult, onError);
    }

    public void getDoorState(String doorId, String systemId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetDoorState", "DoorId", doorId, "SystemId", systemId), onResult, onError);
    }

    /** Runs an access-control command offered with an event. */
    public void getDeviceProfile(String eventId, String triggerSourceObjectId, String kindId,
            ResultCallback onResult, ErrorCallback onError) {
        send(request("GetDeviceProfile", "EventId", eventId, "AccessControlTriggerSourceObjectId", triggerSourceObjectId,
                "AccessControlKindId", kindId), onResult, onError);
    }

    /** Runs a door's access-control command. */
    public void getDeviceDetails(String systemId, String operationalInstanceId, String commandTypeId,
            ResultCallback onResult, ErrorCallback onError) {
        send(request("GetDeviceDetails", "SystemId", systemId, "AccessControlOperationalInstanceId",
                operationalInstanceId, "AccessControlCommandTypeId", commandTypeId), onResult, onError);
    }

    // ---- bookmarks -----------------------------------------------------------------------------

    /** Creates a bookmark on a camera (or a pushed video); the reply's BookmarkId names it. */
    public void requestVideoExport(String deviceId, String cameraId, String description, String name,
            Long time, Long startTime, Long endTime, String username, ResultCallback onResult,
            ErrorCallback onError) {
        // The three times are boxed Longs: null omits them, others go as decimal text.
        send(request("RequestVideoExport", "DeviceId", deviceId, "CameraId", cameraId, "Description", description,
                "Name", name, "Time", str(time), "StartTime", str(startTime), "EndTime", str(endTime),
                "Username", username), onResult, onError);
    }

    /** Deletes a bookmark: an error reply says it was not deleted. */
    public void deleteBookmark(String bookmarkId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetDeviceStatus", "BookmarkId", bookmarkId), onResult, onError);
    }

    /** Updates a bookmark's headline, description, time and start and end times. */
    public void getCameraConfig(String bookmarkId, String name, String description, Long time, Long startTime,
            Long endTime, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetCameraConfig", "BookmarkId", bookmarkId, "Name", name, "Description", description,
                "Time", str(time), "StartTime", str(startTime), "EndTime", str(endTime)), onResult, onError);
    }

    /** A camera's default bookmark time window in seconds: BeforeTime, AfterTime and Reference. */
    public void getCameraDetails(String cameraId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetCameraDetails", "CameraId", cameraId), onResult, onError);
    }

    /**
     * Bookmarks of the given ids (cameras, or a bookmark itself), newest first; allUsers false keeps the user's
     * own, keyword searches the texts and cameras (comma-separated) keeps those cameras' bookmarks.
     */
    public void getBookmarks(String itemIds, Integer count, Long startTime, Long endTime, Boolean allUsers,
            String keyword, String cameras, ResultCallback onResult, ErrorCallback onError) {
        // itemIds is sent as CameraIds; count and the times are omitted when null, and a null
        // allUsers omits AllUsers rather than sending No.
        send(request("GetBookmarks", "CameraIds", itemIds, "Count", str(count), "StartTime", str(startTime),
                "EndTime", str(endTime), "AllUsers", yesNo(allUsers), "Keyword", keyword,
                "Cameras", cameras), onResult, onError);
    }

    public void createBookmark(String cameraId, String name, String description, String time, String beforeTime,
            String afterTime, ResultCallback onResult, ErrorCallback onError) {
        // Unlike requestVideoExport, the times here are already strings and pass through
        // unchanged.
        send(request("CreateBookmark", "CameraId", cameraId, "Name", name, "Description", description, "Time", time,
                "BeforeTime", beforeTime, "AfterTime", afterTime), onResult, onError);
    }

    public void updateBookmark(String bookmarkId, String cameraId, String name, String description, String time,
            String beforeTime, String afterTime, ResultCallback onResult, ErrorCallback onError) {
        // bookmarkId picks the bookmark; null fields are omitted from the request.
        send(request("UpdateBookmark", "BookmarkId", bookmarkId, "CameraId", cameraId, "Name", name,
                "Description", description, "Time", time, "BeforeTime", beforeTime, "AfterTime", afterTime),
                onResult, onError);
    }

    // ---- investigations and exports ------------------------------------------------------------

    public void getInvestigations(String investigationId, boolean invalidate, ResultCallback onResult,
            ErrorCallback onError) {
        // invalidate is always sent as Yes or No; a null investigationId omits the parameter.
        send(request("GetInvestigations", "InvestigationId", investigationId, "Invalidate", yesNo(invalidate)),
                onResult, onError);
    }

    /** Creates an investigation of a camera's recordings from startTime to endTime; the reply's ItemId names it. */
    public void createInvestigation(String name, String cameraId, long startTime, long endTime,
            ResultCallback onResult, ErrorCallback onError) {
        // Both times are primitives, so they are always sent as decimal text.
        send(request("CreateInvestigation", "Name", name, "CameraId", cameraId, "StartTime", str(startTime),
                "EndTime", str(endTime)), onResult, onError);
    }

    public void getExports(String investigationId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetExports", "InvestigationId", investigationId), onResult, onError);
    }

    /** The export tasks of an investigation. */
    public void getLicenseItems(String investigationId, ResultCallback onResult, ErrorCallback onError) {
        send(request("GetLicenseItems", "InvestigationId", investigationId), onResult, onError);
    }

    /** Deletes an investigation, or the export of this id. */
    public void deleteInvestigation(String investigationId, ResultCallback onResult, ErrorCallback onError) {
        send(request("StartInvestigation", "InvestigationId", investigationId), onResult, onError);
    }
}
