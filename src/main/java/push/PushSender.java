/*
 * Posts each PushMessage as a high-priority notification, on Android 8 and later in a channel
 * named after the app. Every notification takes a new number from a counter, used both as the
 * notification id and as the PendingIntent request code. As a result a new message neither
 * replaces an earlier notification nor overwrites the extras of its tap intent. Nothing is shown
 * when notifications are disabled.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts push messages as local notifications. Tapping one starts the app's launch activity with
 * the message's server, category (the source type) and first target (the alarm) as the extras it reads.
 */
public final class PushSender {

    private static final String CHANNEL_ID = "push_notifications";
    private static final String EXTRA_INVOKED_FROM_PUSH = "com.velvoza.InvokedFromPush";
    private static final String EXTRA_SERVER_ID = "serverId";
    private static final String EXTRA_CATEGORY = "sourceType";
    private static final String EXTRA_TARGETS = "alarmId";

    private static final PushSender INSTANCE = new PushSender();

    private final AtomicInteger nextId = new AtomicInteger(1);

    private PushSender() {
    }

    public static PushSender getInstance() {
        return INSTANCE;
    }

    public void send(PushMessage message, Context context) {
        if (message == null || context == null) {
            return;
        }
        // Falls back to the given context only when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        NotificationManagerCompat manager = NotificationManagerCompat.from(app);
        // A message that arrives while notifications are off is dropped, not kept for later.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    app.getApplicationInfo().loadLabel(app.getPackageManager()),
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists does not reset the importance the user
            // chose, so repeating this on every send changes at most the name.
            app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        int id = nextId.getAndIncrement();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(app.getApplicationInfo().icon != 0
                        ? app.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // Null when the package has no launcher activity; the notification is then posted without
        // a tap action.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra(EXTRA_INVOKED_FROM_PUSH, true);
            launch.putExtra(EXTRA_SERVER_ID, message.getServerId());
            launch.putExtra(EXTRA_CATEGORY, message.getCategory());
            // Only the first target is passed; with no targets the extra is stored as null.
            launch.putExtra(EXTRA_TARGETS, message.getTargets().length > 0 ? message.getTargets()[0] : null);
            builder.setContentIntent(PendingIntent.getActivity(app, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
