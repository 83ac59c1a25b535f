/*
 * Callback that receives a readable message when audio playback fails.
 */
package app.audio;

public interface AudioErrorListener {
    void onError(String errorMsg);
}
