package app.ui;

class ActivateThread extends Thread {
    final ActivateClickListener listener;

    ActivateThread(ActivateClickListener baseActivateClickListener, String name) {
        super(name);
        this.listener = baseActivateClickListener;
    }

    @Override
    public void run() {
        listener.fragment.app.sendServerSetting(this.listener.name, this.listener.command);
        final String text = this.listener.fragment.getString(this.listener.messageId, this.listener.row.getTitle());
        // The toast text is built after sendServerSetting returns. The toast is then posted back
        // to the UI thread.
        this.listener.fragment.getActivity().runOnUiThread(new ToastRunnable(this, text));
    }
}
