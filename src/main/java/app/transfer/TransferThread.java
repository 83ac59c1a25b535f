/*
 * Base class for one-shot background transfers: a subclass implements runTransfer and getTitle,
 * and start() runs the transfer on this thread. Every dialog and message is posted through a
 * Handler bound to the activity's main looper. Those posts run in order on one queue, so
 * showProgress must be called before updateProgress or dismissProgress, which use the dialog it
 * creates. The shared state is the cancelled flag: the dialog's dismiss listener sets it on the
 * main thread, and the subclass copy loop polls it. Connections come from openConnection or
 * openConnectionWithMode and are released through closeAll.
 */
package app.transfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import app.comm.HttpConnection;
import app.comm.SecureHttpConnection;
import logging.Logger;
import app.manager.SnackbarHelperKt;
import app.ui.ViewUtils;

import java.io.Closeable;
import java.io.IOException;

public abstract class TransferThread extends Thread {
    /**
     * Outcome of a transfer; each subclass's reportResult maps the statuses it uses to messages
     * and cleanup.
     */
    protected enum TransferStatus {
        STATUS_OK,
        STATUS_CANCEL,
        ERROR_DOWNLOADING,
        ERROR_DOWNLOADING_NOT_ENOUGH_SPACE,
        ERROR_CONNECTION_REFUSED,
        ERROR_UPLOADING,
        ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT,
        ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED,
    }

    protected static final String TAG = TransferThread.class.getSimpleName();

    protected MainApplication app;
    protected Context context;
    /**
     * Written on the main thread by the progress dialog's dismiss listener and read by the worker
     * loop; subclasses reset it to false before copying.
     */
    protected boolean cancelled;
    protected ProgressDialog progressDialog;

    private Handler handler;

    public TransferThread(Activity activity) {
        this.context = activity;
        this.app = (MainApplication)activity.getApplication();
        // Bound to the main looper so dialog and Snackbar work, which belongs on the UI thread,
        // can be posted from this worker thread.
        this.handler = new Handler(activity.getMainLooper());
    }

    /**
     * Despite the name, an IOException from close propagates to the caller; null streams are
     * skipped.
     */
    protected void closeQuietly(Closeable stream) throws IOException {
        if (stream != null) {
            stream.close();
            Logger.debug(TAG, "stream closed");
        }
    }

    protected void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // progressDialog is only assigned inside the runnable posted by showProgress,
                // which the queue runs before this one.
                progressDialog.dismiss();
            }
        });
    }

    // Picks a larger transfer buffer for faster network types.
    protected int chooseBufferSize() {
        // Results: Wi-Fi 8192 * 64 = 524,288 bytes, LTE 262,144, HSPAP 131,072, HSDPA 65,536, UMTS
        // or EVDO 32,768, EDGE 16,384. Any other mobile subtype, another network type, or no
        // connection keeps 8,192.
        int bufferSize = 8192;
        if (ConnectivityStateReceiver.isNetworkConnected(context)) {
            if (ConnectivityStateReceiver.getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
                int networkSubtype = ConnectivityStateReceiver.getNetworkSubtype(context);
                switch(networkSubtype) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        bufferSize = 8192 * 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        bufferSize = 8192 * 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        bufferSize = 8192 * 8;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        bufferSize = 8192 * 32;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        bufferSize = 8192 * 16;
                        break;
                }
            } else if (ConnectivityStateReceiver.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                bufferSize = 8192 * 64;
            }
        }

        return bufferSize;
    }

    protected HttpConnection openConnection(final String protocol, final String host, final int port, final String path) {
        // Uses mode 1; uploads call openConnectionWithMode with 2.
        return openConnectionWithMode(protocol, host, port, path, 1);
    }

    protected HttpConnection openConnectionWithMode(final String protocol, final String host, final int port, final String path, int mode) {
        HttpConnection connection = null;
        try {
            // The protocol must be exactly lowercase "http" or "https"; anything else, or a
            // constructor exception, yields null, which callers treat as a failed connection.
            if ("http".equals(protocol)) {
                connection = new HttpConnection(host, port, path, mode);
            } else if ("https".equals(protocol)) {
                connection = new SecureHttpConnection(host, port, path, mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    protected void closeAll(HttpConnection connection, Closeable[] closeables) {
        try {
            // Closes in array order; the first IOException ends the loop and is printed, and the
            // connection is still closed in finally.
            for (Closeable closeable : closeables) {
                closeQuietly(closeable);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Any exception here, including one from a null connection, is printed rather than
                // thrown.
                connection.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SnackbarHelperKt.createHolder().showInContext(ViewUtils.createDialogBuilder(context, -1)
                        .setMessage(message)
                        .setPositiveButton(R.string.dlgOKBtn, null)
                        .create(), context);
            }
        });
    }

    protected void showProgress(final int max) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null number format hides the "n/max" text and leaves only the bar.
                progressDialog.setProgressNumberFormat(null);
                // Back presses and outside touches cannot close it; only the Cancel button or
                // dismissProgress can.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getString(R.string.please_wait));
                // Any dismissal, whether from Cancel or from dismissProgress at the end, marks the
                // transfer cancelled; subclasses read the flag before dismissing, so a finished
                // transfer keeps its status.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelled = true;
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.setTitle(getTitle());
                progressDialog.setMax(max);
                progressDialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.dlgCancelBtn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                progressDialog.show();
            }
        });
    }

    protected void updateProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    @Override
    public void run() {
        // No Runnable target is passed to Thread here, so this does nothing before the subclass
        // transfer runs.
        super.run();

        runTransfer();
    }

    protected abstract void runTransfer();
    protected abstract String getTitle();
}
