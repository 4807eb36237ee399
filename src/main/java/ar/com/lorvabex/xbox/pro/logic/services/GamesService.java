/*
 * Fetches the user's own games list for the gamertag in the "xbox_data" extra on a low-priority
 * worker thread. The worker validates the cookies or logs in, broadcasts a status message, and
 * broadcasts the list under "xbox_get_games". A second thread then flags saved achievement caches
 * as invalid when their score differs from the game's points, but only for a list more than an
 * hour old. A static isRunning flag, cleared after the broadcast and in onDestroy, tells callers
 * whether a fetch is in progress.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.Date;

public class GamesService extends IntentService{

	/**
	 * Shared by every instance. It is set in onHandleIntent and cleared by the worker thread and
	 * by onDestroy.
	 */
	private static boolean isRunning=false;
	
	public static boolean isRunning(){
		return isRunning;
	}
	
	public GamesService(){
		super("MI NUEVO SERVICIO XBOX GAMES");	
	}

	public GamesService(String name) {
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
		LogInternal.log("STOP SERVICE GAMES");
		isRunning = false;
	} 	

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("GAMES SERVICE HANDLE");
		// An overlapping request is only logged; another thread still starts.
		if (isRunning)
			LogInternal.error("IS RUNINNING GAMES");
		isRunning = true;
		GamesClass g = new GamesClass(intent.getStringExtra("xbox_data"));
		g.setPriority(Thread.MIN_PRIORITY);
		g.start();		
	}

	class GamesClass extends Thread{

		String gamerTag;

		public GamesClass(String gamerTag){
			this.gamerTag=gamerTag;
		}

		@Override
		public void run() {
			ListGames l = null;
			boolean isAuth = true;
			if (gamerTag != null){			
				LogInternal.log("Valid Cookies?");
				isAuth = HTTPGet.validCookies();
				LogInternal.log("Cookies "+isAuth);
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingGames), 
						"scheme_xbox_lite");
				if (!isAuth){					
					// Any non-null login result counts as authenticated.
					isAuth = DataManager.loginUser()==null ? false : true;
				}
				if (isAuth){				
					l = DataManager.getGames(gamerTag);
				}
			}


			// The log lines record Utilities.Error, and whether the list itself was null, before
			// the error message goes out.
			if (l==null||Utilities.iError!=0){
				LogInternal.log("Esta dando error aca: " + Utilities.Error);
				if (l==null)
					LogInternal.log("porque games is null");
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			}
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");

			// Cleared before the list is broadcast, so a receiver may start another fetch at once.
			isRunning = false;
			DataManager.sendBroadCast("xbox_get_games", l, "scheme_xbox_lite");

			
			// Final copy for use inside the Runnable.
			final ListGames myGames = l;
			try {
				new Thread(new Runnable(){

					public void run(){
						if (myGames != null) {
							if (myGames.getGames() != null) {									
								Date now = new Date();
								// The threshold is 60 minutes: a list updated 90 minutes ago gives
								// dif 90 and every game's cache is checked; a list updated 45
								// minutes ago gives dif 45 and nothing happens.
								long dif = Utilities.diffMinutes(myGames.getUpdateDate(), now);
								if (dif>60){
									int count = myGames.getGames().size();
									for (int i=0;i<count;i++){
										Game g = myGames.getGames().get(i);								
										ListAchievements list = Utilities.load(gamerTag+"_achievements_"+g.getIdGame()+".json");
										if (list!=null){
											// Here the cache's total score is compared, unlike the
											// friend service, which compares friend points.
											if (list.getScore() != g.getMyPoints()){
												list.setInvalid(true);
												Utilities.save(list, gamerTag+"_achievements_"+g.getIdGame()+".json");
											}
										}
									}
								}
							}
						}
					}
				}).start();			
			} catch (Exception ex)
			{
				// Only failures in creating or starting the thread reach this handler.
				ex.printStackTrace();
			}
			//stop service		
			stopSelf();
		}	
	}	
}
