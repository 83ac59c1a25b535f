/*
 * Keeps one shared manager that reacts to connection events for whichever screen is current. It
 * shows or updates a connection-lost progress dialog, reports reconnect outcomes and places a
 * bottom banner view in the activity's content frame. attach registers a handler with
 * ConnectivityStateReceiver for reconnect events and one with ConnectionManager for server state
 * codes. detach unregisters both and closes the dialog, so each attach should be paired with a
 * detach on the same screen. Failure cases funnel through showErrorToast, which tears down banner
 * and dialog and returns to the server list.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.BannerScrollView;
import com.velvoza.mobile.ux.CreateInvestigationActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.InvestigationDetailsActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.activities.AboutActivity;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.siemens.siveillancevms.R;

import logging.Logger;

public class ConnectionBannerManager {
    /**
     * Static so a dialog opened on one screen can still be updated or dismissed after the manager
     * moves to another context. Null means no dialog, and showErrorToast does nothing while it is
     * null.
     */
    private static ProgressDialog progressDialog;
    private static ConnectionBannerManager instance;
    private final static String   logTag = "ConnectionBannerManager";

    /**
     * The current screen, replaced by getInstance and attach. The handlers and dialogs use it, and
     * the banner methods cast it to Activity.
     */
    private Context context;
    @SuppressLint("HandlerLeak")
    private Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1000:
                    if (ConnectionManager.isAnyConnected()) {
                        showConnectionLostDialog();
                    }
                    hideBanner();
                    break;
                case 1002:
                    Logger.info(logTag, "Reconnecting...");
                    if (progressDialog != null) {
                        progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
                    }
                    break;
                case 1003:
                    Logger.info(logTag, "Reconnect completed");
                    if (progressDialog != null) {
                        progressDialog.setMessage(context.getString(R.string.dlgReconnectCompletedMsg));
                        // Dismissing also clears the static field, so a later connection loss
                        // builds a fresh dialog.
                        dismissReconnectDialog();
                    }
                    if (listener != null) {
                        listener.onReconnected();
                    }
                    showConnectedBanner();
                    break;
                case 1004:
                    Logger.debug(logTag, "Reconnect failed");
                    showErrorToast(context.getString(R.string.msg_reconnect_failed));
                    break;
                case 1005:
                    showErrorToast(context.getString(R.string.msg_unable_to_reconnect));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives ConnectionManager state codes. attach adds it and detach removes it.
     */
    @SuppressLint("HandlerLeak")
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 19 and 14 both go through showErrorToast, so they take effect only while a
            // reconnect dialog exists.
            switch (msg.what) {
                case 2:
                    Logger.debug(logTag, "Server disconnected and must hide banner");
                    hideBanner();
                    break;
                case 0:
                    Logger.debug(logTag, "Server connected and must show banner");
                    showConnectedBanner();
                    break;
                case 19:
                    showErrorToast(context.getString(R.string.msg_mobile_clients_not_allowed));
                    break;
                case 14:
                    showErrorToast(context.getString(R.string.msg_only_secondstep_auth_users_accepted));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called on each 1003 message. attach sets it only when the context implements
     * ReconnectCallback; otherwise the earlier value stays.
     */
    private ReconnectCallback listener;

    /**
     * Reloads banner data in the application before showing the banner, and skips both steps when
     * the application marks banners as hidden.
     */
    private void showConnectedBanner() {
        if (isAvailable()) {
            Activity activity = (Activity)context;
            if (null != activity) {
                MainApplication application = (MainApplication) activity.getApplication();

                if (!application.isBannerHidden()) {
                    application.loadBanners();
                    showBanner(true);
                }
            }
        }
    }

    /**
     * The banner spans the full width at its natural height and is pinned to the bottom of the
     * content frame. bringChildToFront keeps it drawn over the screen's own views.
     */
    private void addBannerView(ViewGroup contentView, View bannerView) {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        flp.gravity = Gravity.BOTTOM;
        contentView.addView(bannerView, flp);
        contentView.bringChildToFront(bannerView);
    }

    /**
     * The first call dismisses and nulls the dialog, so later failures in the same episode produce
     * no second teardown or toast. In order, the banner is removed, the dialog is closed,
     * connections are cancelled and the server list opens, and then the toast shows.
     */
    private void showErrorToast(String message) {
        if (progressDialog != null) {
            hideBanner();
            dismissReconnectDialog();
            openServerList();
            ViewUtils.makeToast(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses a banner already in the layout, found by its id. A new banner is created unattached,
     * and showBanner adds it when its parent is not the content frame.
     */
    private @NonNull BannerScrollView findOrCreateBanner(@NonNull View contentView) {
        BannerScrollView bannerView = contentView.findViewById(R.id.bannerScroll);

        if (null == bannerView) {
            bannerView = new BannerScrollView(context);
        }
        return bannerView;
    }


    /**
     * Lazily creates the single instance and repoints it at the given context on every call, so
     * the handlers use the most recent caller's context.
     */
    public static ConnectionBannerManager getInstance(Context context) {
        if (null == instance) {
            instance = new ConnectionBannerManager(context);
        }
        instance.context = context;
        return instance;
    }

    private ConnectionBannerManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null activity, for the About and Settings screens, and when the window
     * has no decor view yet, because peekDecorView does not create one.
     */
    private View getContentView(Activity activity) {
        View contentView = null;

        if (isBannerAllowed(activity)) {
            View decorView = activity.getWindow().peekDecorView();
            if (null != decorView) {
                contentView = decorView.findViewById(android.R.id.content);
            }
        }
        return contentView;
    }

    /**
     * Finds the banner by id in the content frame. Application banners are reset even when no
     * banner view is present.
     */
    private void hideBanner() {
        if (isAvailable()) {
            Activity activity = (Activity)context;
            View     contentView = getContentView(activity);

            if (contentView instanceof ViewGroup) {
                BannerScrollView bannerView = contentView.findViewById(R.id.bannerScroll);
                if (null != bannerView) {
                    bannerView.hideAnimated();

                    ((ViewGroup) contentView).removeView(bannerView);
                }
                ((MainApplication) activity.getApplication()).resetBanners();
            }
        }
    }

    /**
     * Dismisses only a showing dialog, but clears the field either way.
     */
    private void dismissReconnectDialog() {
        if (progressDialog != null) {
            boolean progressDialogVisible = progressDialog.isShowing();
            if (progressDialogVisible) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * The banner is limited to FragmentActivity contexts. It excludes CreateInvestigationActivity,
     * FullScreenActivity, InvestigationDetailsActivity and any class whose name contains
     * FullScreenGisMapActivity, which is matched by name rather than by type.
     */
    private boolean canShowBanner() {
        return !context.getClass().getName().contains("FullScreenGisMapActivity") &&
                !(context instanceof CreateInvestigationActivity) &&
                !(context instanceof CreateInvestigationActivity) &&
                !(context instanceof FullScreenActivity) &&
                !(context instanceof InvestigationDetailsActivity) &&
                (context instanceof FragmentActivity);
    }

    private boolean isAvailable() {
        return false;
    }

    private boolean isBannerAllowed(Activity activity) {
        return (null != activity) && !(activity instanceof AboutActivity) && !(activity instanceof SettingsActivity);
    }

    /**
     * When isAvailable allows it, this hides the banner if no server is connected or the
     * application hides banners. Otherwise it only asks an existing banner to save its state and
     * never creates one.
     */
    private void updateBanner() {
        if (isAvailable()) {
            Activity activity = (Activity)context;

            if (!ConnectionManager.isAnyConnected() || ((MainApplication)activity.getApplication()).isBannerHidden()) {
                hideBanner();
            }
            else {
                View contentView = getContentView(activity);
                if (null != contentView) {
                    BannerScrollView bannerView = contentView.findViewById(R.id.bannerScroll);
                    if (null != bannerView) {
                        bannerView.saveState();
                    }
                }
            }
        }
    }

    /**
     * Uses the same guard as updateBanner. Past it, the method refreshes server state when the
     * application reports it not ready, then creates or reuses the banner, adds it only when it is
     * not already a direct child, and loads it. onLoad is true from showConnectedBanner and false
     * from the public entry points.
     */
    private void showBanner(boolean onLoad) {
        if (isAvailable()) {
            Activity activity = (Activity)context;

            if (!ConnectionManager.isAnyConnected() || ((MainApplication)activity.getApplication()).isBannerHidden()) {
                hideBanner();
            }
            else {
                MainApplication application = (MainApplication)activity.getApplication();

                if (application.isServerNotReady()) {
                    application.refreshServerState();
                }
                View contentView = getContentView(activity);
                if ((contentView instanceof ViewGroup)) {
                    BannerScrollView bannerView = findOrCreateBanner(contentView);
                    if (bannerView.getParent() != contentView) {
                        addBannerView((ViewGroup) contentView, bannerView);
                    }
                    bannerView.loadBanner(onLoad);
                }
            }
        }
    }

    public void setListener(ReconnectCallback listener) {
        this.listener = listener;
    }

    /**
     * A visible dialog just has its message reset to connection lost, and a hidden one is shown
     * again unchanged. With no dialog, a cancellable indeterminate one is built, and its message
     * depends on whether the receiver is already reconnecting. Cancelling routes through
     * showErrorToast, which then returns to the server list.
     */
    public void showConnectionLostDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        } else {
            progressDialog = new ProgressDialog(context, R.style.CustomAlertDialogStyle);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
            progressDialog.setTitle(R.string.dlgConnectionLostTitle);

            if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
            } else {
                progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showErrorToast(context.getString(R.string.msg_reconnect_cancelled));
                }
            });

            progressDialog.show();
        }
    }

    /**
     * Cancels every connection first. SINGLE_TOP with CLEAR_TOP reuses an existing server list and
     * closes the screens above it instead of stacking a new copy.
     */
    public void openServerList() {
        ConnectionManager.cancelConnections();
        Intent i = new Intent(context.getApplicationContext(), ServerListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * True only when a server connection exists and the device network is up.
     */
    public boolean isServerConnected() {
        return ConnectionManager.isAnyConnected() && ConnectivityStateReceiver.isNetworkConnected(context);
    }

    public void updateBannerIfNeeded() {
        updateBanner();
    }

    public void showBannerIfNeeded() {
        showBanner(false);
    }

    /**
     * Handlers are unregistered and the dialog is closed for every screen type. Only screens
     * allowed a banner then get updateBanner.
     */
    public void detach() {
            ConnectivityStateReceiver.removeHandler(connectivityHandler);
            dismissReconnectDialog();
            ConnectionManager.removeListener(stateHandler);
        if (!canShowBanner()) {
            return;
        }
        updateBanner();
    }

    /**
     * Registers for reconnect events before adopting the context. If the receiver is not CONNECTED
     * while ConnectionManager still holds a connection, the lost-connection dialog appears at
     * once, so a screen opened mid-outage shows it. The state listener is added before the early
     * return, so screens without a banner still get the error toasts.
     */
    public void attach(Context context) {
        ConnectivityStateReceiver.addHandler(connectivityHandler);
        this.context = context;
        if (context instanceof ReconnectCallback) {
            setListener((ReconnectCallback)context);
        }
        if (ConnectivityStateReceiver.getState() != ConnectivityStateReceiver.ConnectionState.CONNECTED && ConnectionManager.isAnyConnected()) {
            showConnectionLostDialog();
        }
        ConnectionManager.addListener(stateHandler);
        if (!canShowBanner()) {
            return;
        }
        showBanner(false);
    }
}
