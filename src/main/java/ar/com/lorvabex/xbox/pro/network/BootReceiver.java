/*
 * Logs every broadcast it receives and does nothing else; the Intent's action and extras are never
 * examined.
 */
package ar.com.lorvabex.xbox.pro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ar.com.lorvabex.xbox.pro.util.LogInternal;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogInternal.log("Receive en boot");
	}
}
