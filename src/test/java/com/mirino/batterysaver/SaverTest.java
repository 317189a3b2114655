/*
 * Runs SaverActivity against live system settings set in startSavers: every switch on, a raw
 * brightness of 204 and a two-minute timeout. The activity lists the three standard profiles plus
 * a NONE row captured from those settings, and marks the row whose profile matches the live
 * settings. Tapping a row applies its profile, tapping NONE restores the captured settings, and
 * the info button shows a profile's details in a dialog. The choice is kept under
 * "com.mirino.selectedOption": 0..2 for the standard rows and -1 for NONE.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaverTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<SaverActivity> controller;
	LinearLayout rows;

	@Before
	public void startSavers() {
		// Live settings: everything on, brightness 80%, two minutes' timeout
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
		BatterySystemSettings.setScreenTimeout(app, 120000);
		BatterySystemSettings.setVibrateEnabled(app, true);
		BatterySystemSettings.setWifiState(app, true);
		BatterySystemSettings.setBluetooth(true);
		BatterySystemSettings.setSync(app, true);
		BatterySystemSettings.setHapticFeedBack(app, true);

		controller = Robolectric.buildActivity(SaverActivity.class).setup();
		rows = controller.get().findViewById(R.id.scroll_container);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int selectState(int row) {
		// The resource a row's background was created from tells which of the two select-state
		// drawables that row shows.
		return shadowOf(rows.getChildAt(row).findViewById(R.id.select_state).getBackground()).getCreatedFromResId();
	}

	private int selectedOption() {
		// A default of -2 separates a missing key from -1, the value the activity stores for NONE.
		return app.getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE)
				.getInt("com.mirino.selectedOption", -2);
	}

	@Test
	public void showsThreeProfilesAndNoneCapturedFromTheLiveSettings() {
		assertEquals(4, rows.getChildCount());
		String[] titles = { "SUPER SAVER", "SAVER", "LIGHT SAVER", "NONE" };
		// The NONE row's percentage label is empty.
		String[] percents = { "+50%", "+30%", "+10%", "" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(rows.getChildAt(i), R.id.row_title));
			assertEquals(percents[i], text(rows.getChildAt(i), R.id.row_percentage));
		}
		// A fresh database has no NONE row, so starting the activity captures the live settings
		// into row 4. NONE is selected because none of the three profiles has a brightness of 0.8
		// and a 120000 ms timeout.
		assertEquals(R.drawable.selected_saver_option, selectState(3));

		SaverActivity.SaverOption none = new DatabaseHelper(app).getSaverOption(4);
		assertEquals(0.8, none.brightness, 0.001);
		assertEquals(120000, none.timeout);
		assertTrue(none.vibrate && none.wifi && none.bluetooth && none.sync && none.haptic);
	}

	@Test
	public void tappingAProfileAppliesItUntilTheLiveSettingsChange() {
		// Row 1 is SAVER, which is stored in database row 2 and saved as option 1.
		rows.getChildAt(1).performClick();

		assertEquals(R.drawable.selected_saver_option, selectState(1));
		assertEquals(R.drawable.unselected_saver_option, selectState(3));
		assertEquals(1, selectedOption());
		SaverActivity.SaverOption saver = new DatabaseHelper(app).getSaverOption(2);
		// After the tap, the live settings match the SAVER profile field by field.
		assertTrue(SaverActivity.settingsAreIdentical(saver, SaverActivity.getCurrentSettings(app)));

		// The profile still matches the live settings, Bluetooth included
		controller.pause().resume();
		assertEquals(1, selectedOption());

		// No profile has a 10000 ms timeout, so the match breaks. On resume the activity falls
		// back to NONE and captures the live settings into row 4 again, which changes its timeout
		// to 10000.
		BatterySystemSettings.setScreenTimeout(app, 10000);
		controller.pause().resume();
		assertEquals(-1, selectedOption());
		assertEquals(R.drawable.selected_saver_option, selectState(3));
		assertEquals(10000, new DatabaseHelper(app).getSaverOption(4).timeout);
	}

	@Test
	public void tappingNoneRestoresTheCapturedSettings() {
		// SUPER SAVER turns Wi-Fi off, which gives the NONE tap below a change to restore.
		rows.getChildAt(0).performClick();
		assertFalse(BatterySystemSettings.isWiFiOn(app));

		rows.getChildAt(3).performClick();
		assertEquals(-1, selectedOption());
		assertEquals(R.drawable.unselected_saver_option, selectState(0));
		// The captured brightness of 0.8 and timeout of 120000 ms come back, together with every
		// switch.
		assertEquals(0.8, BatterySystemSettings.getCurrentBrightness(app), 0.001);
		assertEquals(120000, BatterySystemSettings.getCurrentTimeout(app));
		assertTrue(BatterySystemSettings.isVibrateOn(app) && BatterySystemSettings.isWiFiOn(app)
				&& BatterySystemSettings.isBluetoothOn(app) && BatterySystemSettings.isSyncOn(app)
				&& BatterySystemSettings.isHapticFeedbackOn(app));
	}

	@Test
	public void infoButtonOpensTheProfileDialogAndItsTopClosesIt() {
		SaverActivity activity = controller.get();
		rows.getChildAt(0).findViewById(R.id.info_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A second dialog replaces the first one
		rows.getChildAt(1).findViewById(R.id.info_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		int dialogs = 0;
		// Counts the dialog fragments that are still added. A count of exactly one shows that the
		// second tap replaced the first dialog.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SaverActivity.SaverDialogFragment && fragment.isAdded()) {
				dialogs++;
			}
		}
		assertEquals(1, dialogs);

		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("saver_dialog");
		View dialog = shown.getView();
		assertEquals("SAVER", text(dialog, R.id.dialog_title));
		// SAVER's brightness of 0.3 shows as "30%", and its 30000 ms timeout shows as "30s".
		assertEquals("30%", text(dialog, R.id.brightness));
		assertEquals("30s", text(dialog, R.id.timeout));
		assertEquals("off", text(dialog, R.id.wifi));
		assertEquals("on", text(dialog, R.id.sync));
		// Coloured by whether the profile would change the live setting
		assertEquals(0xff34fbcf, ((TextView) dialog.findViewById(R.id.wifi)).getCurrentTextColor());
		assertEquals(0xff8a869a, ((TextView) dialog.findViewById(R.id.sync)).getCurrentTextColor());

		// Tapping the dialog's top area dismisses it, so the fragment is no longer added.
		dialog.findViewById(R.id.dialogTop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown.isAdded());
	}
}
