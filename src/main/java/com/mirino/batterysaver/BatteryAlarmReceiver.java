package com.mirino.batterysaver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

/* Receives alarms and boot broadcasts and starts the NotificationService
 * to display the notification */
public class BatteryAlarmReceiver extends BroadcastReceiver {

	/* Constants referring to time, that shouldn't be changed */
	final int HOURS = 8;
	final int MINUTES = 60;
	final int SECONDS = 60;
	/**
	 * 1000 * 60 * 60 / 4 = 900000 milliseconds.
	 */
	final long FIFTEEN_MINUTES = 1000 * MINUTES * SECONDS / 4; 
	final long ONE_HOUR = 1000 * MINUTES * SECONDS;
	
	DatabaseHelper mDatabase;     // Database
	Context mContext;             // Context of notification
	boolean mBoostEnabled = false;      // Boost Enabled?
	double mBoostMultiplier;            // Boost Constant
	
	Intent mBatteryStatus;        // Battery Status intent
	
	/**
	 * Holds a millisecond timestamp read with getLong; -1 when absent means no boost window is
	 * applied.
	 */
	final String mDateTimeKey = "com.mirino.datetime";  // Key for DateTime over app session 
	final String mBoostEnabledKey = "com.mirino.boost";   // Key for Whether Boost is enabled over app session
	final String mBoostConstantKey = "com.mirino.boostConstant"; // Key for the boost constant
	
	/**
	 * Handled when an alarm or the boot broadcast is received
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		mContext = context;
		
		// The notification is started on every alarm and boot, before any alarm setup.
		Intent notificationIntent = new Intent("android.intent.action.SYNC", null, mContext, NotificationService.class);
		mContext.startService(notificationIntent);
		
		// Check if this receiver is receiving when the phone boots. If so, setup the alarms.
		 if(intent != null && intent.getAction() != null
				 && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			 // Alarms do not survive a reboot, so they are set again only on the boot broadcast.
			 BoostActivity.setSystemAlarm(context);
		 }
	}
	
	void addToBatteryDictionary() {
		// Parse percentage
		int level = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Level over scale gives a fraction from 0 to 1, e.g. 45 / 100 = 0.45; if both extras are
		// missing this is -1 / -1 = 1.0.
		double batteryPct = (double)level / scale;
		
		mDatabase.addBatteryUsageRow(batteryPct);
	}
	
	// Responsible for reading isBoosted sharedPreferences and updating boostMultiplier
	void setupBoostSettings() {
		SharedPreferences prefs=
			      mContext.getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
		// Reading the stored float first means an absent or out-of-range timestamp still keeps the
		// last saved multiplier.
		mBoostEnabled = prefs.getBoolean(mBoostEnabledKey, true);
		mBoostMultiplier = prefs.getFloat(mBoostConstantKey, 1.0f);
		
		// First time, it will not be found, so keep the stored multiplier
		long timestamp = prefs.getLong(mDateTimeKey, -1);
		if (timestamp != -1) {
			
			// Find how much time has elapsed		
			long time = System.currentTimeMillis();
			long timeElapsed = time - timestamp;
			
			// Check if time elapsed is more than 15 minutes, but less than an hour
			if (timeElapsed > FIFTEEN_MINUTES && timeElapsed < ONE_HOUR) {
				
				// If So, calculate boost multiplier
				mBoostMultiplier = ((ONE_HOUR - (float)timeElapsed) / ONE_HOUR) + 1;			
				
			} else if (timeElapsed <= FIFTEEN_MINUTES) { 				// Else, if boosting
				// The fifteen-minute boost includes its end.
				mBoostMultiplier = 2;
			} else { 
				mBoostMultiplier = 1;
			}
		}
		
		// Saves the multiplier so the next call without a timestamp reuses it.
		prefs.edit().putFloat(mBoostConstantKey, (float) mBoostMultiplier).apply();
	}
	void updateNotification() {		
		// Must run first because the time remaining below depends on mBoostMultiplier.
		setupBoostSettings();
		
		// Parse percentage
		int level = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		double batteryPct = (double) level / scale;
		
		// Create the remote view to use as the widget
		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
		        R.layout.widget);
		
		// The temperature extra is in tenths of a degree, e.g. 315 becomes 31.5; a missing extra
		// shows -0.1.
		float temperature = (float) mBatteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;
		
		// Create the notification
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(mContext)
		        .setOngoing(true)
				.setContent(remoteViews)
		        .setOngoing(true)
		        .setSmallIcon(R.drawable.notification_battery);
		
		// Create the intent
		Intent resultIntent = new Intent(mContext, BoostActivity.class);
		
		// Build the back stack for BoostActivity
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(BoostActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent instead
		// of creating a new one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Set the text to the view
		remoteViews.setTextViewText(R.id.remote_temperature, temperature + "°C");
		
		remoteViews.setTextViewText(R.id.remote_battery_pct, Math.round(batteryPct * 100) + "%");
		
		// Convert the estimated battery life in seconds to something human readable
		long timeRemaining = Math.round(mBoostMultiplier * batteryPct * (HOURS * MINUTES * SECONDS));
		
		long seconds = timeRemaining % SECONDS;
		// For 21600 + 330 = 21930 seconds: seconds 30, minutes (330 - 30) / 60 = 5.
		long minutes = ((timeRemaining % (MINUTES * SECONDS)) - seconds) / MINUTES;
		// Continuing the example: (21930 - 300 - 30) / 3600 = 6 hours; subtracting only 60 *
		// minutes leaves the division to drop the rest.
		long hours = ((timeRemaining - (MINUTES * minutes) - seconds) / (MINUTES * SECONDS));
		
		String strMinutes = Long.toString(minutes);
		
		// Pad minutes with 0's
		if (strMinutes.length() == 1) {
			// Keeps minutes two digits wide, so 5 shows as 05.
			strMinutes = "0" + strMinutes;
		}
		
		String tLeft = mContext.getString(R.string.time_left) + ": " + hours + mContext.getString(R.string.abbr_hour) + 
				" " + strMinutes + mContext.getString(R.string.abbr_minute);
		remoteViews.setTextViewText(R.id.time_remaining, tLeft);
		
		// Make the entire notification clickable
		remoteViews.setOnClickPendingIntent(R.id.notification_container, resultPendingIntent);
        
		NotificationManager notificationManager =
		    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
		// The fixed ID allows us to update the notification later on.
		notificationManager.notify(100, builder.build());
	}
	
}
