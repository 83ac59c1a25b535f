/*
 * Both methods are abstract. One takes a notification's text, targets and category, and the other
 * takes a response object.
 */
package callbacks;

import java.util.List;

import app.model.CameraModels;

/**
 * Receives the notifications the server pushes over the open session, and the responses that
 * come with them.
 */
public interface NotificationCallback {
    void onNotification(String title, String message, List<String> targets, String category);

    void onResponse(CameraModels response);
}
