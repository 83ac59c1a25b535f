/*
 * Eager singleton that drops a payload with no title and no message, copies the fields of any
 * other payload into a new PushMessage, and hands it to PushSender's singleton, which posts it.
 */
package push;

import android.content.Context;

import java.util.List;

/**
 * Turns the data of a received cloud push into a local notification.
 */
public final class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** A payload with neither title nor message shows nothing. */
    public void handlePayload(PushPayload payload, Context context) {
        if (payload == null || (payload.getTitle() == null && payload.getMessage() == null)) {
            return;
        }
        PushMessage message = new PushMessage();
        message.setServerId(payload.getServerId());
        message.setTitle(payload.getTitle());
        message.setMessage(payload.getMessage());
        message.setCategory(payload.getCategory());
        List<String> targets = payload.getTargets();
        // getTargets never returns null, so the array is empty rather than null when no targets
        // came.
        message.setTargets(targets.toArray(new String[0]));
        PushSender.getInstance().send(message, context);
    }
}
