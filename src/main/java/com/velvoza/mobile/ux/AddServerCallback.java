/*
 * Adds a server returned by an asynchronous address book lookup, which is started from a deep
 * link. A non-null result is a failure and shows a toast. If the store already has a row with the
 * looked-up id, a confirmation dialog appears, and its OK button goes through
 * DuplicateConfirmListener and AddServerRunnable to ServerListActivity.addServer. Otherwise the
 * server is added at once.
 */
package com.velvoza.mobile.ux;

import app.manager.SnackbarHelperKt;
import app.ui.ViewUtils;

import addressbook.AddressBookCallback;

import common.ExportResult;

import android.app.AlertDialog;
import android.widget.Toast;

import com.siemens.siveillancevms.R;

import org.json.JSONException;
import org.json.JSONObject;

class AddServerCallback implements AddressBookCallback {
    final ServerListActivity activity;
    final String serverId;

    AddServerCallback(ServerListActivity activity, String serverId) {
        this.activity = activity;
        this.serverId = serverId;
    }

    @Override
    public void onResult(JSONObject server, ExportResult result) {
        if (result != null) {
            ViewUtils.makeToastFromResource(this.activity, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
        } else if (this.activity.serverStore.queryServerByUdn(this.serverId).getCount() > 0) {
            try {
                AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this.activity, -1).setTitle(this.activity.getString(R.string.titleAddDuplicateServer) + "\n" + server.getString("ServerName")).setMessage(R.string.dlgAddDuplicateServer).setNegativeButton(R.string.dlgCancelBtn, null).setPositiveButton(R.string.dlgOKBtn, new DuplicateConfirmListener(this, server));
                SnackbarHelperKt.createHolder().showBuilderInContext(builder, this.activity).setCancelable(true);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.makeToastFromResource(this.activity, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
            }
        } else {
            this.activity.addServer(server);
        }
    }
}
