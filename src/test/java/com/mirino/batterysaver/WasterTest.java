/*
 * Tests the waster list built from running processes. A fake process list of five entries over
 * four uids is given to the shadow ActivityManager, WasterActivity is built and waited on until
 * its loader hides, then the rows are checked: one per package, the high-usage app first and
 * marked HIGH, the rest LOW, the app itself shown by its name and an isolated process by its
 * process name. Clicking stop on the first row must open the system app-details screen for that
 * package.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WasterTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Fake running processes, filled by run; each entry's pid comes from the list size at the time
	 * it is added.
	 */
	List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

	// Pids above any kernel's pid_max, so no /proc entry of this machine is read
	private void run(String packageName, int uid) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				packageName, 4999000 + processes.size(), new String[] { packageName });
		process.uid = uid;
		processes.add(process);
	}

	@Test
	public void listsRunningAppsOnePerPackageByUsageAndStopOpensTheirDetails() throws Exception {
		TestPhone.installApp("com.example.batterydrain", 10101);
		TestPhone.installApp("com.android.music", 10102);
		// The app's own uid is read from the package manager so its process matches its real
		// package.
		run(app.getPackageName(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).applicationInfo.uid);
		run("com.example.batterydrain", 10101);
		run("com.example.batterydrain:service", 10101);
		run("com.android.music", 10102);
		// An isolated process: its uid belongs to no installed package
		run("com.example.player:sandboxed", 99001);
		// Given to the activity manager before the activity is built, since loading starts on
		// setup.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);

		WasterActivity activity = Robolectric.buildActivity(WasterActivity.class).setup().get();
		View loader = activity.findViewById(R.id.loader_container);
		// The list loads in the background
		for (int i = 0; i < 500 && loader.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.INVISIBLE, loader.getVisibility());

		ListView list = activity.findViewById(R.id.list_view);
		ListAdapter adapter = list.getAdapter();
		// Five processes give four rows: both batterydrain processes share uid 10101 and one row.
		assertEquals(4, adapter.getCount());
		Map<String, String> usage = new HashMap<>();
		View first = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes each row freshly; first keeps row 0.
			View row = adapter.getView(i, null, list);
			first = first == null ? row : first;
			usage.put(((TextView) row.findViewById(R.id.waster_name)).getText().toString(),
					((TextView) row.findViewById(R.id.waster_usage)).getText().toString());
		}
		assertEquals("com.example.batterydrain", ((TextView) first.findViewById(R.id.waster_name)).getText());
		assertEquals("HIGH", usage.get("com.example.batterydrain"));
		assertEquals("LOW", usage.get("com.android.music"));
		// The app's own row shows its app_name string rather than its package name.
		assertEquals("LOW", usage.get(activity.getString(R.string.app_name)));
		// Uid 99001 matches no installed package, so the row falls back to the process name.
		assertEquals("LOW", usage.get("com.example.player:sandboxed"));

		first.findViewById(R.id.waster_stop_button).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The data URI names the first row's package.
		assertEquals("package:com.example.batterydrain", details.getDataString());
	}
}
