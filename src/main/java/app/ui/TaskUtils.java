package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Set;

public class TaskUtils {
    /**
     * getAppTasks lists only this app's tasks, and finishAndRemoveTask also drops each one from
     * the recents list.
     */
    public static void finishAllTasks(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);

        // Get the list of running app tasks
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        // Loop through each app task and kill it
        for (ActivityManager.AppTask task : appTasks) {
                task.finishAndRemoveTask();
        }
    }

    public static void bringLauncherToFront(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);

        // Get the list of running app tasks
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        // Loop through each app task
        for (ActivityManager.AppTask task : appTasks) {
            // Check if the task is a launcher task
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            // getCategories returns null when the base intent has no categories, hence the null
            // check.
            Set<String> categories = taskInfo.baseIntent.getCategories();
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                // Bring the launcher task to front
                task.moveToFront();
                break; // Only need to bring the first launcher app to the foreground
            }
        }
    }
}
