/*
 * Sends messages to Android's log under one fixed tag, with the level chosen by an int, but only
 * while the DEBUG flag is true; otherwise every call returns without writing anything.
 */
package ar.com.lorvabex.xbox.pro.util;

import android.util.Log;

public class LogInternal {
	public static final String TAG = "XBOX Live Statistics PRO";
	private static boolean DEBUG = false;
	
	
	public static void log(String sMessage){
		log(sMessage, Log.INFO);
	}
	public static void error(String sMessage){
		log(sMessage, Log.ERROR);
	}
	
	public static void log(String sMessage, int iType){
		if(DEBUG){
			// Level values other than the five handled constants match no case, so those messages
			// are dropped without output.
			switch (iType) {
			case Log.VERBOSE:
				Log.v(TAG, "" + sMessage);
				break;
			case Log.DEBUG:
				Log.d(TAG, "" + sMessage);
				break;
			case Log.INFO:
				Log.i(TAG, "" + sMessage);
				break;
			case Log.WARN:
				Log.w(TAG, "" + sMessage);
				break;
			case Log.ERROR:
				Log.e(TAG, "" + sMessage);
				break;
			}
		}
	}

}
