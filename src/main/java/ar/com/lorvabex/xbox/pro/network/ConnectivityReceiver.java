/*
 * Logs every broadcast it receives and, only when NetworkUtilities reports the device online,
 * calls XBOXApplication.initializeServices with the receiving context; while offline it only logs.
 */
package ar.com.lorvabex.xbox.pro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.util.LogInternal;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogInternal.log("Receive en connectivity");
		
		if (NetworkUtilities.isOnline()) {
			XBOXApplication.initializeServices(context);
		}
	}
}
