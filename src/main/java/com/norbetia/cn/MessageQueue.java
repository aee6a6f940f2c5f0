/*
 * Sends PebbleDictionary messages to the watch app one at a time, moving on only after the watch
 * acknowledges the message in flight. send records which index each transaction id carried and
 * arms a 2-second resend timer; ack advances to the next message, while nack and the timer retry.
 * The instance and transaction counters are static, so all queues share them.
 */
package com.norbetia.cn;

import android.content.Context;
import android.os.Handler;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageQueue {
	private static int queueId = 0;
	private static int transId = 0;
	public ArrayList<PebbleDictionary> msgs = new ArrayList<PebbleDictionary>();
    private int index = 0;
    private int insId;
    private HashMap<Integer, Integer> dataMap = new HashMap<Integer, Integer>();
    public byte type = Constants.QUEUE_TYPE_NOTI;
    private Handler handler = new Handler();
    private Context ctx;
    private boolean outgoing = false;
    
    public int nacked = 0;
    
    public MessageQueue(Context context) {
        ctx = context;
        insId = queueId++;
    }
    
    public MessageQueue(Context context, byte type) {
        ctx = context;
        insId = queueId++;
        this.type = type;
    }
    
    private Runnable resendRunner = new Runnable() {
        public void run() {
        	// Only the most recently created queue resends on timeout, at most 51 times between
        	// acks.
        	if (insId >= queueId - 1 && nacked <= 50) {
	        	nacked++;
	        	send();
        	}
        }
    };
    
    public void put(PebbleDictionary data) {
    	add(data);
    	// With three messages all sent, index is 3; this put makes the size 4, so message 3 goes
    	// out now, otherwise a later ack reaches it.
    	if (index >= msgs.size() - 1) {
			index = msgs.size() - 1;
	    	send();
    	}
    }
	
	public void add(PebbleDictionary data) {
		msgs.add(data);
	}
	
	public void ack(int tid) {
		if (dataMap.containsKey(tid) && dataMap.get(tid) >= index) {
			index++;
			transId++;
			// Transaction ids wrap from 255 back to 0.
			transId = transId > 255 ? 0 : transId;
			nacked = 0;
			
			send();
		}
	}
	
	public void nack(int tid) {
		if (insId < queueId && nacked <= 50) {
			nacked++;
			send();
		}
	}
	
	public void send() {
		handler.removeCallbacks(resendRunner, null);
		if (insId < queueId && index < msgs.size()) {
			dataMap.put(transId, index);
			
			PebbleKit.sendDataToPebbleWithTransactionId(ctx, Constants.PEBBLE_APP_UUID, msgs.get(index), transId);
			
			handler.postDelayed(resendRunner, 2000);
		}
	}

}
