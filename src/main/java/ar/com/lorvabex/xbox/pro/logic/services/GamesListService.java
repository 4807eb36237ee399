/*
 * Fetches a games list for the gamertag in the "xbox_data" extra on a low-priority worker thread
 * and broadcasts it under "xbox_get_games_list". Unlike the other services here, it does no cookie
 * check or login first. It also keeps no running flag.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class GamesListService extends IntentService{

	public GamesListService(){
		super("MI NUEVO SERVICIO XBOX GAMES LIST");	
	}

	public GamesListService(String name) {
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
		LogInternal.log("STOP SERVICE GAMES LIST");
	} 	

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("GAMES LIST SERVICE HANDLE");		
		// A null extra leaves l null and leads to the error broadcast.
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

			// The progress message goes out before the null check, so even a request with no
			// gamertag gets it.
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingGames), 
					"scheme_xbox_lite");
			if (gamerTag != null){							
				l = DataManager.getGamesList(gamerTag);					

			}
			// A null list or a nonzero Utilities.iError sends the error text flagged with "1".
			if (l==null||Utilities.iError!=0)			
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");

			// Broadcast even when l is null.
			DataManager.sendBroadCast("xbox_get_games_list", l, "scheme_xbox_lite");

			//stop service
			stopSelf();
		}	
	}	
}
