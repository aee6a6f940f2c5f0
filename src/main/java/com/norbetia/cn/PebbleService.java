/*
 * Runs as a sticky background service that turns incoming SMS, phone state changes and app-message
 * broadcasts into watch dictionaries. It also turns the watch's version, end-call and accept-call
 * messages into TelecomManager calls plus local broadcasts. Every outgoing item goes through
 * send(), which builds a fresh MessageQueue holding a header dictionary followed by one dictionary
 * per bitmap row, and stores it in queue so the ack and nack receivers feed that latest queue.
 * Receivers and the phone listener are registered in onCreate and released in onDestroy; bound
 * clients use the binder to request the watch version or inject test SMS, calls and call states.
 */
package com.norbetia.cn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

/**
 * Forwards SMS, calls and the chosen apps' notifications to the watch, and acts on the watch's
 * answers.
 */
public class PebbleService extends Service {
	private final IBinder binder = new PebbleServiceBinder();
	// Only the newest queue sends; MessageQueue itself drops the older ones.
	private MessageQueue queue;
	/**
	 * Holds the last state the listener saw. Starting at idle means an idle first report sends
	 * nothing, while a phone already ringing at start-up is forwarded as a call.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver dataReceiver, ackReceiver, nackReceiver;

	/**
	 * Each method goes straight into the same send path as real events, so a test call replaces
	 * the current queue just as a real one does.
	 */
	public class PebbleServiceBinder extends Binder {
		public void requestVersion() {
			PebbleDictionary data = new PebbleDictionary();
			data.addUint8(Constants.QUOTE_KEY_TYPE, Constants.MESSAGE_TYPE_VERSION);
			send(Constants.QUEUE_TYPE_VERSION, data, (byte) 0, null);
		}

		public void testSendSms(String number, String message) {
			sendSms(number, message);
		}

		public void testCall(String number, String name) {
			sendCall(number, name);
		}

		public void testCallStateChange(byte state) {
			sendCallState(state);
		}
	}

	private BroadcastReceiver appReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The app extra must be present: it is read as a CharSequence, converted to a String
			// and passed through Util.getAppName to form the sender.
			String app = intent.getCharSequenceExtra("app").toString();
			sendNotification(Util.getAppName(context, app), intent.getStringExtra("message"));
		}
	};

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			StringBuilder body = new StringBuilder();
			// A long SMS arrives as several PDUs, whose bodies are joined in order into one
			// message; the sender comes from the first part, so the intent must carry at least one
			// PDU.
			for (SmsMessage msg : msgs) {
				body.append(msg.getMessageBody());
			}
			sendSms(msgs[0].getOriginatingAddress(), body.toString());
		}
	};

	private PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String number) {
			// The listener also reports the state it starts in; only changes go to the watch.
			if (state == callState) {
				return;
			}
			callState = state;
			// Ringing sends a full call message with the contact name, or with the number when no
			// contact matches. Every other state maps to OFFHOOK or IDLE, e.g. offhook after
			// ringing sends OFFHOOK and idle after that sends IDLE.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				String name = Util.getContactName(PebbleService.this, number);
				sendCall(number, name != null ? name : number);
			} else {
				sendCallState(state == TelephonyManager.CALL_STATE_OFFHOOK
						? Constants.CALL_STATE_OFFHOOK : Constants.CALL_STATE_IDLE);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(appReceiver, new IntentFilter("com.norbetia.cn.action.appmsg"));
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		dataReceiver = PebbleKit.registerReceivedDataHandler(this, new PebbleKit.PebbleDataReceiver(Constants.PEBBLE_APP_UUID) {
			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// The ack goes out before the message is handled, so the watch gets it even for
				// types this chain of checks ignores.
				PebbleKit.sendAckToPebble(context, transactionId);
				TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
				long type = data.getUnsignedIntegerAsLong(Constants.QUOTE_KEY_TYPE);
				if (type == Constants.MESSAGE_IN_TYPE_VERSION) {
					// The version is sent to the app's screens as a decimal string; the end and
					// accept cases act on the phone first and then broadcast without a version.
					broadcast("version", String.valueOf(data.getUnsignedIntegerAsLong(Constants.QUOTE_KEY_VERSION)));
				} else if (type == Constants.MESSAGE_IN_TYPE_ENDCALL) {
					telecom.endCall();
					broadcast("endcall", null);
				} else if (type == Constants.MESSAGE_IN_TYPE_ACCEPTCALL) {
					telecom.acceptRingingCall();
					broadcast("acceptcall", null);
				}
			}
		});
		ackReceiver = PebbleKit.registerReceivedAckHandler(this, new PebbleKit.PebbleAckReceiver(Constants.PEBBLE_APP_UUID) {
			@Override
			public void receiveAck(Context context, int transactionId) {
				// Acks and nacks that arrive before the first send, while queue is still null, are
				// ignored; later ones go to the most recently built queue.
				if (queue != null) {
					queue.ack(transactionId);
				}
			}
		});
		nackReceiver = PebbleKit.registerReceivedNackHandler(this, new PebbleKit.PebbleNackReceiver(Constants.PEBBLE_APP_UUID) {
			@Override
			public void receiveNack(Context context, int transactionId) {
				if (queue == null) {
					return;
				}
				// A watch without the watch app cannot answer the version request: it is not
				// sent again.
				if (queue.type == Constants.QUEUE_TYPE_VERSION) {
					// The version queue is marked as nacked up to the limit, and the screens
					// receive version "0" in place of a real number.
					queue.nacked = Integer.MAX_VALUE;
					broadcast("version", "0");
				} else {
					queue.nack(transactionId);
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// not inspected because all work is driven by what onCreate registered.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Each receiver and the phone listener registered in onCreate is released here, so nothing
		// stays registered after the service is destroyed.
		unregisterReceiver(appReceiver);
		unregisterReceiver(smsReceiver);
		unregisterReceiver(dataReceiver);
		unregisterReceiver(ackReceiver);
		unregisterReceiver(nackReceiver);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void sendSms(String number, String message) {
		String name = Util.getContactName(this, number);
		sendNotification(name != null ? name : number, message);
	}

	private void sendNotification(String sender, String message) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.QUOTE_KEY_TYPE, Constants.MESSAGE_TYPE_NOTI);
		data.addString(Constants.QUOTE_KEY_SENDER, sender);
		// The CN flag is computed from the sender only; the message text is not put in the
		// dictionary and reaches the watch only as rendered bitmap rows.
		data.addUint8(Constants.QUOTE_KEY_CN, (byte) (Util.isCn(sender) ? 1 : 0));
		send(Constants.QUEUE_TYPE_NOTI, data, Constants.MESSAGE_TYPE_NOTI_BMP, Util.getSmsBmp(sender, message));
	}

	private void sendCall(String number, String name) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.QUOTE_KEY_TYPE, Constants.MESSAGE_TYPE_CALL);
		data.addString(Constants.QUOTE_KEY_TEL, number);
		data.addString(Constants.QUOTE_KEY_CALLER, name);
		data.addUint8(Constants.QUOTE_KEY_CN, (byte) (Util.isCn(name) ? 1 : 0));
		// The number and name go as strings, and the name is also drawn into the bitmap rows that
		// follow.
		send(Constants.QUEUE_TYPE_CALL, data, Constants.MESSAGE_TYPE_CALL_BMP, Util.getCallerBmp(name));
	}

	private void sendCallState(byte state) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.QUOTE_KEY_TYPE, Constants.MESSAGE_TYPE_CALL_STATE);
		data.addUint8(Constants.QUOTE_KEY_STATE, state);
		// A state change shares the call queue type but has no bitmap, so it is a single
		// dictionary.
		send(Constants.QUEUE_TYPE_CALL, data, (byte) 0, null);
	}

	/**
	 * Sends the first message, then one message of the given type per byte row of the bitmap.
	 */
	private void send(byte queueType, PebbleDictionary first, byte bmpType, Bitmap bmp) {
		// Assigning the new queue before filling it makes the ack and nack receivers work on this
		// message from now on.
		queue = new MessageQueue(this, queueType);
		queue.put(first);
		if (bmp != null) {
			byte[][] rows = Util.getPixels(bmp);
			for (int i = 0; i < rows.length; i++) {
				PebbleDictionary row = new PebbleDictionary();
				row.addUint8(Constants.QUOTE_KEY_TYPE, bmpType);
				// Index and row count travel as uint8, so they stay exact up to 255 rows; e.g. a
				// 40-row bitmap gives 41 messages, the rows numbered 0 to 39, each with length 40.
				row.addUint8(Constants.QUOTE_KEY_IDX, (byte) i);
				row.addUint8(Constants.QUOTE_KEY_LENGTH, (byte) rows.length);
				row.addBytes(Constants.QUOTE_KEY_DATA, rows[i]);
				queue.put(row);
			}
		}
	}

	private void broadcast(String type, String version) {
		Intent intent = new Intent("com.norbetia.cn.action.servicemsg");
		// Restricting the intent to this package keeps the status messages inside the app; the
		// version extra is null for the end and accept cases.
		intent.setPackage(getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("version", version);
		sendBroadcast(intent);
	}
}
