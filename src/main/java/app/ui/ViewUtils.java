/*
 * Static helpers for screens: pixel conversion, alert and loading dialog builders, showing and
 * hiding the soft keyboard, toasts, opening a URL, bulk visibility, joining strings and wrapping a
 * number into a range. Each method works on its arguments alone. Several return early on null
 * arguments instead of throwing.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.List;
import java.util.Set;

import logging.Logger;

public class ViewUtils {
    private final static String      logTag = "ViewUtils";

    /**
     * Uses the system display density rather than a context's, and truncates: 10 dp at density
     * 2.75 is 27.5, returned as 27.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPxInt(int dp) {
        return dpToPx(dp);
    }

    private static AlertDialog.Builder applyDialogWidth(Context context, AlertDialog.Builder builder) {
        Dialog dialog = builder.create();
        int          width  = MainApplication.getDialogWidth(context);

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return builder;
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, int themeId) {
        AlertDialog.Builder builder;

        // A theme id of -1 means no explicit theme, so the builder takes the context's default.
        if (themeId != -1) {
            builder = new AlertDialog.Builder(context, themeId);
        }
        else {
            builder = new AlertDialog.Builder(context);
        }
        return applyDialogWidth(context, builder);
    }

    /**
     * The view is attached after the width step, and a null view leaves the builder without one.
     */
    public static AlertDialog.Builder createDialogBuilderWithView(Context context, int themeId, View view) {
        AlertDialog.Builder builder;

        if (themeId != -1) {
            builder = new AlertDialog.Builder(context, themeId);
        }
        else {
            builder = new AlertDialog.Builder(context);
        }
        builder = applyDialogWidth(context, builder);
        if (null != view) {
            builder.setView(view);
        }
        return builder;
    }

    /**
     * The keyboard is closed through the focused view's window token, so with nothing focused
     * nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        if (null == activity) {
            return;
        }
        // Check if a view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressLint("InflateParams")
    public static Dialog createLoadingDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.loading_dialog);
        // A transparent window background leaves only the loading layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (null != dismissListener) {
            dialog.setOnDismissListener(dismissListener);
        }
        return dialog;
    }

    /**
     * The title is set only when the layout has the title view and a title is given. fullscreen
     * stretches the window to the whole screen.
     */
    public static Dialog createTitledLoadingDialog(Context context, String title, boolean fullscreen, DialogInterface.OnDismissListener dismissListener) {
        Dialog   dialog  = createLoadingDialog(context, dismissListener);
        TextView tvTitle = dialog.findViewById(R.id.loading_title);

        if ((null != tvTitle) && (null != title)) {
            tvTitle.setText(title);
        }
        if (fullscreen) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    public static Toast makeToastFromResource(Context context, int resourceId, int length) {
        // String.valueOf drops any styling the resource text carries.
        String txt = String.valueOf(context.getText(resourceId));
        return makeToast(context, txt, length);
    }

    public static Toast makeToast(Context context, String message, int length) {
        // Any length other than 0 becomes a long toast, so the Toast constants for short (0) and
        // long (1) map straight through.
        int duration = (length == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        return Toast.makeText(context, message, duration);
    }

    /**
     * Returns false for a null context or a null or empty URL, and when no app handles the view
     * intent. Returns true once startActivity returns.
     */
    public static boolean openUrl(Context context, String url) {
        boolean result = false;
        if (null == context || null == url || url.isEmpty()) {
            return result;
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(webIntent);
            result = true;
        } catch (ActivityNotFoundException e) {
            Logger.debug(logTag, "ActivityNotFoundException url: " + url);
        }
        return result;
    }

    public static void setViewsVisibility(List<View> views, int visibility) {
        if (null != views) {
            for (View view : views) {
                if (null != view) {
                    view.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * view is not null-checked; the keyboard opens only if the view takes focus.
     */
    public static void showKeyboard(Activity activity, View view) {
        if (null == activity) {
            return;
        }
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Joins in the set's iteration order: {a, b} gives "a,b", and an empty set gives an empty
     * string.
     */
    public static String joinWithComma(Set<String> set) {
        String result = "";

        for (String value : set) {
            result += (result.isEmpty() ? "" : ",") + value;
        }
        return result;
    }

    /**
     * Shifts value by whole steps of max minus min. The cast truncates toward zero, so values
     * below min need one more step. With range 0 to 360, 370 gives count 1 and returns 10. -30
     * gives count 0, which is adjusted to -1, and returns 330. Exactly 360 returns 0.
     */
    public static double wrapValue(double min, double max, double value) {
        double step  = max - min;
        long   count = (long)((value - min) / step);

        return value - step*(value < min ? count - 1 : count);
    }
}
