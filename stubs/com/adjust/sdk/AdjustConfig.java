/*
 * Stand-in for the Adjust attribution SDK's configuration: a remote ad-attribution service that
 * cannot be reached here.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_PRODUCTION = "production";

	public AdjustConfig(Context context, String appToken, String environment) {
	}
}
