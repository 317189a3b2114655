/*
 * Runs the minute alarm from start to end: BatteryAlarmReceiver gets a broadcast, the test runs
 * the NotificationService it starts, and then it inflates the posted notification's remote view to
 * read its texts. The checks cover the stored history row, the temperature, the charge, the time
 * left with and without a boost, the tap that opens the home screen, and the boot broadcast that
 * sets the alarm again.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Application app = RuntimeEnvironment.getApplication();

	// Delivers the alarm and runs the service it starts; returns the notification's view
	private View alarm() {
		new BatteryAlarmReceiver().onReceive(app, new Intent());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the service start instead of running it, so the test builds the
		// service from the recorded intent and sends it one start command.
		Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);

		// The notification is posted under id 100 with the ongoing flag, so the user can't swipe
		// it away.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(100);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Applying the RemoteViews inflates a real view tree, which lets the texts be read with
		// findViewById.
		return notification.contentView.apply(app, null);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void alarmRecordsBatteryAndPostsTheNotification() {
		TestPhone.setBattery(45, 100, 315);
		View view = alarm();

		DatabaseHelper.BatteryDbResults[] records = new DatabaseHelper(app).getBatteryUsageRecords();
		assertEquals(1, records.length);
		assertEquals(0.45, records[0].percentage, 0);
		// The 315 passed to TestPhone shows as 31.5°C, which is tenths of a degree. A level of 45
		// out of 100 shows as 45%, and 0.45 × 8 h gives 3h 36m.
		assertEquals("31.5°C", text(view, R.id.remote_temperature));
		assertEquals("45%", text(view, R.id.remote_battery_pct));
		assertEquals("Time left: 3h 36m", text(view, R.id.time_remaining));

		view.findViewById(R.id.notification_container).performClick();
		// The click fires the container's pending intent, which starts BoostActivity once the main
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BoostActivity.class.getName(), opened.getComponent().getClassName());

		// A boost a few minutes ago doubles the time left
		app.getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE).edit()
				.putLong("com.mirino.datetime", System.currentTimeMillis() - 5 * 60000).commit();
		assertEquals("Time left: 7h 12m", text(alarm(), R.id.time_remaining));
	}

	@Test
	public void timeLeftPadsMinutesToTwoDigits() {
		TestPhone.setBattery(2, 100, 250);
		// 2% gives 0.02 × 28800 = 576 s, which is 0 hours and 9 minutes, and the single-digit
		// minutes are padded to "09".
		assertEquals("Time left: 0h 09m", text(alarm(), R.id.time_remaining));
	}

	@Test
	public void bootSetsTheAlarmAgain() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered when the main looper idles, so the alarm checked next is one
		// set in response to the boot.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
