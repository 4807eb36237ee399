/*
 * Fetches one gamer's data for the gamertag passed in the "xbox_data" extra, on a low-priority
 * worker thread. The worker first checks the HTTP cookies and logs in again when they are not
 * valid. It then broadcasts the result in two stages: the basic gamer under "xbox_get_gamer", and
 * then the profile filled in by DataManager.getProfileInternal under "xbox_get_profile". Each
 * stage is followed by a status or error message. A static isRunning flag tells callers whether a
 * fetch is still in progress.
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

public class GamerService extends IntentService{

	/**
	 * Static, so it is shared by every instance. onHandleIntent sets it, and both the worker
	 * thread and onDestroy clear it.
	 */
	private static boolean isRunning = false;

	public static boolean isRunning() {
		return isRunning;
	}

	public GamerService(){
		super("MI NUEVO SERVICIO XBOX GAMER");	
	}

	public GamerService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {		
	}

	@Override
	public void onStart(Intent intent,int startId){  
		// onHandleIntent is called directly on the caller's thread rather than through
		// IntentService's queue, so all real work must stay on GamerClass's own thread.
		onHandleIntent(intent);	 
	} 


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE GAMER");
		isRunning = false;
	} 	

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("GAMER SERVICE HANDLE");		
		// A request that arrives while another is in progress is only logged; a second thread
		// still starts and both run.
		if (isRunning)
			LogInternal.error("IS RUNINNING GAMER");
		isRunning = true;
		// A null extra skips every network step and ends in the error broadcasts.
		GamerClass g = new GamerClass(intent.getStringExtra("xbox_data"));
		g.setPriority(Thread.MIN_PRIORITY);
		g.start();		
	}

	class GamerClass extends Thread{

		String gamerTag;

		public GamerClass(String gamerTag){
			this.gamerTag=gamerTag;
		}

		@Override
		public void run() {
			Gamer gamer = null;
			boolean isAuth = true;
			if (gamerTag != null){			
				LogInternal.log("Valid Cookies?");
				isAuth = HTTPGet.validCookies();
				LogInternal.log("Cookies "+isAuth);
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingProfile), 
						"scheme_xbox_lite");
				if (!isAuth){					
					// loginUser signals failure with null; any non-null return counts as
					// authenticated.
					isAuth = DataManager.loginUser()==null ? false : true;
				}
				if (isAuth){				
					gamer = DataManager.getGamer(gamerTag);
				}
			}


			// A null gamer or a nonzero Utilities.iError sends the error text flagged with "1";
			// success sends a null message instead.
			if (gamer==null||Utilities.iError!=0)			
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");
			
			// The flag is cleared before the first result goes out, so a receiver can start a new
			// fetch right away.
			isRunning = false;
			DataManager.sendBroadCast("xbox_get_gamer", gamer, "scheme_xbox_lite");
			// The profile step runs only when a basic gamer exists, and its result replaces gamer,
			// so a null from it turns the second broadcast into an error.
			if (gamer != null)
				gamer = DataManager.getProfileInternal(true, gamer);			
			
			if (gamer==null||Utilities.iError!=0)			
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");
			
			isRunning = false;
			DataManager.sendBroadCast("xbox_get_profile", gamer, "scheme_xbox_lite");						
			// Stopping from the worker thread triggers onDestroy, which clears the flag once more.
			stopSelf();
		}	
	}	
}
