/*
 * Sets up process-wide state when the app starts. It publishes itself in INSTANCE, initializes
 * DataManager, NetworkUtilities and Utilities with the application context, and restores HTTP
 * cookies on a background thread. It then applies stored preferences through initializeServices,
 * which sets or clears the alarms of four services and pins or removes the wall notification.
 * pinWall builds that notification and records the choice back into preferences, and onLowMemory
 * frees the image cache.
 */
package ar.com.lorvabex.xbox.pro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import ar.com.lorvabex.imageLoader.ImageLoader;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.services.BackgroundUpdateService;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.logic.services.LoginService;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.ui.WallActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class XBOXApplication extends Application {

	public static XBOXApplication INSTANCE = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogInternal.log("ON CREATE APPLICATION");
		
		INSTANCE = this;

		DataManager.initialize(getApplicationContext());
		
		NetworkUtilities.initialize(getApplicationContext());
		
		// initializeServices reads preferences through Utilities, so this setup stays ahead of
		// that call.
		Utilities.initialize(getApplicationContext());
		
		// onCreate does not wait for this thread, so initializeServices runs while HTTPGet.Cookies
		// may not yet be restored.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HTTPGet.Cookies = NetworkUtilities.deserialize();					
			}
		}).start();
		
		initializeServices(getApplicationContext());
	}

	/**
	 * Reapplies stored settings with any Context. keepMeLogged and runUpdateService default to
	 * true, so those alarms are set when nothing is stored. The refresh times default to "0" and
	 * pinnedWall to false, so those alarms are cleared and no notification is shown.
	 */
	public static void initializeServices(Context context) {
		if (Utilities.getPreferenceBoolean("keepMeLogged", true)) {
			LoginService.SetAlarm(context);
		} else {
			LoginService.ClearAlarm(context);
		}
		
		if (Utilities.getPreferenceBoolean("runUpdateService", true)) {
			BackgroundUpdateService.SetAlarm(context, 5);
		} else {
			BackgroundUpdateService.ClearAlarm(context);
		}
		
		// Any stored value other than "0" turns the alarm on: "15" sets it, while "0" or a missing
		// preference clears it.
		if (!"0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeFriends", "0"))) {
			FriendsService.SetAlarm(context);
		} else {
			FriendsService.ClearAlarm(context);
		}

		if (!"0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeMessages", "0"))) {
			MessagesService.SetAlarm(context);
		} else {
			MessagesService.ClearAlarm(context);
		}
		
		// pinWall writes pinnedWall back, so this rewrites the preference with the value just
		// read.
		if (Utilities.getPreferenceBoolean("pinnedWall", false)) {
			pinWall(context, true);
		} else {
			pinWall(context, false);
		}
		
	}

	@Override
	public void onTerminate() {
		LogInternal.log("ON TERMINATE APPLICATION");
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log("ON onConfigurationChanged APPLICATION");

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onLowMemory() {
		LogInternal.log("ON onLowMemory APPLICATION");

		ImageLoader.clearCache();
		
		super.onLowMemory();
	}
	
	public static void pinWall(Context context, boolean status) {
		if (status) {
			int icon = R.drawable.notificaciones;        // icon from resources
			CharSequence tickerText = context.getString(R.string.res_notificationWall);              // ticker-text
			long when = System.currentTimeMillis();         // notification time

			Intent notificationIntent = new Intent(context, WallActivity.class);
			// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
			// reuses an existing WallActivity by finishing the activities above it, and
			// EXCLUDE_FROM_RECENTS keeps the task out of the recent-apps list.
			notificationIntent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			// initialize the Notification, using the configurations above
			Notification notification = new Notification(icon, tickerText, when);
			
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.friend_notification_layout);
			contentView.setTextViewText(R.id.text, context.getString(R.string.res_notificationWall));
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			notification.contentView = contentView;

			// Ongoing plus no-clear stops the user from dismissing the notification, so only
			// cancel(123) removes it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentIntent = contentIntent;
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			// Id 123 must match the cancel call in the else branch, or an unpinned notification
			// would stay on screen.
			mNotificationManager.notify(123, notification);
			
			// Saving the state lets initializeServices re-pin the notification on the next start.
			Utilities.setPreferenceBoolean("pinnedWall", true);
		} else {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(123);
			
			Utilities.setPreferenceBoolean("pinnedWall", false);
		}		
	}
	
}
