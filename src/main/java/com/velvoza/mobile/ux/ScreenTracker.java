/*
 * Measures time in the foreground per screen and sends open and close events to the analytics
 * tracker, but only when the activity's application is a MainApplication. startTracking names the
 * screen, logs it opened and restarts its timer, stopTracking stops the timer and logs the
 * seconds, and resumeTracking restarts the timer without logging. The static methods drive one
 * shared instance whose activity is swapped by setActivity. setActivity clears started when the
 * screen class changes, so resume does nothing until start is called again.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;

import app.analytics.AnalyticsTracker;
import app.analytics.ElapsedTimer;

import com.velvoza.mobile.MainApplication;

/**
 * Tracks how long a screen stays in the foreground and reports it through the app's
 * {@link AnalyticsTracker}: "opened" when tracking starts, "closed" with the seconds spent when it
 * stops. The time is kept in the tracker's timer for the screen, so it adds up over pause and
 * resume.
 * <p>
 * A fragment holds its own instance (startTracking / stopTracking / isTracking). Screens that
 * have no instance use the shared one through the static methods, which track the activity given
 * to {@link #setActivity(Activity)}.
 */
public class ScreenTracker {

    /**
     * The shared instance has no fixed name, so its screen is always named after the current
     * activity's class; its synchronized instance methods lock on the same object as the static
     * blocks.
     */
    private static final ScreenTracker shared = new ScreenTracker(null);

    /**
     * Fixed screen name, or null to name the screen after the tracked activity's class.
     */
    private final String screenName;

    private Activity activity;
    private String trackedName;
    /**
     * Fetched from the analytics tracker by screen name, so stop and resume keep working on the
     * same timer.
     */
    private ElapsedTimer timer;
    private boolean tracking = false;
    /**
     * Stays true after a stop, which lets resumeTracking continue the session without a new open
     * event.
     */
    private boolean started = false;

    public ScreenTracker(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Starts tracking the screen shown in the given activity, if it is not tracked yet. A null
     * activity starts nothing.
     */
    public synchronized void startTracking(Activity activity) {
        // A null argument keeps the activity stored earlier, which is how the static start reuses
        // the one given to setActivity.
        if (activity != null) {
            this.activity = activity;
        }
        if (tracking || this.activity == null) {
            return;
        }
        AnalyticsTracker analytics = getAnalytics();
        trackedName = screenName != null ? screenName : this.activity.getClass().getSimpleName();
        // Without analytics nothing is logged and no timer is fetched, yet the flags below still
        // mark the screen as tracked.
        if (analytics != null) {
            analytics.logScreenOpened(trackedName, null);
            timer = analytics.getTimer(trackedName);
            // Reset comes before start so the new session counts from zero instead of adding time
            // the timer held for this name.
            timer.reset();
            timer.start();
        }
        tracking = true;
        started = true;
    }

    /**
     * Stops the timer and reports the time spent on the screen.
     */
    public synchronized void stopTracking() {
        if (!tracking) {
            return;
        }
        // Cleared before reporting, so a second stop returns at once and never logs the close
        // twice.
        tracking = false;
        if (timer != null) {
            timer.stop();
            AnalyticsTracker analytics = getAnalytics();
            if (analytics != null) {
                // Each stop logs the timer's value at that point, so a screen that is paused and
                // resumed can be reported closed more than once.
                analytics.logScreenClosed(trackedName, timer.elapsedSeconds());
            }
        }
    }

    /**
     * True while the screen is in the foreground, between startTracking and stopTracking.
     */
    public synchronized boolean isTracking() {
        return tracking;
    }

    /**
     * Runs the timer again after a pause, without reporting the screen as opened a second time.
     */
    private synchronized void resumeTracking() {
        // Nothing happens unless a start happened and the tracker is stopped; the activity and
        // screen name are not re-read.
        if (tracking || !started) {
            return;
        }
        if (timer != null) {
            timer.start();
        }
        tracking = true;
    }

    private AnalyticsTracker getAnalytics() {
        // No activity, or an application of another type, yields null and turns logging off.
        if (activity == null || !(activity.getApplication() instanceof MainApplication)) {
            return null;
        }
        return ((MainApplication) activity.getApplication()).getAnalyticsTracker();
    }

    /**
     * True when the tracker has a screen to track: a fixed screen name or an activity.
     */
    public synchronized boolean isEnabled() {
        return screenName != null || activity != null;
    }

    public static void setActivity(Activity activity) {
        synchronized (shared) {
            // Another screen than the one tracked before starts anew instead of resuming.
            if (activity != null && shared.trackedName != null
                    && !activity.getClass().getSimpleName().equals(shared.trackedName)) {
                shared.started = false;
            }
            // The activity is replaced even with null, unlike startTracking, which keeps the old
            // one on null.
            shared.activity = activity;
        }
    }

    public static void clearActivity() {
        synchronized (shared) {
            // With no activity getAnalytics returns null, so a later pause stops the timer without
            // logging the close.
            shared.activity = null;
        }
    }

    /**
     * True once the shared tracker has been started for a screen.
     */
    public static boolean isStarted() {
        synchronized (shared) {
            return shared.started;
        }
    }

    /**
     * Starts tracking the activity set with setActivity.
     */
    public static void start() {
        // If setActivity was never given an activity, this starts nothing.
        shared.startTracking(null);
    }

    public static void pause() {
        shared.stopTracking();
    }

    public static void resume() {
        shared.resumeTracking();
    }
}
