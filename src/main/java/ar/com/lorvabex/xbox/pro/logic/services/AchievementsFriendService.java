/*
 * Loads a friend's achievements for one game off the main thread and reports the result through
 * DataManager broadcasts. onHandleIntent reads the gamertag and game id extras and starts an
 * AchievementsClass thread. That thread reuses valid cookies or logs in, fetches the list, then
 * sends a status message and the list itself before stopping the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/**
 * Recupera los logros de un amigo
 */
public class AchievementsFriendService extends IntentService {
	
	public AchievementsFriendService() {
	    super("MI NUEVO SERVICIO XBOX ACHIEVEMENTS FRIEND");

	}

	public AchievementsFriendService(String name) {
	    super(name);
	}	
	
	/**
	 * Left empty, so IntentService's own worker is not set up; the work runs on the thread started
	 * in onHandleIntent.
	 */
	@Override
	public void onCreate() {

	}

    @Override
    public void onStart(Intent intent, int startId) {
		// Called directly instead of going through the IntentService queue, so each start spawns
		// its own thread.
		onHandleIntent(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE ACHIEVEMENTS FRIEND");
	}
	
	
	/**
	 * Recibe un intent de inicio
	 * Recibe el gamertag y el ID de juego
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("FRIEND ACHIEVEMENTS SERVICE HANDLE");

		AchievementsClass load = new AchievementsClass(intent.getStringExtra("xbox_data"),intent.getStringExtra("xbox_data_extra"));
		load.setPriority(Thread.MIN_PRIORITY);
		load.start();
	
	}

	class AchievementsClass extends Thread
	{
		String mGamerTag;
		String mGameId;
		public AchievementsClass(String sGamerTag, String sGameId) {
			super();
			mGamerTag=sGamerTag;
			mGameId = sGameId;
		}
		
		@Override
		public void run() {

			boolean bLogged = false;
			ListFriendAchievements listAchievements=null;
			// A missing gamertag skips login and fetch, leaving the list null so the error branch
			// below runs.
			if (mGamerTag!=null)
			{
				LogInternal.log("Valid Cookies?");
				bLogged = HTTPGet.validCookies();
				LogInternal.log("Cookies "+bLogged);

				//Mensaje de inicialiacion
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString( R.string.res_gettingAchievements),"scheme_xbox_lite");	

				if (bLogged==false)
				{
					//loguear
					String loggedUser = DataManager.loginUser();
					if (loggedUser!=null)
						bLogged = true;
				}

				if (bLogged==true)
				{
					listAchievements = DataManager.getAchievementsFriend(mGamerTag,mGameId);
				}
			}

			// Success needs both a list and Utilities.iError at 0; otherwise the ErrorList text is
			// broadcast with the extra "1" argument.
			if (listAchievements!=null && Utilities.iError == 0)
		    	DataManager.sendBroadCast("xbox_broadcast_message", null,"scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(),"1","scheme_xbox_lite");
			
			// Sent on every path, with null on failure, so receivers must accept a null list.
			DataManager.sendBroadCast("xbox_get_friend_achievements", listAchievements,"scheme_xbox_lite");


			//Ya termine con el servicio
			AchievementsFriendService.this.stopSelf();
		}
	}	
}
