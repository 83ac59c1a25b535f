package helpers;

import android.app.AlertDialog;
import android.content.Context;

import app.dialog.DialogFragmentWrapper;

/**
 * Shows dialogs from places that have only a Context, each in its own DialogFragmentWrapper so
 * that it survives configuration changes.
 */
public final class Holder {

    private static final Holder INSTANCE = new Holder();

    private Holder() {
    }

    public static Holder getInstance() {
        return INSTANCE;
    }

    /** Shows nothing when the context leads to no fragment activity. */
    public DialogFragmentWrapper showDialog(AlertDialog.Builder builder, Context context) {
        return new DialogFragmentWrapper().showBuilderInContext(builder, context);
    }
}
