/*
 * Main screen that starts and binds the Pebble service and shows several statuses: the service,
 * the watch connection, the watch app version, the accessibility service and the chosen apps. A
 * check reposted every minute polls these. Broadcast receivers update them as events arrive:
 * Pebble connect and disconnect, minute ticks, and service messages about the watch app version or
 * calls ended or accepted on the watch. A single server check at start can prompt updates for the
 * phone and watch apps. Test buttons drive fake SMS and call events through the service binder.
 */
package com.norbetia.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import util.ApiRequest;
import util.ApiRequestListener;
import util.AppUpdate;

public class MainActivity extends Activity {
	SharedPreferences sharedPreferences; 
	/**
	 * Null until the bind completes, so every method that calls the binder checks it first.
	 */
	private PebbleService.PebbleServiceBinder serviceBinder;
	private boolean isServiceRunning = false;
	private boolean isPebbleConnected = false;
	private boolean isWatchAppInstalled = false;
	/**
	 * Set only inside the success callback of the server check.
	 */
	private boolean isUpdateChecked = false;
	Handler handler = new Handler();
	
	/**
	 * Filled from the server reply before the update dialog opens, and read later when its
	 * download button is pressed.
	 */
	private String watchAppUpdateUrl = "";
	private AlertDialog accAlert;

	private Runnable checkStatus = new Runnable() {
		public void run() {
			// checkPebble runs first so that getVersion sees the current connection state.
			checkPebble();
			getVersion();
			checkService();
			checkAccessibilityService();
			
			// Reposts itself, so the checks repeat about every minute until onDestroy removes the
			// callback.
			handler.postDelayed(checkStatus, 60000);
		}
	};
	
    private Runnable checkUpdate = new Runnable() {
        public void run() {
        	checkUpdateBackground();
        }
    };

	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				// The system delivers this tick once a minute; the service is started again
				// whenever the last known state says it is not running.
				if (!isServiceRunning) {
					// Start our own service
					Intent i = new Intent(context, PebbleService.class);
					context.startService(i);
				}
			}
		}
	};
	
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = (PebbleService.PebbleServiceBinder) service;
			// A live binder proves the service runs, so the label turns green now instead of at
			// the next poll.
			isServiceRunning = true;
			updateServiceStatus();
		}

		public void onServiceDisconnected(ComponentName name) {
			isServiceRunning = false;
			updateServiceStatus();
		}
	};

	/**
	 * Broadcast Receivers for Pebble Connection status
	 */
	private BroadcastReceiver pebbleConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isPebbleConnected = true;
			updatePebbleStatus();
		}
	};

	private BroadcastReceiver pebbleDisconnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isPebbleConnected = false;
			updatePebbleStatus();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		
        // Start our own service
        Intent intent = new Intent(this, PebbleService.class);
        // Starting the service before binding keeps it alive after onDestroy unbinds; with
        // BIND_AUTO_CREATE alone its life would end with the binding.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);

		// delay
		handler.postDelayed(checkStatus, 2);
		// Both checks are posted rather than run inline, so they start after onCreate returns, the
		// status check at 2 ms and the update check at 10 ms.
		handler.postDelayed(checkUpdate, 10);
		
		// Pebble
        PebbleKit.registerPebbleConnectedReceiver(this, pebbleConnectedReceiver);
        PebbleKit.registerPebbleDisconnectedReceiver(this, pebbleDisconnectedReceiver);
        
        // Opens help on every create until the help preference is true.
        if (!sharedPreferences.getBoolean(Constants.PREFERENCE_HELP_KEY, false)) {
        	showHelp(null);
        }
        
        // Register Bundle Receiver
        IntentFilter filterApp = new IntentFilter();
        // The service reports version and call events to this screen through broadcasts with this
        // action, handled by serviceReceiver.
        filterApp.addAction("com.norbetia.cn.action.servicemsg");
        registerReceiver(serviceReceiver, filterApp);
        // ACTION_TIME_TICK only reaches receivers registered in code, which is why it is
        // registered here.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the label reflects choices just made in PackagesActivity.
        loadPackages();
    }
	
	/**
	 * Tell the PebbleService that we want the version number to be sent to MainActivity
	 */
	protected void getVersion() {
		// Asks only while the watch app version is unknown; once a non-zero version arrives, the
		// minute poll stops asking.
		if (!isWatchAppInstalled && isPebbleConnected && serviceBinder != null) {
			serviceBinder.requestVersion();
		}
	}
	
	/**
	 * Check to see if Pebble is connected.
	 */
	protected void checkPebble() {
		if ( PebbleKit.isWatchConnected(this) ) {					
			isPebbleConnected = true;
		} else {
			isPebbleConnected = false;
		}
		Log.d("Pebble Connected", String.valueOf(isPebbleConnected));
		updatePebbleStatus();
	}
	
	/**
	 * Checks to see if the PebbleService is running
	 */
	protected void checkService() {
		// Start our own service
        Intent i = new Intent(this, PebbleService.class);
        // startService returns a component name when the service exists or was started and null
        // otherwise, so a non-null result counts as running; the call also restarts a stopped
        // service.
        if ( startService(i) != null ) {					
        	isServiceRunning = true;
        } else {
        	isServiceRunning = false;
        }
        Log.d("Service Running", String.valueOf(isServiceRunning));
        updateServiceStatus();
	}
	
	/**
	 * Shows whether the PebbleService is running
	 */
	protected void updateServiceStatus() {
		TextView txtServiceStatus = (TextView) findViewById(R.id.txt_service_status);
	
		if (isServiceRunning) {
			txtServiceStatus.setText("已启动");
			// Colors are ARGB with full alpha: green for running, red for stopped, the same pair
			// used by the other status labels.
			txtServiceStatus.setTextColor(0xff2CB200);
		} else {
			txtServiceStatus.setText("未启动");
			txtServiceStatus.setTextColor(0xffff0000);
		}

	}
	
	protected void updatePebbleStatus() {
		TextView txtPebbleStatus = (TextView) findViewById(R.id.txt_pebble_status);
		if (isPebbleConnected) {
			
			txtPebbleStatus.setText("已连接");
			txtPebbleStatus.setTextColor(0xff2CB200);
		} else {
			txtPebbleStatus.setText("未连接");
			txtPebbleStatus.setTextColor(0xffff0000);
		}
	}
	
	protected void updateWatchAppVersion(String version) {
		TextView txtWatchAppVersion = (TextView) findViewById(R.id.txt_watchapp_version);
		// A version of "0" means detection failed or the app is absent; clearing the flag makes
		// getVersion keep asking on later polls.
		if (version.equalsIgnoreCase("0")) {
			txtWatchAppVersion.setText("检测失败或未安装");
			txtWatchAppVersion.setTextColor(0xffff0000);
			isWatchAppInstalled = false;
			showWatchAppInstallAlert();
		} else {
			txtWatchAppVersion.setText("版本" + version);
			txtWatchAppVersion.setTextColor(0xff2CB200);
			isWatchAppInstalled = true;
		}
	}
	
	/**
	 * Shows the accessibility alert if the notification service is not enabled.
	 */
	public void checkAccessibilityService() {
		 
        // Stays 0 when the setting is missing, which is treated as accessibility being off.
        int accessibilityEnabled = 0;
        boolean accessibilityFound = false;
        try {
                accessibilityEnabled = android.provider.Settings.Secure.getInt(this.getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
                // The setting lists enabled services as package/class names joined by colons; a
                // case-insensitive match on this app's entry marks it found.
                String settingValue = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    if (settingValue != null) {
                            mStringColonSplitter.setString(settingValue);
                            while (mStringColonSplitter.hasNext()) {
                                String accessibilityService = mStringColonSplitter.next();

                                if (accessibilityService.equalsIgnoreCase("com.norbetia.cn/com.norbetia.cn.NoficationService")){
                                            accessibilityFound = true;
                                        }
                                }
                    }
        }
        // Runs every minute from checkStatus, so showAccAlert must refuse to stack a second
        // dialog.
        if (!accessibilityFound) {
        	showAccAlert();
        }
	}
	
	/**
	 * Load the packages selected in Preferences
	 */
	protected void loadPackages() {
        // The empty default splits into one empty entry that matches no package, which leaves the
        // placeholder text.
        String packageList = sharedPreferences.getString(Constants.PREFERENCE_PACKAGE_LIST, "");
        List<String> selected = new ArrayList<String>();
        
        final List<PackageInfo> pkgAppsList = getPackageManager().getInstalledPackages(0);

		// The outer loop follows the saved order, so labels appear in stored order, and saved
		// packages that are no longer installed are skipped.
		for (String strPackage: packageList.split(",")) {
			for (PackageInfo info: pkgAppsList) {
				if (info.packageName.equalsIgnoreCase(strPackage)) {
					selected.add(info.applicationInfo.loadLabel(getPackageManager()).toString());
				}
				
			}
		}
		
		String packages = TextUtils.join(", ", selected);
		TextView txtPackages = (TextView) findViewById(R.id.txt_packages);
		// An empty join means nothing matched, so a prompt shows in place of a blank label.
		if (packages.equalsIgnoreCase("")) packages = "请点击右边的按钮选择，例如QQ、微博、微信等";
		txtPackages.setText(packages);
    }
	
	private void checkUpdateBackground() {
		// The flag is set only in onData, and checkUpdate is posted once per create, so a failed
		// request is not repeated until the next create.
		if (!isUpdateChecked) {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "check"));
	
			new ApiRequest(this).get(params, new ApiRequestListener() {
				@Override
				public void onData(JSONObject data) {
					isUpdateChecked = true;
					
					SharedPreferences settings = MainActivity.this.getSharedPreferences("client", MODE_PRIVATE);
					int clientId = settings.getInt("id", 0);
					
					
					// Update app if needed
					if (data.optInt("update") == 1) {
						// The update and watchapp_update flags are checked independently, so one
						// reply can open both dialogs.
						AppUpdate updater = new AppUpdate(MainActivity.this, 1);
						updater.promptUpdate(
								data.optString("update_ver"),
								data.optString("update_notes"), 
								data.optString("update_url"), 
								data.optString("update_md5"), 
								false);
					}

					// Update watch app if needed
					if (data.optInt("watchapp_update") == 1) {
						// Kept in a field because the dialog's download button reads it after this
						// callback returns.
						watchAppUpdateUrl = data.optString("watchapp_update_url");
						showWatchAppUpdateAlert(data.optString("watchapp_update_ver"), data.optString("watchapp_update_notes"));
					}

				}
				
				@Override
				public void onError(int no, String msg) {
					// Errors are only printed; nothing appears on screen.
					System.out.println(no + " " + msg);
				}
			});
		}
	}
	
	/**
	 * Show the Help page
	 */
	public void showHelp(View v) {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}
	
	/**
	 * Show the Accessibility setup guide
	 */
	public void showAcc() {
		Intent i = new Intent(this, AccActivity.class);
		startActivity(i);
	}
	
	/**
	 * Show the About page
	 */
	public void showAbout(View v) {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}
	
	public void showWatchAppUpdateAlert(String update_ver, String update_notes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("“Pebble中文提醒”WatchApp有新版本：" + update_ver);
		builder.setMessage(update_notes);
		builder.setCancelable(true);
		builder.setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(watchAppUpdateUrl));
				startActivity(browserIntent);
				
				dialog.cancel();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * AlertDialog for Accessibility Settings (if not already enabled)
	 */
	public void showAccAlert() {
		// Prevents a second alert while the first is open, since the minute poll calls this
		// repeatedly.
		if (accAlert != null && accAlert.isShowing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("辅助功能未启用");
		builder.setMessage("请在“辅助功能”里启用“Pebble中文提醒服务”，否则将无法推送第三方app的通知提醒");
		builder.setCancelable(true);
		builder.setPositiveButton("打开辅助功能", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
				dialog.cancel();
			}
		});
		builder.setNegativeButton("设置向导", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens the guide without closing this dialog.
				showAcc();
			}
		});
		accAlert = builder.create();
		accAlert.show();
	}
	
	/**
	 * AlertDialog if WatchApp is not installed or failed version detection
	 */
	public void showWatchAppInstallAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("WatchApp未安装或检测失败");
		builder.setMessage("请确认已经在Pebble上安装了“Pebble中文提醒”的Watch App，如果没有请在Pebble AppStore中搜索“Pebble中文提醒”并安装，也可点击下面的按钮直接下载");
		builder.setCancelable(true);
		builder.setPositiveButton("打开Pebble", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openPebble();
				dialog.cancel();
			}
		});
		builder.setNeutralButton("直接下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				directDownload();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public void directDownload() {
		try {
			// Any failure to start a viewer for the download, such as no browser, is ignored.
			startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://app-host.example/pebble/cn2.pbw")));
		} catch (Exception ex) {
		}
	}
	
	public void openPebble() {
		PackageManager packageManager = getPackageManager();
		try {
			Intent i = packageManager.getLaunchIntentForPackage("com.getpebble.android");
			// A missing launch intent is turned into the same exception as a missing package, so
			// both cases end quietly.
			if (i == null) {
				throw new PackageManager.NameNotFoundException();
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	
	public void contact(View v) {
		try {
			// Tries the native app link first; if no activity handles it, startActivity throws and
			// the web profile opens instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=1000000001"));
			startActivity(intent);
		} catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://weibo.com/deleted")));
		}
	}
	
	public void packages(View v) {
		Intent intent = new Intent(this, PackagesActivity.class);
		startActivity(intent);
	}
	
	public void testSms (View v) {
		if (serviceBinder == null) return;
		// Sends a fixed sample SMS through the service so the watch display can be checked without
		// a real message.
		serviceBinder.testSendSms(
				"10086", 
				"您好！请直接回复下列序号，办理相应业务：\n0.业务查询\n1.话费积分\n2.最新活动\n3.业务办理\n4.我的移动\n5.充值缴费\n6.套餐专区\n7.增值业务\n9.帮助\n中国移动");
	}
	
	public void testCall (View v) {
		if (serviceBinder == null) return;
		// Test buttons act as a small state machine: Call shows Answer and End, Answer hides
		// itself, End restores Call alone.
		findViewById(R.id.btn_call).setVisibility(View.GONE);
		findViewById(R.id.btn_offhook).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_end).setVisibility(View.VISIBLE);
		
		serviceBinder.testCall("13800138000", "王大锤");
	}
	
	public void testCallOffHook(View v) {
		if (serviceBinder == null) return;
		findViewById(R.id.btn_offhook).setVisibility(View.GONE);
		serviceBinder.testCallStateChange(Constants.CALL_STATE_OFFHOOK);
	}
	
	public void testCallEnd(View v) {
		if (serviceBinder == null) return;
		findViewById(R.id.btn_call).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_offhook).setVisibility(View.GONE);
		findViewById(R.id.btn_end).setVisibility(View.GONE);
		
		serviceBinder.testCallStateChange(Constants.CALL_STATE_IDLE);
	}
	
	public void testCallAccept(View v) {
		if (serviceBinder == null) return;
		// Also run when the watch reports an accepted call; like testCallOffHook it sends OFFHOOK,
		// but it also hides the Call button.
		findViewById(R.id.btn_call).setVisibility(View.GONE);
		findViewById(R.id.btn_offhook).setVisibility(View.GONE);
		findViewById(R.id.btn_end).setVisibility(View.VISIBLE);
		serviceBinder.testCallStateChange(Constants.CALL_STATE_OFFHOOK);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_help:
				showHelp(null);
				return true;
			// Terms has no screen of its own and falls through to About.
			case R.id.action_terms:
			case R.id.action_about:
				showAbout(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void onDestroy() {
		// Pending checks are removed first so neither runnable touches views after destroy; then
		// the binding and all four receivers registered in onCreate are released.
		handler.removeCallbacks(checkStatus);
		handler.removeCallbacks(checkUpdate);
		unbindService(connection);
		unregisterReceiver(serviceReceiver);
		unregisterReceiver(timeTickReceiver);
		unregisterReceiver(pebbleConnectedReceiver);
		unregisterReceiver(pebbleDisconnectedReceiver);
		
		super.onDestroy();
	}
	
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Get extra data included in the Intent
        	Bundle bundle = intent.getExtras();
        	// The type extra is read without a null check, so every broadcast with this action
        	// must carry one.
        	String type = bundle.getString("type");
        	
        	if (type.equalsIgnoreCase("version")) {
        		String appVersion = bundle.getString("version");
        		updateWatchAppVersion(appVersion);
        	}
        	
            // The watch ended the call, so the buttons reset as if End were pressed, which also
            // sends IDLE to the service.
            if (type.equalsIgnoreCase("endcall")) {
            	testCallEnd(null);
            }
            
            if (type.equalsIgnoreCase("acceptcall")) {
            	testCallAccept(null);
            }
        }
    };
    
    

}
