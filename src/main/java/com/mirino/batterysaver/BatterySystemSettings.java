/*
 * Static helpers that read and change device settings, with no state of their own. Brightness,
 * screen timeout, vibrate and haptic feedback go through Settings.System; Wi-Fi goes through
 * WifiManager, Bluetooth through the default adapter and auto-sync through ContentResolver. When a
 * read finds no stored setting, it prints the exception and falls back to 0 or false.
 */
package com.mirino.batterysaver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.WindowManager;

public class BatterySystemSettings
{
	public static double getCurrentBrightness(Context context)
	{
		int curBrightnessValue = 0;

		try {
			curBrightnessValue = android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Stored brightness runs from 0 to 255; 128 returns about 0.502, and a missing setting
		// returns 0.0.
		return curBrightnessValue / 255.0;
	}

	public static void setScreenBrightness(Activity activity,
		double brightness)
	{
		// Switches to manual mode before writing the level; the brightness argument is a 0–1
		// fraction, so 0.5 is stored as round(127.5) = 128.
		android.provider.Settings.System.putInt(activity.getContentResolver(),
			android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
			android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

		android.provider.Settings.System.putInt(activity.getContentResolver(),
			android.provider.Settings.System.SCREEN_BRIGHTNESS,
			(int)Math.round(255f * brightness));

		WindowManager.LayoutParams lp =
			activity.getWindow().getAttributes();

		// Also sets this activity window's own brightness, in the same 0–1 range, so the window
		// reflects the new level.
		lp.screenBrightness = (float)brightness;

		activity.getWindow().setAttributes(lp);
	}

	public static int getCurrentTimeout(Context context)
	{
		int timeout = 0;

		try {
			timeout = android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Milliseconds, or 0 if the setting is absent.
		return timeout;
	}

	public static void setScreenTimeout(Context context, int timeout)
	{
		try {
			android.provider.Settings.System.putInt(context.getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isVibrateOn(Context context)
	{
		int state = 0;

		try {
			state = android.provider.Settings.System.getInt(context.getContentResolver(),
					android.provider.Settings.System.VIBRATE_ON);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Any nonzero value counts as on.
		return state != 0;
	}

	public static void setVibrateEnabled(Context context, boolean state)
	{
		int val = state ? 1 : 0;

		android.provider.Settings.System.putInt(context.getContentResolver(),
			android.provider.Settings.System.VIBRATE_ON,
			val);
	}

	public static boolean isWiFiOn(Context context)
	{
		WifiManager wifiManager =
			(WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		return wifiManager.isWifiEnabled();
	}

	public static void setWifiState(Context context, boolean state)
	{
		WifiManager wifiManager =
			(WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// The boolean result of the Wi-Fi request is dropped.
		wifiManager.setWifiEnabled(state);
	}

	public static boolean isBluetoothOn(Context context)
	{
		// Reads the adapter state, which setBluetooth switches. A phone without Bluetooth has none.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Returns false with no adapter, true if the adapter is already in the wanted state, and
	 * otherwise the result of the enable or disable request.
	 */
	public static boolean setBluetooth(boolean enable)
	{
		// getDefaultAdapter returns null on devices without Bluetooth, which can't switch it.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		boolean isEnabled = bluetoothAdapter.isEnabled();

		if(enable && !isEnabled) {
			return bluetoothAdapter.enable();
		}
		else if(!enable && isEnabled) {
			return bluetoothAdapter.disable();
		}

		return true;
	}

	public static boolean isSyncOn(Context context)
	{
		// Reads the global auto-sync switch that covers all accounts; the context isn't consulted.
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static void setSync(Context context, boolean state)
	{
		ContentResolver.setMasterSyncAutomatically(state);
	}

	public static boolean isHapticFeedbackOn(Context context)
	{
		int state = 0;

		try {
			state = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Only exactly 1 counts as on, unlike isVibrateOn, which accepts any nonzero value.
		return state == 1;
	}

	public static void setHapticFeedBack(Context context, boolean state)
	{
		int val = state ? 1 : 0;

		android.provider.Settings.System.putInt(context.getContentResolver(),
			Settings.System.HAPTIC_FEEDBACK_ENABLED,
			val);
	}
}
