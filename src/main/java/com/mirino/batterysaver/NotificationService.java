package com.mirino.batterysaver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started by BatteryAlarmReceiver: records the battery level and displays the notification, then
 * stops itself.
 */
public class NotificationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BatteryAlarmReceiver receiver = new BatteryAlarmReceiver();
		receiver.mContext = this;
		receiver.mDatabase = new DatabaseHelper(this);
		// The sticky battery intent is returned without registering a receiver
		receiver.mBatteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		receiver.addToBatteryDictionary();
		receiver.updateNotification();

		receiver.mDatabase.close();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
