/*
 * Fetches game reviews in the background. onHandleIntent reads the xbox_data bundle and starts a
 * low-priority ReviewsClass thread. That thread requests reviews for a gamer tag, game id and
 * option, broadcasts a status message, then sends the list on xbox_get_reviews and stops the
 * service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Review;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;

public class ReviewsService extends IntentService {


	public ReviewsService(String name) {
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
		LogInternal.log("STOP SERVICE REVIEWS");
	}
	public ReviewsService() {
		super("MI NUEVO SERVICIO XBOX REVIEWS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("REVIEWS SERVICE HANDLE");
		
		Bundle extras  = intent.getBundleExtra("xbox_data");

		ReviewsClass tTask = new ReviewsClass(extras);
		tTask.setPriority(Thread.MIN_PRIORITY);
		tTask.start();	
	}
	
	class ReviewsClass extends Thread {

		String mGameId;
		String mGamerTag;
		String mOption;

		/**
		 * Requires a non-null bundle; a missing key becomes a null field, which makes run skip the
		 * fetch.
		 */
		public ReviewsClass(Bundle extras) {

			mGamerTag = extras.getString("gamertag");
			mGameId = extras.getString("gameid");
			mOption = extras.getString("option");
		}
		
		public void run() {
			ArrayList<Review> reviews = null;

			// With any parameter missing, neither the progress message nor the fetch happens, and
			// if the error code is zero listeners then receive a null list.
			if (mGamerTag != null && mGameId != null && mOption != null)
			{
				DataManager.sendBroadCast("xbox_broadcast_message",Utilities.getString(R.string.res_gettingReviews), "scheme_xbox_lite");					

				reviews = DataManager.getGamesReview(mGamerTag, mGameId, mOption);
				
			}

			// On an error, listeners get an empty list instead of null, along with the error text.
			if (Utilities.iError !=0)
			{
				reviews = new ArrayList<Review>();
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
			}
			else
				DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");					
	
			DataManager.sendBroadCast("xbox_get_reviews", reviews, "scheme_xbox_lite");	
			
			stopSelf();					

		}
		
	}
}
