/*
 * Adds the server held by a confirmed DuplicateConfirmListener to its activity; it is posted to
 * the UI thread.
 */
package com.velvoza.mobile.ux;

class AddServerRunnable implements Runnable {
    final DuplicateConfirmListener listener;

    AddServerRunnable(DuplicateConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.callback.activity.addServer(this.listener.server);
    }
}
