/*
 * Robolectric tests that drive PebbleService through real broadcasts, phone states, watch commands
 * and accessibility events. They check the dictionaries the stub watch records in watch.received,
 * including bitmap rows reassembled into text art. Bitmaps are drawn with native graphics so the
 * art compares real pixels, contacts come from the provider defined below, and the Telecom shadow
 * counts end and accept calls. The last test checks MessageQueue on its own: send order, resends
 * after a timeout or a nack, and that only the matching transaction id moves the queue on.
 */
package com.norbetia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import stub.PebbleWatch;
import stub.QueryProvider;
import stub.StartApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PebbleServiceTest.Telecom.class)
public class PebbleServiceTest {
	private static final String SMS = "您好，话费余额10元";
	private Application app = RuntimeEnvironment.getApplication();
	private PebbleWatch watch;

	@Before
	public void setUp() {
		// Points ApiRequest at a local address, so screens built in these tests never reach the
		// real API.
		System.setProperty("api.url", "http://127.0.0.1:9/none");
		// Registers the stub under the contacts authority, so the service's contact lookups reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		watch = PebbleWatch.attach(app);
		watch.version = 1;
		StartApp.startService();
	}

	private long get(int index, int key) {
		return watch.received.get(index).getUnsignedIntegerAsLong(key);
	}

	@Test
	public void smsReachesWatchWithContactName() throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// A single PDU from pdu() makes a one-part SMS, and the format extra tells the platform
		// parser it is 3GPP.
		sms.putExtra("pdus", new Object[] { pdu("10086", SMS) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		StartApp.run(500);
		assertEquals("中国移动", watch.received.get(0).getString(Constants.QUOTE_KEY_SENDER));
		// A sender found in contacts comes through as its display name, with the CN flag set to 1.
		assertEquals(1, get(0, Constants.QUOTE_KEY_CN));
		String art = PebbleWatch.art(Util.getPixels(Util.getSmsBmp("中国移动", SMS)));
		// Requiring a # in the expected art keeps the comparison below from passing on art without
		// any #.
		assertTrue(art.contains("#"));
		assertEquals(art, watch.art());
		// The first message is the header, so with N rows the watch holds N + 1 messages and each
		// row reports length N; e.g. 20 rows give 21 received.
		assertEquals(watch.received.size() - 1, get(1, Constants.QUOTE_KEY_LENGTH));

		// an unknown sender goes as its number, which is not drawn
		watch.received.clear();
		// putExtra replaces the pdus array on the same intent, so this broadcast carries only the
		// new number.
		app.sendBroadcast(sms.putExtra("pdus", new Object[] { pdu("95555", SMS) }));
		StartApp.run(500);
		assertEquals("95555", watch.received.get(0).getString(Constants.QUOTE_KEY_SENDER));
		// A number with no contact is sent as the number itself, with CN 0.
		assertEquals(0, get(0, Constants.QUOTE_KEY_CN));
		assertEquals(PebbleWatch.art(Util.getPixels(Util.getSmsBmp("95555", SMS))), watch.art());
	}

	@Test
	public void callAndItsStatesReachWatch() throws Exception {
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		// The shadow's state change reaches the service's PhoneStateListener, which sends the call
		// header and the caller art.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		StartApp.run(500);
		assertEquals(Constants.MESSAGE_TYPE_CALL, get(0, Constants.QUOTE_KEY_TYPE));
		assertEquals("10086", watch.received.get(0).getString(Constants.QUOTE_KEY_TEL));
		assertEquals("中国移动", watch.received.get(0).getString(Constants.QUOTE_KEY_CALLER));
		assertEquals(PebbleWatch.art(Util.getPixels(Util.getCallerBmp("中国移动"))), watch.art());
		int rows = watch.received.size();
		// The last message is a caller bitmap row, so the whole image was sent before the state
		// changes below.
		assertEquals(Constants.MESSAGE_TYPE_CALL_BMP, get(rows - 1, Constants.QUOTE_KEY_TYPE));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
		StartApp.run(100);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		StartApp.run(100);
		// Offhook and idle each add exactly one state dictionary and no bitmap rows.
		assertEquals(rows + 2, watch.received.size());
		assertEquals(Constants.MESSAGE_TYPE_CALL_STATE, get(rows, Constants.QUOTE_KEY_TYPE));
		assertEquals(Constants.CALL_STATE_OFFHOOK, get(rows, Constants.QUOTE_KEY_STATE));
		assertEquals(Constants.CALL_STATE_IDLE, get(rows + 1, Constants.QUOTE_KEY_STATE));
	}

	@Test
	public void watchCommandsActOnCallAndButtons() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StartApp.run(500);
		watch.received.clear();
		// The test call goes in through MainActivity, while the watch commands that follow come
		// back through the service's data receiver.
		activity.testCall(null);
		StartApp.run(500);
		assertEquals("王大锤", watch.received.get(0).getString(Constants.QUOTE_KEY_CALLER));
		watch.acceptCall();
		StartApp.run(100);
		// Accept reached TelecomManager once, and the screen then swapped the offhook button for
		// the end button.
		assertEquals(1, Telecom.accepted);
		assertEquals(View.GONE, activity.findViewById(R.id.btn_offhook).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_end).getVisibility());
		assertEquals(Constants.CALL_STATE_OFFHOOK, get(watch.received.size() - 1, Constants.QUOTE_KEY_STATE));
		watch.endCall();
		StartApp.run(100);
		assertEquals(1, Telecom.ended);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_call).getVisibility());
		assertEquals(Constants.CALL_STATE_IDLE, get(watch.received.size() - 1, Constants.QUOTE_KEY_STATE));
	}

	@Test
	public void chosenAppsAreListedAndForwarded() throws Exception {
		install("com.tencent.mm", "微信");
		install("com.sina.weibo", "微博");
		install("com.example.game", "游戏");
		ListView list = (ListView) Robolectric.buildActivity(PackagesActivity.class).setup().get().findViewById(R.id.listPackages);
		// Only rows whose label starts with 微 are clicked, which selects two of the three
		// packages; each click toggles a checkbox and saves the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			String label = ((TextView) list.getChildAt(i).findViewById(R.id.tvPackage)).getText().toString();
			if (label.startsWith("微")) {
				((CheckBox) list.getChildAt(i).findViewById(R.id.chkEnabled)).performClick();
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen joins the saved names with a comma and a space, so two chosen apps split
		// into two parts.
		assertEquals(2, ((TextView) activity.findViewById(R.id.txt_packages)).getText().toString().split(", ").length);
		StartApp.run(500);
		watch.received.clear();

		NoficationService service = Robolectric.setupService(NoficationService.class);
		// The unchosen package goes first; only the chosen one reaches the watch, so received[0]
		// is its notification.
		service.onAccessibilityEvent(event("com.example.game"));
		service.onAccessibilityEvent(event("com.sina.weibo"));
		StartApp.run(500);
		assertEquals("微博", watch.received.get(0).getString(Constants.QUOTE_KEY_SENDER));
		assertEquals(PebbleWatch.art(Util.getPixels(Util.getSmsBmp("微博", "张三：晚上一起吃饭"))), watch.art());
	}

	@Test
	public void queueSendsInOrderAndResends() throws Exception {
		// With the stub watch marked as not connected, the test itself supplies every ack and nack
		// below.
		watch.connected = false;
		MessageQueue queue = new MessageQueue(app);
		queue.put(message(1));
		queue.put(message(2));
		StartApp.run(100);
		assertEquals(1, sent().size());
		// With no answer, message 1 is sent again after the wait; the expected types [1, 1, 1, 2]
		// show that the first three sends are all message 1.
		StartApp.run(2000);
		assertEquals(2, sent().size());
		// A nack resends message 1 at once, which makes three sends.
		queue.nack(0);
		assertEquals(3, sent().size());
		int tid = sent().get(2).getIntExtra("transaction_id", -1);
		// An ack for another transaction id leaves the queue waiting; only the ack for the latest
		// send releases message 2.
		queue.ack(tid + 1);
		assertEquals(3, sent().size());
		queue.ack(tid);
		List<Intent> sent = sent();
		assertEquals(4, sent.size());
		for (int i = 0; i < 4; i++) {
			long type = PebbleDictionary.fromJson(sent.get(i).getStringExtra("msg_data")).getUnsignedIntegerAsLong(Constants.QUOTE_KEY_TYPE);
			assertEquals(i < 3 ? 1 : 2, type);
		}
	}

	private List<Intent> sent() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only the watch send broadcasts are counted, and every other broadcast the app makes
			// is skipped.
			if (intent.getAction().equals("com.getpebble.action.app.SEND")) {
				sent.add(intent);
			}
		}
		return sent;
	}

	private static PebbleDictionary message(int type) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.QUOTE_KEY_TYPE, (byte) type);
		return data;
	}

	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel makes loadLabel return this text, which PackagesActivity shows and the
		// tests match rows by.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static AccessibilityEvent event(String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		event.getText().add("张三：晚上一起吃饭");
		return event;
	}

	/** An SMS-DELIVER PDU from a national number, in UCS-2. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are stored two per byte in swapped order, and an odd count is padded with F;
			// e.g. 10086 becomes 10086F, then the bytes 0x01, 0x80 and 0xF6.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		byte[] body = text.getBytes("UTF-16BE");
		// The text is UTF-16BE with two bytes per character, and its byte count is written just
		// before it.
		out.write(new byte[] { 0, 8, 0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0, (byte) body.length });
		out.write(body);
		return out.toByteArray();
	}

	/** The contacts stand-in: it knows 10086. */
	public static class Contacts extends QueryProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
			// The phone-lookup URI ends with the number; any other number gets an empty cursor,
			// and the tests expect such a sender to be sent as its number.
			if (uri.getLastPathSegment().equals("10086")) {
				cursor.addRow(new Object[] { "中国移动" });
			}
			return cursor;
		}
	}

	/** Counts the calls that reach TelecomManager. */
	@Implements(TelecomManager.class)
	public static class Telecom extends ShadowTelecomManager {
		/**
		 * These counters are read by watchCommandsActOnCallAndButtons, and no code here resets
		 * them between tests.
		 */
		static int ended, accepted;

		@Implementation
		public boolean endCall() {
			ended++;
			return true;
		}

		@Implementation
		protected void acceptRingingCall() {
			accepted++;
		}
	}
}
