/*
 * Handles incoming Firebase Cloud Messaging traffic and token refreshes for the app. When a
 * message carries a data map, the map is wrapped in a PushPayload and passed to the shared
 * PushManager instance, with this service as the context. A notification part is only logged. A
 * refreshed registration token is written to the app's private shared preferences, where other
 * code can read it.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.Logger;

import push.PushManager;
import push.PushPayload;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages may carry a data part, a notification part or both, so each part is checked on
        // its own rather than with else.
        Logger.debug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            // An empty data map skips this branch, so PushManager is never called for
            // notification-only messages.
            PushPayload pushPayload = new PushPayload(remoteMessage.getData());
            PushManager pushManager = PushManager.getInstance();
            pushManager.handlePayload(pushPayload, this);
        }

        if (remoteMessage.getNotification() != null) {
            Logger.debug("MyFirebaseMsgService", "Message MilestoneNotification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when the FCM registration token is updated; stores the new token.
     */
    @Override
    public void onNewToken(String registrationID) {
        // commit() writes the token to disk before returning, so a reader of the same preferences
        // file and key right afterwards sees the new value.
        super.onNewToken(registrationID);

        //Save received Registration ID in Shared Preferences
        SharedPreferences prefs = getApplication().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushNotifications_RegistrationId", registrationID);
        editor.commit();
    }
}
