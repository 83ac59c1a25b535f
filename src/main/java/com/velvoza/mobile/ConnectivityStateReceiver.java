/*
 * Keeps a process-wide connection state that starts as CONNECTED and notifies weakly held Handlers
 * when it changes. onReceive reacts to the system connectivity broadcast. The only state changes
 * here are to HAS_NETWORK, and only from DISCONNECTED, or to DISCONNECTED when not already there.
 * So the first message after startup is always a disconnect.
 */
package com.velvoza.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	private final static String TAG = ConnectivityStateReceiver.class.getName();
	private static ConnectionState state = ConnectionState.CONNECTED;
	/**
	 * Weak keys let a Handler that is no longer referenced elsewhere leave without removeHandler;
	 * the values are unused.
	 */
	private static WeakHashMap<Handler,Integer> handlers = new WeakHashMap<Handler, Integer>();
	
	public static enum ConnectionState {
		DISCONNECTED,
		HAS_NETWORK,
		RECONNECTING,
		CONNECTED
	};

	private static void notifyHandlers(int what) {
		synchronized (handlers) {
			for (Handler h : handlers.keySet()) {
				h.sendEmptyMessage(what);
			}			
		}
	}

	public synchronized static void markNetworkAvailable() {
		if(state == ConnectionState.DISCONNECTED) {
			state = ConnectionState.HAS_NETWORK;
			notifyHandlers(1001);
		}
	}

	public synchronized static void markDisconnected() {
		if(state != ConnectionState.DISCONNECTED) {
			state = ConnectionState.DISCONNECTED;
			notifyHandlers(1000);
		}
	}
	
	public static void addHandler(Handler h) {
		synchronized (handlers) {
			handlers.put(h, 0);		
		}
	}
	
	public static void removeHandler(Handler h) {
		synchronized (handlers) {
			handlers.remove(h);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}
		// Checks the EXTRA_OTHER_NETWORK key, so a broadcast with that extra is treated as a
		// disconnect.
		if(intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK)) {
			markDisconnected();
		}
		else {
			NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(ni.isConnected()) {
				markNetworkAvailable();
			}
			else {
				markDisconnected();
			}
		}
	}

}
