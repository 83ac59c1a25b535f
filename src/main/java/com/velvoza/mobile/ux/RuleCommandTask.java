/*
 * Runs a rule command in the background. It asks the application for device details, keyed by the
 * fragment's access control system id and the command's operational instance and command type
 * properties. On success it restarts the door-state poll at once; otherwise it shows the error
 * dialog naming the system.
 */
package com.velvoza.mobile.ux;

import android.os.AsyncTask;

import com.siemens.siveillancevms.R;

import app.comm.Command;

class RuleCommandTask extends AsyncTask {
    final CommandRunnable runnable;

    RuleCommandTask(CommandRunnable r) {
        runnable = r;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Command command = runnable.listener.fragment.mainApplication.fetchDeviceDetails(runnable.listener.fragment.accessControlSystemId,
                runnable.listener.command.getProperty("AccessControlOperationalInstanceId"),
                runnable.listener.command.getProperty("AccessControlCommandTypeId"));

        // A null reply or a positive error code counts as failure; zero or a negative code counts
        // as success.
        if ((command != null) && (command.getErrorCode() <= 0)) {
            runnable.listener.fragment.refreshDoorState(false);
        } else {
            runnable.listener.fragment.showErrorDialog(runnable.listener.fragment.getString(R.string.accessControlDoorActionDisabledMessage,
                    runnable.listener.fragment.accessControlSystemName));
        }

        return null;
    }
}
