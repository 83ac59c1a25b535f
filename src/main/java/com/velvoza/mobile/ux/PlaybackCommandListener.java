/*
 * A one-method callback contract: implementations receive each integer command code through
 * onCommand and return nothing.
 */
package com.velvoza.mobile.ux;

/**
 * Receives the playback command codes that the playback screen reports while a recording plays
 * (for example 53 start reached, 54 end reached, 55 no data). A screen that installs its own
 * listener keeps the previous one and passes it the codes it does not handle itself.
 */
public interface PlaybackCommandListener {
    void onCommand(int command);
}
