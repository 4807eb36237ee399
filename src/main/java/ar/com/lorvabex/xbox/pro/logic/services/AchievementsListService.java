/*
 * Loads the achievement list of one game for a gamertag on a low-priority thread and reports it
 * through DataManager broadcasts. It does no cookie check or login before fetching. The GamesClass
 * thread sends a progress message, fetches, broadcasts a cleared or error message, then the list,
 * and stops the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/**
 * Recupera un listado de Achievements recien teniendo el listado de juegos
 * 
 * De esta manera no hay que loguearse otra vez
 */
public class AchievementsListService extends IntentService {
	
	public AchievementsListService() {
	    super("MI NUEVO SERVICIO XBOX ACHIEVEMENTS LIST");

	}

	public AchievementsListService(String name) {
	    super(name);
	}	
	
	@Override
	public void onCreate() {

	}

    @Override
    public void onStart(Intent intent, int startId) {
		// Bypasses the IntentService queue; every start launches a new thread from onHandleIntent.
		onHandleIntent(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE ACHIEVEMENTS LIST");
	}
	
	
	/**
	 * Recibe un intent de inicio
	 * Recibe el gamertag y el ID de juego
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("ACHIEVEMENTS LIST SERVICE HANDLE");
		GamesClass load= new GamesClass(intent.getStringExtra("xbox_data"),intent.getStringExtra("xbox_data_extra")); 
		load.setPriority(Thread.MIN_PRIORITY);
		load.start();
	
	}

	class GamesClass extends Thread
	{
		String mGamerTag;
		String mGameId;
		public GamesClass(String sGamerTag, String sGameId) {
			super();
			mGamerTag=sGamerTag;
			mGameId = sGameId;
		}
		
		@Override
		public void run() {
			//Mensaje de inicialiacion
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString( R.string.res_gettingAchievements),"scheme_xbox_lite");	

			ListAchievements l=null;
			// With no gamertag the fetch is skipped and l stays null, which routes to the error
			// broadcast.
			if (mGamerTag!=null)
				l = DataManager.getAchievementsList(mGamerTag,mGameId);

			if (l!=null && Utilities.iError == 0)
		    	DataManager.sendBroadCast("xbox_broadcast_message", null,"scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(),"1","scheme_xbox_lite");
			
			// Always sent after the status message, carrying null when the fetch failed or was
			// skipped.
			DataManager.sendBroadCast("xbox_get_achievements_list", l,"scheme_xbox_lite");


			//Ya termine con el servicio
			AchievementsListService.this.stopSelf();
		}
	}	
}
