/*
 * Runs once per process at startup: it first starts Bugsnag crash reporting, then Adjust in the
 * production environment, then Flurry with logging off. Each service is started using the token
 * and key strings declared in onCreate.
 */
package com.mirino.batterysaver;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.bugsnag.android.Bugsnag;
import com.flurry.android.FlurryAgent;

public class BoostBatteryApplication extends Application {
    @Override
    public void onCreate() {
    	super.onCreate();

	    // Initialize Bugsnag.
        Bugsnag.init (this);

        // Set your Adjust App Token here
		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

		// Initialize the Adjust SDK.
		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		Adjust.onCreate(config);
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, FLURRY_API_KEY);
	}
}
