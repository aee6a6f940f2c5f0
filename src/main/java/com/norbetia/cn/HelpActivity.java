package com.norbetia.cn;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Tells what to set up. Once seen, MainActivity no longer opens it at each start.
 */
public class HelpActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// The flag is set as soon as the page is created, so opening it counts as seen; commit
		// writes it at once.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(Constants.PREFERENCE_HELP_KEY, true).commit();
	}
}
