package com.velvoza.mobile.ux.utils

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.manager.BiometricFlowListener

/**
 * A [LifecycleObserver] implementation to handle the application's lifecycle events.
 *
 * This class gets notified when the application moves between foreground and background.
 */
class AppLifecycleObserver : LifecycleObserver {
    /**
     * The listener that receives lifecycle events.
     * It can be set and unset as needed.
     */
    private var listener: BiometricFlowListener? = null

    /**
     * This method is called when the application enters the background.
     * It's annotated with `@OnLifecycleEvent(Lifecycle.Event.ON_STOP)` to be automatically called by the lifecycle system.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // ON_STOP arrives when the app leaves the foreground. The event is dropped if no listener
        // is set.
        Log.d(TAG, "onEnterBackground: ")
        // Notify the listener that the flow should fall back.
        listener?.onFallback()
    }

    /**
     * This method is called when the application enters the foreground.
     * It's annotated with `@OnLifecycleEvent(Lifecycle.Event.ON_START)` to be automatically called by the lifecycle system.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // ON_START triggers onCancel, so a flow still pending when the app returns to the
        // foreground is cancelled.
        Log.d(TAG, "onEnterForeground: ")
        // Notify the listener that the flow should be cancelled.
        listener?.onCancel()
    }

    /**
     * Sets the listener for lifecycle events.
     * @param listener The [BiometricFlowListener] to notify, or `null` to remove the listener.
     */
    fun setListener(listener: BiometricFlowListener?) {
        // Only one listener is held. A new one replaces the previous one, and null stops all
        // notifications.
        this.listener = listener
    }

    companion object {
        private val TAG = AppLifecycleObserver::class.java.name
    }
}
