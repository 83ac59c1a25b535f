package app.ui;

class ToastRunnable implements Runnable {
    final ActivateThread activateThread;
    private final String message;

    ToastRunnable(ActivateThread baseActivateThread, String str) {
        this.activateThread = baseActivateThread;
        this.message = str;
    }

    /**
     * Runs on the UI thread through runOnUiThread. getActivity() is read again when it runs.
     */
    public void run() {
        android.app.Activity activity = this.activateThread.listener.fragment.getActivity();
        if (activity != null) {
            ViewUtils.makeToast(activity, this.message, 0).show();
        }
    }
}
