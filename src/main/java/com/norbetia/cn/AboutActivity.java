/*
 * Opens a screen whose WebView loads the about page address from Constants as soon as the activity
 * is created.
 */
package com.norbetia.cn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the about and terms page.
 */
public class AboutActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((WebView) findViewById(R.id.webview)).loadUrl(Constants.ABOUT_URL);
	}
}
