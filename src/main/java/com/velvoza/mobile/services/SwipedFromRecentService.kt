/*
 * When the app's task is removed from recents, finishes all tasks, but only if picture-in-picture
 * is allowed and the removed task was started with ACTION_MAIN.
 */
package com.velvoza.mobile.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.velvoza.mobile.MainApplication
import app.ui.TaskUtils

class SwipedFromRecentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        val mainApplication = application as MainApplication
        if (mainApplication.isPictureInPictureAllowed && rootIntent != null && rootIntent.action == Intent.ACTION_MAIN) {
            TaskUtils.finishAllTasks(baseContext)
        }
    }
}
