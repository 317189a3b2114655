/*
 * Builds the phone state the tests rely on inside Robolectric's application. setBattery sends an
 * ACTION_BATTERY_CHANGED intent as a sticky broadcast, installApp registers a minimal package with
 * the shadow package manager, and broadcasts counts recorded broadcast intents by action.
 */
package com.mirino.batterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part in the tests: the sticky battery intent and other installed apps.
 */
class TestPhone {

	static void setBattery(int level, int scale, int temperature) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		// Sticky, so later lookups of this action still get these extras.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	static void installApp(String packageName, int uid) {
		// Only the package name and uid are set; the uid lets running processes be matched to the
		// package.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// action must be non-null; intents without an action never match.
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}
}
