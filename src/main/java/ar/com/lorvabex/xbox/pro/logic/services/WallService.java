/*
 * Loads wall items in the background. onHandleIntent reads a filter from xbox_data and a type from
 * xbox_data_extra and starts a low-priority WallClass thread. That thread broadcasts progress,
 * fetches the items through DataManager, reports success or the current error text, sends the list
 * on xbox_get_wall_items and stops the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.WallItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;

public class WallService extends IntentService {


	public WallService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
	}

	/** The service is starting, due to a call to startService() */
	@Override
	public void onStart(Intent intent, int startId) {
		onHandleIntent(intent);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE WALL");
	}
	public WallService() {
		super("MI NUEVO SERVICIO XBOX WALL");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("WALL SERVICE HANDLE");

		// Either extra may be absent; the null then replaces the empty default in WallClass and is
		// passed to getWallItems as is.
		String Filter = intent.getStringExtra("xbox_data");
		String Type = intent.getStringExtra("xbox_data_extra");
		WallClass tTask = new WallClass(Filter, Type);
		tTask.setPriority(Thread.MIN_PRIORITY);
		tTask.start();	
	}
	
	class WallClass extends Thread {

		String mFilter = "";
		String mType = "";

		public WallClass(String Filter, String type) {

			mFilter = Filter;
			mType = type;
		}
		
		public void run() {
			DataManager.sendBroadCast("xbox_broadcast_message",Utilities.getString(R.string.res_gettingWall), "scheme_xbox_lite");					

			ArrayList<WallItem> wall = DataManager.getWallItems(mFilter, mType);
				
			// Success requires both a list and a zero shared error code; the list, possibly null,
			// is broadcast either way.
			if (wall != null && Utilities.iError ==0)
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");	
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				
			DataManager.sendBroadCast("xbox_get_wall_items", wall, "scheme_xbox_lite");	
			stopSelf();					

		}
		
	}
	
}
