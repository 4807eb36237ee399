/*
 * Saves edited profile data in the background. onHandleIntent takes the Gamer passed as the
 * serializable xbox_data extra and starts a low-priority ProfileClass thread. That thread logs in
 * when cookies are invalid, sends the update through DataManager, stores the returned Gamer
 * locally, broadcasts a status message and then the resulting Gamer, and stops the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;

public class ProfileService extends IntentService {


	public ProfileService(String name) {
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
		LogInternal.log("STOP SERVICE PROFILE");
	}
	public ProfileService() {
		super("MI NUEVO SERVICIO XBOX PROFILE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("PROFILE SERVICE HANDLE");
		
		Serializable data  = intent.getSerializableExtra("xbox_data");

		ProfileClass tTask = new ProfileClass(data);
		tTask.setPriority(Thread.MIN_PRIORITY);
		tTask.start();
	}
	
	class ProfileClass extends Thread {
		Gamer gamer;
		public ProfileClass(Serializable data) {
			// Casts without a check, so the extra must be a Gamer or null.
			gamer = (Gamer) data;
		}

		public void run() {

			
			// With a null gamer no network call is made, but the status and result broadcasts
			// still go out.
			if (gamer != null) {	
				LogInternal.log("Valid Cookies?");
				boolean valid = HTTPGet.validCookies();
				
				LogInternal.log("Cookies " + valid);
				DataManager.sendBroadCast("xbox_broadcast_message",Utilities.getString(R.string.res_savingProfile), "scheme_xbox_lite");					
				
				if (! valid)
				{
					String profile = DataManager.loginUser();
					if (profile != null)
						valid = true;
					else
						valid = false;
				}
				
				if (valid)
				{	
					// The update's return value replaces the gamer, and a non-null result is saved
					// as the gamer tag followed by _gamer.json; if login failed, the original
					// object is broadcast unchanged.
					gamer = DataManager.updateProfile(gamer);
					
					if (gamer!=null)
						Utilities.save(gamer,gamer.getGamerTag() + "_gamer.json");
				}	
			}
			
			// The status message depends only on the shared error code, not on whether an update
			// happened.
			if (Utilities.iError == 0)
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				
			DataManager.sendBroadCast("xbox_update_profile", gamer, "scheme_xbox_lite");	
			stopSelf();
		}
		
	}
}
