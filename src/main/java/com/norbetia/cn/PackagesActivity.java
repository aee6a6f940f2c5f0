/*
 * Lets the user tick which installed apps to forward. The saved comma-separated list is read once
 * into selected, each row shows an app's icon, label and a checkbox that reflects that list, and
 * every tick or untick rewrites the whole preference at once.
 */
package com.norbetia.cn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the installed apps; the ticked ones are saved as comma-separated package names.
 */
public class PackagesActivity extends Activity {
	private SharedPreferences sharedPreferences;
	private List<String> selected;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		selected = new ArrayList<String>(Arrays.asList(
				sharedPreferences.getString(Constants.PREFERENCE_PACKAGE_LIST, "").split(",")));
		// An unset preference reads as the empty default, whose split yields a single empty entry;
		// removing it leaves an empty list, while "a,b" yields [a, b].
		selected.remove("");

		final PackageManager pm = getPackageManager();
		ListView listPackages = (ListView) findViewById(R.id.listPackages);
		listPackages.setAdapter(new ArrayAdapter<PackageInfo>(this, R.layout.list_application_item, pm.getInstalledPackages(0)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.list_application_item, parent, false);
				final PackageInfo info = getItem(position);
				((ImageView) view.findViewById(R.id.ivIcon)).setImageDrawable(info.applicationInfo.loadIcon(pm));
				((TextView) view.findViewById(R.id.tvPackage)).setText(info.applicationInfo.loadLabel(pm));
				CheckBox chkEnabled = (CheckBox) view.findViewById(R.id.chkEnabled);
				// Rows are recycled, so the listener left over from the row's previous package is
				// cleared first; otherwise setChecked would fire it and save the old package's
				// state.
				chkEnabled.setOnCheckedChangeListener(null);
				chkEnabled.setChecked(selected.contains(info.packageName));
				chkEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						// Removing first keeps each package in the list at most once: ticking adds
						// it back at the end, and unticking leaves it out.
						selected.remove(info.packageName);
						if (isChecked) {
							selected.add(info.packageName);
						}
						// The whole list is rewritten on every change, e.g. [a, b] is saved as
						// "a,b", and an empty list saves an empty string.
						sharedPreferences.edit().putString(Constants.PREFERENCE_PACKAGE_LIST,
								TextUtils.join(",", selected)).commit();
					}
				});
				return view;
			}
		});
	}
}
