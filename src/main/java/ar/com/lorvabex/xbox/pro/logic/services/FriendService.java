/*
 * Loads one friend's profile in the background. A start request hands the gamertag from the
 * "xbox_data" extra to a low-priority thread. That thread checks the session cookies, logs in
 * again if they are not valid, fetches the gamer, and broadcasts a progress message, then a
 * cleared or error message, then the result (possibly null) under "xbox_get_friend". The thread
 * stops the service when it finishes.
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

public class FriendService extends IntentService
{
	public FriendService()
	{
		super("MI NUEVO SERVICIO XBOX FRIEND PROFILE");

	}
	public FriendService(String name)
	{
		super(name);
		
	}

	public void onCreate()
	{
	}

	/**
	 * onStart calls onHandleIntent directly without calling the superclass, and onCreate is empty,
	 * so IntentService's own worker queue is not used; the work runs on the thread started in
	 * onHandleIntent.
	 */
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
		LogInternal.log("STOP SERVICE PROFILE");

	}

	protected void onHandleIntent(Intent intent)
	{
		LogInternal.log("FRIEND PROFILE SERVICE HANDLE");
		ProfileClass proces = new ProfileClass(intent.getStringExtra("xbox_data"));
		proces.setPriority(Thread.MIN_PRIORITY);
		proces.start();
	}
	class ProfileClass extends Thread
	{
		String gamertag=null;

		public ProfileClass(String gamertag)
		{
			this.gamertag=gamertag;
		}
		public void run()
		{

			LogInternal.log("Valid Cookies?");
			Gamer Result=null;

			boolean log = HTTPGet.validCookies();
			LogInternal.log("Cookies " + log);


			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingProfile), "scheme_xbox_lite");
			if (!log)
			{
				if(DataManager.loginUser()!=null)
				{
					log=true;
				}else
				{
					log=false;
				}
			}
			if (log)
			{
				Result = DataManager.getFriend(gamertag);
			}
			if (Result != null || Utilities.iError == 0)
			{
				DataManager.sendBroadCast("xbox_broadcast_message", null,  "scheme_xbox_lite");

			} else
			{
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			}
			DataManager.sendBroadCast("xbox_get_friend", Result,  "scheme_xbox_lite");
			FriendService.this.stopSelf();

		}

	}
}
