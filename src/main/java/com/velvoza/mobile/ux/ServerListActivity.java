/*
 * Shows the stored servers as a list and connects to the one the user taps or one picked at
 * startup. It also lets the user add, edit, favorite and delete entries. ServerStore supplies a
 * cursor that refreshServerList wraps in a new ServersListAdapter. Between onResume and onPause,
 * messageHandler turns ConnectionManager events into navigation or messages. Push, deep-link and
 * share-link intents arrive through onCreate or onNewIntent and are kept in pendingIntent; they
 * may wait for biometric authentication, with pendingAction recording what onAuthSucceeded
 * resumes. Push unregistrations that fail or happen offline are counted per UDN and saved, so
 * later launches retry them.
 */
package com.velvoza.mobile.ux;

import app.manager.BiometricAuthenticator;
import app.manager.BiometricCallback;
import app.manager.RestrictionsLoader;
import app.manager.SnackbarDefaultsKt;
import app.manager.SnackbarHelperKt;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.security.ProviderInstaller;
import app.settings.item.Setting;
import app.startup.StartupNavigator;
import app.ui.BaseSplashFragment;
import app.ui.ViewUtils;
import logging.Logger;

import alarmfilter.ServerStore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.services.SwipedFromRecentService;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.siemens.siveillancevms.R;

import addressbook.AddressBookQuery;

import share.link.ShareLinkHelper;
import share.link.ShareLinkItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the servers, connects to them and manages them.
 */
public class ServerListActivity extends LocalizedListActivity
        implements AdapterView.OnItemClickListener,
        ServersListAdapter.ServerMenuListener, ServersListAdapter.FavoriteClickListener, BiometricCallback, StartupFlow.ScreenListener {

    /**
     * AddServerCallback also reads this field for its duplicate check. It is created in onCreate
     * and closed in onDestroy.
     */
    ServerStore serverStore;

    ServersListAdapter serverAdapter;

    /**
     * Backs the current adapter. refreshServerList closes it before opening a new one, so only one
     * list cursor is open at a time.
     */
    private Cursor serverCursor;

    /**
     * Static, so every instance shares it. resetServerList sets it to its argument, and
     * onBackPressed consumes it by resetting the list instead of leaving.
     */
    private static boolean pendingRefresh;

    private static final String logTag = ServerListActivity.class.getSimpleName();

    private Snackbar snackbar;

    /**
     * Read from preferences the first time an unregistration needs it.
     */
    private String pushRegistrationId;

    /**
     * Maps a server UDN to its remaining unregister attempts. Background threads and the UI thread
     * both use it, so every access in unregisterFromCloud synchronizes on the map.
     */
    private HashMap<String, Integer> unregisterCounts = new HashMap<>();

    /**
     * Set when onCreate finishes an instance that is not the task root, so that onResume and
     * onDestroy skip their usual work.
     */
    private boolean isRedirecting = false;

    /**
     * Names the action to resume after authentication: 1 continues the startup flow, 2 handles the
     * deep link, 3 the push intent, 4 edits pendingServer and 5 deletes it; 0 means none. Both
     * onAuthSucceeded and onAuthError reset it to 0.
     */
    private int pendingAction = 0;

    private ServerInfo pendingServer;

    /**
     * The push or link intent still to be handled, possibly after authentication.
     */
    private Intent pendingIntent;

    private StartupFlow startupFlow;

    private String notificationId;

    /**
     * This default is used until onCreate enlarges it to clear the add server button.
     */
    private int snackbarBottomMargin = SnackbarDefaultsKt.getDefaultSnackbarBottomMargin();

    /**
     * Taken when the settings page opens and released in the next onResume, so repeated taps open
     * that page only once.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    /**
     * Receives connection events while it is registered with ConnectionManager. Every message
     * first redraws the rows so their connection states stay current.
     */
    private Handler messageHandler = new Handler()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg)
        {
            if ( getListView() != null )
                refreshList();

            switch (msg.what)
            {
                case 0:
                    Logger.log(logTag, "Received 'connected' message");

                    // Without a session and its server settings there is nothing to navigate to,
                    // so the message is dropped.
                    if ( getVApp().getConnectionSession() == null || getVApp().getConnectionSession().getServerSettings() == null )
                        return;

                    // Row clicks are switched off while the app navigates into the connected
                    // server; onResume switches them back on.
                    getListView().setOnItemClickListener(null);

                    new StartupNavigator(getVApp(), ServerListActivity.this).navigateOnStart();
                    break;

                case 1:
                    showError( getString(R.string.msg_error_connecting) );
                    break;

                case 2:
                    Logger.log(logTag, "Received 'disconnected' message");
                    break;

                case 3:
                    // The message code, as a string, becomes the extra key in openLogin, and the
                    // localized error text is its value.
                    openLogin((ServerInfo)msg.obj, String.valueOf(3), getResources().getString(R.string.error_username_password));
                    break;

                case 5:
                    showError(getString(R.string.msg_certificate_invalid));
                    break;

                case 7:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_connect_cancelled), Toast.LENGTH_SHORT).show();
                    break;

                case 9:
                    Logger.log(logTag, "Received 'connecting' message");
                    refreshList();
                    break;

                case 11:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                    break;

                case 12:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_no_valid_connections), Toast.LENGTH_SHORT).show();
                    break;

                case 14:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_only_secondstep_auth_users_accepted), Toast.LENGTH_SHORT).show();
                    break;

                case 16:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_abs_check_network), Toast.LENGTH_SHORT).show();
                    break;

                case 17:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_abs_check_server), Toast.LENGTH_SHORT).show();
                    break;

                case 18:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_abs_smartconnect_disabled), Toast.LENGTH_SHORT).show();
                    break;

                case 19:
                    ViewUtils.makeToast(ServerListActivity.this, getString(R.string.msg_mobile_clients_not_allowed), Toast.LENGTH_SHORT).show();
                    break;

                case 101:
                    // Scrolls to the first row whose server is connected or connecting. onResume
                    // posts this message after a delay when any connection is active.
                    for (int i = 0; i < getListView().getCount(); i++)
                    {
                        long serverId = getListView().getItemIdAtPosition(i);
                        if (ConnectionManager.isConnected(serverId) ||
                                ConnectionManager.isConnecting(serverId))
                        {
                            getListView().setSelection(i);
                            break;
                        }
                    }
                    break;

                case 23:
                    getVApp().promptChangePassword(ServerListActivity.this, false);
                    break;

                case 22:
                    MainApplication.showVersionMismatchDialog(ServerListActivity.this);
                    break;

                case 24:
                    openLogin((ServerInfo)msg.obj, String.valueOf(24), getResources().getString(R.string.error_account_locked));

                    break;
            }
        }
    };

    /**
     * Removes the row, then rebuilds the cursor and adapter so the list drops it.
     */
    private boolean deleteServer(long id) {
        serverStore.deleteServer(id);
        refreshServerList();

        return true;
    }

    public static void setPendingRefresh(boolean pending)
    {
        pendingRefresh = pending;
    }


    /**
     * Starts the system biometric prompt only above API level 29 and when biometrics are enrolled
     * in the app. It returns whether a prompt started, so onMenuItemSelected either queues the
     * action in pendingAction or runs it at once.
     */
    private boolean startBiometricAuth() {
        if (Build.VERSION.SDK_INT > 29 &&
                vApp.isBiometricsEnrolled()) {
            BiometricAuthenticator authenticator = new BiometricAuthenticator.Builder()
                    .setActivity(this)
                    .setCallback(this)
                    .build();

            authenticator.authenticate();
            return true;
        }
        return false;
    }

    /**
     * Shows the locked-screen fragment rather than the prompt; pendingAction tells onAuthSucceeded
     * what to do afterwards.
     */
    private void startAuthentication() {
        if (vApp.isBiometricsEnrolled()) {
            BiometricAuthenticator.BiometricUtils.showLockedScreen(getSupportFragmentManager());
        }
    }

    private void showIndefiniteSnackbar(String message) {
        int marginBottom = snackbarBottomMargin;
        View snackbarParentView;

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // When fragments exist, the snackbar goes on the topmost fragment's view. That view uses
        // the default margin, because the add button is not under it; without fragments the
        // content view and the activity's margin are used.
        if (!fragmentList.isEmpty()) {
            Fragment topFragment = fragmentList.get(fragmentList.size() - 1);
            snackbarParentView = topFragment.getView();
            marginBottom = SnackbarDefaultsKt.getDefaultSnackbarBottomMargin();
        } else {
            snackbarParentView = this.findViewById(android.R.id.content);
        }

        snackbar = SnackbarHelperKt.createSnackbar(
                snackbarParentView,
                message,
                Snackbar.LENGTH_INDEFINITE,
                getString(R.string.snackbarOkBtn),
                ServerListActivity.this::onSnackbarAction,
                marginBottom
        );

        if (snackbar != null) {
            snackbar.show();
        }
    }

    /**
     * Shows a five-second snackbar with no action button.
     */
    private void showLongMessage(String message) {
        SnackbarHelperKt.showSnackbar(
                this,
                message,
                5000,
                null,
                null,
                snackbarBottomMargin
        );
    }

    /**
     * The server id travels as ServerId, and the error text is stored under the key passed as
     * errorSource.
     */
    private void openLogin(ServerInfo serverInfo, String errorSource, String errorMsg) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("ServerId", serverInfo.getId());
        intent.putExtra(errorSource, errorMsg);
        startActivity(intent);
    }

    /**
     * Unregister device from push cloud
     */
    private synchronized void unregisterFromCloud(final String serverUdn)
    {
        // Nothing is sent or queued while push is disabled for the app.
        if ( getVApp().isPushDisabledForApp() )
            return;

        if (pushRegistrationId == null)
            pushRegistrationId = getVApp().getSharedPreferences( "XProtectMobile_Preferences", 0 ).getString("PushNotifications_RegistrationId", null);

        if (ConnectivityStateReceiver.isNetworkConnected(this))
        {
            Thread thread = new Thread("Unregister device from cloud")
            {
                @Override
                public void run()
                {
                    // A non-zero return from registerOnServer with false as the last argument
                    // counts as a failed unregistration.
                    boolean failed = getVApp().registerOnServer(pushRegistrationId, serverUdn, false) != 0;
                    synchronized (unregisterCounts)
                    {
                        if ( failed )
                        {
                            // The first failure stores 10 attempts, and each later failure stores
                            // one less, e.g. 10, then 9, then 8; a success drops the entry. The
                            // map is saved after every change so onCreate can retry on the next
                            // launch.
                            int retryCount = unregisterCounts.containsKey(serverUdn) ? unregisterCounts.get(serverUdn) - 1 : 10;
                            unregisterCounts.put(serverUdn, retryCount);
                        }
                        else
                            unregisterCounts.remove(serverUdn);

                        getVApp().saveUnregisterRetries(unregisterCounts);
                    }
                }
            };

            thread.start();
        }
        else
        {
            synchronized (unregisterCounts)
            {
                // When offline, a UDN is queued with 10 attempts only if it is not already
                // pending, so an existing countdown is kept.
                if ( !unregisterCounts.containsKey(serverUdn) )
                {
                    unregisterCounts.put(serverUdn, 10);
                    getVApp().saveUnregisterRetries(unregisterCounts);
                }
            }
        }
    }

    /**
     * Add a new server into the database. Called by the address book service callback.
     */
    final void addServer(JSONObject server)
    {
        Logger.log(logTag, "Add server: " + server.toString());

        try
        {
            List<String> connections = new ArrayList<>();
            // Connections must be a JSON array of strings. A missing UDN, ServerName or
            // Connections key throws and ends in the failure toast.
            JSONArray network = server.getJSONArray("Connections");
            for (int i = 0; i < network.length(); i++)
                connections.add(network.getString(i));

            String udn = server.getString("UDN");
            String name = server.getString("ServerName");
            String description = "";

            // create server instance
            ServerInfo serverInfo = new ServerInfo(udn, name, description, connections);
            // A separate store instance writes the row and is closed at once. refreshServerList
            // then queries again through serverStore, so the new row appears.
            ServerStore store = new ServerStore(this);
            store.insertServer(serverInfo);
            store.close();
            refreshServerList();
            refreshList();

            // show appropriate message
            ViewUtils.makeToast(this, getString(R.string.msgServerAdded, serverInfo.getName()), Toast.LENGTH_LONG).show();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            ViewUtils.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects to the default server if there are several servers and it is one of them,
     * otherwise to the first suitable server.
     */
    private void autoLogin()
    {
        final String logTag = ServerListActivity.logTag;
        Logger.log(logTag, "Attempting auto-login...");
        ServerStore store = serverStore;
        Collection<ServerInfo> servers = store.getFilteredServers();
        if ( servers.isEmpty() )
            return;

        ServerInfo active = null;
        // The default server is used only when there is more than one server and only if it is in
        // the filtered set. For example, with a single server that server opens even if another id
        // is the default.
        if ( servers.size() > 1 )
        {
            long defaultServerId = ConnectionManager.getDefaultServerId();
            // A negative id is treated as having no default.
            if ( defaultServerId >= 0 )
            {
                active = store.getServer(defaultServerId);
                if (!servers.contains(active))
                    active = null;
            }
        }

        if ( active == null )
        {
            Logger.log(logTag, "... will connect to the first suitable server");
            active = servers.iterator().next();
        }

        openServer( active.getId() );
    }

    /**
     * Cancel the current connection, if any, and open the given server.
     */
    private void connectToServer(long serverId)
    {
        // Unlike handleItemClick, this cancels an existing connection and opens the server in the
        // same step.
        if(ConnectionManager.isAnyConnected())
            ConnectionManager.cancelConnections();
        openServer(serverId);
    }

    private void addConfiguredServer() {
        SharedPreferences mobilePreferences = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // The flag means the configured server is inserted only once. If loadLoginInfo returns
        // null, the flag stays unset and the next start tries again. confirmDeleteServer clears
        // the flag when that server is deleted. When the flag is already set, only the analytics
        // event is logged.
        if (!mobilePreferences.getBoolean(
                "APP_CONFIG_SERVER_ADDED",
                false)) {
            RestrictionsLoader loader = new RestrictionsLoader(this);
            ServerInfo server = loader.loadLoginInfo();
            if (server != null) {
                serverStore.insertServer(server);
                mobilePreferences.edit().putBoolean(
                        "APP_CONFIG_SERVER_ADDED",
                        true)
                        .apply();
            }
        } else {
            if (getVApp().getAnalyticsTracker() != null) {
                getVApp().getAnalyticsTracker().logAppConfigServerAdded();
            }
        }
    }


    private void releaseAdapter()
    {
        if ( serverAdapter != null )
            serverAdapter.releaseResources();
    }

    private void hideSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private ServerInfo findServerByUdn(String serverUdn)
    {
        Cursor cursor = serverStore.queryServerByUdn(serverUdn);
        ServerInfo server = null;

        // Returns null when no row matches; the cursor is closed in both cases.
        if (cursor.getCount() > 0) {
            server = serverStore.cursorToServer(cursor);
        }
        cursor.close();
        return server;
    }

    private void handleDeepLink() {
        Intent intent = pendingIntent;
        if (intent == null) return;

        Uri deepLinkUri = intent.getData();
        if (deepLinkUri == null) return;

        Logger.log(logTag, "Opened from link: " + deepLinkUri.toString());
        String host = deepLinkUri.getHost();

        // A servers-list link only resets connection states, and only when something is connecting
        // or connected.
        if (host != null && host.equals(getString(R.string.app_url_servers_list_host))) {
            vApp.getAnalyticsTracker().reportServerListLink();
            if (ConnectionManager.isAnyConnecting()
                    || ConnectionManager.isAnyConnected()) {
                ConnectionManager.resetActiveStates();
            }
        }
        else if (host != null && host.equals(getString(R.string.app_url_share))) {
            handleShareLink(deepLinkUri);
        }
        else {
            String serverGuid = deepLinkUri.getQueryParameter("serverid");
            // Only an id of exactly 36 characters is looked up. A missing or differently sized id
            // shows the unable-to-add toast.
            if (serverGuid != null && serverGuid.length() == 36) {
                // look the server up asynchronously and add it
                AddressBookQuery.queryAsync(
                        this,
                        getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                                .getString("PushNotifications_APPUUID", null),
                        serverGuid,
                        new AddServerCallback(this, serverGuid));
            }
            else
                ViewUtils.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
        }
    }


    private void handlePushIntent() {
        Logger.log(logTag, "Invoked from Push");
        Intent intent = pendingIntent;
        if (intent == null) return;

        String serverUdn;

        Bundle extras = intent.getExtras();

        // An eventId takes priority over an alarmId; sourceType falls back to 0 when absent.
        if (extras.getString("eventId") == null)
            notificationId = extras.getString("alarmId");
        else
            notificationId = extras.getString("eventId");

        serverUdn = extras.getString("serverId");

        int sourceType;
        if (extras.getString("sourceType") != null)
            sourceType = Integer.valueOf(extras.getString("sourceType"));
        else
            sourceType = 0;

        // With a UDN and a notification id, the app opens the alarm directly if it is already
        // connected to that server, and otherwise connects first. With a UDN but no id, only
        // source type 0 is checked, and only for whether the server still exists.
        if (serverUdn != null && !serverUdn.equals("")) {
            if (notificationId != null && !notificationId.equals("")) {
                if (isConnectedTo(serverUdn)) {
                    getVApp().openAlarm(this, notificationId, sourceType);
                } else {
                    // The notification id and source type are stored after openServer because
                    // openServer clears both. Setting them earlier would lose them.
                    ConnectionManager.cancelConnections();

                    ServerInfo server = findServerByUdn(serverUdn);
                    if (server != null) {
                        openServer(server.getId());
                        getVApp().setLastPushTarget(notificationId);
                        getVApp().setPendingSourceType(sourceType);
                    } else {
                        // A notification for a UDN that is not in the store cannot be opened, so
                        // the device is also unregistered from that server's push.
                        ViewUtils.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                        unregisterFromCloud(serverUdn);
                    }
                }
            } else if (sourceType == 0) {
                if (findServerByUdn(serverUdn) == null) {
                    ViewUtils.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                    unregisterFromCloud(serverUdn);
                }
            } else {
                ViewUtils.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
            }
        } else if (getVApp().isLoggedIn()) {
            getVApp().openAlarm(this, notificationId, sourceType);
        } else {
            ViewUtils.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isPendingRefresh() {
        return pendingRefresh;
    }

    private boolean isConnectedTo(String serverUdn) {
        // Both the session's server settings and ConnectionManager's current server must match the
        // UDN, ignoring case. Any null along the way makes the result false.
        return getVApp().isLoggedIn() &&
                getVApp().getConnectionSession()  != null &&
                getVApp().getConnectionSession().getServerSettings() != null &&
                getVApp().getConnectionSession().getServerSettings().getUdn().equalsIgnoreCase(serverUdn) &&
                ConnectionManager.getCurrentServer() != null &&
                ConnectionManager.getCurrentServer().getUdn().equalsIgnoreCase(serverUdn);
    }

    private void restoreListPosition(int position) {
        // The adapter is set again before selecting, so the saved position applies to the list
        // laid out after the configuration change.
        getListView().setAdapter(serverAdapter);
        getListView().setSelection(position);
    }

    private void onSnackbarAction(View view) {
        hideSnackbar();
    }

    private void editServer(final ServerInfo server) {
        if (server == null)
            return;

        // cancel the current connection, if any
        if(ConnectionManager.isAnyConnected())
            ConnectionManager.cancelConnections();

        // States are reset even when nothing was connected, so the list shows no server as active
        // while the details form is open.
        ConnectionManager.resetActiveStates();
        openServerDetails(server.getId());
    }

    /**
     * Opens the server discovery activity.
     */
    private void openServerDiscovery()
    {
        clearNotificationState();
        if(ConnectionManager.isAnyConnected())
            ConnectionManager.cancelConnections();
        ConnectionManager.resetActiveStates();
        // Request code 1 is shared with openServerDetails, and onActivityResult refreshes the list
        // for it.
        startActivityForResult( new Intent(this, ServerDiscoveryActivity.class), 1 );
    }

    /**
     * Displays error message to user as a snackbar
     *
     * @param errorMessage error message
     */
    private void showError(final String errorMessage) {
        SnackbarHelperKt.showSnackbar(
                this,
                errorMessage,
                3500,
                null,
                null,
                snackbarBottomMargin
        );
    }

    /**
     * Handles a click on the server with the given id.
     */
    private void handleItemClick(View view, long serverId)
    {
        // For example, if the user is connected to A and taps B, the first check fails and nothing
        // is connecting, so the connection to A is cancelled and B is not opened. A second tap on
        // B then opens it.
        if(ConnectionManager.isConnected(serverId))
        {
            Intent intent = new Intent(this, MainSpinnerActivity.class);
            startActivity(intent);
            return;
        }

        // a click on another server cancels the connection in progress
        if(ConnectionManager.isAnyConnecting() &&
                !ConnectionManager.isConnected(serverId))
        {
            ConnectionManager.cancelConnections();
            return;
        }

        if(ConnectionManager.isAnyConnected())
        {
            ConnectionManager.cancelConnections();
            return;
        }

        // proceed with server connection
        openServer(serverId);
    }

    private void handleShareLink(Uri deepLinkUri) {
        // The link payload is base64-decoded and parsed. If parsing returns null, the link is
        // ignored.
        String sharePayload = ShareLinkHelper.Companion.getSharePayload(deepLinkUri);
        String shareDeepLink = ShareLinkHelper.Companion.decodeBase64(sharePayload);
        ShareLinkItem shareItem = ShareLinkItem.Companion.parse(shareDeepLink);
        if (shareItem == null)
            return;

        String bookmarkId = shareItem.getBookmarkItemId();
        // A bookmark id takes priority. The live camera id is used only when the bookmark id is
        // empty, and if both are empty nothing happens.
        if (!bookmarkId.isEmpty()) {
            vApp.getAnalyticsTracker().logShareLinkUsed("Bookmark");

            ServerInfo server = findServerByUdn(shareItem.getMobileServerId());
            if (server != null) {
                if (isConnectedTo(server.getUdn())) {
                    getVApp().openBookmark(this, bookmarkId);
                }
                else {
                    // The pending id is set after connectToServer because openServer clears
                    // pending targets.
                    connectToServer(server.getId());
                    getVApp().setPendingVideoId(bookmarkId);
                }
            }
            else {
                showIndefiniteSnackbar(getString(R.string.share_link_server_not_added_message));
            }
        }
        else {
            String liveCameraId = shareItem.getLiveItemId();
            if (!liveCameraId.isEmpty()) {
                vApp.getAnalyticsTracker().logShareLinkUsed("Live");
                ServerInfo server = findServerByUdn(shareItem.getMobileServerId());
                if (server != null) {
                    if (isConnectedTo(server.getUdn())) {
                        getVApp().openLiveCamera(this, liveCameraId);
                    }
                    else {
                        connectToServer(server.getId());
                        getVApp().setPendingPushPayload(liveCameraId);
                    }
                }
                else {
                    showIndefiniteSnackbar(getString(R.string.share_link_server_not_added_message));
                }
            }
        }
    }

    /**
     * When biometrics are enrolled, handling waits for onAuthSucceeded, which also clears
     * pendingIntent. Otherwise the link is handled at once and pendingIntent stays set.
     */
    private void handleLinkAfterAuth() {
        if (vApp.isBiometricsEnrolled()) {
            pendingAction = 2;
            startAuthentication();
        } else {
            handleDeepLink();
        }
    }

    /**
     * isCreation is true from onCreate and false from onNewIntent. A new intent asks for
     * authentication only while MainApplication.authenticationPending is set.
     */
    private void handlePushAfterAuth(boolean isCreation) {
        if (vApp.isBiometricsEnrolled() &&
                (isCreation || MainApplication.authenticationPending)) {
            pendingAction = 3;
            startAuthentication();
        } else {
            handlePushIntent();
        }
    }

    /**
     * openServer and openServerDiscovery call this, so earlier push or share targets do not carry
     * over to the next connection.
     */
    private void clearNotificationState() {
        getVApp().setLastPushTarget(null);
        getVApp().setPendingSourceType(0);
        getVApp().setPendingVideoId(null);
        getVApp().setPendingPushPayload(null);
    }

    /**
     * Open server details activity for given server specified by its id.
     */
    @SuppressWarnings("deprecation")
    protected void openServerDetails(long serverId)
    {
        ServerInfo server = serverStore.getServer(serverId);
        // Read-only servers cannot be edited, so nothing opens for them.
        if ( server.isReadOnly() )
            return;

        Intent editIntent = new Intent().setAction(Intent.ACTION_EDIT).setClass(this, ServerDetailsForm.class)
                .putExtra(Intent.EXTRA_UID, serverId);
        startActivityForResult(editIntent, 1);
    }

    @Override
    public void onFavoriteClicked(ServerInfo server) {
        // Reads the server again from the store instead of using the row's object, then toggles
        // FLAG_DEFAULT, saves it and rebuilds the list.
        ServerInfo favServer = serverStore.getServer(server.getId());
        serverStore.refreshServers();
        if (!favServer.isDefault()) {
            // Set as Favorite Server
            favServer.setFlag(ServerInfo.FLAG_DEFAULT, true);
            ViewUtils.makeToast(this, getResources().getString(R.string.msg_server_set_default, favServer.getName()), Toast.LENGTH_SHORT).show();
        } else {
            // Unset as Fav Server
            favServer.setFlag(ServerInfo.FLAG_DEFAULT, false);
        }
        serverStore.updateServer(favServer);
        refreshServerList();
    }

    @Override
    public void onStepRequested(int step) {
        switch (step) {
            // Step 5 only asks for authentication; onAuthSucceeded then continues the startup
            // flow.
            case 5:
                pendingAction = 1;
                startAuthentication();
                break;

            case 60:
                // If the app records biometric enrollment but the system no longer reports any,
                // the app's enrollment is switched off instead of prompting. autoLogin runs
                // whether or not a prompt was shown.
                if (!MainApplication.skipStartupAuthentication) {
                    if (vApp.isBiometricsEnrolled() &&
                            BiometricAuthenticator.BiometricUtils.isEnrolled(this)) {
                        pendingAction = 1;
                        startAuthentication();
                    } else if (vApp.isBiometricsEnrolled() &&
                            !BiometricAuthenticator.BiometricUtils.isEnrolled(this)) {
                        vApp.setBiometricsEnrollment(false);
                    }
                }
                autoLogin();
                break;

            case 10:
                // A negative id means there is no demo server.
                long serverId = serverStore.findDemoServerId();
                if (serverId >= 0) {
                    openServer(serverId);
                }
                break;

            // Step 20 opens server discovery.
            case 20:
                openServerDiscovery();
                break;
        }
    }

    @Override
    protected void openSecondStepVerification(ServerInfo server, boolean destroyGoBackStackStep) {
        // The flag is forced to false whatever the caller passes.
        super.openSecondStepVerification(server, false);
    }

    @Override
    public void onAuthSucceeded(BiometricPrompt.AuthenticationResult result) {
        // Proceed with the desired action
        switch (pendingAction) {
            case 0:
                break;

            case 1:
                // Setting the skip flag before proceeding keeps step 60 from asking for
                // authentication a second time.
                MainApplication.skipStartupAuthentication = true;
                startupFlow.proceed();
                break;

            case 2:
                handleDeepLink();
                pendingIntent = null;
                break;

            case 3:
                handlePushIntent();
                pendingIntent = null;
                break;

            case 4:
                editServer(pendingServer);
                pendingServer = null;
                break;

            case 5:
                confirmDeleteServer(pendingServer);
                pendingServer = null;
                break;
        }
        // Cleared after every outcome, so a later success cannot repeat the action.
        pendingAction = 0;
    }

    protected boolean acquireMenuLock()
    {
        Logger.log(logTag, "AB Menu action isLocked: " + menuLock.isLocked() + "." );
        // Refuses whenever the lock is held, even by the calling thread. Without the isLocked
        // check, a ReentrantLock would let the same thread lock it again.
        return !menuLock.isLocked() && menuLock.tryLock();
    }

    protected void releaseMenuLock()
    {
        try
        {
            // Any exception from unlock, for example when another thread holds the lock, is
            // ignored.
            if (menuLock.isLocked())
            {
                Logger.log(logTag, "AB Menu action release lock." );
                menuLock.unlock();
            }
        }
        catch (Exception e){}
    }

    /**
     * Callback for the add server button
     */
    public void addNewServer(View v)
    {
        openServerDiscovery();
    }

    @Override
    public void showFragment(BaseSplashFragment fragment) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        // Committing with possible state loss lets the startup flow add splash fragments even
        // after the activity's state has been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onMenuItemSelected(MenuItem item, ServerInfo serverInfo) {
        int itemId = item.getItemId();

        if (itemId == R.id.item_connect_server) {
            connectToServer(serverInfo.getId());
        } else if (itemId == R.id.item_disconnect_server) {
            ConnectionManager.disconnectServer(serverInfo.getId());
        } else if (itemId == R.id.edit_server) {
            // The pending values are stored after the prompt starts. Its result arrives later in
            // onAuthSucceeded, or onAuthError discards them.
            if (startBiometricAuth()) {
                pendingAction = 4;
                pendingServer = serverInfo;
            } else {
                editServer(serverInfo);
            }
        } else if (itemId == R.id.delete_server) {
            if (startBiometricAuth()) {
                pendingAction = 5;
                pendingServer = serverInfo;
            } else {
                confirmDeleteServer(serverInfo);
            }
        }
    }


    /**
     * Delete action - show a confirmation dialog and delete the server if confirmed.
     */
    @SuppressWarnings("deprecation")
    public void confirmDeleteServer(final ServerInfo server)
    {
        if ( server == null )
            return;

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The same listener serves both buttons, and only the positive button deletes.
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    // disconnect if there is a connection to the deleted server
                    if(ConnectionManager.isConnected(server.getId()))
                        ConnectionManager.disconnectServer(server.getId());
                    if ( !deleteServer( server.getId() ) )
                        ViewUtils.makeToastFromResource(ServerListActivity.this, R.string.failed_to_delete_server, Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Clearing the flag lets addConfiguredServer insert the configured server
                        // again on a later start.
                        if ( server.isAppConfigServer() )
                        {
                            SharedPreferences preferences = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
                            preferences.edit().putBoolean("APP_CONFIG_SERVER_ADDED", false).apply();
                        }

                        if ( server.isPushRegistered() && server.getUdn() != null && !server.getUdn().equals("") )
                        {
                            // Collects the UDNs of the remaining servers that get notifications.
                            // The device is unregistered only if none of them still uses this UDN;
                            // for example, when two entries share a UDN, deleting one keeps the
                            // push registration.
                            Cursor cursor = serverStore.queryNotifyingUdns();
                            cursor.moveToFirst();
                            HashSet<String> udns = new HashSet<>();
                            while ( ! cursor.isAfterLast() )
                            {
                                udns.add( cursor.getString(0) );

                                cursor.moveToNext();
                            }

                            // if no remaining server entry uses this udn then unregister it from the cloud
                            if ( !udns.contains(server.getUdn()) )
                                unregisterFromCloud(server.getUdn());
                        }
                    }
                }
            }
        };

        AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(this, -1);

        // title section
        dialogBuilder.setTitle(server.getName())
                .setMessage(R.string.dlgDeleteServerMessage)
                .setPositiveButton(R.string.dlgYesBtn, deleteListener)
                .setNegativeButton(R.string.dlgNoBtn, deleteListener);

        getWindowManager().getDefaultDisplay().getSize(new Point());

        AlertDialog dialog=dialogBuilder.create();

        SnackbarHelperKt.createHolder().showInContext(dialog, this);
    }

    public void refreshServerList()
    {
        // The old cursor is no longer managed and is closed before the new query, so cursors do
        // not pile up across refreshes.
        if ( serverCursor != null )
        {
            // close the old server list cursor
            stopManagingCursor(serverCursor);
            serverCursor.close();
            serverCursor = null;
        }

        // On a first run with the demo server enabled, the visible-servers query is used;
        // otherwise all servers are listed.
        if(serverStore.isFirstRun() && getVApp().isDemoServerEnabled())
            serverCursor = serverStore.queryVisibleServers();
        else
            serverCursor = serverStore.queryServers();

        startManagingCursor(serverCursor);

        // The previous adapter releases its resources before it is replaced.
        releaseAdapter();

        ServersListAdapter adapter = new ServersListAdapter(this, serverCursor, this, this);
        serverAdapter = adapter;
        setListAdapter(adapter);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity registers itself as current again after another activity returns.
        getVApp().setCurrentActivity(this);

        // Request code 1 comes from server discovery or the details form, either of which may have
        // changed the stored servers.
        if ( requestCode == 1 )
        {
            resetServerList(false);
            refreshServerList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        // The first back press with a pending refresh calls resetServerList(false), which clears
        // the flag, so a later back press behaves normally.
        if ( isPendingRefresh() )
            resetServerList(false);
        else if(ConnectionManager.isAnyConnecting() || ConnectionManager.isAnyConnected()) //don't quit the app while connecting, just stop the connection
        {
            ConnectionManager.cancelConnections();
            refreshList();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        getSupportFragmentManager().beginTransaction().commitNow();

        SnackbarHelperKt.applyLetterbox((ViewGroup) findViewById(R.id.main_content_server_list));

        // The first visible row is saved now and restored after the new layout through post.
        final int savedPosition = getListView().getFirstVisiblePosition();
        getListView().post(() -> restoreListPosition(savedPosition));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A second instance that is not the task root finishes at once. A browsable view intent is
        // sent on to the app's launch activity.
        if (!isTaskRoot())
        {
            isRedirecting = true;

            finish();

            Intent intent = getIntent();
            if (intent != null && intent.getData() != null && intent.getCategories() != null
                    && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)
                    && (Intent.ACTION_VIEW.equals(intent.getAction())))
            {
                // CLEAR_TOP with the same action and data passes the link to the existing
                // instance, which receives it through onNewIntent.
                Intent newIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(getIntent().getAction());
                newIntent.setData(getIntent().getData());
                startActivity(newIntent);
            }
            return;
        }

        // closes the video and picture-in-picture tasks when the app is swiped from recents
        startService(new Intent(this, SwipedFromRecentService.class));

        // allow network operations on the main thread
        StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build() );

        try {
            // Updates the security provider through Google Play services. If that fails, the error
            // is only logged and startup continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.main_server_list);

        Toolbar mainToolbarView = findViewById(R.id.action_bar);
        setSupportActionBar(mainToolbarView);

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setTitle(R.string.tab_access);
            actionBar.setBackgroundDrawable( null );
        }

        getVApp().loadPreferences(getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE));

        getVApp().setCurrentActivity(this);

        if (getVApp().getAnalyticsTracker() != null) {
            getVApp().getAnalyticsTracker().reportServerListShown();
        }

        ConnectionManager.init( (MainApplication) getApplication() );

        if(serverStore == null)
            serverStore = new ServerStore(this);

        // The demo server is added before the first list query, so the counts below include it.
        serverStore.addDemoServer();

        refreshServerList();

        int demoCount;
        // With the demo enabled on a first run, every row counts. On a first run without it, one
        // row is subtracted and the result never goes below zero, e.g. 1 row gives 0. Later runs
        // report 0.
        if(getVApp().isDemoServerEnabled() && serverStore.isFirstRun())
            demoCount = serverCursor.getCount();
        else if ( serverStore.isFirstRun() )
        {
            demoCount = serverCursor.getCount() - 1;
            if ( demoCount < 0 )
                demoCount = 0;
        }
        else
            demoCount = 0;

        if (getVApp().getAnalyticsTracker() != null) {
            getVApp().getAnalyticsTracker().logServersLoaded(demoCount);
        }

        // hide the add server button if adding servers is disabled
        if( ! getResources().getBoolean(R.bool.oem_enable_add_server) )
            findViewById(R.id.add_server_button).setVisibility(View.GONE);
        else {
            // Lifts snackbars above the add button: the button's height plus twice the action bar
            // content inset.
            snackbarBottomMargin = getResources().getDimensionPixelSize(R.dimen.button_height) +
                    getResources().getDimensionPixelSize(R.dimen.abc_action_bar_content_inset_material) * 2;
        }

        registerForContextMenu( getListView() );
        getListView().setOnItemClickListener(this);

        // A push intent or a view intent is handled, possibly after authentication. Only a plain
        // launch adds the configured server and runs the startup flow.
        if(getIntent().getBooleanExtra("com.velvoza.InvokedFromPush",false))
        {
            pendingIntent = getIntent();
            handlePushAfterAuth(true);
        }
        else if ( Intent.ACTION_VIEW.equals( getIntent().getAction() ) )
        {
            pendingIntent = getIntent();
            handleLinkAfterAuth();
        }
        else
        {
            addConfiguredServer();

            // The welcome screen for app updates is shown only when this is not a first run and
            // the resource enables it.
            boolean shouldShowWelcomeScreenForAppUpdates = !serverStore.isFirstRun() &&
                    getResources().getBoolean(R.bool.oem_enable_welcome_screen);
            startupFlow = new StartupFlow(
                    shouldShowWelcomeScreenForAppUpdates,
                    vApp,
                    this);
            startupFlow.proceed();
        }

        // re-initialize push cloud retry unregister
        if ( ! getVApp().getUnregisterRetries().equals("") )
        {
            // The saved retries have the form "udn,count;udn,count", matching what
            // saveUnregisterRetries receives.
            String[] retryRequests = getVApp().getUnregisterRetries().split(";");
            for (int i = 0; i < retryRequests.length; i++) {
                String[] data = retryRequests[i].split(",", -1);
                unregisterCounts.put(data[0], Integer.valueOf(data[1]));
            }
        }

        // retry the pending unregistrations
        for(Map.Entry<String, Integer> item : new ArrayList<>(unregisterCounts.entrySet())) {
            unregisterFromCloud(item.getKey());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.serverlist_menu, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Finishing a redirected duplicate instance leaves the connection states alone.
        if(!isRedirecting)
            ConnectionManager.resetActiveStates();

        if ( serverStore != null )
            serverStore.close();

        releaseAdapter();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        handleItemClick(v, id);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // onResume sets this extra when the NeedsReset preference was found, so the activity is
        // rebuilt.
        if (intent.getBooleanExtra("ResetNeeded", false)){
            recreate();
        }

        if (intent.getBooleanExtra("Disconnected", false)) {
            showLongMessage(getString(R.string.user_info_disconnect_success_message));
        }
        else if (intent.getBooleanExtra("LogOut", false)) {
            showLongMessage(getString(R.string.user_info_log_out_success_message));
        }

        if(Boolean.valueOf(intent.getBooleanExtra("com.velvoza.InvokedFromPush", false)) == true)
        {
            pendingIntent = intent;
            handlePushAfterAuth(false);
        }
        else if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_VIEW ))
        {
            pendingIntent = intent;
            handleLinkAfterAuth();
        }
        else if ( MainApplication.logoutPending )
        {
            // After a pending logout that also needs authentication, both flags are cleared and
            // the locked screen is shown.
            if ( MainApplication.authenticationPending )
            {
                MainApplication.logoutPending = false;
                MainApplication.authenticationPending = false;
                startAuthentication();
            }
            else
            {
                MainApplication.logoutPending = false;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // a lock guards against opening the settings several times
        if (item.getItemId() == R.id.item_settings_page) {
            // If the lock is already held, the tap is consumed without opening a second settings
            // page.
            if (acquireMenuLock()) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(Setting.class.getSimpleName(), "Main");
                startActivity(intent);
            }

            return true;
        }
        else {
            return true;
        }
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPause()
    {
        super.onPause();

        // Removed here and added again in onResume, so messages are not handled while the activity
        // is paused.
        ConnectionManager.removeListener(messageHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        getListView().setOnItemClickListener( this );

        SharedPreferences prefs = getVApp().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // The preference is cleared before relaunching, so the reset happens once. The relaunch
        // carries ResetNeeded into onNewIntent.
        if(prefs.getBoolean("NeedsReset", false)) {
            Context context = getBaseContext();

            Intent mStartActivity = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.putExtra("ResetNeeded", true);

            SharedPreferences preferences = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NeedsReset", false);
            editor.apply();
            
            startActivity(mStartActivity);
        }

        // onCreate finished this instance because it was not the task root
        if ( isRedirecting )
            return;

        super.onResume();

        if (getVApp().getAnalyticsTracker() != null) {
            getVApp().getAnalyticsTracker().reportServerListShown();
        }

        // Returning from the settings page frees the menu again.
        releaseMenuLock();

        refreshServerList();

        ConnectionManager.addListener( messageHandler );

        // update the connection status
        connectionWatcher.attach(this);

        // check connection availability
        Thread thread = new Thread("Check connection")
        {
            @Override
            public void run()
            {
                if ( ConnectivityStateReceiver.isNetworkConnected(ServerListActivity.this) && !MainApplication.offlineMode)
                    ConnectivityStateReceiver.markNetworkAvailable();

                if(ConnectionManager.isAnyConnecting() || ConnectionManager.isAnyConnected())
                {
                    messageHandler.sendEmptyMessageDelayed(101, 384);
                }
            }
        };
        thread.start();

        // A server edit requested elsewhere opens its details form once the list is showing.
        if ( getVApp().getPendingEditServerId() != null )
        {
            ConnectionManager.resetActiveStates();
            openServerDetails(getVApp().getPendingEditServerId());
        }
    }

    /**
     * Resets the server list, resetting the current connection if requested.
     */
    public void resetServerList(boolean disconnectCurrentServer)
    {
        // Only a true argument resets connection states, and the same value becomes the
        // pending-refresh flag.
        if (disconnectCurrentServer)
            ConnectionManager.resetActiveStates();

        setPendingRefresh(disconnectCurrentServer);

        // call the adapter to redraw the server list
        refreshList();
    }

    @Override
    public void onAuthError(int errorCode, String errString) {
        // Drops any queued action so that a later success cannot run an old edit or delete.
        pendingAction = 0;
        pendingServer = null;
    }

    public void refreshList()
    {
        // Only redraws the current rows; refreshServerList queries the store again.
        if ( getListView() != null )
            getListView().invalidateViews();
    }

    /**
     * Open the server identified by its id
     */
    @SuppressWarnings("deprecation")
    protected void openServer(long serverId)
    {
        // Pending push and share targets are cleared first, so callers that need them must set
        // them after this call.
        clearNotificationState();

        ConnectionManager.resetActiveStates();

        refreshList();

        final String logTag = ServerListActivity.logTag;
        Logger.log(logTag, "Server id: " + serverId);
        ServerInfo server = serverStore.getServer(serverId);
        Logger.log(logTag, "ServerInfo for server: " + server);
        ConnectionManager.connect( this, server );
    }
}
