/*
 * A broadcast receiver whose handler ignores every broadcast it is delivered.
 */
package com.mirino.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryDataService extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
