/*
 * On a locale change, restarts the app at once if an activity is current. Otherwise it stores a
 * NeedsReset flag in private preferences for later handling.
 */
package com.velvoza.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocaleChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {

			MainApplication app = (MainApplication) context.getApplicationContext();
			// With no current activity there is nothing to restart now, so the flag is saved
			// instead; apply writes it asynchronously.
			if (app == null || app.getCurrentActivity() == null) {
				SharedPreferences prefs = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("NeedsReset", true);
				edit.apply();
			} else {
				app.restartApp(context);
			}
		}
	}
}
