package stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.norbetia.cn.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.Robolectric;

/**
 * Stand-in for the Pebble side, a device: the Pebble phone app and the watch with its watch app.
 * It answers PebbleKit.isWatchConnected through the phone app's state provider, receives what
 * PebbleKit sends and acks it (nacks it when no watch app is installed), rebuilds the bitmap rows
 * it gets into text art, and sends the watch's messages back through PebbleKit's intents.
 */
public class PebbleWatch extends BroadcastReceiver {
	public boolean connected = true;
	// The installed watch app's version; 0 when none is installed.
	public int version = 0;
	public final List<PebbleDictionary> received = new ArrayList<PebbleDictionary>();
	private final TreeMap<Long, byte[]> rows = new TreeMap<Long, byte[]>();
	private Context context;

	public static PebbleWatch attach(Context context) {
		PebbleWatch watch = new PebbleWatch();
		watch.context = context;
		State.watch = watch;
		Robolectric.setupContentProvider(State.class, "com.getpebble.android.provider");
		context.registerReceiver(watch, new IntentFilter("com.getpebble.action.app.SEND"));
		return watch;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		int transactionId = intent.getIntExtra("transaction_id", -1);
		if (!connected) {
			return;
		}
		if (version == 0) {
			reply("com.getpebble.action.app.RECEIVE_NACK", transactionId);
			return;
		}
		try {
			PebbleDictionary data = PebbleDictionary.fromJson(intent.getStringExtra("msg_data"));
			received.add(data);
			long type = data.getUnsignedIntegerAsLong(Constants.QUOTE_KEY_TYPE);
			if (type == Constants.MESSAGE_TYPE_CALL || type == Constants.MESSAGE_TYPE_NOTI) {
				rows.clear();
			} else if (type == Constants.MESSAGE_TYPE_CALL_BMP || type == Constants.MESSAGE_TYPE_NOTI_BMP) {
				rows.put(data.getUnsignedIntegerAsLong(Constants.QUOTE_KEY_IDX), data.getBytes(Constants.QUOTE_KEY_DATA));
			}
			reply("com.getpebble.action.app.RECEIVE_ACK", transactionId);
			if (type == Constants.MESSAGE_TYPE_VERSION) {
				send(Constants.MESSAGE_IN_TYPE_VERSION);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The watch's buttons: end the call, accept the call. */
	public void endCall() {
		send(Constants.MESSAGE_IN_TYPE_ENDCALL);
	}

	public void acceptCall() {
		send(Constants.MESSAGE_IN_TYPE_ACCEPTCALL);
	}

	/** The picture on the watch's screen. */
	public String art() {
		return art(rows.values());
	}

	/** Byte rows as Util.getPixels packs them, one '#' per black pixel. */
	public static String art(Collection<byte[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (byte[] row : rows) {
			for (int y = 0; y < 6; y++) {
				for (int x = 0; x < 64; x++) {
					sb.append((row[y * 8 + x / 8] >> (x % 8) & 1) == 0 ? '#' : ' ');
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	public static String art(byte[][] rows) {
		return art(Arrays.asList(rows));
	}

	private void reply(String action, int transactionId) {
		Intent intent = new Intent(action);
		intent.putExtra("transaction_id", transactionId);
		context.sendBroadcast(intent);
	}

	private void send(byte type) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.QUOTE_KEY_TYPE, type);
		data.addUint32(Constants.QUOTE_KEY_VERSION, version);
		Intent intent = new Intent("com.getpebble.action.app.RECEIVE");
		intent.putExtra("uuid", Constants.PEBBLE_APP_UUID);
		intent.putExtra("transaction_id", 0);
		intent.putExtra("msg_data", data.toJsonString());
		context.sendBroadcast(intent);
	}

	/** The phone app's state provider: its first column is 1 while the watch is connected. */
	public static class State extends QueryProvider {
		static PebbleWatch watch;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "connected" });
			// Only the connected column is filled, unlike the Pebble app's provider, which also
			// gives app-message support and the firmware version; a query for those columns finds
			// none here.
			cursor.addRow(new Object[] { watch.connected ? 1 : 0 });
			return cursor;
		}
	}
}
