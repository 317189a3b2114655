/*
 * Stand-in for the Flurry analytics SDK: a remote service that cannot be reached here. It only
 * logs the calls that the app makes.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	public static void init(Context context, String apiKey) {
		Log.d("FlurryAgent", "init");
	}

	public static void setLogEnabled(boolean enabled) {
		Log.d("FlurryAgent", "setLogEnabled " + enabled);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d("FlurryAgent", "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.d("FlurryAgent", "onEndSession");
	}

	public static void setUserId(String userId) {
		Log.d("FlurryAgent", "setUserId " + userId);
	}

	public static void logEvent(String eventId) {
		Log.d("FlurryAgent", "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d("FlurryAgent", "logEvent " + eventId + " " + parameters);
	}
}
