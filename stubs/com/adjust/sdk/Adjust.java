/*
 * Stand-in for the Adjust attribution SDK: a remote ad-attribution service that cannot be reached
 * here. It only logs the calls that the app makes.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
	public static void onCreate(AdjustConfig config) {
		Log.d("Adjust", "onCreate");
	}

	public static void onResume() {
		Log.d("Adjust", "onResume");
	}

	public static void onPause() {
		Log.d("Adjust", "onPause");
	}
}
