/*
 * Runs on the plain thread started by DoorCommandClickListener. While the fragment's screen is
 * tracked, it starts RuleCommandTask when the command type property is RuleCommand and
 * AccessControlCommandTask otherwise, and it dismisses the progress dialog in both cases.
 */
package com.velvoza.mobile.ux;

class CommandRunnable implements Runnable {
    final DoorCommandClickListener listener;

    CommandRunnable(DoorCommandClickListener l) {
        listener = l;
    }

    @Override
    public void run() {
        if (listener.fragment.screenTracker.isTracking()) {
            if (listener.command.getProperty("AccessControlCommandType").equals("RuleCommand")) {
                new RuleCommandTask(this).execute();
            } else {
                new AccessControlCommandTask(this).execute();
            }
        }

        if (listener.fragment.progressDialog != null) {
            listener.fragment.progressDialog.dismiss();
        }
    }
}
