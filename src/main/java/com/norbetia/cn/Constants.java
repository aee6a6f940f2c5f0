/*
 * Shared constants: the log tag and logging switch, the watch app UUID that MessageQueue addresses
 * every send to, the server endpoints, and byte codes for queue kinds, dictionary keys, message
 * types, call states and preference keys.
 */
package com.norbetia.cn;

import java.util.UUID;

/**
 * The Constants class handles all of the constant values.
 */
public class Constants {
	public static final String LOG_TAG = "com.norbetia.cn";
	/**
	 * Follows the generated debug flag, so logging tracks the build type without a separate
	 * switch.
	 */
	public static final boolean IS_LOGGABLE = BuildConfig.DEBUG;
	
	/**
	 * UUID of the watch app.
	 */
	public static final UUID PEBBLE_APP_UUID = 
			UUID.fromString("f6f1a8df-4d06-4e8a-be7c-52fb32f53f98");
	
	public static final String API_URL = "http://app-host.example/pebble/cn/api.php";
	public static final String ABOUT_URL = "http://app-host.example/pebble/cn/about.html";
	
    /**
     * Queue kinds kept in MessageQueue.type; a queue built without an explicit kind gets
     * QUEUE_TYPE_NOTI.
     */
    public static final byte QUEUE_TYPE_CALL = 0x01;
    public static final byte QUEUE_TYPE_NOTI = 0x02;
    public static final byte QUEUE_TYPE_VERSION = 0x03;


	/* * * * * * * * * * * * 
	 *     PEBBLE FLAGS    *
	 * * * * * * * * * * * */
	
	public static final byte QUOTE_KEY_VERSION = 1;
	/**
	 * Dictionary keys must stay distinct from each other and from QUOTE_KEY_VERSION, since a
	 * second entry under the same key in one PebbleDictionary replaces the first.
	 */
	public static final byte QUOTE_KEY_TEL = 96;
	public static final byte QUOTE_KEY_ICON = 97;
	public static final byte QUOTE_KEY_CN = 98;
	public static final byte QUOTE_KEY_SENDER = 99;
	public static final byte QUOTE_KEY_CALLER = 100;
	public static final byte QUOTE_KEY_STATE = 101;
	public static final byte QUOTE_KEY_TIME = 102;
    public static final byte QUOTE_KEY_TYPE = 112;
    public static final byte QUOTE_KEY_DATA = 113;
    public static final byte QUOTE_KEY_IDX = 114;
    public static final byte QUOTE_KEY_LENGTH = 115;

    /**
     * Message Types (Out)
     */
    public static final byte MESSAGE_TYPE_CALL = 0x01;
    /**
     * Outgoing codes use 0x01 to 0x06 and incoming codes 0x11 to 0x13, so no value means both
     * directions.
     */
    public static final byte MESSAGE_TYPE_CALL_BMP = 0x02;
    public static final byte MESSAGE_TYPE_NOTI = 0x03;
    public static final byte MESSAGE_TYPE_NOTI_BMP = 0x04;
    public static final byte MESSAGE_TYPE_CALL_STATE = 0x05;
    public static final byte MESSAGE_TYPE_VERSION = 0x06;    
    
    /**
     * Call State Constants
     */
    public static final byte CALL_STATE_RINGING = 0x01;
    /**
     * MainActivity's test buttons pass OFFHOOK and IDLE to the service binder to simulate
     * answering and ending a call.
     */
    public static final byte CALL_STATE_OFFHOOK = 0x02;
    public static final byte CALL_STATE_IDLE = 0x03;   
    
    /**
     * Message Types (In)
     */
    public static final byte MESSAGE_IN_TYPE_ENDCALL = 0x11;
    public static final byte MESSAGE_IN_TYPE_VERSION = 0x12;
    public static final byte MESSAGE_IN_TYPE_ACCEPTCALL = 0x13;
    
    /**
     * Preference Keys
     */
    public static final String PREFERENCE_GUID_KEY = "pref_guid";
    /**
     * MainActivity opens the help screen on each create while this boolean is false or absent.
     */
    public static final String PREFERENCE_HELP_KEY = "pref_help";    
    /**
     * Holds a comma-separated list of package names, which MainActivity.loadPackages splits and
     * matches against installed packages.
     */
    public static final String PREFERENCE_PACKAGE_LIST = "pref_package_list";

}
