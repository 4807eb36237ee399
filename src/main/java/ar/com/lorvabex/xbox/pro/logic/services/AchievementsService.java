/*
 * Fetches a gamertag's achievements for one game in the background, reports them through
 * DataManager broadcasts, then stops. onHandleIntent takes the gamertag and game id extras and
 * starts an AchievementsClass thread at minimum priority. The thread first checks cookies, logs in
 * through DataManager.loginUser when they are invalid, and fetches only once a session is
 * confirmed.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/**
 * Recupera un listado de achievements de un juego
 * 
 * Termina luego de obtener lo pedido
 */
public class AchievementsService extends IntentService {
	
	/*
	 * Constructor
	 */
	public AchievementsService() {
	    super("MI NUEVO SERVICIO XBOX ACHIEVEMENTS");

	}

	/*
	 * Constructor
	 */
	public AchievementsService(String name) {
	    super(name);
	}	
	
	@Override
	public void onCreate() {

	}

    @Override
    public void onStart(Intent intent, int startId) {
		// Calls onHandleIntent on the caller's thread, so the IntentService queue is skipped and
		// the thread started there does the work.
		onHandleIntent(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE ACHIEVEMENTS");
	}
	
	
	/**
	 * Recibe un intent de inicio
	 * Recibe el gamertag y el ID de juego
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("ACHIEVEMENTS SERVICE HANDLE");

		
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
			ListAchievements listAchievements=null;
			if (mGamerTag!=null)
			{
				LogInternal.log("Valid Cookies?");
				bLogged = HTTPGet.validCookies();
				LogInternal.log("Cookies "+bLogged);

				//Mensaje de inicialiacion
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString( R.string.res_gettingAchievements),"scheme_xbox_lite");	

				// Invalid cookies trigger one login attempt; a null result from loginUser means
				// the login failed and no fetch happens.
				if (bLogged==false)
				{
					//loguear
					String loggedUser = DataManager.loginUser();
					if (loggedUser!=null)
						bLogged = true;
				}

				if (bLogged==true)
				{
					listAchievements = DataManager.getAchievements(mGamerTag,mGameId);
				}
				
			}

			// Utilities.iError is a static error code, so a non-null list still counts as failure
			// when it is nonzero.
			if (listAchievements!=null && Utilities.iError == 0)
		    	DataManager.sendBroadCast("xbox_broadcast_message", null,"scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(),"1","scheme_xbox_lite");
			
			// The list broadcast follows the status message on every path and is null when any
			// step failed.
			DataManager.sendBroadCast("xbox_get_achievements", listAchievements,"scheme_xbox_lite");


			//Ya termine con el servicio
			AchievementsService.this.stopSelf();
		}
	}	
}
