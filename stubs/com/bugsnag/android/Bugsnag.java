/*
 * Stand-in for the Bugsnag crash reporter: a remote service that cannot be reached here. It only
 * logs the call that the app makes.
 */
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public class Bugsnag {
	public static void init(Context context) {
		Log.d("Bugsnag", "init " + context.getPackageName());
	}
}
