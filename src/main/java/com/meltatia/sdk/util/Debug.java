/*
 * Sends debug messages to Android's Log under one fixed tag.
 */
package com.meltatia.sdk.util;

import android.util.Log;

public final class Debug {
	private static final String TAG = "FingerprintSDK";

	private Debug() {
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
