/*
 * Polls for Xbox messages in the background, updates the unread-count widgets, broadcasts the
 * result and posts notifications for messages not seen before. Each start hands the intent to
 * onHandleIntent, which launches a low-priority MessagesClass thread. That thread checks the Wi-Fi
 * rule, logs in when cookies are invalid, fetches the list and finally calls stopSelf. onDestroy
 * then re-arms a one-shot alarm through SetAlarm when the refreshTimeMessages preference is not
 * "0", so the alarm, the service and onDestroy together form the polling loop. The static
 * _isRunning flag and Utilities.iError are the state this code shares with the rest of the app.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.RemoteViews;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.ListMessages;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import ar.com.lorvabex.xbox.pro.widgets.friends.friendsAndMessages;
import ar.com.lorvabex.xbox.pro.widgets.friends.messages;

import java.util.ArrayList;
import java.util.Date;

public class MessagesService extends IntentService {


	/**
	 * Static, so it is shared by every instance and readable by other components through
	 * isRunning; it is set when a run starts and cleared before the result broadcast, on the Wi-Fi
	 * error path and in onDestroy.
	 */
	private static boolean _isRunning = false;
	public static boolean isRunning() { return _isRunning; }
	
	
	/**
	 * Scheme of the per-message data URI that fireNotifications sets on each notification intent.
	 */
	public static final String URI_SCHEME = "xbox_pro_notifications_messages";			


	public MessagesService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
	}

	/** The service is starting, due to a call to startService() */
	@Override
	public void onStart(Intent intent, int startId) {
		// Calls the handler directly; the handler only spawns the worker thread, so this returns
		// at once.
		onHandleIntent(intent);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE MESSAGES");
		LogInternal.log("Debo reeschedulear si refresh > 0");
		// Clears the shared flag on every stop, whichever path the thread took.
		_isRunning = false;
		// The preference holds the poll interval in seconds as text; any value other than "0"
		// schedules the next one-shot run, while "0" cancels any pending alarm and so ends the
		// polling loop.
		if (! "0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeMessages", "0")))
		{
			MessagesService.SetAlarm(getApplicationContext());
		}	
		else
		{
			MessagesService.ClearAlarm(getApplicationContext());
		}
		
	}
	/**
	 * Android instantiates the service through this no-argument constructor.
	 */
	public MessagesService() {
		super("MI NUEVO SERVICIO XBOX MESSAGES");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("MESSAGES SERVICE HANDLE");
		
		// A start while a run is still active is only logged; the new run proceeds and starts its
		// own thread, so two fetches can overlap.
		if (MessagesService._isRunning)
			LogInternal.error("IS RUNINNING MESSAGES");
		
		MessagesService._isRunning = true;

		MessagesClass tTask = new MessagesClass();
		tTask.setPriority(Thread.MIN_PRIORITY);
		tTask.start();	
		return;
	}
	
	class MessagesClass extends Thread {

		public MessagesClass() {
		
		}
		
		public void run() {
			LogInternal.error("Entro a MessagesClass");
			// Pushes a count of 0 to the widgets before the fetch; the real unread count follows
			// only on success.
			updateWidgets(null);
				
			int iStartHoursMessages = Utilities.getPreferenceInt("startOffPeakHoursMessages", 0);
			int iStartMinutesMessages = Utilities.getPreferenceInt("startOffPeakMinutesMessages", 0);
			int iEndHoursMessages = Utilities.getPreferenceInt("endOffPeakHoursMessages", 0);  
			int iEndMinutesMessages = Utilities.getPreferenceInt("endOffPeakMinutesMessages", 0);
			// Builds the quiet-hours window from the four preferences; all three Time values use 1
			// January 1900, so only hour and minute decide the comparisons.
			Time inicio = new Time();
			inicio.set(0, iStartMinutesMessages, iStartHoursMessages, 1, 0, 1900);
			Time fin = new Time();
			fin.set(0, iEndMinutesMessages, iEndHoursMessages, 1, 0, 1900);
			// When the end is earlier than the start the window crosses midnight, so the end moves
			// to day 2. Example: 22:00 to 07:00 ends at day 2 07:00; at 03:00 the current time,
			// being earlier than the start, is moved to day 2 as well below and lands inside the
			// window.
			if (fin.before(inicio))
				fin.monthDay++;
			Date now = new Date();
			Time running = new Time();
			// Uses the device's local hour and minute.
			running.set(0, now.getMinutes(), now.getHours(), 1, 0, 1900);
			// Si el rango cruza la medianoche, una hora anterior al inicio pertenece al dia siguiente.
			if (fin.monthDay > inicio.monthDay && running.before(inicio))
				running.monthDay++;
			
			boolean bOnlyWifi = Utilities.getPreferenceBoolean("wifiOnlyMessages", false);
			boolean bOnWifi = NetworkUtilities.onWifi();
			
			// With Wi-Fi required and no Wi-Fi, error NO_WIFI is reported, listeners get a null list,
			// and no login or fetch is attempted.
			if (bOnlyWifi && !bOnWifi)
			{
				Utilities.iError = ErrorList.NO_WIFI;
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				_isRunning = false;
				DataManager.sendBroadCast("xbox_get_messages", null, "scheme_xbox_lite");					
				stopSelf();	
			}
			else
			{	
				// Si no tengo las cookies, logueo.
				LogInternal.log("Valid Cookies?");
				boolean bValid = HTTPGet.validCookies();
				
				LogInternal.log("Cookies " + bValid);
				ListMessages list = null;
				
				String mGamerTag = Utilities.getPreferenceString("GamerTag", null);
				
				DataManager.sendBroadCast("xbox_broadcast_message",Utilities.getString(R.string.res_gettingMessages), "scheme_xbox_lite");					

				boolean valid = true; 
				// With valid cookies the gamer tag comes from the GamerTag preference; otherwise
				// loginUser supplies it, and a null return means login failed, so the fetch is
				// skipped and list stays null.
				if (! bValid)
				{
					if ((mGamerTag = DataManager.loginUser()) != null)
						valid = true;
					else
						valid = false;
				}
				
				if (valid)
				{
					list  = DataManager.getMessages(mGamerTag);
				}

				// Success needs both a list and a zero shared error code; otherwise the status
				// message carries the current error text with the extra "1" argument.
				if (list != null && Utilities.iError == 0)
				{
					updateWidgets(list);
					DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");	
				}			    			
				else
					DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				
				// Cleared before the result broadcast, so a listener reacting to it already sees
				// isRunning as false.
				_isRunning = false;
				// Listeners get the list, possibly null, before notifications are considered.
				// Notifications then fire only when the current time is not strictly inside the
				// quiet window, so a time exactly equal to the start or end still notifies. With
				// all four quiet-hour preferences at 0, start equals end, nothing lies strictly
				// between them, and notifications are never suppressed.
				DataManager.sendBroadCast("xbox_get_messages", list, "scheme_xbox_lite");	
				// En el caso de estar dentro de la hora de inicio y fin, no tiro notificación.
				if (running.after(inicio) && running.before(fin))
				{
					LogInternal.log("estoy dentro de la hora, no corro");
				}
				else
					fireNotifications(list);
				stopSelf();
			}	
			
		}
		
	}
	

	/**
	 * Notifies only unread messages newer than the last one notified. The LastUnreadMessages
	 * preference holds the highest message id already notified; a message counts as new when its
	 * state is below 1 and its id is above that mark. Example: mark 40 and unread ids 38, 42 and
	 * 45 give two new messages and the mark becomes 45, so a later run with the same list finds
	 * none. A null list or null message list does nothing.
	 */
	public void fireNotifications(ListMessages myMessages) {
		int iNew = 0;
		int idLastMensaje = 0;
		// Obtengo el id del ultimo mensaje no leido ya notificado.
		int iLastUnread = Integer.parseInt(Utilities.getPreferenceString("LastUnreadMessages","0"));
		int iIndex = 0;
		if (myMessages != null && myMessages.getMessages()  != null ) {
			ArrayList<Message> messageList = myMessages.getMessages();
			for (int i = 0; i < messageList.size(); i++) {
				LogInternal.error("Mensaje: " + messageList.get(i).getId() + " : " + messageList.get(i).getState() );
				if (messageList.get(i).getState()  < 1) {
					if (messageList.get(i).getId() > iLastUnread)
					{
						iNew++;
						if (messageList.get(i).getId() > idLastMensaje)
							idLastMensaje=messageList.get(i).getId();
					}	
					LogInternal.log("Messages, Mensaje " +  messageList.get(i).getId());
				}
			}
			LogInternal.log("Messages, No leidos:" + myMessages.getUnRead());
			LogInternal.log("Messages, Nuevos:" + iNew);
			
			if (iNew >0) {
				
				// The mark advances before the enable check, so new messages are consumed even
				// when notifications are turned off and will not be notified later.
				Utilities.setPreferenceString("LastUnreadMessages", String.valueOf(idLastMensaje));
				String ns = Context.NOTIFICATION_SERVICE;
				
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	
				int icon = R.drawable.xbox_notification;        // icon from resources
				long when = System.currentTimeMillis();         // notification time
				String tickerText;
	
				boolean bNotifications = Utilities.getPreferenceBoolean("enableNotificationsMessages", false);
				String sSound = Utilities.getPreferenceString("ringtoneMessages",null);
				String sLight = Utilities.getPreferenceString("lightColorMessages","0");
				boolean bVibrate = Utilities.getPreferenceBoolean("vibrateMessages",false);
				if (bNotifications) {	
					boolean bNotificado = false;
					// Loops again against the old mark, so it picks exactly the messages counted
					// above, one notification each.
					for (int i = 0; i < messageList.size(); i++) {
						if (messageList.get(i).getState() < 1 && messageList.get(i).getId() > iLastUnread)
						{
							

							tickerText = getResources().getString(R.string.res_newMessageFrom).replace("[$$]", messageList.get(i).getGamerTag());
							Notification notification = new Notification(icon, tickerText, when);
							notification.flags = Notification.FLAG_AUTO_CANCEL;
				        	
							// Vibration, light and sound go only on the first notification of the
							// batch, so a run with several new messages alerts once.
							if (! bNotificado) {
					        	if (bVibrate)
									notification.defaults |= Notification.DEFAULT_VIBRATE;
					        	
								// lightColorMessages holds an ARGB color as decimal text; "0"
								// leaves the LED off.
								if (! sLight.equalsIgnoreCase("0")) {
									notification.ledARGB = Integer.parseInt(sLight);
									notification.ledOnMS = 300; //Set led blink
									notification.ledOffMS = 1000; //Set led blink
									notification.flags |= Notification.FLAG_SHOW_LIGHTS;
								}
								if (sSound != null)
									notification.sound = Uri.parse(sSound);
								
								boolean useXboxRingtone = Utilities.getPreferenceBoolean("useXBOXSoundMessages", false);
								
								// The bundled xbox360 sound overrides any ringtone chosen in
								// ringtoneMessages.
								if (useXboxRingtone) {
									notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.xbox360);
								}
								LogInternal.log("Sound:" + sSound);
							}	
							
							bNotificado = true;
							
							// Cargo el avatar del jugador en la cache local.
							RemoteImageView remoteView =  new RemoteImageView(this);
							String imgURL = Parser.NoSpaces(messageList.get(i).getImage());
							String filename = "avatar_" + Parser.NoSpaces(messageList.get(i).getGamerTag()) + ".png";
							remoteView.loadImage(imgURL, R.drawable.head_2, filename);
							
							
							
							RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.message_notification_layout);
		
							// Reads the cached file back under the same name that loadImage was
							// given; when no bitmap is available, the mensajes_leer drawable is
							// shown instead.
							Bitmap b = Utilities.getFriendAvatar("avatar_" + Parser.NoSpaces(messageList.get(i).getGamerTag()) + ".png");
							if (b == null)
								contentView.setImageViewResource(R.id.image, R.drawable.mensajes_leer);
							else
								contentView.setImageViewBitmap(R.id.image, b);
								
		        	        String sText = getResources().getString(R.string.res_newMessageFrom).replace("[$$]", messageList.get(i).getGamerTag());
		        	        
		        	        contentView.setTextViewText(R.id.text, sText);
		        	        
		        	        notification.contentView = contentView;
		
		        	        Intent notificationIntent = new Intent(getApplicationContext(), MessagesActivity.class);
			        	        
		        	        // MessagesActivity receives the message id under this key.
		        	        notificationIntent.putExtra("ar.com.lorvabex.xbox.MessageId", messageList.get(i).getId());
		        	        notificationIntent.setFlags(
		        	            Intent.FLAG_ACTIVITY_NEW_TASK |
		        	            Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        	            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        	        
		                    // Data unica por mensaje para que cada notificacion tenga su propio PendingIntent
		                    Uri deepLinkUri = Uri.parse(URI_SCHEME + "://notification/msgid/");
		                    notificationIntent.setData(Uri.withAppendedPath(deepLinkUri, "" + messageList.get(i).getId()));
		        	        
		        	            
		        	        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		        	            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        	        notification.contentIntent = contentIntent;
		
		        	        // Notification ids restart at 0 on each call, so a later batch
		        	        // replaces earlier notifications that used the same ids.
		        	        mNotificationManager.notify(iIndex, notification);
		        	        iIndex++;
						}
					}
				}
			}
		}
	}

	
	/**
	 * Schedules a single run of this service refreshTimeMessages seconds from now on the
	 * elapsed-realtime clock, waking the device; for example "300" fires after 300000 ms. The
	 * alarm fires only once, and onDestroy calls this again after each run to keep the cycle
	 * going. A value of 0 only cancels.
	 */
	public static void SetAlarm(Context context) {
		String RefreshTime = Utilities.getPreferenceString("refreshTimeMessages", "0");
       	int iRefresh =  Integer.parseInt(RefreshTime);
		Intent intent = new Intent(context, MessagesService.class);

		PendingIntent newPending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels any earlier alarm for the same service intent before setting the new one.
		alarms.cancel(newPending);
		LogInternal.log("Messages, RECREO LA ALARMA CADA :" + iRefresh + " segundos");

		if (iRefresh != 0)
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + iRefresh*1000, newPending);
	}

	/**
	 * Builds the same service intent as SetAlarm, so the cancel matches the alarm that method set.
	 */
	public static void ClearAlarm(Context context) {

		Intent intent = new Intent(context, MessagesService.class);

		PendingIntent newPending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);

		LogInternal.log("CLEAR ALARM Messages");

	}
	
	/**
	 * Pushes the unread count, 0 when the list is null, to each widget type whose Alive preference
	 * is on; friendsAndMessages also receives -1 as its first argument.
	 */
	private void updateWidgets(ListMessages listMessages){
		
		int iMessages = 0;
		
		if(listMessages != null){			
			iMessages = listMessages.getUnRead();			
		}
		
		if(Utilities.getPreferenceBoolean("AliveMessages", false)){		
		
			messages.updateNumber(iMessages);
			
		}
		
		
		if(Utilities.getPreferenceBoolean("AliveFriendsMessages", false)){		
			
			friendsAndMessages.updateWidgetScreen(-1, iMessages);
			
		}
		
	}
}
