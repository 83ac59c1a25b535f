/*
 * Lets a screen hear when ConnectionBannerManager finishes a reconnect.
 */
package app.ui;

public interface ReconnectCallback {
    void onReconnected();
}
