/*
 * Plays a timed animation after a boost and closes itself when the animation is done. The
 * remaining time and the previous boost come from the intent extras, and together they set one
 * total duration. Four Handler-driven loops then run side by side: the app-icon grid fades in and
 * pops, the remaining time counts up, the progress bar fills, and status text lines cycle. The
 * icon, progress and remaining-time loops each raise a completion flag. returnToActivity finishes
 * the activity only once all three flags are true, and onResume checks those flags again.
 */
package com.mirino.batterysaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

public class BoostAnimationActivity extends FragmentActivity {
	
	/**
	 * SharedPreferences key under which setupSelectedOptions stores the selected standard option
	 * index, with -1 meaning none.
	 */
	final String mSelectedOptionKey = "com.mirino.selectedOption";
	
	/**
	 * mProgressPercent and mTextLineIndex are the step counters of the progress and text loops;
	 * each tick of its loop advances one of them.
	 */
	int mAnimationDuration, mAppCount, mAppIndex, mProgressPercent = 0, mTextLineIndex = 0;
	int minAnimationLength = 2000;
	
	double mOldBoost;
	long mRemainingTime;
	
	/**
	 * Each flag is set by one animation loop; returnToActivity needs all three before it calls
	 * finish.
	 */
	boolean mAppAnimationComplete = false, mProgressBarAnimationComplete = false, mRemainingTimeAnimationComplete = false;
	/**
	 * Cleared by determineAnimationDuration when there is no boost to animate, so the icon grid
	 * stays blank.
	 */
	boolean mBoostEnabled = true;
	
	String[] mTextLines;
	
	LinearLayout[] mArrContainer;
	LinearLayout mLinearLayout;

	DatabaseHelper dbHelper;
	
	int selectedOptionId = -1;
	SaverActivity.SaverOption[] mStandardOptions;
	
	/**
	 * Package name skipped when random app icons are picked, so this app's own icon never appears
	 * in the grid.
	 */
	private String mOurPackage = "com.mirino.batterysaver";

	Drawable[] mIcons;
	
	RemainingTimeView remainingTimeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(this);
		mStandardOptions = SaverActivity.getStandardSettings(dbHelper);
		setContentView(R.layout.animation);
		TabbedActivity.insertActionBar(this);
		
		Bundle bundle = getIntent().getExtras();
		mRemainingTime = bundle.getLong("remainingTime");
		mOldBoost = bundle.getDouble("oldBoost");
		
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the completion flags so that returning to an activity whose animations have
		// all ended finishes it.
		returnToActivity();
	}
	
	private void init() {
		remainingTimeView = (RemainingTimeView)findViewById(R.id.remainingTimeView);
		remainingTimeView.setAnimationMode(true);
		remainingTimeView.setRemainingTime((int)mRemainingTime);
		
		// Must run first, because every loop below reads mAnimationDuration for its tick delay or
		// its icon count.
		determineAnimationDuration();
		runRowAnimation();
		// The remaining-time count-up starts after half the duration, for example 1000 ms into a
		// 2000 ms animation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				runRemainingTimeAnimation();
			}
		}, Math.round(mAnimationDuration / 2f));
		runProgressAnimation();
		runTextAnimation();
	}
	
	/**
	 * Sets the total length as 50 ms per 0.01 of boost still needed to reach 2, with a floor of
	 * minAnimationLength. For example, a boost of 1.5 needs about 50 steps, giving about 2500 ms,
	 * while 1.9 needs about 10 steps, 500 ms, which is raised to 2000.
	 */
	private void determineAnimationDuration() {
		double oldBoost = mOldBoost;
		int count = 0;
		
		// Without a boost to animate, play only the minimum animation length.
		if (mOldBoost == -1 || mOldBoost >= 2) {
			mAnimationDuration = minAnimationLength;
			mBoostEnabled = false;
			return; 
		}
		
		// Floating-point sums of 0.01 can end just below 2, which adds one more step to the count.
		while (oldBoost < 2) {
			oldBoost += 0.01;
			count++;
		}
		
		mAnimationDuration = count * 50; // 50 ms for every 0.01 step up to the boost of 2
		
		if (mAnimationDuration < minAnimationLength)
			mAnimationDuration = minAnimationLength;
	}
	
	/**
	 * Each tick waits mAnimationDuration / 200 ms (integer division, so 2500 gives 12 ms). It
	 * raises mOldBoost by 0.01 and shows mOldBoost times mRemainingTime. Once mOldBoost reaches 2,
	 * it shows twice the starting time and marks the loop complete.
	 */
	private void runRemainingTimeAnimation() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mOldBoost != -1) {
					if (mOldBoost >= 2) {
						// Clamps overshoot, so the final value shown is exactly twice the
						// remaining time.
						mOldBoost = 2;
						remainingTimeView.setRemainingTime((int)Math.round(mOldBoost * mRemainingTime)); // Set the remaining time to the total battery life
						remainingTimeView.externalDraw();
						mRemainingTimeAnimationComplete = true;
						returnToActivity();
					} else if (mOldBoost < 2) {
						mOldBoost += 0.01;
						remainingTimeView.setRemainingTime((int)Math.round(mOldBoost * mRemainingTime));
						remainingTimeView.externalDraw();
						runRemainingTimeAnimation();
					}
				} else { // Without a previous boost value, show the remaining time at once
					remainingTimeView.setRemainingTime((int)mRemainingTime);
					remainingTimeView.externalDraw();
					mRemainingTimeAnimationComplete = true;
				}
			}
		}, mAnimationDuration / 200);
	}
	
	private void runProgressAnimation() {
		// Advance the progress bar by one percent every mAnimationDuration / 100 milliseconds,
		// so that it fills up over the length of the animation
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				LinearLayout progressLayoutBg = (LinearLayout)findViewById(R.id.progressbarbg);
				LinearLayout progressLayout = (LinearLayout)findViewById(R.id.progressbar);
				
				if (mProgressPercent != 101) {
					// The post-increment draws the current percent and then advances it. With a
					// 400 px background, 25 percent gives a 100 px bar. Percents 0 to 100 take 101
					// ticks, and the next tick marks the loop complete.
					int progressWidth = Math.round(progressLayoutBg.getMeasuredWidth() * (mProgressPercent++ / 100f));
					ViewGroup.LayoutParams layoutParams = progressLayout.getLayoutParams();
					layoutParams.width = progressWidth;
					progressLayout.setLayoutParams(layoutParams);
					
					runProgressAnimation();
				} else {
					mProgressBarAnimationComplete = true;
					returnToActivity();
				}
			}
		}, mAnimationDuration / 100);
	}
	
	/**
	 * Shows the five status lines one after another, each for duration / 5 ms (400 ms for 2000).
	 * The loop stops after the last line and sets no completion flag.
	 */
	private void runTextAnimation() {
		mTextLines = new String[] {
			getString(R.string.starting_saving_process),
			getString(R.string.cleaning_processing_space),
			getString(R.string.quitting_unnecessary_processes),
			getString(R.string.entering_low_energy_mode),
			getString(R.string.completing_process)
		};
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mTextLineIndex < mTextLines.length) {
					TextView progressText = (TextView)findViewById(R.id.progresstext);
					progressText.setText(mTextLines[mTextLineIndex++]);
					
					runTextAnimation();
				}
			}
		}, Math.round((float)mAnimationDuration / mTextLines.length));
	}
	
	/**
	 * Reconciles the saved standard option with the device's actual settings. If the selected
	 * option no longer matches the device, the current device values are stored in the none row,
	 * the selection is cleared to -1 and the none row is applied. Otherwise the selection is kept.
	 * With no selection, the none row is refreshed when it differs, then applied. The resulting id
	 * is saved back to the preferences.
	 */
	private void setupSelectedOptions() {
		SharedPreferences prefsFile = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
		int selectedId = prefsFile.getInt(mSelectedOptionKey, -1);
		
		if (selectedId != -1) {
			// The stored index is used directly as a position in mStandardOptions.
			SaverActivity.SaverOption currentSelectedSettings = mStandardOptions[selectedId];
			SaverActivity.SaverOption currentRealSettings = SaverActivity.getCurrentSettings(this);
			
			if (!SaverActivity.settingsAreIdentical(currentSelectedSettings, currentRealSettings)) {
				dbHelper.updateNoneTable(
					BatterySystemSettings.getCurrentBrightness(this),
					BatterySystemSettings.getCurrentTimeout(this),
					BatterySystemSettings.isVibrateOn(this),
					BatterySystemSettings.isWiFiOn(this),
					BatterySystemSettings.isBluetoothOn(this),
					BatterySystemSettings.isSyncOn(this),
					BatterySystemSettings.isHapticFeedbackOn(this));
				selectedOptionId = -1;
				SaverActivity.applySaverSettings(dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID), this);
			} else {
				selectedOptionId = selectedId;
			}
		} else {
			SaverActivity.SaverOption currentSelectedSettings = dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID);
			SaverActivity.SaverOption currentRealSettings = SaverActivity.getCurrentSettings(this);
			
			// If the none settings aren't what was actually saved, save them
			if (!SaverActivity.settingsAreIdentical(currentSelectedSettings, currentRealSettings)) {
				dbHelper.updateNoneTable(
					BatterySystemSettings.getCurrentBrightness(this),
					BatterySystemSettings.getCurrentTimeout(this),
					BatterySystemSettings.isVibrateOn(this),
					BatterySystemSettings.isWiFiOn(this),
					BatterySystemSettings.isBluetoothOn(this),
					BatterySystemSettings.isSyncOn(this),
					BatterySystemSettings.isHapticFeedbackOn(this));
			}
			
			selectedOptionId = -1;
			SaverActivity.applySaverSettings(dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID), this);
		}
		
		prefsFile.edit().putInt(mSelectedOptionKey, selectedOptionId).apply();
	}
	
	/**
	 * Fills 30 slots, six per row across five rows. appCount is floor((duration - 500) / 200),
	 * capped at 30: 2000 ms gives 7 icons, 2500 gives 10, and 6500 or more gives 30. Slots past
	 * appCount, or every slot when boost is disabled, get an empty image with the same layout.
	 */
	private void runRowAnimation() {
		// Creating variables for all 5 rows to append the image to
		LinearLayout row0 = (LinearLayout)findViewById(R.id.row_0);
		LinearLayout row1 = (LinearLayout)findViewById(R.id.row_1);
		LinearLayout row2 = (LinearLayout)findViewById(R.id.row_2);
		LinearLayout row3 = (LinearLayout)findViewById(R.id.row_3);
		LinearLayout row4 = (LinearLayout)findViewById(R.id.row_4);
		
		final PackageManager pm = getPackageManager();	
		//get a list of installed apps.
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		// Indexed by slot number, not by package position.
		mIcons = new Drawable[packs.size()];
		int offset = 0;
		final int appCount = Math.min(30, (int) Math.floor(((float)mAnimationDuration - 500) / (500 - 300)));
		mArrContainer = new LinearLayout[30];
		for(int i=0; i<30; i++) {
			if (i >= appCount || !mBoostEnabled) { // If the slot needs to be blank
				if (!mBoostEnabled) // If boost isn't enabled, end the icon animation callback at once
					mAppAnimationComplete = true;
				if (i < 6) { // First Row
					mArrContainer[i] = createAppIconImage(null);
					row0.addView(mArrContainer[i]);
				} else if (i < 12) { // Second Row
					mArrContainer[i] = createAppIconImage(null);
					row1.addView(mArrContainer[i]);
				} else if (i < 18) { // Third Row
					mArrContainer[i] = createAppIconImage(null);
					row2.addView(mArrContainer[i]);
				} else if (i < 24) { // Fourth Row
					mArrContainer[i] = createAppIconImage(null);
					row3.addView(mArrContainer[i]);
				} else if (i < 30) { // Fifth Row
					mArrContainer[i] = createAppIconImage(null);
					row4.addView(mArrContainer[i]);
				}
			} else {
				
				Random rand = new Random();
				int n = rand.nextInt(packs.size());
				PackageInfo p = packs.get(n);
				
				// Redraws a random package until it is not this app. Repeats across slots are
				// possible, because each slot draws independently.
				while (p.packageName.equals(mOurPackage)) { // Ensure this app's own icon doesn't show
					Random r = new Random();
					n = r.nextInt(packs.size());
					p = packs.get(n);
				}
				
				mIcons[i] = p.applicationInfo.loadIcon(getPackageManager());
				final int appIndex = i;
				if (i < 6) {
					mArrContainer[i] = createAppIconImage(mIcons[i]);
					row0.addView(mArrContainer[i]);
				} else if (i < 12) {
					mArrContainer[i] = createAppIconImage(mIcons[i]);
					row1.addView(mArrContainer[i]);
				} else if (i < 18) {
					mArrContainer[i] = createAppIconImage(mIcons[i]);
					row2.addView(mArrContainer[i]);
				} else if (i < 24) {
					mArrContainer[i] = createAppIconImage(mIcons[i]);
					row3.addView(mArrContainer[i]);
				} else if (i < 30) {
					mArrContainer[i] = createAppIconImage(mIcons[i]);
					row4.addView(mArrContainer[i]);
				}
				
				AlphaAnimation alphaAnimation = createAlphaAnimation(offset);
				
				mArrContainer[i].setAnimation(alphaAnimation);
				// offset grows after the animation is created, so slot i starts fading at 200 * i
				// ms.
				offset += 200;
				final LinearLayout imageContainer = mArrContainer[i];
				
				// Replace the icon with the pop animation once it has faded in and been shown
				imageContainer.postDelayed(new Runnable() {
					public void run() {
						ImageView popImg = (ImageView) imageContainer.getChildAt(0);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) popImg.getLayoutParams();
						layoutParams.width = 90;
						layoutParams.height = 90;
						layoutParams.gravity = Gravity.CENTER;
						popImg.setLayoutParams(layoutParams);
						popImg.setImageDrawable(null);
						popImg.setBackgroundResource(R.drawable.pop);
						AnimationDrawable pop = (AnimationDrawable) popImg.getBackground();
						pop.start();
						// Only the last icon's pop marks the icon loop complete, 200 ms later.
						// This lets the pop frames start before finishing is checked.
						if (appIndex == appCount - 1) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mAppAnimationComplete = true;
									returnToActivity();
								}
							}, 200);
						}
					}
				}, offset + alphaAnimation.getDuration() + minAnimationLength);
			}
		}
	}
	
	/**
	 * Wraps an ImageView 90 px wide in a container with weight 1, so the six slots in a row share
	 * the width equally. A null drawable yields a blank slot of the same size.
	 */
	private LinearLayout createAppIconImage(Drawable drawable) {
		final LinearLayout imgContainer = new LinearLayout(this);
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.MATCH_PARENT,
			1f);
		layoutParams.gravity = Gravity.CENTER;
		imgContainer.setLayoutParams(layoutParams);
		
		ImageView image = new ImageView(this);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
			90,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER;
		image.setLayoutParams(imageParams);
		image.setImageDrawable(drawable);
		
		imgContainer.addView(image);
		
		return imgContainer;
	}
	
	/**
	 * Fades from transparent to opaque over 500 ms after the given delay. Fill-after keeps the
	 * icon visible once the fade ends.
	 */
	private AlphaAnimation createAlphaAnimation(int startOffset) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setStartOffset(startOffset);
		alphaAnimation.setFillAfter(true);
		return alphaAnimation;
	}
	
	/**
	 * Called by each loop as it ends and from onResume, so the activity closes only after the last
	 * of the three tracked loops is done.
	 */
	private void returnToActivity() {
		if (mAppAnimationComplete && mProgressBarAnimationComplete && mRemainingTimeAnimationComplete) {
			finish();
		}
	}
	
}
