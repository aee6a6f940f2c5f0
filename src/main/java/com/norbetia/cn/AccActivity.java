package com.norbetia.cn;

import android.app.Activity;
import android.os.Bundle;

/**
 * The guide to enabling NoficationService in the accessibility settings.
 */
public class AccActivity extends Activity {
	/**
	 * Nothing is set up in code; the whole guide comes from the activity_acc layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc);
	}
}
