/*
 * Builds the battery-saver screen. It shows three stored standard presets and a NONE row. Tapping
 * a row highlights it, writes that row's brightness, timeout, vibrate, Wi-Fi, Bluetooth, sync and
 * haptic values to the system, and saves the chosen id in shared preferences. On create and on
 * resume, the saved choice is checked against the live system settings, and the NONE row is
 * refreshed with a snapshot of them when they differ. An info icon opens a dialog fragment that
 * reloads one preset and colours each value by whether it differs from the current setting.
 */
package com.mirino.batterysaver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Rows are kept in mOptionRows by position, and that position must equal each standard option's
 * id, because selection is tracked by id and deselection indexes rows with it.
 */
public class SaverActivity extends TabbedActivity {
	DatabaseHelper dbHelper;
	SaverOption[] mStandardOptions;
	boolean activityIsOpen = false;
	/**
	 * mBatteryPercent is a 0-to-1 fraction read from the battery intent; mBoostMultiplier ranges
	 * from 1.0 to 2.0 depending on how long ago the stored boost timestamp was written.
	 */
	double mBatteryPercent, mBoostMultiplier;
	long mRemainingTime;
	/**
	 * Their product, 8 x 60 x 60 = 28800, is the value a full charge maps to in
	 * updateRemainingTime.
	 */
	final int HOURS = 8, MINUTES = 60, SECONDS = 60;
	/**
	 * Both are in milliseconds so they can be compared directly with differences of
	 * System.currentTimeMillis().
	 */
	final long FIFTEEN_MINUTES = 15l * 60l * 1000l, ONE_HOUR = 60l * 60l * 1000l;
	
	/**
	 * Guards registerReceiver and unregisterReceiver so each runs once per registration;
	 * mBatteryStatus holds the intent returned when the receiver is registered.
	 */
	boolean mPowerReceiverSet = false;
	BatteryDataService mPowerReceiverConnect;
	Intent mBatteryStatus;
	
	boolean mBoostEnabled;
	LinearLayout[] mOptionRows;
	LinearLayout mDefaultRow, mScrollContainer, boostContainer;
	SaverOption mDefaultOption;
	SaverDialogFragment mSaverFragment;
	RemainingTimeView remainingTimeView;
	
	final String FLURRY_PREFERENCE_SWITCHED = "New Preference Selected";
	final String mDateTimeKey = "com.mirino.datetime";
	final String mBoostEnabledKey = "com.mirino.boost";
	final String mBoostConstantKey = "com.mirino.boostConstant";
	final String mSelectedOptionKey = "com.mirino.selectedOption";
	
	boolean saverFragmentHasBeenOpened = false;
	
	/**
	 * -1 stands for the NONE row; 0 to 2 index both mStandardOptions and mOptionRows.
	 */
	int selectedOptionId = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, R.layout.saver, 1);
    	dbHelper = new DatabaseHelper(this);
    	
    	// Loaded before the selection check, because setupSelectedOptions indexes this array with
    	// the stored id.
    	mStandardOptions = getStandardSettings(dbHelper);

    	// Must run before populateSaverOptions, which reads the NONE row back from the database.
    	setupNoneOptionPreferences();
    	setupSelectedOptions();
    	populateSaverOptions();
    	setupBoostSettings();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	setupSelectedOptions();
    	// populateSaverOptions only appends rows, so the container is emptied first; otherwise
    	// every resume would add another set of four rows.
    	mScrollContainer.removeAllViews();
    	populateSaverOptions();
    	
    	// A dialog opened from an info icon and not closed through its top bar is dismissed here;
    	// mSaverFragment stays null until the first dialog, hence the flag check first.
    	if(saverFragmentHasBeenOpened && !mSaverFragment.hasBeenClosed) {
    		mSaverFragment.closeDialog();
    	}
    }
    
    /**
     * Loads database rows 1, 2 and 3 as the presets and flags each as standard, which formatRow
     * requires before it fills in the title and percentage.
     */
    public static SaverOption[] getStandardSettings(DatabaseHelper dbHelper) {
    	SaverOption[] standardOptions = new SaverOption[3];
    	
    	standardOptions[0] = dbHelper.getSaverOption(1);
    	standardOptions[0].isStandard = true;
    	standardOptions[1] = dbHelper.getSaverOption(2);
    	standardOptions[1].isStandard = true;
    	standardOptions[2] = dbHelper.getSaverOption(3);
    	standardOptions[2].isStandard = true;
    	
    	return standardOptions;
    }
    
    private void populateSaverOptions() {
    	mScrollContainer = (LinearLayout) findViewById(R.id.scroll_container);
    	mOptionRows = new LinearLayout[mStandardOptions.length];
    	
    	// The tag records the row's position, 0 to 2, in the container.
    	for(int i = 0; i < 3; i++) {
    		mOptionRows[i] = (LinearLayout) View.inflate(this, R.layout.standard_saver_row, null);
    		formatRow(mStandardOptions[i], mOptionRows[i]);
    		mOptionRows[i].setTag(Integer.valueOf(i));
    		mScrollContainer.addView(mOptionRows[i]);
    	}
    	
    	// The NONE row keeps its stored settings but is shown with the localized none title and an
    	// empty percentage. Its id is set to -1, which matches the NONE value of selectedOptionId.
    	mDefaultOption = dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID);
    	mDefaultOption.title = getString(R.string.none).toUpperCase();
    	mDefaultOption.percent = "";
    	mDefaultOption.isStandard = true;
    	mDefaultOption.id = -1;
    	
    	mDefaultRow = (LinearLayout) View.inflate(this, R.layout.standard_saver_row, null);
    	formatRow(mDefaultOption, mDefaultRow);
    	
    	mScrollContainer.addView(mDefaultRow);
    }
    
    private void formatRow(final SaverOption saver, LinearLayout row) {
    	//Set the dimensions for the row
		Resources r = this.getResources();
    	DisplayMetrics dm = r.getDisplayMetrics();
    	// 80 dp converted to pixels for this screen, so at a density of 2.0 the row is 160 px
    	// tall; the 5 px top margin below is not scaled.
    	int rowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm));
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
    	layoutParams.setMargins(0, 5, 0, 0);
    	row.setLayoutParams(layoutParams);
    	
    	if(saver != null) {
    		if(saver.isStandard) {
    			TextView titleText = (TextView) row.findViewById(R.id.row_title);
    			titleText.setText(saver.title);
    			
    			// Only the row whose id equals selectedOptionId starts highlighted; all others
    			// keep the layout's default background.
    			if(selectedOptionId == saver.id) {
    				LinearLayout rectangleIcon = (LinearLayout) row.findViewById(R.id.select_state);
    				rectangleIcon.setBackgroundResource(R.drawable.selected_saver_option);
    			}
    			
    			// Standard presets show a percentage. The NONE row (id -1) instead has its info
    			// icon image cleared, and below it gets no info click listener.
    			if(saver.id != -1) {
    				TextView percentText = (TextView) row.findViewById(R.id.row_percentage);
    				percentText.setText(saver.percent);
    			} else {
    				ImageView infoButton = (ImageView) row.findViewById(R.id.info_button);
    				infoButton.setImageDrawable(null);
    			}
    		}
    	
	    	final LinearLayout finalRow = row;
	    	// Each tap logs the chosen title to Flurry before selecting the row, so the event is
	    	// sent even when that row is already selected.
	    	row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Send the flurry event
			    	HashMap<String,String> parameters = new HashMap<String,String>();
					parameters.put("New Preference Name", saver.title);
					FlurryAgent.logEvent(FLURRY_PREFERENCE_SWITCHED, parameters);
					
	    			SaverActivity.this.onRowClick(saver, finalRow);
				}
	    	});
	    	
	    	if(saver.id != -1) {
		    	LinearLayout iconInfo = (LinearLayout) row.findViewById(R.id.info_container);
		    	iconInfo.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			showDialog(saver);
		    		}
		    	});
	    	}
    	}
    }
    
    public void onRowClick(SaverOption saver, LinearLayout row) {
    	// Tapping the row that is already selected skips deselection and re-applies its settings;
    	// otherwise the old row's highlight and flag are cleared first.
    	if(selectedOptionId != saver.id) turnOffSelectedOptions();
    	
		LinearLayout rectangleIcon = (LinearLayout) row.findViewById(R.id.select_state);
		rectangleIcon.setBackgroundResource(R.drawable.selected_saver_option);
    	
		//We are marking this as a selected saver option
    	selectedOptionId = saver.id;
    	// System settings are written before the id is persisted, so the stored id always names
    	// the preset most recently applied.
    	applySaverSettings(saver, this);
    	SharedPreferences prefs = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
    	prefs.edit().putInt(mSelectedOptionKey, selectedOptionId).apply();
    }
    
	private void turnOffSelectedOptions() {
		if(selectedOptionId != -1) {
			// The id is used directly as a row position, so a standard option's id must lie in 0
			// to 2.
			LinearLayout selectedRow = mOptionRows[selectedOptionId];
			LinearLayout rectangleIcon = (LinearLayout) selectedRow.findViewById(R.id.select_state);
	    	rectangleIcon.setBackgroundResource(R.drawable.unselected_saver_option);
	    	
	    	//Execute this in case we deselect a non-default option
	    	mStandardOptions[selectedOptionId].unSelect();
		} else { //We've deselected the default option
			unselectNone();
		}
	}
    
    private void selectNone() {
		LinearLayout rectangleIcon = (LinearLayout) mDefaultRow.findViewById(R.id.select_state);
		rectangleIcon.setBackgroundResource(R.drawable.selected_saver_option);
		mDefaultOption.select();
	}
    
    private void unselectNone() {
    	LinearLayout rectangleIcon = (LinearLayout) mDefaultRow.findViewById(R.id.select_state);
    	rectangleIcon.setBackgroundResource(R.drawable.unselected_saver_option);
    	mDefaultOption.unSelect();
    }
	
    /**
     * Any dialog still registered under the same tag is removed in the same transaction, and the
     * transaction goes on the back stack so Back pops the dialog.
     */
    public void showDialog(SaverOption saverOption) {
    	FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A previous dialog is looked up under the tag that it was shown with.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("saver_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        mSaverFragment = SaverDialogFragment.newInstance(saverOption);
        // show adds the fragment to this transaction and commits it.
        mSaverFragment.show(ft, "saver_dialog");
        
        saverFragmentHasBeenOpened = true;
    }
    
    /**
     * Dialog listing one preset's values. hasBeenClosed becomes true only when the user taps the
     * top bar, which onResume relies on.
     */
    public static class SaverDialogFragment extends DialogFragment {
    	public SaverOption mSaverOption;
    	private View mView;
    	
    	public boolean hasBeenClosed = false;
    	
    	/**
    	 * Only the id goes into the arguments bundle, so a recreated fragment can reload the
    	 * option from the database.
    	 */
    	static SaverDialogFragment newInstance(SaverOption option) {
    		SaverDialogFragment f = new SaverDialogFragment();
    		
    		Bundle args = new Bundle();
    		args.putInt("saver_id", option.id);
    		
    		f.setArguments(args);
    		
    		return f;
    	}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            int saverId = getArguments().getInt("saver_id");
            // The row read is the id plus one, so an option with id 0 loads row 1, in line with
            // getStandardSettings loading rows 1 to 3.
            mSaverOption = dbHelper.getSaverOption(saverId + 1);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	mView = inflater.inflate(R.layout.saver_dialog, container, false);
        	formatLayout(mView);
        	return mView;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // Don't show any title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            return dialog;
        }
        
        private void formatLayout(View view) {
			Activity activity = getActivity();
			// Live system settings, used below to colour each value that differs from the current
			// state.
			SaverOption curOptions = getCurrentSettings(activity);
			
			Display display = activity.getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
			// Sizes come from the full display: on a 1080 x 1920 screen the box is 994 px wide
			// (1080 x 0.92 = 993.6) and 1280 px tall (1920 x 0.75 - 160).
			int width = Math.round(size.x * 0.92f), height = Math.round(size.y * 0.75f) - 160;
			LinearLayout dialogContainer = (LinearLayout) view.findViewById(R.id.dialog_container);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			dialogContainer.setLayoutParams(layoutParams);
			
			//Set the layout for the close X
			ImageView closeImg = (ImageView) view.findViewById(R.id.dialog_close);
			// The close icon is a square 3.5% of screen height, 67 px on a 1920-px-tall display;
			// it is applied near the end of this method.
			LinearLayout.LayoutParams closeLayoutParams = new LinearLayout.LayoutParams(Math.round(size.y * 0.035f), Math.round(size.y * 0.035f));
			
			//Modify the title
			TextView titleText = (TextView) view.findViewById(R.id.dialog_title);
			titleText.setText(mSaverOption.title);
			// On a 1920-px-tall display this gives text size 29 (scaled pixels) and the same
			// number of pixels as top padding.
			titleText.setTextSize(Math.round(size.y * 0.015f));
			titleText.setPadding(0, Math.round(size.y * 0.015f), 0, 0);
			
			//Modify the brightness
			TextView brightnessText = (TextView) view.findViewById(R.id.brightness);
			brightnessText.setText(formatBrightness(mSaverOption.brightness));
			// Each value is drawn grey when it equals the live setting and in the accent colour
			// when applying this preset would change it.
			brightnessText.setTextColor(getColor(mSaverOption.brightness, curOptions.brightness));
			
			//Modify the timeout
			TextView timeoutText = (TextView) view.findViewById(R.id.timeout);
			timeoutText.setText(formatTimeout(mSaverOption.timeout));
			timeoutText.setTextColor(getColor(mSaverOption.timeout, curOptions.timeout));
			
			//Modify vibrate
			TextView vibrateText = (TextView) view.findViewById(R.id.vibrate);
			// Stored flag is negated before formatting, so true shows "on".
			vibrateText.setText(formatBoolean(!mSaverOption.vibrate));
			vibrateText.setTextColor(getColor(mSaverOption.vibrate, curOptions.vibrate));
			
			//Modify wifi
			TextView wifiText = (TextView) view.findViewById(R.id.wifi);
			wifiText.setText(formatBoolean(!mSaverOption.wifi));
			wifiText.setTextColor(getColor(mSaverOption.wifi, curOptions.wifi));
			
			//Modify bluetooth
			TextView bluetoothText = (TextView) view.findViewById(R.id.bluetooth);
			bluetoothText.setText(formatBoolean(!mSaverOption.bluetooth));
			bluetoothText.setTextColor(getColor(mSaverOption.bluetooth, curOptions.bluetooth));
			
			//Modify sync
			TextView syncText = (TextView) view.findViewById(R.id.sync);
			syncText.setText(formatBoolean(!mSaverOption.sync));
			syncText.setTextColor(getColor(mSaverOption.sync, curOptions.sync));
			
			//Modify haptic
			TextView hapticText = (TextView) view.findViewById(R.id.haptic);
			hapticText.setText(formatBoolean(!mSaverOption.haptic));
			hapticText.setTextColor(getColor(mSaverOption.haptic, curOptions.haptic));
			
			//Set the layout for the close X
			closeImg.setLayoutParams(closeLayoutParams);
			
			LinearLayout topContainer = (LinearLayout) view.findViewById(R.id.dialogTop);
			// Only a tap on the top bar marks the dialog closed; dismissal by other means leaves
			// hasBeenClosed false.
			topContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaverDialogFragment.this.dismiss();
					hasBeenClosed = true;
				}
			});
		}

		public void closeDialog() {
			this.dismiss();
		}
		
		private String formatBrightness(double brightness) {
			// A fraction is expected: 0.45 becomes "45%".
			return Math.round(100 * brightness) + "%";
		}
		
		/**
		 * Integer division drops the remainder, so 1500 ms shows 1.
		 */
		private String formatTimeout(int milliseconds) {
			// 30000 ms shows "30" plus the seconds abbreviation.
			return (milliseconds / 1000) + this.getString(R.string.abbr_seconds).toLowerCase();
		}
		
		/**
		 * Returns off for true and on for false, the reverse of the flag's plain reading.
		 */
		private String formatBoolean(boolean bool) {
			return bool ? this.getString(R.string.off).toLowerCase()
					: this.getString(R.string.on).toLowerCase();
		}
		
		private int getColor(boolean val1, boolean val2) {
			return (val1 == val2) ? Color.parseColor("#8a869a")
					: Color.parseColor("#34fbcf");
		}
		
		private int getColor(int val1, int val2) {
			return (val1 == val2) ? Color.parseColor("#8a869a")
					: Color.parseColor("#34fbcf");
		}
		
		/**
		 * Compares at whole-percent precision, so 0.504 and 0.5 both round to 50 and count as
		 * equal.
		 */
		private int getColor(double val1, double val2) {
			return (Math.round(val1*100) == Math.round(val2 * 100)) ? Color.parseColor("#8a869a")
					: Color.parseColor("#34fbcf");
		}
	}
    
    /**
     * Holds one preset or a snapshot of system settings. isSelected is toggled by select and
     * unSelect, and isStandard gates the title and percentage in formatRow.
     */
    public static class SaverOption {
    	public int id;
    	double brightness;
    	int timeout;
    	boolean vibrate, wifi, bluetooth, sync, haptic;
    	public String title, percent; 
    	boolean isSelected = false;
    	boolean isStandard = false;
    	
    	public SaverOption() {
    		
    	}
    	
    	public void select() {
    		isSelected = true;
    	}
    	
    	public void unSelect() {
    		isSelected = false;
    	}
    }
    
    private void setupNoneOptionPreferences() {
    	// The NONE row is inserted once, from the system settings at first launch; after that,
    	// setupSelectedOptions keeps it current.
    	if(!dbHelper.noneOptionIsSet()) {
    		dbHelper.addSaverOptionsRow(dbHelper.getWritableDatabase(), "NONE", "null",
    				BatterySystemSettings.getCurrentBrightness(this), BatterySystemSettings.getCurrentTimeout(this),
    				BatterySystemSettings.isVibrateOn(this), BatterySystemSettings.isWiFiOn(this), 
    				BatterySystemSettings.isBluetoothOn(this), BatterySystemSettings.isSyncOn(this),
    				BatterySystemSettings.isHapticFeedbackOn(this));
    	}
    }
    
    private void setupSelectedOptions() {
    	SharedPreferences prefs = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
    	// -1, also the default when nothing is stored, means the NONE row; any other value is an
    	// index into mStandardOptions.
    	int selectedId = prefs.getInt(mSelectedOptionKey, -1);
    	
    	//If we've selected a standard option
    	if(selectedId != -1) {
    		// If the system no longer matches the stored preset, for example because brightness
    		// was changed elsewhere, the current state is saved as NONE and NONE is selected and
    		// re-applied. Otherwise the preset stays selected.
    		SaverOption currentSelectedSettings = mStandardOptions[selectedId];
    		SaverOption currentRealSettings = getCurrentSettings(this);
    		
    		//Ensure that the settings are identical on startup
    		if(!settingsAreIdentical(currentSelectedSettings, currentRealSettings)) {
    			//Set the default settings to the current settings
    			dbHelper.updateNoneTable(BatterySystemSettings.getCurrentBrightness(this),
    					BatterySystemSettings.getCurrentTimeout(this),
    					BatterySystemSettings.isVibrateOn(this),
    					BatterySystemSettings.isWiFiOn(this),
    					BatterySystemSettings.isBluetoothOn(this),
    					BatterySystemSettings.isSyncOn(this),
    					BatterySystemSettings.isHapticFeedbackOn(this));
    			//Set the selected option to the default
    			selectedOptionId = -1;
    			// Reads back the row just updated, so this re-applies the values the system
    			// already has.
    			applySaverSettings(dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID), this);
    		} else {
    			selectedOptionId = selectedId;
    		}
    	} else { //Set the selected option to the default
    		// Even with NONE selected, the snapshot is refreshed whenever the system settings have
    		// drifted from it.
    		SaverOption currentSelectedSettings = dbHelper.getSaverOption(DatabaseHelper.NONE_ROW_ID);
    		SaverOption currentRealSettings = getCurrentSettings(this);
    		
    		//Ensure that the settings are identical on startup
    		if(!settingsAreIdentical(currentSelectedSettings, currentRealSettings)) {
    			//Set the default settings to the current settings
    			dbHelper.updateNoneTable(BatterySystemSettings.getCurrentBrightness(this),
    					BatterySystemSettings.getCurrentTimeout(this),
    					BatterySystemSettings.isVibrateOn(this),
    					BatterySystemSettings.isWiFiOn(this),
    					BatterySystemSettings.isBluetoothOn(this),
    					BatterySystemSettings.isSyncOn(this),
    					BatterySystemSettings.isHapticFeedbackOn(this));
    		}
			selectedOptionId = -1;
    	}
    	
    	// Writes back the possibly reset id so the next launch starts from the corrected choice.
    	prefs.edit().putInt(mSelectedOptionKey, selectedOptionId).apply();
    }
    
    public static boolean settingsAreIdentical(SaverOption settings1, SaverOption settings2) {
		// Brightness is compared as a rounded percentage and every other field exactly; title,
		// percent and id are ignored.
		return (Math.round(settings1.brightness * 100) == Math.round(settings2.brightness * 100)) &&
				 (settings1.timeout == settings2.timeout) && (settings1.vibrate == settings2.vibrate) &&
				   (settings1.wifi == settings2.wifi) && (settings1.bluetooth == settings2.bluetooth)
				     && (settings1.sync == settings2.sync) && (settings1.haptic == settings2.haptic);
	}
    
    private void setupBoostSettings() {
    	SharedPreferences prefs = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
    	
    	// Boost defaults to enabled and the multiplier to 1.0 when nothing is stored.
    	mBoostEnabled = prefs.getBoolean(mBoostEnabledKey, true);
		mBoostMultiplier = prefs.getFloat(mBoostConstantKey, 1f);
    	
    	long lastBoostUpdate = prefs.getLong(mDateTimeKey, -1L);
    	// Without a stored timestamp, the stored multiplier is kept as it is.
    	if(lastBoostUpdate != -1L) {
    		//Find out how much time has elapsed since the last boost
    		long timeElapsed = System.currentTimeMillis() - lastBoostUpdate;
    		
    		//For long boost
    		if(timeElapsed > FIFTEEN_MINUTES && timeElapsed < ONE_HOUR) {
    			// Decays linearly from just under 1.75 after fifteen minutes to 1.0 at one hour:
    			// 30 minutes elapsed gives (60 - 30) / 60 + 1 = 1.5, and 45 minutes gives 1.25.
    			mBoostMultiplier = ((float) (ONE_HOUR - timeElapsed) / (float) ONE_HOUR) + 1.0f;
    			
    		} //For short boost
    		else if(timeElapsed <= FIFTEEN_MINUTES) {
    			// Up to and including fifteen minutes, and also for a timestamp in the future, the
    			// multiplier is the full 2.0.
    			mBoostMultiplier = 2.0f;
    		} //For normal boost rate
    		else {
    			mBoostMultiplier = 1.0;
    		}
    	}
    	
    	// Stored as a float, so the next read of this key returns the recomputed value.
    	prefs.edit().putFloat(mBoostConstantKey, (float) mBoostMultiplier).apply();
    }
	
	/**
	 * Reschedules itself every 60000 ms whether or not the activity is open. Each run recomputes
	 * the multiplier with the same rules as setupBoostSettings, without saving it, then refreshes
	 * battery level, remaining time and views.
	 */
	private void runClock() {
		//Use the handler to run the clock
		Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mActivityIsOpen) {
					SharedPreferences prefs = getSharedPreferences("com.mirino.batterysaver", Context.MODE_PRIVATE);
					
					//Get date time from previous run
			    	long lastBoostUpdate = prefs.getLong(mDateTimeKey, -1L);
			    	if(lastBoostUpdate != -1L) {
			    		//Find out how much time has elapsed since the last boost
			    		long timeElapsed = System.currentTimeMillis() - lastBoostUpdate;
			    		
			    		//For long boost
			    		if(timeElapsed > FIFTEEN_MINUTES && timeElapsed < ONE_HOUR) {
			    			mBoostMultiplier = 1f + ((float) (ONE_HOUR - timeElapsed) / (float) ONE_HOUR);
			    		} //For short boost
			    		else if((System.currentTimeMillis() - lastBoostUpdate) <= FIFTEEN_MINUTES) {
			    			mBoostMultiplier = 2.0f;
			    		} //For normal boost rate
			    		else {
			    			mBoostMultiplier = 1.0;
			    		}
			    	}
			    	
			    	updateBatteryPercent();
					updateRemainingTime();
					updateViews();
				}
				
				runClock();
			}
		}, 60000);
	}
    
	//Make sure to closeBatteryReceiver before finishing this activity
	private void setupBatteryReceiver() {
		if(!mPowerReceiverSet) {
			//Create new intents and power connect receiver
	    	mPowerReceiverConnect = new BatteryDataService();
	    	IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the latest
	    	// battery intent at once, which updateBatteryPercent reads.
	    	mBatteryStatus = registerReceiver(mPowerReceiverConnect, batteryFilter);
	    	mPowerReceiverSet = true;
		}
	}
	
	private void closeBatteryReceiver() {
		if(mPowerReceiverSet) {
			// unregisterReceiver throws for a receiver that is not registered; the flag keeps this
			// call from running twice.
			unregisterReceiver(mPowerReceiverConnect);
			mPowerReceiverSet = false;
		}
	}
	
	public void updateRemainingTime() {
		// A full charge maps to 28800. At 50% the base is 14400, and a 1.5 multiplier makes the
		// displayed value 21600.
		mRemainingTime = Math.round(mBatteryPercent * (HOURS * MINUTES * SECONDS));
		
		remainingTimeView.setRemainingTime((int) Math.round(mBoostMultiplier * mRemainingTime));
	}
	
	public void updateBatteryPercent() {
		//Re-register the receiver so that the activity gets
		//the most up to date battery percent
		closeBatteryReceiver();
		setupBatteryReceiver();
		
		//Actual Battery charge:
		int level = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = mBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Level over scale, for example 45 / 100 = 0.45; the double casts keep the division from
		// truncating to 0.
		mBatteryPercent = (double) level / (double) scale;
	}
	
	private void updateViews() {
		//Update the views
		remainingTimeView.externalDraw();
	}
	
	//Don't manipulate options.percent or options.title in this function
	public static SaverOption getCurrentSettings(Context context) {
		//Create a temporary SaverOption
		SaverOption currentOptions = new SaverOption();
		
		//=== Set the current options from the current system settings
		currentOptions.brightness = BatterySystemSettings.getCurrentBrightness(context);	//Brightness
		currentOptions.timeout = BatterySystemSettings.getCurrentTimeout(context);			//Screen Timeout
		currentOptions.vibrate = BatterySystemSettings.isVibrateOn(context);				//Vibrate
		currentOptions.wifi = BatterySystemSettings.isWiFiOn(context);						//Wifi
		currentOptions.bluetooth = BatterySystemSettings.isBluetoothOn(context);			//Bluetooth
		currentOptions.sync = BatterySystemSettings.isSyncOn(context);						//Sync
		currentOptions.haptic = BatterySystemSettings.isHapticFeedbackOn(context);			//Haptic Feedback
		
		// A fresh snapshot whose title and percent stay null, so it is only fit for comparison and
		// display of the settings fields.
		return currentOptions;
	}
	
	/**
	 * Writes each settings field of the option to the system in a fixed order; title, percent and
	 * id are not used.
	 */
	public static void applySaverSettings(SaverOption option, Activity activity) {
		//Set the screen brightness
		BatterySystemSettings.setScreenBrightness(activity, option.brightness);
		
		//Set the screen timeout
		BatterySystemSettings.setScreenTimeout(activity, option.timeout);
		
		//Set the vibrate mode
		BatterySystemSettings.setVibrateEnabled(activity, option.vibrate);
		
		//Set the wifi state
		BatterySystemSettings.setWifiState(activity, option.wifi);
		
		//Set the bluetooth state
		BatterySystemSettings.setBluetooth(option.bluetooth);
		
		//Set the sync state
		BatterySystemSettings.setSync(activity, option.sync);
		
		BatterySystemSettings.setHapticFeedBack(activity, option.haptic);
	}
}
