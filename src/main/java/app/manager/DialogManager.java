/*
 * An eager singleton that hands each dialog to a holder from createHolder and returns whatever
 * that holder's showInContext gives back.
 */
package app.manager;

import android.app.AlertDialog;
import android.content.Context;

import app.dialog.DialogFragmentWrapper;

/**
 * Shows ready AlertDialogs through a {@link DialogFragmentWrapper}, so they survive configuration
 * changes. One instance is shared by every screen.
 */
public final class DialogManager {

    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * instance.
     */
    private static final DialogManager instance = new DialogManager();

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        return instance;
    }

    /**
     * Nothing is shown when the context leads to no fragment activity; the wrapper is still
     * returned.
     */
    public DialogFragmentWrapper showDialog(AlertDialog dialog, Context context) {
        return SnackbarHelperKt.createHolder().showInContext(dialog, context);
    }
}
