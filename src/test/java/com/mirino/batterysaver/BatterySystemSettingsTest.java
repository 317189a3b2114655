/*
 * Writes each system setting through BatterySystemSettings on a Robolectric activity and reads it
 * back through the matching getter. Brightness and timeout are checked with one value each. The
 * five switches are each set on and then off, so a getter that returned one fixed value would fail
 * one of the two passes. The last step turns off Bluetooth support and checks that setBluetooth
 * reports failure.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BatterySystemSettingsTest {

	@Test
	public void eachSettingReadsBackWhatWasWritten() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		BatterySystemSettings.setScreenBrightness(activity, 0.4);
		assertEquals(0.4, BatterySystemSettings.getCurrentBrightness(activity), 0.001);
		// The brightness is also applied to the activity's own window, as the 0..1 float that the
		// window attributes hold.
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		BatterySystemSettings.setScreenTimeout(activity, 45000);
		assertEquals(45000, BatterySystemSettings.getCurrentTimeout(activity));

		for (boolean state : new boolean[] { true, false }) {
			BatterySystemSettings.setVibrateEnabled(activity, state);
			assertEquals(state, BatterySystemSettings.isVibrateOn(activity));
			BatterySystemSettings.setWifiState(activity, state);
			assertEquals(state, BatterySystemSettings.isWiFiOn(activity));
			// setBluetooth takes no context and returns whether the change was accepted, which the
			// unsupported case below checks.
			BatterySystemSettings.setBluetooth(state);
			assertEquals(state, BatterySystemSettings.isBluetoothOn(activity));
			BatterySystemSettings.setSync(activity, state);
			assertEquals(state, BatterySystemSettings.isSyncOn(activity));
			BatterySystemSettings.setHapticFeedBack(activity, state);
			assertEquals(state, BatterySystemSettings.isHapticFeedbackOn(activity));
		}

		// A phone without Bluetooth reads it as off and can't switch it on
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(BatterySystemSettings.setBluetooth(true));
		assertFalse(BatterySystemSettings.isBluetoothOn(activity));
	}
}
