package com.mirino.batterysaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry, also opened by the home screen shortcut: it opens the home screen and finishes.
 */
public class OnBoardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, BoostActivity.class));
		finish();
	}
}
