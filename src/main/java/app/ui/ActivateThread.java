/*
 * Sends the listener's name and command to the server on its own thread. If the fragment is still
 * attached, it then formats messageId with the row title and hands the text to ToastRunnable on
 * the UI thread.
 */
package app.ui;

import android.app.Activity;

class ActivateThread extends Thread {
    final ActivateClickListener listener;

    ActivateThread(ActivateClickListener baseActivateClickListener, String name) {
        super(name);
        this.listener = baseActivateClickListener;
    }

    @Override
    public void run() {
        listener.fragment.app.sendServerSetting(this.listener.name, this.listener.command);
        final Activity activity = this.listener.fragment.getActivity();
        // A detached fragment gets no toast, but by this point the command has already been sent.
        if (activity == null) {
            return;
        }
        final String text = activity.getString(this.listener.messageId, this.listener.row.getTitle());
        activity.runOnUiThread(new ToastRunnable(this, text));
    }
}
