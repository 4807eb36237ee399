/*
 * Refreshes the signed-in user's friend list on a schedule and drives notifications and
 * home-screen widgets from it. A start request launches a low-priority thread that honours the
 * wifi-only preference, logs in when the cookies are not valid, fetches the friends, reports each
 * stage to the widgets and broadcasts the result under "xbox_get_friends". Outside the off-peak
 * window it then notifies about newly online selected friends, updates avatars, refreshes day-old
 * gamer cards and saves everything to JSON. Every run ends in stopSelf, and onDestroy re-arms a
 * one-shot alarm from the refresh preference, which starts the service again.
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
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.MultipleSelectionList;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.ui.FriendActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends2x2;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends2x4;
import ar.com.lorvabex.xbox.pro.widgets.friends.friendsAndMessages;

import java.util.ArrayList;
import java.util.Date;

public class FriendsService extends IntentService
{
	public final static String URI_SCHEME="xbox_pro_notifications_friends";
	/**
	 * Set when a request is handled, cleared once the result is ready and again in onDestroy;
	 * overlapping requests are only logged.
	 */
	private static boolean _isRunning=false;
	/**
	 * Selection of friends to notify about, reloaded from preferences by fireNotifications and
	 * read by Notificar, so it must be loaded before Notificar is called.
	 */
	private static String wichFriends=null;
	
	public static boolean isRunning()
	{
		return _isRunning;
	}
	
	public FriendsService()
	{
		super("MI NUEVO SERVICIO XBOX FRIENDS");

	}
	public FriendsService(String name)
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
		LogInternal.log("STOP SERVICE FRIENDS");
		LogInternal.log("Debo reeschedulear si refresh > 0");
		_isRunning=false;

		// A refresh time other than "0" schedules the next run, so alarm, run and destroy form a
		// repeating cycle; "0" or an unset preference cancels any pending alarm instead.
		if(!"0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeFriends", "0")))
		{
			SetAlarm(getApplicationContext());
		}else
		{
			ClearAlarm(getApplicationContext());
		}

	}

	protected void onHandleIntent(Intent intent)
	{
		LogInternal.log("FRIENDS SERVICE HANDLE");
		
		if(_isRunning)
		{
			LogInternal.error("IS RUNINNING FRIENDS");
		}
		
		_isRunning=true;

		FriendsClass proces = new FriendsClass();
		proces.setPriority(Thread.MIN_PRIORITY);
		proces.start();
		
	}
	class FriendsClass extends Thread
	{
		@Override
		public void run()
		{

			LogInternal.error("Entro a FriendsClass");
			String mGamerTag=null;
			// GETTING_FRIENDS is passed to the widgets at the start of a fetch and again after a
			// successful login.
			updateWidgets(null,Constants.GETTING_FRIENDS);
			int iStartHoursFriends = Utilities.getPreferenceInt("startOffPeakHoursFriends", 0);
			int iStartMinutesFriends = Utilities.getPreferenceInt("startOffPeakMinutesFriends", 0);
			int iEndHoursFriends = Utilities.getPreferenceInt("endOffPeakHoursFriends", 0);
			int iEndMinutesFriends = Utilities.getPreferenceInt("endOffPeakMinutesFriends", 0);
			// Start and end of the off-peak window are pinned to 1 January 1900 so that only hour
			// and minute are compared, and an end before the start is moved to the next day. With
			// both left at 0:00 the end is not before the start and no time lies strictly between
			// them, so the window never applies.
			Time inicio=new Time();
			inicio.set(0, iStartMinutesFriends, iStartHoursFriends, 1, 0, 1900);

			Time fin=new Time();
			fin.set(0, iEndMinutesFriends, iEndHoursFriends, 1, 0, 1900);
			if(fin.before(inicio))
			{
				fin.monthDay+=1;
			}

			Date hoy=new Date();
			Time running=new Time();
			// Example: a 22:00–06:00 window puts the end on day 2. At 01:30 the current time is
			// also moved to day 2 and falls inside. At 12:00 it is moved too, but lands after the
			// end, so it is outside.
			running.set(0, hoy.getMinutes(), hoy.getHours(), 1, 0, 1900);
			// In a window that crosses midnight, a time before the start belongs to the next day.
			if (fin.monthDay > inicio.monthDay && running.before(inicio))
				running.monthDay++;
			
			boolean wifiOnly=Utilities.getPreferenceBoolean("wifiOnlyFriends",false);
			boolean onwifi=NetworkUtilities.onWifi();
			// With the wifi-only preference set and no wifi, the run ends with error NO_WIFI and a
			// null friends broadcast, and no network request is made.
			if(wifiOnly && !onwifi)
			{
				Utilities.iError=ErrorList.NO_WIFI;
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");

				_isRunning=false;
				DataManager.sendBroadCast("xbox_get_friends",null, "scheme_xbox_lite");
				FriendsService.this.stopSelf();
	
	
			}else
			{
				LogInternal.log("Valid Cookies?");

				boolean log = HTTPGet.validCookies();
				LogInternal.log("Cookies " + log);


				ListFriends Result=null;


				// With valid cookies the gamertag comes from the stored preference; after a login
				// it is replaced by the value loginUser returns.
				mGamerTag=Utilities.getPreferenceString("GamerTag", null);
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_gettingFriends), "scheme_xbox_lite");
				if(!log)
				{
					// LOGIN_IN tells the widgets a login is in progress; LOGIN_ERROR marks a failed login.
					updateWidgets(null,Constants.LOGIN_IN);
					//login
					if((mGamerTag=DataManager.loginUser())!=null)
					{
						log=true;
					}else
					{
						log=false;
					}
				}
				if(log)
				{
					updateWidgets(null,Constants.GETTING_FRIENDS);
					Result=DataManager.getFriends(mGamerTag);
				}else
				{
					updateWidgets(null,Constants.LOGIN_ERROR);
				}
				// Success needs both a list and no error code; on failure the widgets receive
				// Utilities.iError itself as their status code.
				if(Result!=null && Utilities.iError==0) 
				{
					DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");
					updateWidgets(Result,Constants.NO_ERROR);
				}else
				{
					updateWidgets(null,Utilities.iError);
					DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(), "1", "scheme_xbox_lite");
				}
				
				_isRunning=false;
				DataManager.sendBroadCast("xbox_get_friends", Result, "scheme_xbox_lite");

			
				// The off-peak check runs only after a successful fetch. Inside the window the
				// list has already been broadcast, but notifications, avatar updates, card
				// refreshes and saving are skipped, and the widgets show OFF_PEAK.
				if (Result!=null)
				{
					//notificaciones
					if(running.after(inicio) && running.before(fin))
					{
						LogInternal.log("estoy dentro de la hora, no corro");
						FriendsService.this.stopSelf();
						updateWidgets(null,Constants.OFF_PEAK);
						return;
					}
					
					fireNotifications(Result);
					updateWidgets(Result,Constants.NO_ERROR);
					DataManager.updateAvatars();

					// Cards last updated more than 24*60 = 1440 minutes ago are refetched and
					// saved one by one; the list is rebroadcast only once, after the loop.
					int iSize=Result.getFriends().size();
					for (int i = 0; i < iSize; i++)
					{
						if (Utilities.diffMinutes(Result.getFriends().get(i).getUpdateGames(), new Date()) > 24*60) //1 dia
						{
							Result.getFriends().set(i, DataManager.getGamerCard(Result.getFriends().get(i)));

							Utilities.save(Result.getFriends().get(i),Result.getFriends().get(i).getGamerTag()+"_friend.json");
						}
					}

					DataManager.sendBroadCast("xbox_get_friends", Result, "scheme_xbox_lite");
					Utilities.save(Result,mGamerTag+"_friends.json");
				}

				FriendsService.this.stopSelf();
			}

		}
	}
	
	/**
	 * Posts one notification for each friend who is online now, was not in the stored
	 * "friendsOnline" set, and is in the selected list. It then replaces the stored set with the
	 * friends online now, so each friend is notified once per online stretch. Example: with
	 * ",Alpha,Beta" stored and Beta and a selected Gamma online, only Gamma is notified and
	 * ",Beta,Gamma" is stored.
	 */
	public void fireNotifications(ListFriends Result)
	{
		LogInternal.error("fire notifications");
		if(Result==null || Result.getFriends()==null)
		{
			return;
		}

		ArrayList<Gamer> friends = Result.getFriends();
		// If no friend is online, "friendsOnline" is emptied, so a friend who comes back later is
		// notified again.
		if(Result.getOnline()>0)
		{
			LogInternal.error("Verificando notificaciones");
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.xbox_notification;
			CharSequence tickerText =null;
			long when = System.currentTimeMillis();


			boolean bNotifications=Utilities.getPreferenceBoolean("enableNotificationsFriends",false);
			String sSound = Utilities.getPreferenceString("ringtoneFriends",null);
			String sLight=Utilities.getPreferenceString("lightColorFriends","0");
			boolean bVibrate = Utilities.getPreferenceBoolean("vibrateFriends", false);
			String sFriendsOnline=Utilities.getPreferenceString("friendsOnline",null);
			String sNewFriendsOnline="";
			boolean bNotificado=false;
			String rawval = Utilities.getPreferenceString("wichFriends",null);
			wichFriends=MultipleSelectionList.commaSeparated(rawval);

			int iIndex=0;
			LogInternal.log("Ya tengo registrados a:"+sFriendsOnline);
			for (int iM = 0; iM < friends.size(); iM++)
			{
				Gamer friend = friends.get(iM);
				if(friend.isOnline())
				{
					LogInternal.log("Esta Online:"+friend.getGamerTag());
					// The tag is recorded before the notification checks, so the stored set stays
					// current even with notifications off or for unselected friends.
					sNewFriendsOnline+=","+friend.getGamerTag();
					if(!bNotifications)
					{
						continue;
					}
					if(!Notificar(sFriendsOnline, friend.getGamerTag()))
					{
						continue;
					}

					tickerText = friend.getGamerTag()+" "+getResources().getText(R.string.is_online);

					Notification notification = new Notification(icon, tickerText, when);
					notification.flags=Notification.FLAG_AUTO_CANCEL;
					// Only the first notification of a run gets vibration, light and sound, so
					// several friends coming online together alert once.
					if(!bNotificado)
					{
						if (bVibrate)
						{
							
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
						if (!sLight.equalsIgnoreCase("0"))
						{
							// The preference holds the ARGB colour as a decimal integer string;
							// "0" means no light.
							notification.ledARGB = Integer.parseInt(sLight);
							notification.ledOnMS = 300; //Set led blink
							notification.ledOffMS = 1000; //Set led blink
							notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						}

						if(sSound!=null)
						{
							notification.sound=Uri.parse(sSound);
						}

						// When the bundled sound is chosen, it overrides the ringtone set above.
						if(Utilities.getPreferenceBoolean("useXBOXSoundFriends",false))
						{
						
							notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound);
						}
						
					}
					
					bNotificado=true;
					
					RemoteImageView remoteView=new RemoteImageView(FriendsService.this);
					remoteView.loadImage(Parser.NoSpaces(friend.getGamerPic()),R.drawable.head_2,"avatar_"+Parser.NoSpaces(friend.getGamerTag())+".png");

					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.friend_notification_layout);
					// If no cached avatar file can be read at this point, the default head image
					// is shown instead.
					Bitmap b=Utilities.getFriendAvatar("avatar_"+Parser.NoSpaces(friend.getGamerTag())+".png");
					if(b==null)
					{
						contentView.setImageViewResource(R.id.image,R.drawable.head_2);

					}else
					{
						contentView.setImageViewBitmap(R.id.image,b);
					}
					String sText=friend.getGamerTag();
					if(friend.getPlaying()!=null && friend.getPlaying().length()>0)
					{
						sText+="\n"+friend.getPlaying();
					}
					contentView.setTextViewText(R.id.text, sText);
					notification.contentView=contentView;
					Intent notificationIntent = new Intent(this, FriendActivity.class);
					notificationIntent.putExtra("ar.com.lorvabex.xbox.FriendGamerTag",friend.getGamerTag());
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|
							Intent.FLAG_ACTIVITY_NEW_TASK);
					// A data URI per gamertag makes each intent distinct, so PendingIntents
					// sharing request code 0 are not merged and each notification opens its own
					// friend; FLAG_UPDATE_CURRENT refreshes the extra.
					notificationIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://notification/gamertag/"), Parser.NoSpaces(friend.getGamerTag())));
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent=contentIntent;
					// IDs count from 0 in every run, so a later run replaces earlier notifications
					// that used the same IDs.
					mNotificationManager.notify(iIndex, notification);
					iIndex++;
				}
			}
			Utilities.setPreferenceString("friendsOnline", sNewFriendsOnline);
		}
		else
			Utilities.setPreferenceString("friendsOnline", "");
	}
	
	/**
	 * Returns true only for a friend absent from the stored online set and present in the selected
	 * list; with no stored set at all every selected friend counts as new.
	 */
	public static boolean Notificar(String sFriendsOnline,String friend)
	{
		boolean bNuevo=true;
		boolean bNotificar=false;
		{
			//si no esta registrado, es nuevo
			if(sFriendsOnline==null || sFriendsOnline.indexOf(","+friend)==-1)
			{
				bNuevo=true;
			}else
			{
				bNuevo=false;
			}
			
			bNotificar=false;
			// The selection check uses the lowercased tag with a leading comma, while the
			// online-set check above uses the tag as given; a null selection means nobody is
			// notified.
			String sUser = ","+friend.toLowerCase();
			if (wichFriends != null)
			{
				if(wichFriends.indexOf(sUser) != -1)
				{
					bNotificar = true;
				}else
				{
					bNotificar = false;
				}
			} else
			{
				bNotificar = false;
			}
			bNuevo&=bNotificar;

				
		}
		return bNuevo;
	}
	
	
	public static void SetAlarm(Context ctx)
	{
		// The preference is a number of seconds, and Integer.parseInt throws on a non-numeric
		// value. Example: "300" arms a wake-up alarm 300000 ms of elapsed real time from now.
		String RefreshTime=Utilities.getPreferenceString("refreshTimeFriends", "0");
		int iRefresh=Integer.parseInt(RefreshTime);
		Intent intentFriends = new Intent(ctx,FriendsService.class);
		// FLAG_CANCEL_CURRENT plus cancel() drop any alarm pending for this same intent before the
		// new one-shot alarm is set, so the old one does not fire as well.
		PendingIntent NewPending = PendingIntent.getService(ctx, 0,intentFriends, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmsFriends = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmsFriends.cancel(NewPending);

		LogInternal.log("Friends, RECREO LA ALARMA CADA :" + iRefresh + " segundos");
		if(iRefresh!=0)
		{
			alarmsFriends.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + iRefresh * 1000, NewPending);
		}
	}
	public static void ClearAlarm(Context ctx)
	{
		Intent intentFriends = new Intent(ctx, FriendsService.class);
		PendingIntent NewPending = PendingIntent.getService(ctx, 0, intentFriends, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmsFriends = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmsFriends.cancel(NewPending);
		LogInternal.log("CLEAR ALARM Friends");
	}

	/**
	 * The online count is 0 when there is no list; each widget type is updated only when its
	 * "Alive" preference flag is true.
	 */
	private void updateWidgets(ListFriends Result,int iCode)
	{

		
		int iFriends=0;
		if(Result!=null)
		{
			iFriends=Result.getOnline();
		}
		if(Utilities.getPreferenceBoolean("AliveFriends", false))
		{
			friends.updateNumber(iFriends);
		}
		if(Utilities.getPreferenceBoolean("Alive-922", false))
		{
			friends2x2.updateScreen(Result, iCode);
		}
		if(Utilities.getPreferenceBoolean("Alive-924", false))
		{
			friends2x4.updateScreen(Result, iCode);
		}			
		if(Utilities.getPreferenceBoolean("AliveFriendsMessages", false))
		{
			friendsAndMessages.updateWidgetScreen(iFriends, -1);
		}			


	}
	
}
