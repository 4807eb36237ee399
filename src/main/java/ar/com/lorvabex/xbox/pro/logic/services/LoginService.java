/*
 * Re-authenticates the user on a low-priority worker thread and keeps a wake-up alarm that starts
 * the service again. The worker checks the cookies and, if they are invalid, calls loginUser up to
 * two times. It broadcasts the gamertag or null under "xbox_login", and on success resets and
 * refetches the message token. onDestroy stores the current time and then reschedules the service
 * 61 minutes ahead or cancels the alarm, depending on the keepMeLogged preference, which defaults
 * to true. A static isRunning flag turns away a request that arrives while a login is running.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.Date;

public class LoginService extends IntentService{

	/**
	 * Set only when a login thread starts; cleared in onDestroy.
	 */
	private static boolean isRunning=false;
	
	public LoginService(){
		super("MI NUEVO SERVICIO XBOX LOGIN");	
	}

	public LoginService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {		
	}

	@Override
	public void onStart(Intent intent,int startId){  
		onHandleIntent(intent);	 
	} 


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE LOGIN");
		LogInternal.log("Debo reeschedulear a 1 hora");
		isRunning = false;		
		// Stored as epoch milliseconds on every stop, including a stop caused by a rejected
		// overlapping request.
		Utilities.setPreferenceLong("lastTimeKeepMeLogged", (new Date()).getTime());
		if (Utilities.getPreferenceBoolean("keepMeLogged", true))
			SetAlarm(this.getApplicationContext());
		else
			ClearAlarm(this.getApplicationContext());
	} 	

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("LOGIN SERVICE HANDLE");
		if (isRunning){
			LogInternal.error("IS RUNINNING LOGIN");
			// Stopping here still runs onDestroy, which clears the flag and reschedules the alarm.
			stopSelf();
		}
		else{
			isRunning = true;
			LoginClass g = new LoginClass();
			g.setPriority(Thread.MIN_PRIORITY);
			g.start();
		}
		
	}
	
	public static void SetAlarm(Context context)
	{
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, LoginService.class);
	    // SetAlarm and ClearAlarm build the same Intent with request code 0, so both refer to the
	    // same PendingIntent; FLAG_CANCEL_CURRENT replaces any existing one.
	    PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	    // Cancelling first leaves at most one pending alarm for this service.
	    am.cancel(pi);
	    // re-login in 61 minutes
	    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+3660000L, pi);
	    // Logs the wall-clock time that matches the same 3660000 ms offset.
	    LogInternal.log("SET ALARM KEEPMELOGGED " + new Date(System.currentTimeMillis()+3660000L));
	}
	
	public static void ClearAlarm(Context context)
	{
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, LoginService.class);
	    PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	    am.cancel(pi);  
	    LogInternal.log("CLEAR ALARM KEEPMELOGGED");
	}

	class LoginClass extends Thread{	

		@Override
		public void run() {
			LogInternal.error("Entro a LOGIN");
			LogInternal.log("Valid Cookies?");
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_authenticating), 
					"scheme_xbox_lite");
			// A true result skips login entirely.
			boolean isAuth = HTTPGet.validCookies();
			LogInternal.log("Cookies "+isAuth);
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_login), 
					"scheme_xbox_lite");
			String ret = null;
			if (!isAuth){
				ret = DataManager.loginUser();
				LogInternal.error("Logged: "+ret);	
				if (ret==null){
					// One retry: a second null result ends in the error broadcast.
					ret = DataManager.loginUser();
					LogInternal.error("Logged: "+ret);
				}
			}
			else
				ret = Utilities.getPreferenceString("GamerTag", null);

			// The login result is broadcast before the status message, whether it is null or not.
			DataManager.sendBroadCast("xbox_login", ret, "scheme_xbox_lite");

			if (ret==null)			
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			else{
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");
				// The cached token is cleared so that getTokenMessages fetches a new one after
				// each successful login.
				DataManager.TOKEN_MESSAGES=null;
				DataManager.getTokenMessages();
			}
			//stop service
			
			stopSelf();
		}	
	}
}
