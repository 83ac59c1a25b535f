/*
 * Handles the OK button of the duplicate-server dialog. It posts an AddServerRunnable to the
 * activity's UI thread, which adds the stored server even though the store already has an entry
 * for it.
 */
package com.velvoza.mobile.ux;

import android.content.DialogInterface;

import org.json.JSONObject;

class DuplicateConfirmListener implements DialogInterface.OnClickListener {
    final AddServerCallback callback;
    final JSONObject server;

    DuplicateConfirmListener(AddServerCallback callback, JSONObject server) {

        this.callback = callback;
        this.server = server;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.activity.runOnUiThread(new AddServerRunnable(this));
    }
}
