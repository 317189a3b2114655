/*
 * Starts BoostActivity under Robolectric with a battery level set through TestPhone. It checks the
 * charge view, the time-left text, the graph, the boost multiplier taken from the stored boost
 * time, and the BOOST+ press that starts BoostAnimationActivity. Time left is the charge fraction
 * times 8 hours, so 45% gives 0.45 × 28800 = 12960 s, shown as "3h 36m". Pausing and resuming
 * reruns onResume, and each test uses that to make the home screen read the battery and the boost
 * time again.
 */
package com.mirino.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void showsChargeTimeLeftAndGraphOfRecordedRows() {
		TestPhone.setBattery(45, 100, 315);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Two history rows, the older one first, for the graph to read.
		db.addBatteryUsageRow(0.5);
		db.addBatteryUsageRow(0.45);

		BoostActivity activity = Robolectric.buildActivity(BoostActivity.class).setup().get();

		assertEquals(0.45f, activity.mBatteryChargeView.mPercentBattery, 1e-6);
		assertEquals("3h 36m", activity.remainingTimeView.getRemainingTimeText());
		BatteryGraphView graph = activity.mBatteryGraphView;
		assertSame(graph, ((LinearLayout) activity.findViewById(R.id.graph_container)).getChildAt(0));
		// The graph gets the unboosted seconds, and the boost is passed separately as its
		// constant: 1.0 here because no boost time is stored.
		assertEquals(12960, graph.mRemainingTime);
		assertEquals(1.0, graph.mBoostConstant, 0);
		graph.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)));
		assertEquals(2, graph.mBatteryUsageData.length);
		// Index 0 is the 0.5 row because the records come oldest first.
		assertEquals(0.5, graph.mBatteryUsageData[0].percentage, 0);
	}

	/**
	 * NATIVE graphics mode makes Robolectric draw real pixels, so the two bitmaps below can be
	 * compared pixel by pixel.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chargeWaveFollowsANewBatteryLevel() {
		TestPhone.setBattery(90, 100, 300);
		ActivityController<BoostActivity> controller = Robolectric.buildActivity(BoostActivity.class).setup();
		BatteryChargeView charge = controller.get().mBatteryChargeView;
		Bitmap full = Bitmap.createBitmap(charge.getWidth(), charge.getHeight(), Bitmap.Config.ARGB_8888);
		charge.draw(new Canvas(full));

		TestPhone.setBattery(30, 100, 300);
		// onResume runs again, reads the sticky battery intent at 30% and passes that level to the
		// same charge view.
		controller.pause().resume();
		Bitmap low = Bitmap.createBitmap(charge.getWidth(), charge.getHeight(), Bitmap.Config.ARGB_8888);
		charge.draw(new Canvas(low));

		// Above the text, at 60% of the width: inside the fill at 90%, beyond it at 30%
		int x = Math.round(charge.getWidth() * 0.6f), y = Math.round(charge.getHeight() * 0.15f);
		assertEquals(0xff23b091, full.getPixel(x, y));
		// Zero is a fully transparent pixel, because nothing is drawn at that point when the
		// charge is 30%.
		assertEquals(0, low.getPixel(x, y));
	}

	@Test
	public void boostMultiplierIsTwoForFifteenMinutesThenFallsToOneAtAnHour() {
		TestPhone.setBattery(50, 100, 300);
		ActivityController<BoostActivity> controller = Robolectric.buildActivity(BoostActivity.class).setup();
		// At 50% with no boost stored, 0.5 × 28800 = 14400 s, which is exactly 4 hours.
		assertEquals("4h 00m", controller.get().remainingTimeView.getRemainingTimeText());

		long[] minutesAgo = { 5, 30, 120 };
		String[] expected = { "8h 00m", "6h 00m", "4h 00m" };
		for (int i = 0; i < minutesAgo.length; i++) {
			// Each pass stores a boost time that many minutes in the past, under the key that
			// tryToBoost writes, and then resumes the activity. The expected texts are the 4-hour
			// unboosted time multiplied by 2, 1.5 and 1.
			RuntimeEnvironment.getApplication().getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE)
					.edit().putLong("com.mirino.datetime", System.currentTimeMillis() - minutesAgo[i] * 60000).commit();
			controller.pause().resume();
			assertEquals(expected[i], controller.get().remainingTimeView.getRemainingTimeText());
		}
	}

	@Test
	public void boostButtonPlaysAnimationAndDoublesTimeLeft() {
		TestPhone.setBattery(45, 100, 315);
		// Thirty installed packages give the animation app icons for its icon slots.
		for (int i = 0; i < 30; i++) {
			TestPhone.installApp("com.example.app" + i, 10100 + i);
		}
		ActivityController<BoostActivity> home = Robolectric.buildActivity(BoostActivity.class).setup();

		BoostButtonView button = home.get().findViewById(R.id.boostButtonView);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		// A press that the system cancels doesn't boost, and the next press still does
		home.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		home.get().dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_CANCEL, x, y, 0));
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		home.get().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, x, y, 0));
		home.get().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));

		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(BoostAnimationActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the values read before this boost: 12960 unboosted seconds and a
		// multiplier of 1.0, since no earlier boost time is stored.
		assertEquals(12960, intent.getLongExtra("remainingTime", 0));
		assertEquals(1.0, intent.getDoubleExtra("oldBoost", 0), 0);

		BoostAnimationActivity animation = Robolectric.buildActivity(BoostAnimationActivity.class, intent).setup().get();
		// Ten seconds of main-looper time lets the animation run to its end and finish the
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertTrue(animation.isFinishing());
		// The animation ends on the boosted time, 12960 × 2 = 25920 s, shown as "7h 12m".
		assertEquals("7h 12m", animation.remainingTimeView.getRemainingTimeText());
		assertEquals(animation.getString(R.string.completing_process),
				((TextView) animation.findViewById(R.id.progresstext)).getText());
		// When the process completes, the progress bar has grown to the full measured width of its
		// background.
		assertEquals(animation.findViewById(R.id.progressbarbg).getMeasuredWidth(),
				animation.findViewById(R.id.progressbar).getLayoutParams().width);
		LinearLayout firstIcon = (LinearLayout) ((LinearLayout) animation.findViewById(R.id.row_0)).getChildAt(0);
		assertTrue(((ImageView) firstIcon.getChildAt(0)).getBackground() instanceof AnimationDrawable);

		home.pause().resume();
		// tryToBoost stored the time of the press, so on resume the home screen finds a boost
		// under fifteen minutes old and also shows double of 3h 36m.
		assertEquals("7h 12m", home.get().remainingTimeView.getRemainingTimeText());

		// An old boost of 0.5 plays 7.5 s, longer than the 30 icon slots last
		intent.putExtra("oldBoost", 0.5);
		animation = Robolectric.buildActivity(BoostAnimationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(animation.isFinishing());
	}
}
