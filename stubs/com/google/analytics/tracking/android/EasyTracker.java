/*
 * Stand-in for Google Analytics' EasyTracker (the v3 Android SDK), an analytics service that can't
 * be had here. It logs each hit it would send.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
	private static EasyTracker sInstance = null;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> params) {
		// Only logs the hit, where the real tracker sends it.
		Log.i("GAV3", "send hit " + new TreeMap<String, String>(params));
	}
}
