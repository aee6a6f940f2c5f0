/*
 * Listens as an accessibility service for notification-state events. When the posting package is
 * in the user's comma-separated preference list, it rebroadcasts the notification text to this
 * app's own package with the action com.norbetia.cn.action.appmsg. onServiceConnected narrows the
 * delivered events once per connection, and onInterrupt clears the flag so the next connection
 * applies them again.
 */
package com.norbetia.cn;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class NoficationService extends AccessibilityService {
	public static final String TAG = "NoficationService";

	private boolean isInit = false;

	/**
	 * Matches pkgName case-insensitively against each comma-separated entry of the stored list;
	 * with no stored list the split yields one empty entry, so no real package name matches.
	 */
	public boolean isEnabled(String pkgName) {

		boolean ret = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String appList = settings.getString(Constants.PREFERENCE_PACKAGE_LIST, "");

		PackageManager pm = getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);

		String[] apps = appList.split(",");
		for (String app : apps) {
			if (pkgName.equalsIgnoreCase(app)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			return;
		}
		String title = "";

		StringBuffer sb = new StringBuffer();
		sb.append(event.getPackageName() + "");
		sb.append(": ");

		sb.append(event.getText().toString());

		sb.append(" source: ");
		sb.append(event.getSource());

		sb.append(" type: ");
		sb.append(event.getEventType());
		sb.append(" class: ");
		sb.append(event.getClassName());

		// Example: event text [New mail, From Bob] stringifies as "[New mail, From Bob]" and is
		// sent as "New mail, From Bob".
		if (isEnabled(event.getPackageName().toString())) {
			// strip the brackets of the text list's string form
			title = event.getText().toString();
			title = title.substring(1, title.length() - 1);

			Intent it = new Intent();

			it.setAction("com.norbetia.cn.action.appmsg");
			// Restricting the broadcast to this package limits delivery of the forwarded text to
			// this app's own receivers.
			it.setPackage(getPackageName());
			it.putExtra("app", event.getPackageName());
			it.putExtra("message", title);
			sendBroadcast(it);
		}

	}

	@Override
	public void onInterrupt() {
		isInit = false;
	}

	@Override
	public void onServiceConnected() {
		Log.d(TAG, "Service connected");
		if (!isInit) {
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();

			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

			this.setServiceInfo(info);

			isInit = true;
		}
	}

}
