/*
 * Tracks one process-wide connection state and sends each change as an empty message to every
 * registered Handler. The system connectivity broadcast reaches onReceive, which only moves the
 * state to HAS_NETWORK or DISCONNECTED. Other code calls the mark methods to step on to
 * RECONNECTING and CONNECTED. State changes run under the class lock and the handler map under its
 * own lock. Handlers are held weakly, so one no longer referenced elsewhere drops out without
 * removeHandler, and static helpers read the active network's type, subtype and connected flag.
 */
package com.velvoza.mipsdkmobile.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	private final static String TAG = ConnectivityStateReceiver.class.getName();
	/**
	 * Starts as CONNECTED, so markNetworkAvailable does nothing until a disconnect has been
	 * recorded first.
	 */
	private static ConnectionState state = ConnectionState.CONNECTED;
	/**
	 * Used as a weak set: the Integer value is always 0 and never read.
	 */
	private static WeakHashMap<Handler,Integer> handlers = new WeakHashMap<Handler, Integer>();
	
	public static enum ConnectionState {
		DISCONNECTED,
		HAS_NETWORK,
		RECONNECTING,
		CONNECTED
	};

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo2(
			Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	/**
	 * @param context
	 * @return current network type such ConnectivityManager.TYPE_WIFI or ConnectivityManager.TYPE_MOBILE, or -1 if there is no active network
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo ni = getActiveNetworkInfo2(context);
		// Returns -1 when there is no active network.
		return ni != null ? ni.getType() : -1;
	}

	public synchronized static ConnectionState getState() {
		return state;
	}

	/**
	 * @param context
	 * @return only if network type is mobile; TelephonyManager.NETWORK_TYPE_UNKNOWN if there is no active network
	 */
	public static int getNetworkSubtype(Context context) {
		NetworkInfo ni = getActiveNetworkInfo2(context);
		return ni != null ? ni.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}
	
	/**
	 * @param context
	 * @return false if no connectivity 
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo ni = getActiveNetworkInfo2(context);
		return ni != null && ni.isConnected();
	}

	/**
	 * Each state change passes its own message code here; iterating under the map lock keeps
	 * addHandler and removeHandler from changing the key set mid-loop.
	 */
	private static void notifyHandlers(int what) {
		synchronized (handlers) {
			for (Handler h : handlers.keySet()) {
				h.sendEmptyMessage(what);
			}			
		}
	}

	public synchronized static void markNetworkAvailable() {
		// Only leaves DISCONNECTED, so repeated "connected" broadcasts while RECONNECTING or
		// CONNECTED neither move the state back nor notify again.
		if(state == ConnectionState.DISCONNECTED) {
			state = ConnectionState.HAS_NETWORK;
			notifyHandlers(1001);
		}
	}

	public synchronized static void markDisconnected() {
		// A second disconnect in a row is ignored and sends no message.
		if(state != ConnectionState.DISCONNECTED) {
			state = ConnectionState.DISCONNECTED;
			notifyHandlers(1000);
		}
	}

	public synchronized static void markConnected() {
		if(state != ConnectionState.CONNECTED) {
			state = ConnectionState.CONNECTED;
			notifyHandlers(1003);
		}
	}

	/**
	 * Unlike markDisconnected, this notifies even when the state is already DISCONNECTED.
	 */
	public synchronized static void forceDisconnected() {
		state = ConnectionState.DISCONNECTED;
		notifyHandlers(1004);
	}

	public synchronized static void markReconnecting() {
		// Only from HAS_NETWORK, giving the path DISCONNECTED, HAS_NETWORK, RECONNECTING,
		// CONNECTED.
		if(state == ConnectionState.HAS_NETWORK) {
			state = ConnectionState.RECONNECTING;
			notifyHandlers(1002);
		}
	}

	public synchronized static void disconnect() {
		forceDisconnected();
	}

	public synchronized static void markDisconnectedIfConnected() {
		if(state == ConnectionState.CONNECTED) {
			markDisconnected();
		}
	}

	/**
	 * Sets the same state as forceDisconnected but sends a different message code.
	 */
	public synchronized static void markClosed() {
		state = ConnectionState.DISCONNECTED;
		notifyHandlers(1005);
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
		// Any broadcast carrying the other-network extra counts as a disconnect, whatever the
		// primary network info says.
		if(intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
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
