/*
 * It has one abstract method, so a lambda can implement it.
 */
package callbacks;

import app.model.CameraModels;

/**
 * Receives the response of a successful server request.
 */
@FunctionalInterface
public interface ResultCallback {
    void onResult(CameraModels result);
}
