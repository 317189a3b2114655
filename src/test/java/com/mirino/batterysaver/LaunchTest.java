/*
 * Follows a first start from the launcher: the launch intent resolves to OnBoardActivity, which
 * starts BoostActivity and finishes. The home screen that opens selects tab 0 and inserts the
 * action bar. It also stores the app version after the saver tables are built, requests the home
 * screen shortcut and schedules the battery alarm. A second start checks that the shortcut request
 * is not sent again.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensHomeAndSetsUpFirstRun() {
		Application app = RuntimeEnvironment.getApplication();
		TestPhone.setBattery(45, 100, 315);
		// The launch intent is resolved from the manifest, so this also checks that
		// OnBoardActivity is the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		OnBoardActivity onBoard = Robolectric.buildActivity(OnBoardActivity.class, launch).setup().get();
		assertTrue(onBoard.isFinishing());
		Intent home = shadowOf(onBoard).getNextStartedActivity();
		assertEquals(BoostActivity.class.getName(), home.getComponent().getClassName());

		BoostActivity activity = Robolectric.buildActivity(BoostActivity.class, home).setup().get();

		// Tab 0 is selected and the action bar is inserted
		LinearLayout top = activity.findViewById(R.id.footerTopSelect);
		// The selected tab's top strip is painted 0xff009788, and its bottom icon switches to the
		// selected battery drawable.
		assertEquals(0xff009788, ((ColorDrawable) ((LinearLayout) top.getChildAt(0)).getBackground()).getColor());
		LinearLayout bottom = activity.findViewById(R.id.footerBottomSelect);
		ImageView icon = (ImageView) ((LinearLayout) bottom.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.selectedbattery, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.action_bar_container)).getChildCount());

		// The SQL scripts ran once for this version and the shortcut was requested once
		assertEquals("1.0.6", app.getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE)
				.getString("com.mirino.appversion", null));
		assertEquals("SUPER SAVER", new DatabaseHelper(app).getSaverOption(1).title);
		// This second home screen finds the version already stored, so the broadcast count must
		// stay at one.
		Robolectric.buildActivity(BoostActivity.class, home).setup();
		assertEquals(1, TestPhone.broadcasts("com.android.launcher.action.INSTALL_SHORTCUT"));

		// The battery alarm repeats every minute
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 60000 ms is ALARM_INTERVAL. The pending intent targets BatteryAlarmReceiver, whose
		// onReceive starts NotificationService, as NotificationTest shows.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(BatteryAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
