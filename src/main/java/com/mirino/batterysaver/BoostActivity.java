package com.mirino.batterysaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;

/**
 * Home screen (tab 0): battery charge, time remaining, the battery history graph and the BOOST+
 * button.
 */
public class BoostActivity extends TabbedActivity {
	final int HOURS = 8, MINUTES = 60, SECONDS = 60;

	final String mDateTimeKey = "com.mirino.datetime";

	// The receiver records the battery level once a minute
	static final long ALARM_INTERVAL = 60l * 1000l;

	double mBatteryPercent, mBoostMultiplier;
	// Unboosted time left in seconds
	long mRemainingTime;

	BatteryChargeView mBatteryChargeView;
	RemainingTimeView remainingTimeView;
	BatteryGraphView mBatteryGraphView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.boost, 0);

		BoostButtonView boostButton = (BoostButtonView) findViewById(R.id.boostButtonView);
		boostButton.setBatterySaverHome(this);
		mBatteryChargeView = (BatteryChargeView) findViewById(R.id.batteryChargeView);
		remainingTimeView = (RemainingTimeView) findViewById(R.id.remainingTimeView);

		int graphHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
				getResources().getDisplayMetrics()));
		// -1 until onResume sets the first estimate
		mBatteryGraphView = new BatteryGraphView(this, graphHeight, -1);
		LinearLayout graphContainer = (LinearLayout) findViewById(R.id.graph_container);
		graphContainer.addView(mBatteryGraphView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, graphHeight));

		setSystemAlarm(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBoostAndBattery();

		mBatteryChargeView.setPercentBattery((float) mBatteryPercent);
		mBatteryChargeView.invalidate();
		remainingTimeView.setRemainingTime((int) Math.round(mBoostMultiplier * mRemainingTime));
		remainingTimeView.externalDraw();
		mBatteryGraphView.setRemainingTime((int) mRemainingTime);
		mBatteryGraphView.setBoostConstant(mBoostMultiplier);
		mBatteryGraphView.externalDraw();
	}

	/**
	 * Reads the battery level from the sticky battery intent and the boost multiplier: 2 for the
	 * first fifteen minutes after a boost, then falling linearly to 1 at one hour.
	 */
	private void updateBoostAndBattery() {
		// The receiver holds the boost rule that the notification uses too
		BatteryAlarmReceiver boostSettings = new BatteryAlarmReceiver();
		boostSettings.mContext = this;
		boostSettings.setupBoostSettings();
		mBoostMultiplier = boostSettings.mBoostMultiplier;

		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		mBatteryPercent = (double) level / (double) scale;

		// A full battery gives 8 hours in seconds
		mRemainingTime = Math.round(mBatteryPercent * (HOURS * MINUTES * SECONDS));
	}

	/**
	 * Called by the BOOST+ button: stores the boost time and plays the boost animation from the
	 * multiplier before this boost.
	 */
	public void tryToBoost() {
		updateBoostAndBattery();

		SharedPreferences prefs = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
		prefs.edit().putLong(mDateTimeKey, System.currentTimeMillis()).apply();

		Intent animationIntent = new Intent(this, BoostAnimationActivity.class);
		animationIntent.putExtra("remainingTime", mRemainingTime);
		animationIntent.putExtra("oldBoost", mBoostMultiplier);
		startActivity(animationIntent);
	}

	/**
	 * Schedules BatteryAlarmReceiver every minute; setting it again replaces the earlier alarm.
	 */
	public static void setSystemAlarm(Context context) {
		Intent alarmIntent = new Intent(context, BatteryAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), ALARM_INTERVAL, pendingIntent);
	}
}
