/*
 * Robolectric tests that run MainActivity against a stub watch, a running PebbleService and a
 * local update server. They check the status texts, the alerts for the accessibility service, the
 * watch app and a newer release, the menu pages and the help-once preference. Further tests cover
 * the restart of a stopped service and the MD5 check on a download. setUp attaches the watch,
 * starts the service and serves versionCode 1 with no watch app file; tearDown stops the server.
 */
package com.norbetia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.PebbleWatch;
import stub.StartApp;
import stub.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app = RuntimeEnvironment.getApplication();
	private PebbleWatch watch;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		watch = PebbleWatch.attach(app);
		StartApp.startService();
		serve(1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void serve(int versionCode) throws Exception {
		// Only one server runs at a time, so a test that calls serve again first stops the one
		// started in setUp.
		if (server != null) {
			server.stop();
		}
		// Only a versionCode above 1 also serves a watch app file; with 2,
		// newerReleaseIsDownloadedAndInstalled sees both the watch app dialog and the app update
		// dialog.
		server = new UpdateServer(versionCode, "1.1", "修复问题", "apk".getBytes(), "2", "新表盘", versionCode > 1 ? "pbw".getBytes() : null);
		// ApiRequest reads this property, so MainActivity's API calls go to the stub server.
		System.setProperty("api.url", server.url + "/api.php");
	}

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() only drives the activity to resumed, while the status, version and update
		// results arrive later, so StartApp.run is needed before any assert reads them.
		StartApp.run(1000);
		return activity;
	}

	private String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// Running after the click lets the work the button starts, such as opening an activity or
		// downloading, finish before the test looks.
		StartApp.run(50);
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void mainScreenShowsStatusAndMenu() throws Exception {
		// With version 3 the watch app alert stays away, so the accessibility alert is the only
		// dialog shown.
		watch.version = 3;
		MainActivity activity = start();
		assertEquals("已启动", text(activity, R.id.txt_service_status));
		assertEquals("已连接", text(activity, R.id.txt_pebble_status));
		assertEquals("版本3", text(activity, R.id.txt_watchapp_version));
		assertEquals("请点击右边的按钮选择，例如QQ、微博、微信等", text(activity, R.id.txt_packages));
		// no newer release: only the accessibility alert shows
		assertEquals("辅助功能未启用", title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		shadowOf(app).clearNextStartedActivities();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_terms));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		Intent about = shadowOf(app).getNextStartedActivity();
		// The terms and about intents are equal under filterEquals, so both menu items open the
		// same page; the first of the two is then run as an AboutActivity.
		assertTrue(about.filterEquals(shadowOf(app).getNextStartedActivity()));
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals(Constants.ABOUT_URL, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void missingWatchAppShowsInstallAlert() throws Exception {
		// watch.version is left unset here, so the version text shows the failure message, and the
		// install alert's neutral button opens the watch app file.
		MainActivity activity = start();
		assertEquals("检测失败或未安装", text(activity, R.id.txt_watchapp_version));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WatchApp未安装或检测失败", title(alert));
		click(alert, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Uri.parse("http://app-host.example/pebble/cn2.pbw"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void minuteTickRestartsStoppedService() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		StartApp.run(1000);
		MainActivity activity = controller.get();
		// Calling the bound connection's disconnect by hand makes the screen see the service as
		// gone without stopping it.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, PebbleService.class));
		assertEquals("未启动", text(activity, R.id.txt_service_status));
		shadowOf(app).clearStartedServices();
		// The time tick is what makes the screen check the service; clearing started services
		// first ensures the start seen next comes from this tick.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		StartApp.run(100);
		assertEquals(PebbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// once the screen is gone, its status checks stop
		controller.destroy();
		shadowOf(app).clearStartedServices();
		// Idling two minutes of looper time would run any check still scheduled, and none may
		// start the service once the activity is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void helpOpensOnlyUntilSeen() throws Exception {
		start();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// Building HelpActivity writes the seen flag, which persists for the rest of the test, so
		// the second start opens nothing.
		Robolectric.buildActivity(HelpActivity.class, help).setup();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.PREFERENCE_HELP_KEY, false));
		shadowOf(app).clearNextStartedActivities();
		start();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void accessibilityAlertOpensGuideUnlessEnabled() throws Exception {
		watch.version = 3;
		start();
		shadowOf(app).clearNextStartedActivities();
		// The negative button of the accessibility alert opens the guide screen, whose image must
		// be loaded.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent guide = shadowOf(app).getNextStartedActivity();
		AccActivity acc = Robolectric.buildActivity(AccActivity.class, guide).setup().get();
		assertNotNull(((ImageView) acc.findViewById(R.id.img_acc)).getDrawable());

		ShadowAlertDialog.reset();
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The enabled list holds colon-separated component names with another service first, so
		// the check has to find this app's service inside the list, not as the whole value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"other/other.Service:com.norbetia.cn/com.norbetia.cn.NoficationService");
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void contactFallsBackToWebPage() throws Exception {
		MainActivity activity = start();
		shadowOf(app).clearNextStartedActivities();
		// With activity checks on, starting an intent that no app handles throws. Only the web
		// intent has a handler, so contact must fall back to it for the test to pass.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://weibo.com/deleted"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		activity.contact(null);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void newerReleaseIsDownloadedAndInstalled() throws Exception {
		serve(2);
		watch.version = 3;
		start();
		shadowOf(app).clearNextStartedActivities();
		AlertDialog watchApp = ShadowAlertDialog.getLatestAlertDialog();
		// The first dialog is the watch app offer, and its positive button opens the watch app
		// file from the server.
		assertTrue(title(watchApp).endsWith("WatchApp有新版本：2"));
		click(watchApp, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse(server.url + "/watchapp.pbw"), shadowOf(app).getNextStartedActivity().getData());

		// The app update dialog is the second one shown, after the watch app offer.
		AlertDialog update = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(1);
		assertEquals("发现新版本：1.1", title(update));
		assertEquals("修复问题", shadowOf(update).getMessage().toString());
		click(update, AlertDialog.BUTTON_POSITIVE);
		StartApp.run(1000);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file holds exactly the three bytes served for the apk, so the download
		// passed its MD5 check and was written whole.
		assertEquals(3, new File(install.getData().getPath()).length());
	}

	@Test
	public void wrongMd5InstallsNothing() throws Exception {
		MainActivity activity = start();
		shadowOf(app).clearNextStartedActivities();
		// Calling AppUpdate directly with a sum that does not match the served bytes exercises the
		// mismatch branch.
		new util.AppUpdate(activity, 1).promptUpdate("1.1", "", server.url + "/app.apk", "0123456789abcdef0123456789abcdef", false);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		StartApp.run(1000);
		assertNull(shadowOf(app).getNextStartedActivity());
		// The toast is the checksum failure, not the download failure, so the file was fetched but
		// rejected.
		assertEquals("文件校验失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}
}
