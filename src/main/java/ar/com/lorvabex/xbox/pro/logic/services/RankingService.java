/*
 * Fetches a ranking page in the background. onHandleIntent reads the xbox_data bundle and starts a
 * low-priority RankingClass thread. That thread broadcasts a progress message, asks DataManager
 * for the ranking, broadcasts either a cleared status or the current error text, then sends the
 * list on xbox_get_ranking and stops the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.RankingItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;

public class RankingService extends IntentService {


	public RankingService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
	}

	/** The service is starting, due to a call to startService() */
	@Override
	public void onStart(Intent intent, int startId) {
		onHandleIntent(intent);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE RANKING");
	}
	public RankingService() {
		super("MI NUEVO SERVICIO XBOX RANKING");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("RANKING SERVICE HANDLE");
		
		Bundle extras  = intent.getBundleExtra("xbox_data");

		RankingClass tTask = new RankingClass(extras);
		tTask.setPriority(Thread.MIN_PRIORITY);
		tTask.start();	
	}
	
	class RankingClass extends Thread {

		String mRowStart = "";
		String mFriend;
		boolean mMe = false;
		boolean mFS = false;

		/**
		 * The bundle must be present, since every field is read from it directly; a missing key
		 * leaves rowstart and friend null, replacing the empty default, and leaves me and fs
		 * false.
		 */
		public RankingClass(Bundle extras) {

			mRowStart = extras.getString("rowstart");
			mFriend = extras.getString("friend");
			mMe = extras.getBoolean("me");
			mFS = extras.getBoolean("fs");
		}
		
		public void run() {
			
				DataManager.sendBroadCast("xbox_broadcast_message",Utilities.getString(R.string.res_getting_ranking), "scheme_xbox_lite");					

				ArrayList<RankingItem> ranking = DataManager.getRanking(mRowStart, mMe, mFriend, mFS);
				
				// The status counts as success only when a list came back and the shared error
				// code is zero; the list itself, possibly null, is broadcast either way.
				if (ranking != null && Utilities.iError ==0)
					DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");	
				else
					DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				
				
				DataManager.sendBroadCast("xbox_get_ranking", ranking, "scheme_xbox_lite");	
				
				stopSelf();					

		}
		
	}
}
