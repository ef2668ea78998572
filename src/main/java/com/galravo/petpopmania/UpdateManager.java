/*
 * Android-only helper: asks the system connectivity service for the active network and reports
 * whether it is connected, giving false when no network is active.
 */
package com.galravo.petpopmania;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UpdateManager {

	/**
	 * Checks your network connection
	 * 
	 * @param context
	 * @return true if a network is connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
