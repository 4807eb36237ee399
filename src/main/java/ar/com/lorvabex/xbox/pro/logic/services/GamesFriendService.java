/*
 * Loads a friend's games list for the gamertag in the "xbox_data" extra on a low-priority worker
 * thread. The worker checks the cookies and logs in when needed, broadcasts a status or error
 * message, and then broadcasts the list under "xbox_get_friend_games". After that, a second thread
 * compares the list against the achievement caches saved per game. When the list is old enough, it
 * marks any cache whose stored friend points no longer match the game's points as invalid.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.GameFriend;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendGames;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.Date;

public class GamesFriendService extends IntentService{

	public GamesFriendService(){
		super("MI NUEVO SERVICIO XBOX GAMES FRIEND");	
	}

	public GamesFriendService(String name) {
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
		LogInternal.log("STOP SERVICE GAMES FRIEND");
	} 	

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("GAMES SERVICE HANDLE");		
		// A null gamertag skips authentication and fetching, so l stays null.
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
			ListFriendGames l = null;
			boolean isAuth = true;
			if (gamerTag != null){			
				LogInternal.log("Valid Cookies?");
				isAuth = HTTPGet.validCookies();
				LogInternal.log("Cookies "+isAuth);
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingGames), 
						"scheme_xbox_lite");
				if (!isAuth){					
					// A non-null login result counts as success.
					isAuth = DataManager.loginUser()==null ? false : true;
				}
				if (isAuth){				
					l = DataManager.getGamesFriend(gamerTag);					
				}
			}


			// The error path is taken when the list is null or when Utilities.iError is nonzero,
			// even if a list came back.
			if (l==null||Utilities.iError!=0)			
				DataManager.sendBroadCast("xbox_broadcast_message",  ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");

			// The list is broadcast even when it is null, so receivers must handle null.
			DataManager.sendBroadCast("xbox_get_friend_games", l, "scheme_xbox_lite");

			// Final copy so the anonymous Runnable can read it.
			final ListFriendGames myGames = l;

			// The try only covers creating and starting the thread; exceptions inside run are not
			// caught here.
			try {
				// Cache invalidation runs after the broadcast, so receivers get the list without
				// waiting on file reads and writes.
				new Thread(new Runnable(){
					public void run(){
						if (myGames != null) {
							if (myGames.getGames() != null) {									
								Date now = new Date();
								long dif = Utilities.diffMinutes(myGames.getUpdateDate(), now);
								// Cached lists are only marked invalid when the list is more than
								// 360 minutes (six hours) old.
								if (dif>6*60){
									int count = myGames.getGames().size();
									for (int i=0;i<count;i++){
										GameFriend g = myGames.getGames().get(i);
										// Cache files are keyed by gamertag and game id, for
										// example gamertag "abc" and id 42 give
										// "abc_achievements_42.json"; a game with no cache file is
										// left alone.
										ListFriendAchievements list = Utilities.load(gamerTag+"_achievements_"+g.getIdGame()+".json");
										if (list!=null){
											// A mismatch means the cached achievements are stale,
											// so the cache is flagged and written back under the
											// same name.
											if (list.getFriendPoints() != g.getMyPoints()){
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
				ex.printStackTrace();
			}
			//stop service
			stopSelf();
		}	
	}	
}
