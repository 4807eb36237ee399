/*
 * Fetches the friend list of another gamer, named by the "xbox_data" extra, on a low-priority
 * thread. The thread checks cookies, logs in again when needed, and broadcasts a status message
 * and then the list under "xbox_get_friend_friends". It then refreshes stale gamer cards one at a
 * time, rebroadcasting the list after each refresh. Each refreshed card is saved to JSON, then the
 * whole list, and finally the service stops itself.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.Date;

public class FriendsFriendService extends IntentService
{
	/**
	 * Set when a request is handled and cleared only in onDestroy; a request arriving while it is
	 * set is logged as an error but still starts another thread.
	 */
	public static boolean isRunning=false;
	
	
	public FriendsFriendService()
	{
		super("MI NUEVO SERVICIO XBOX FRIEND FRIENDS");

	}
	public FriendsFriendService(String name)
	{
		super(name);
		
	}

	public void onCreate()
	{
	}

	public void onStart(Intent intent, int startId)
	{
		onHandleIntent(intent);
	}

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onDestroy()
	{
		LogInternal.log("STOP SERVICE FRIEND FRIENDS");
		LogInternal.log("Debo reeschedulear si refresh > 0");
		isRunning=false;

	}

	protected void onHandleIntent(Intent intent)
	{
		LogInternal.log("FRIENDS SERVICE HANDLE");
		if(isRunning)
		{
			LogInternal.error("IS RUNINNING FRIENDS FRIEND");
		}
		isRunning=true;
		FriendsClass proces = new FriendsClass(intent.getStringExtra("xbox_data"));
		proces.setPriority(Thread.MIN_PRIORITY);
		proces.start();
	

	}
	class FriendsClass extends Thread
	{
		String gamertag=null;

		public FriendsClass(String gamertag)
		{
			this.gamertag=gamertag;
		}
		public void run()
		{

			LogInternal.error("Entro a FriendsClass");


			LogInternal.log("Valid Cookies?");

			boolean log = HTTPGet.validCookies();
			LogInternal.log("Cookies " + log);


			ListFriends Result=null;


			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingFriends), "scheme_xbox_lite");
			if(!log)
			{
				//login
				if(DataManager.loginUser()!=null)
				{
					log=true;
				}else
				{
					log=false;
				}
			}
			if(log)
			{

				Result=DataManager.getFriendFriends(gamertag);
			} 
			// The message is cleared only when a list came back and no error code is set;
			// otherwise the error text is broadcast together with "1".
			if(Result!=null && Utilities.iError==0) 
			{
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");

			}else
			{
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			}
			DataManager.sendBroadCast("xbox_get_friend_friends", Result, "scheme_xbox_lite");


			if (Result!=null)
			{

				// The size is read once; set() replaces entries in place, so the count stays valid
				// through the loop.
				int iSize=Result.getFriends().size();
				for (int i = 0; i < iSize; i++)
				{

					// 6*60 = 360 minutes, so a card older than six hours is refetched.
					if (Utilities.diffMinutes(Result.getFriends().get(i).getUpdateGames(), new Date()) > 6*60)
					{
						Result.getFriends().set(i, DataManager.getGamerCard(Result.getFriends().get(i)));
						DataManager.sendBroadCast("xbox_get_friend_friends", Result, "scheme_xbox_lite");
						Utilities.save(Result.getFriends().get(i),Result.getFriends().get(i).getGamerTag()+"_friend.json");
					}
				}

				Utilities.save(Result,gamertag+"_friends.json");
			}

			FriendsFriendService.this.stopSelf();


		}

	}
}
