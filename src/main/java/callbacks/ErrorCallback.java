/*
 * It has one abstract method, so a lambda taking the failed response can stand in for it.
 */
package callbacks;

import app.model.CameraModels;

/**
 * Receives the response of a failed server request; the response may be null when none arrived.
 */
@FunctionalInterface
public interface ErrorCallback {
    void onError(CameraModels result);
}
