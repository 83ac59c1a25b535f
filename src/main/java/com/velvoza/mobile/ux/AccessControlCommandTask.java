/*
 * Runs one door command that is not a rule command, in the background. It asks the application for
 * a device profile, keyed by the fragment's event id and the command's trigger source and kind
 * properties. It then either restarts the door-state poll at once or shows the error dialog naming
 * the access control system.
 */
package com.velvoza.mobile.ux;

import android.os.AsyncTask;

import com.siemens.siveillancevms.R;

import app.comm.Command;

class AccessControlCommandTask extends AsyncTask {
    final CommandRunnable runnable;

    AccessControlCommandTask(CommandRunnable r) {
        runnable = r;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Command command = runnable.listener.fragment.mainApplication.fetchDeviceProfile(runnable.listener.fragment.eventId,
                runnable.listener.command.getProperty("AccessControlTriggerSourceObjectId"),
                runnable.listener.command.getProperty("AccessControlKindId"));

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
