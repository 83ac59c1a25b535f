/*
 * Tracks a connection state for each server and connects, pings and disconnects servers on
 * background threads. connect either starts a ConnectionThread, which validates, logs in, stores
 * the server and marks it connected, or runs a PingThread that reads the server configuration and
 * opens the login screen. Shared state sits in static fields (serverStates, currentServer,
 * lastConnId, the thread references), and every outcome is broadcast as an integer event to
 * registered Handlers by notifyListeners or sendStateMessage, both of which first pass it to
 * updateConnectivityForState. After a successful connection, connectivityHandler is registered
 * with ConnectivityStateReceiver to drive network checks and reconnects. init has to run first,
 * because most paths use application without a null check.
 */
package com.velvoza.mobile;

import app.model.CameraModels;
import app.ui.ViewUtils;
import app.manager.SnackbarHelperKt;
import app.server.ServerConfig;
import alarmfilter.ServerStore;
import common.ExportResult;
import logging.Logger;
import identity.OpenIdConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ux.LoginActivity;
import com.siemens.siveillancevms.R;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alarmfilter.InterruptFlagThread;

public class ConnectionManager
{

    private static final String TAG = "ConnectionManager";

    /**
     * Outcome of a PingThread: onReachable gets the configuration when readConfiguration returns
     * one, and onUnavailable runs when it returns null and the thread was not interrupted.
     */
    public interface ConnectionCallback {
        void onUnavailable();

        void onReachable(ServerConfig config);
    }

    /**
     * One connect attempt for one server: run validates and then logs in, handleConnectionResult
     * turns failure codes into server state 0 plus a listener event, and on success the server is
     * stored and marked connected.
     */
    public static class ConnectionThread extends InterruptFlagThread {

        private final ServerInfo server;

        private final Context context;

        /**
         * The answer returned for a second-step PIN request; it is read right after pinLock.wait
         * returns, so it holds whatever was stored before the waiting thread was woken.
         */
        public static boolean pinAccepted;

        /**
         * Static monitor shared by all ConnectionThreads; a thread blocks on it while the
         * second-step PIN is pending.
         */
        public static Object pinLock = new Object();

        public ConnectionThread(ServerInfo server, Context context) {
            super("InterruptableConnectionThread");
            this.server = server;
            this.context = context;
        }

        /**
         * Returns whether login may go on. Only the PIN case (code 10) can return true, via
         * pinAccepted, and every other path returns false. Codes not listed, and code 3 with
         * ErrorCode 27, leave the switch and reach the generic handling below it.
         */
        @SuppressWarnings("Duplicates")
        private boolean handleConnectionResult(ExportResult result) {
            final long serverId = server.getId();

            switch (result.getCode()) {
                case 2 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    ConnectionManager.notifyListeners(12);
                    return false;
                }
                case 3 -> {
                    // A missing or non-numeric ErrorCode extra makes Integer.parseInt throw
                    // NumberFormatException.
                    int errorCode = Integer.parseInt((String) result.getExtras().get("ErrorCode"));
                    // Arrow cases do not fall through, so ErrorCode 27 leaves the switch without
                    // returning. It then ends in the reconnect-retry or logging path after the
                    // switch.
                    if (errorCode != 27) {
                        if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                            // Keep the state while reconnecting
                            if (!isInterrupted()) {
                                // While reconnecting, the server state is kept as it is. ErrorCode
                                // 24 maps to event 18 and any other code to 21;
                                // updateConnectivityForState treats both by scheduling
                                // reconnectCurrent 1500 ms later if the retry conditions still
                                // hold.
                                ConnectionManager.notifyListeners(errorCode == 24 ? 18 : 21);
                            }
                            return false;
                        } else {
                            ConnectionManager.setServerState(serverId, 0);
                            ConnectionManager.notifyListeners(1);
                            return false;
                        }
                    }
                }
                case 6 -> {
                    ConnectionManager.setServerState(serverId, 0);

                    // An interrupted (replaced) thread still resets its server's state but sends
                    // no broadcast, so listeners hear only about the current attempt. The cases
                    // below follow the same pattern.
                    if (!isInterrupted())
                        ConnectionManager.sendStateMessage(11, server);
                    return false;
                }
                case 9 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.sendStateMessage(3, server);
                    return false;
                }
                case 10 -> {
                    // The whole case runs while holding pinLock; wait releases the lock until
                    // another thread notifies it. The PIN prompt is raised only when
                    // requestSecondStepPin returns non-null with a status other than "Error"
                    // (ignoring case).
                    synchronized (pinLock) {
                        CameraModels csrModels = ConnectionManager.application.requestSecondStepPin();
                        if (csrModels != null && !csrModels.getStatus().equalsIgnoreCase("Error")) {
                            if (!isInterrupted()) {
                                server.setSecondAuthRequest(new ServerInfo.SecondAuthRequest(result.getMessage()));
                                // Event 25 carries the server, whose SecondAuthRequest now holds
                                // the result message.
                                ConnectionManager.sendStateMessage(25, server);
                            }
                            try {
                                // If wait throws InterruptedException, the exception is only
                                // printed and the stored pinAccepted is still returned.
                                pinLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return pinAccepted;
                        } else {
                            // On failure, the toast and resetActiveStates are posted to the main
                            // looper of context, and the method returns false at once without
                            // waiting for them.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.makeToastFromResource(context, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
                                    ConnectionManager.resetActiveStates();
                                }
                            });
                        }
                        return false;
                    }
                }
                case 11 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.sendStateMessage(14, server);
                    return false;
                }
                case 12 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.notifyListeners(5);
                    return false;
                }
                case 13 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.notifyListeners(19);
                    return false;
                }
                case 14 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.notifyListeners(22);
                    return false;
                }
                case 15 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.notifyListeners(23);
                    return false;
                }
                case 16 -> {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.sendStateMessage(24, server);
                    return false;
                }
            }

            // While reconnecting, message 1002 reaches connectivityHandler after 1500 ms and calls
            // reconnectCurrent, i.e. connect(null, currentServer); the server state is left
            // unchanged here.
            if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                // Retry the connection to the current server later
                Message message = Message.obtain();
                message.what = 1002;
                message.obj = context;
                ConnectionManager.connectivityHandler.sendMessageDelayed(message, 1500L);
            } else {
                Logger.error(ConnectionManager.TAG, "Error in connection." + result.getMessage());
                // Reset and broadcast only when the state is not already 0, so repeated failures
                // for an idle server do not send event 1 again.
                if (ConnectionManager.getServerState(serverId) != 0) {
                    ConnectionManager.setServerState(serverId, 0);
                    if (!isInterrupted())
                        ConnectionManager.notifyListeners(1);
                }
            }

            return false;
        }

        @Override
        @SuppressWarnings("Duplicates")
        public void run() {
            // Reassigned below when a new server gets its stored id from addServer.
            long serverId = server.getId();
            try {
                // A 3000 ms pause when a connection observer is present; an InterruptedException
                // from it goes to the catch at the end of run.
                if (ConnectionManager.application.getConnectionObserver() != null) {
                    Thread.sleep(3000);
                }

                Logger.debug(ConnectionManager.TAG, "Server: " + server);
                // Bit 4 of the server settings decides whether system status is skipped.
                ConnectionManager.application.setSkipSystemStatus((server.getSettings() & 4) != 0);
                // A non-null validation result is treated as a failure: it is handled and run ends
                // whatever handleConnectionResult returns. A null result goes on to login.
                ExportResult result = ConnectionManager.application.validateServer(server);
                if (result != null) {
                    handleConnectionResult(result);
                    return;
                } else {
                    result = ConnectionManager.application.login(server);
                    // A null login result counts as success; only a non-null result is passed
                    // through handleConnectionResult.
                    boolean connectionResult = true;
                    if (result != null) {
                        connectionResult = handleConnectionResult(result);
                    }
                    // The observer is told about the connection only on success, while
                    // onLoginFinished runs in both cases.
                    if (connectionResult && ConnectionManager.application.getConnectionObserver() != null) {
                        ConnectionManager.application.getConnectionObserver().onServerConnected(server);
                    }
                    server.onLoginFinished();
                    if (!connectionResult) {
                        return;
                    }
                }

                try {
                    // cancelConnections takes the same lock before interrupting threads, so a
                    // cancel cannot slip in between the interrupt check below and the commit of
                    // the connected state.
                    ConnectionManager.connectLock.lock();

                    // Recheck after taking the lock: this thread may have been
                    // interrupted and replaced by another ConnectionThread meanwhile
                    if (!this.isInterrupted()) {
                        if (ConnectionManager.application != null) {
                            ServerStore store = new ServerStore(ConnectionManager.application);
                            // A new server is inserted and its returned id replaces serverId, so
                            // the state map and lastConnId use the stored id; the pending
                            // new-server entry is then cleared.
                            if (server.isNew()) {
                                serverId = store.addServer(server);
                                ConnectionManager.application.setNewServer(null);
                            } else {
                                store.updateServer(server);
                            }
                            store.close();
                        }
                        // Order of commit: state 2, currentServer, persisted lastConnId, push
                        // registration using the stored registration id (null if none),
                        // connectivity handler registration, then event 0, which makes
                        // updateConnectivityForState mark the receiver connected.
                        ConnectionManager.setServerState(serverId, 2);
                        ConnectionManager.currentServer = server;
                        ConnectionManager.setLastConnId(serverId);
                        ConnectionManager.application.registerPushForServer(ConnectionManager.application.getSettings()
                                .getString("PushNotifications_RegistrationId", null), server);
                        ConnectivityStateReceiver.addHandler(ConnectionManager.connectivityHandler);
                        ConnectionManager.notifyListeners(0);
                    } else {
                        // Interrupted after login succeeded: the session is dropped instead of
                        // being committed.
                        ConnectionManager.application.disconnect();
                    }
                } finally {
                    ConnectionManager.connectLock.unlock();
                }
            } catch (InterruptedException e) {
                // Nothing is connecting or connected, so stop the connection
                if (!ConnectionManager.isAnyConnected() && !ConnectionManager.isAnyConnecting()) {
                    ConnectionManager.application.disconnect();
                }
            } catch (Exception e) {
                // validateServer passes a MalformedURLException on undeclared; it is only printed,
                // and any other exception goes on.
                if (!(e instanceof MalformedURLException)) throw e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a server's configuration. With showProgress, the read is bracketed by state 1 plus
     * event 9 before it and state 0 plus event 2 after it.
     */
    public static class PingThread extends InterruptFlagThread {
        ConnectionCallback callback;
        ServerInfo server;
        boolean showProgress;

        public PingThread(ServerInfo server, boolean showProgress, ConnectionCallback callback) {
            super("InterruptiblePingThread");
            this.server = server;
            this.showProgress = showProgress;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.server != null && this.callback != null) {
                long serverId = this.server.getId();
                if (this.showProgress) {
                    ConnectionManager.setServerState(serverId, 1);
                    ConnectionManager.notifyListeners(9);
                }

                ServerConfig config = this.server.readConfiguration();
                if (this.showProgress) {
                    ConnectionManager.setServerState(serverId, 0);
                    ConnectionManager.notifyListeners(2);
                }

                // onReachable fires even if the thread was interrupted meanwhile; only
                // onUnavailable is suppressed after an interrupt.
                if (config != null) {
                    this.callback.onReachable(config);
                } else if (!this.isInterrupted()) {
                    this.callback.onUnavailable();
                }
            }
        }
    }

    /**
     * Set by init and used by nearly every path without a null check.
     */
    private static MainApplication application;
    /**
     * Raised once per broadcast through notifyListeners and sendStateMessage, and by any direct
     * incrementEventCount call.
     */
    private static long eventCount;
    private static ServerInfo currentServer = null;
    /**
     * The latest connect attempt; connect interrupts the previous one before replacing it.
     */
    public static ConnectionThread connectionThread = null;
    public static PingThread pingThread = null;
    /**
     * Serializes the commit in ConnectionThread.run with cancelConnections.
     */
    private static Lock connectLock = new ReentrantLock();
    /**
     * Loaded by init from preferences, with -1 when nothing was stored; setLastConnId updates both
     * the field and preferences.
     */
    private static long lastConnId = -1L;
    // Server id to state: 0 not connected, 1 connecting, 2 connected
    private static Map<Long, Integer> serverStates = new HashMap<>();
    /**
     * Guarded by synchronizing on the set itself in add, remove and both broadcast methods.
     */
    private static Set<Handler> listeners = new HashSet<>();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initializes this
     * class, so that thread needs a Looper.
     */
    private static Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Debounce: each 1000 drops any pending 8 and posts a new one 1500 ms later, so a
                // burst of 1000 messages yields one check 1500 ms after the last.
                case 1000:
                    this.removeMessages(8);
                    this.sendEmptyMessageDelayed(8, 1500L);
                    break;
                // Drops queued duplicates of 1001 and any pending 8 before checking the session.
                case 1001:
                    this.removeMessages(1001);
                    this.removeMessages(8);
                    ConnectionManager.checkConnection();
                    break;
                case 1002:
                    ConnectionManager.reconnectCurrent();
                    break;
                default:
                    // Message 8 polls every 1500 ms until the network reports connected, then
                    // marks it available and stops re-posting.
                    if (message.what == 8) {
                        if (ConnectivityStateReceiver.isNetworkConnected(ConnectionManager.application)) {
                            ConnectivityStateReceiver.markNetworkAvailable();
                        } else {
                            this.sendEmptyMessageDelayed(8, 1500L);
                        }
                    }
            }

            super.handleMessage(message);
        }
    };

    /**
     * Runs off the handler thread: a live session marks the receiver connected, stored credentials
     * on currentServer mark it reconnecting, and anything else marks it closed.
     */
    private static void checkConnection() {
        (new Thread("Check connection Id") {
            @Override
            public void run() {
                if (ConnectionManager.application.checkSessionAlive()) {
                    ConnectivityStateReceiver.markConnected();
                } else if (ConnectionManager.currentServer.hasStoredCredentials()) {
                    ConnectivityStateReceiver.markReconnecting();
                } else {
                    ConnectivityStateReceiver.markClosed();
                }

            }
        }).start();
    }

    /**
     * Keeps one ping at a time; the previous thread is interrupted but may still finish its read,
     * and it can still call onReachable.
     */
    public static void startPingThread(ServerInfo server, boolean showProgress, ConnectionCallback callback) {
        if (pingThread != null) {
            pingThread.interrupt();
        }

        pingThread = new PingThread(server, showProgress, callback);
        pingThread.start();
    }

    /**
     * Because context is null, connect only acts when the current server has stored credentials or
     * a token and a non-External login; otherwise the call does nothing.
     */
    public static void reconnectCurrent() {
        connect(null, currentServer);
    }

    public static void addListener(Handler handler) {
        synchronized (listeners) {
            listeners.add(handler);
        }

    }

    public static void init(MainApplication app) {
        application = app;
        lastConnId = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).getLong("LastConnId", -1L);
    }

    public static boolean isConnecting(long serverId) {
        return getServerState(serverId) == 1;
    }

    /**
     * commit writes preferences synchronously, so the id is on disk when this returns.
     */
    public static void setLastConnId(long connId) {
        lastConnId = connId;
        application.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putLong("LastConnId", connId).commit();
    }

    /**
     * Static synchronized, so it uses the same class monitor as the blocks in connect and
     * cancelConnections.
     */
    public static synchronized void setServerState(long serverId, int state) {
        serverStates.put(serverId, state);
    }

    /**
     * OpenID extras are added only when external users are enabled and both base URL and relative
     * path are non-null; the path is built from the two by OpenIdConfig.buildConfigPath.
     */
    private static void startLoginActivity(Context context, ServerInfo server, ServerConfig config) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("ServerId", server.getId());
        intent.putExtra("ServerConfigurationRead", true);
        String openIdAuthority = config.getBaseUrl();
        String openIdPath = config.getIdpRelativePath();
        if (config.isExternalUsersEnabled() && openIdAuthority != null && openIdPath != null) {
            intent.putExtra("ServerSupportsExternalUsers", true);
            intent.putExtra("ServerOpenIdConfigurationPath", OpenIdConfig.buildConfigPath(openIdAuthority, openIdPath));
        }

        context.startActivity(intent);
    }

    public static void removeListener(Handler handler) {
        synchronized (listeners) {
            listeners.remove(handler);
        }

    }

    /**
     * Runs on the broadcasting thread before any listener receives the event, so the receiver
     * state is already updated when handlers see it.
     */
    private static void updateConnectivityForState(int event) {
        switch (event) {
            case 0:
                ConnectivityStateReceiver.markConnected();
                break;
            case 1:
                ConnectivityStateReceiver.markDisconnected();
                break;
            case 3:
            case 6:
            case 7:
            case 11:
            case 15:
                ConnectivityStateReceiver.forceDisconnected();
                break;
            case 18:
            case 21:
                // Schedules a single retry 1500 ms later, only if the current server is connecting
                // while the receiver is reconnecting; the timer task checks both conditions again
                // before reconnecting.
                if (getServerState(getCurrentServer().getId()) == 1 && ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                    (new Timer()).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (ConnectionManager.getServerState(ConnectionManager.getCurrentServer().getId()) == 1 && ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                                ConnectionManager.reconnectCurrent();
                            }

                        }
                    }, 1500L);
                }
                break;
            default:
                break;
        }
    }

    public static void incrementEventCount() {
        ++eventCount;
    }

    /**
     * With a connected server, this behaves as resetActiveStates. Otherwise it interrupts and
     * drops the thread references and sets every connecting server back to 0, under connectLock
     * and then the class monitor.
     */
    public static void cancelConnections() {
        if (isAnyConnected()) {
            resetActiveStates();
        } else {
            try {
                connectLock.lock();
                synchronized (ConnectionManager.class) {
                if (isAnyConnecting()) {
                    if (connectionThread != null && !connectionThread.isInterrupted()) {
                        connectionThread.interrupt();
                        connectionThread = null;
                    }

                    if (pingThread != null && !pingThread.isInterrupted()) {
                        pingThread.interrupt();
                        pingThread = null;
                    }

                    // setServerState only replaces values of keys already present, which is not a
                    // structural change, so this iterator stays valid.
                    Iterator<Long> stateIterator = serverStates.keySet().iterator();

                    while (true) {
                        if (stateIterator.hasNext()) {
                            long serverId = stateIterator.next();
                            if (getServerState(serverId) != 1) {
                                continue;
                            }

                            setServerState(serverId, 0);
                            continue;
                        }

                        // Event 7, with no server, is sent once after the loop and only if
                        // something was connecting; updateConnectivityForState treats it as a
                        // forced disconnect.
                        sendStateMessage(7, null);
                        break;
                    }
                }
                }
            } finally {
                connectLock.unlock();
            }
        }

    }

    public static synchronized void connect(Context context, final ServerInfo server) {
        // Stored credentials or token with a non-External login go straight to a background login;
        // otherwise, and only with a context, the server is pinged and the login screen opened.
        if ((server.hasStoredCredentials() || server.hasStoredToken()) && !server.getLoginType().equals("External")) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reset currently connecting or connected servers
                    boolean resetAny = false;

                    // Holds the class monitor, the same one used by the static synchronized
                    // methods, while every server in state 1 or 2 is set back to 0.
                    synchronized (ConnectionManager.class) {
                        Iterator<Long> stateIterator = ConnectionManager.serverStates.keySet().iterator();

                        while (stateIterator.hasNext()) {
                            Long serverId = stateIterator.next();
                            if (ConnectionManager.getServerState(serverId) == 2 || ConnectionManager.getServerState(serverId) == 1) {
                                ConnectionManager.setServerState(serverId, 0);
                                resetAny = true;
                            }
                        }
                    }

                    // Joined only when something was reset, so disconnect, event 2 and handler
                    // removal finish before the new server is marked connecting.
                    Thread stopThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectionManager.application.disconnect();
                            ConnectionManager.sendStateMessage(2, null);
                            ConnectivityStateReceiver.removeHandler(ConnectionManager.connectivityHandler);
                        }
                    });
                    if (resetAny) {
                        stopThread.start();

                        try {
                            stopThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The new server is marked connecting and announced before the old thread is
                    // interrupted and the new one started with the UI context.
                    ConnectionManager.setServerState(server.getId(), 1);
                    ConnectionManager.notifyListeners(9);
                    if (ConnectionManager.connectionThread != null) {
                        ConnectionManager.connectionThread.interrupt();
                    }

                    ConnectionManager.connectionThread = new ConnectionThread(server, ConnectionManager.application.getUiContext());
                    ConnectionManager.connectionThread.start();
                }
            })).start();
        } else if (context != null) {
            startPingThread(server, true, new ConnectionCallback() {
                private static void launchLogin(Context loginContext, ServerInfo loginServer, ServerConfig loginConfig) {
                    ConnectionManager.startLoginActivity(loginContext, loginServer, loginConfig);
                }

                @Override
                public void onUnavailable() {
                    ConnectionManager.notifyListeners(1);
                }

                @Override
                public void onReachable(ServerConfig config) {
                    // An invalid certificate sends event 5 and opens no login screen.
                    if (!config.isCertificateValid()) {
                        ConnectionManager.notifyListeners(5);
                    } else {
                        // The login screen opens on the UI thread of the activity found for
                        // context; if none is found, nothing happens.
                        Activity activity = SnackbarHelperKt.findFragmentActivity(context);
                        if (activity != null) {
                            activity.runOnUiThread(() -> launchLogin(context, server, config));
                        }
                    }

                }
            });
        }

    }

    /**
     * Disconnects the session, then broadcasts event 2 without a server.
     */
    private static Runnable createStopTask() {
        return new Runnable() {
            @Override
            public void run() {
                ConnectionManager.application.disconnect();
                ConnectionManager.sendStateMessage(2, null);
            }
        };
    }

    /**
     * The disconnect runs asynchronously, so the state reset and handler removal here can finish
     * before the session is closed.
     */
    public static synchronized void disconnectServer(long serverId) {
        (new Thread(createStopTask())).start();
        setServerState(serverId, 0);
        ConnectivityStateReceiver.removeHandler(connectivityHandler);
    }

    /**
     * Sets every connecting or connected server to 0. The stop task and handler removal run only
     * if at least one state changed, so repeated calls send event 2 at most once.
     */
    public static synchronized void resetActiveStates() {
        boolean resetAny = false;

        Iterator<Long> stateIterator = serverStates.keySet().iterator();

        while (stateIterator.hasNext()) {
            long serverId = stateIterator.next();
            if (getServerState(serverId) == 2 || getServerState(serverId) == 1) {
                setServerState(serverId, 0);
                resetAny = true;
            }
        }

        if (resetAny) {
            (new Thread(createStopTask())).start();
            ConnectivityStateReceiver.removeHandler(connectivityHandler);
        }

    }

    public static ServerInfo getCurrentServer() {
        return currentServer;
    }

    /** The server connected last, which auto-login opens first; -1 before any connection. */
    public static long getDefaultServerId() {
        return lastConnId;
    }

    public static long getEventCount() {
        return eventCount;
    }

    /**
     * Servers missing from the map read as 0.
     */
    private static synchronized int getServerState(long serverId) {
        Integer state = serverStates.get(serverId);
        return state == null ? 0 : state;
    }

    /**
     * True when at least one server is in state 2.
     */
    public static synchronized boolean isAnyConnected() {
        return serverStates.containsValue(2);
    }

    public static boolean isConnected(long serverId) {
        return getServerState(serverId) == 2;
    }

    public static synchronized boolean isAnyConnecting() {
        return serverStates.containsValue(1);
    }

    /**
     * Counts the event, updates connectivity on the calling thread, then queues an empty message
     * with the event code on each listener.
     */
    public static void notifyListeners(int event) {
        incrementEventCount();
        updateConnectivityForState(event);
        synchronized (listeners) {
            Iterator<Handler> listenerIterator = listeners.iterator();

            while (listenerIterator.hasNext()) {
                Handler handler = listenerIterator.next();
                handler.sendEmptyMessage(event);
            }
        }

    }

    /**
     * Same as notifyListeners, but each listener gets a fresh Message whose obj is the server; obj
     * is null for events 2 and 7.
     */
    public static void sendStateMessage(int event, ServerInfo server) {
        incrementEventCount();
        updateConnectivityForState(event);
        synchronized (listeners) {
            Iterator<Handler> listenerIterator = listeners.iterator();

            while (listenerIterator.hasNext()) {
                Handler handler = listenerIterator.next();
                Message message = Message.obtain();
                message.what = event;
                message.obj = server;
                handler.sendMessage(message);
            }
        }

    }

}
