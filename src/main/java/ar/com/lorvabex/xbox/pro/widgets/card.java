/*
 * Drives a home-screen widget that shows two downloaded images per widget id, one for each of two
 * layouts. Update broadcasts, from the system or from a per-widget alarm, reach onReceive or
 * onUpdate, which mark the id alive in preferences and call UpdateWidget. UpdateWidget guards with
 * a per-id busy flag and starts UpdateService. The service checks storage, network and a
 * configured tag, then queues the id for a single worker thread that downloads the images, updates
 * the widget, clears the busy flag and reschedules through SetAlarm. Preference keys suffixed with
 * the widget id ("AliveCard", "runningCard", "refreshTimeCard", "GamerTag_", "IdTemplate_") are
 * the state shared by these paths, and deletion clears the alarm and both flags.
 */
package ar.com.lorvabex.xbox.pro.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class card extends AppWidgetProvider 
{
	/**
	 * Scheme of the data URI on alarm update intents; onReceive treats an update with this scheme
	 * as one for the single id in its extras.
	 */
	public final static String URI_SCHEME = "xbox_pro_widgets_card";
	/**
	 * Scheme of the data URI on click intents, giving each widget id its own click PendingIntent
	 * in setClickIntent.
	 */
	public final static String URI_SCHEME_CLICK = "xbox_pro_widgets_card_click";
	/**
	 * Custom action of the click broadcast, tested first in onReceive to open MainDialog.
	 */
	private static final String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.card.CLICK";
	// Ids this process has updated; a busy flag found for any other id was left by a process
	// killed mid-update, as no update of this process holds it.
	private static Set<Integer> sSeenIds = new HashSet<Integer>();
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
    	// Each id is marked alive before UpdateWidget, because UpdateWidget starts the service
    	// only for ids whose alive flag is set.
    	LogInternal.log("Card, Widget, onUpdate");    	
    	for (int id: appWidgetIds) 
        {
            LogInternal.log(String.valueOf(id));
            Utilities.setPreferenceBoolean("AliveCard" + id, true, false);
    	    UpdateWidget(id);   
        }
    }
        
    @Override
    public void onEnabled(Context context) {
        LogInternal.log("Card, Widget, onEnabled");        
        super.onEnabled(context);
    }    
        
    /**
     * Starts the service for one id unless an update for it is already marked busy. For an id not
     * marked alive it clears the busy flag it just set and stops the whole service, which serves
     * every id.
     */
    public static void UpdateWidget(int appWidgetId)
    {
    	LogInternal.log("Card, Widget, UpdateWidget");
    	LogInternal.error("running:" + Utilities.getPreferenceBoolean("runningCard" + appWidgetId, false));
    	LogInternal.error("Alive:" + Utilities.getPreferenceBoolean("AliveCard" + appWidgetId, false));
    	// "runningCard" + id acts as a per-widget busy flag so a second update is not started
    	// while one is in progress; every exit path of the service clears it again. The first
    	// update of an id in this process ignores it, as it can only be left by a killed process.
    	if (sSeenIds.add(appWidgetId) || !Utilities.getPreferenceBoolean("runningCard" + appWidgetId, false))
    	{
            Utilities.setPreferenceBoolean("runningCard" + appWidgetId, true);
	    	
            ExceptionHandler.register(XBOXApplication.INSTANCE.getApplicationContext());                        
	        
	        if (Utilities.getPreferenceBoolean("AliveCard" + appWidgetId, false)) 
	        {
				Intent intent = new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class);
				// The id travels as an extra; onStart reads it back and falls back to 0 when the
				// intent has no extras.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				XBOXApplication.INSTANCE.getApplicationContext().startService(intent);
            }
    		else
    		{
    			LogInternal.log("Card, Widget, Not Alive");
    			Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
    			XBOXApplication.INSTANCE.getApplicationContext().stopService(new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class));
    		}
            
    	}
   }
    
    /**
     * Replaces the refresh alarm of one widget. Any pending alarm is cancelled, and a new one is
     * set only when the stored refresh time in seconds is non-zero; the default 0 leaves the
     * widget with no automatic refresh.
     */
    public static void SetAlarm(int id)
    {
    	int iRefresh = Utilities.getPreferenceInt("refreshTimeCard" + id, 0);  
    	
        LogInternal.log("Card, RECREO LA ALARMA CADA :" + (iRefresh) + " segundos, de " + id);
   	 	    	    	    	 	
   	 	Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);			
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		intent.setData(Uri.withAppendedPath (Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(id)));
            
   	 	PendingIntent newPending = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) XBOXApplication.INSTANCE.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
		    
        // A one-shot alarm on elapsed time that wakes the device; each completed update in run(),
        // and each one that finds no storage or network, calls SetAlarm again to chain the next one.
        if (iRefresh != 0)
        	alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ((iRefresh) * 1000), newPending);
    } 
    
    /**
     * Attaches a per-id click broadcast to the whole layout and pushes the views at once. A
     * message set on the views before this call is therefore shown. A tap sends WIDGET_CLICK back
     * to onReceive.
     */
    private static void setClickIntent(int appWidgetId, AppWidgetManager appWidgetManager, RemoteViews views)
    {
    	Intent clickintent = new Intent(WIDGET_CLICK);
        clickintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickintent.setData(Uri.withAppendedPath (Uri.parse(URI_SCHEME_CLICK + "://widget/id/"), String.valueOf(appWidgetId)));
	    PendingIntent pendingIntentClick = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, clickintent,PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setOnClickPendingIntent(R.id.mainLayout, pendingIntentClick);
	    appWidgetManager.updateAppWidget(appWidgetId, views);  	
    }
    
    /* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Routes by action: a click opens the dialog, a deletion goes to onDeleted for the one id
		// in the extras, disable is ignored, updates are split by scheme, and anything else goes
		// to the base class.
		final String action = intent.getAction();				
		
		
		LogInternal.log(action);
		if (intent.getScheme() != null) LogInternal.log(intent.getScheme());
		
		if (action.equals(WIDGET_CLICK))
		{
			int mId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			LogInternal.log("onReceive: WIDGET_CLICK");
			LogInternal.log(String.valueOf(mId));
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context,
			// which has no task of its own.
			Intent intentX = new Intent(context, MainDialog.class);	    	
			intentX.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);		
			intentX.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
			context.startActivity(intentX);
			LogInternal.log("onReceive: Llame a settings");

		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
		{		
			// INVALID_APPWIDGET_ID is the fallback when the extra is absent, and such a broadcast
			// is dropped.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
			{
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}    
		else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action))
		{
			
		}	
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) 
		{
			
			if (intent == null || intent.getExtras() == null) 
			{
				super.onReceive(context, intent);
			}
			else
			{
				final int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				// Alarm broadcasts from SetAlarm carry URI_SCHEME and a single id; any other
				// update is handled through its id array and is ignored when that array is absent.
				if (URI_SCHEME.equals(intent.getScheme())) 
				{
					final int appWidgetId = intent.getExtras().getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					Utilities.setPreferenceBoolean("AliveCard" + appWidgetId, true, false);
	    		    UpdateWidget(appWidgetId);
				} 
				else if (appWidgetIds != null) 
				{
			        for (int id: appWidgetIds) 
			        {
			            Utilities.setPreferenceBoolean("AliveCard" + id, true, false);
			    	    UpdateWidget(id);   
			        }
				}
			}
		} 
		else 
		{
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * For each removed id the alarm is cancelled and both flags are cleared, so a download still
	 * running for it ends at run()'s alive check without rescheduling. stopService stops the one
	 * service shared by all ids.
	 */
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) 
    {    	    		
    	for (int appWidgetId : appWidgetIds) 
		{
    		ClearAlarms(appWidgetId);    		
    		LogInternal.log("Card, Stop Service and Alarm para " + appWidgetId);
    		context.stopService(new Intent(context, UpdateService.class));  
    		Utilities.setPreferenceBoolean("AliveCard" + appWidgetId, false);   
    		Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);   
		}
    	
        LogInternal.log("onDeleted");    	   	    	
        super.onDeleted(context, appWidgetIds);
    }    
	
	/**
	 * One service instance serves every widget id. Work passes from onStart to a single background
	 * thread through a static queue guarded by sLock.
	 */
	public static class UpdateService extends Service implements Runnable 
	{                                        
		/**
		 * Result of the current item's two downloads; it is static and written only in run().
		 */
		private static boolean bTodoOK = false;
	    /**
	     * True while a worker thread exists; it is set in onStart and cleared in hasMoreUpdates,
	     * both under sLock.
	     */
	    private static boolean sThreadRunning = false; 	    	   
	    private static Object sLock = new Object(); 
	    /**
	     * Widget ids waiting for the worker; requestUpdate does not filter duplicates.
	     */
	    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
	    /**
	     * Last id taken by the worker, read by onDestroy to clear that id's busy flag.
	     */
	    private static int currentId = 0;
	
	    /**
	     * Runs on the main thread and does only quick checks. Each early exit shows a message,
	     * stops the service and clears the busy flag. Only the storage and network exits
	     * reschedule the alarm; the unconfigured-tag exit sets none.
	     */
	    @Override
	    public void onStart(Intent intent, int startId) 
	    {   
	    	// A sticky restart after the process was killed brings no intent, so no widget to update.
	    	if (intent == null)
	    	{
	    		stopSelf();
	    		return;
	    	}
	    	final Bundle extras = intent.getExtras();
	    	
	    	LogInternal.log("onStart Service");

	    	// This is 0 when the intent has no extras and INVALID_APPWIDGET_ID when the extras
	    	// lack the id.
	    	int appWidgetId = 0;
	    	if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
	    			        
			LogInternal.log("HEEEEEEEEEEEEYYYYYYYYYY---->" + appWidgetId);
			
			
	    	
	    	RemoteViews views = new RemoteViews(XBOXApplication.INSTANCE.getApplicationContext().getPackageName(), R.layout.main_widget);
			AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());
	    	
	    	// Images are saved to external storage, so without it the widget only shows a message,
	    	// the busy flag is released and the next refresh is scheduled.
	    	if (!Utilities.isExternalAvailable())
	    	{	        					
				views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_sdCardNeeded));
				try {
					manager.updateAppWidget(appWidgetId, views);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				try
				{
					stopSelf();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
				SetAlarm(appWidgetId);
			
			}
	    	else
	    	{
	    		LogInternal.log("service con: " + appWidgetId);
				if (!NetworkUtilities.isOnline())
				{
					views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_NoNetworkError));
					setClickIntent(appWidgetId, manager, views);	
					stopSelf();
					Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
					SetAlarm(appWidgetId);
				}
				else
				{			
					LogInternal.log("Verificando Usuario");
	
					final String sGamerTag = Parser.NoSpaces(Utilities.getPreferenceString("GamerTag_" + appWidgetId, ""));
					
					// The progress bar and login message are pushed before the tag test, so an
					// unconfigured widget keeps the progress bar visible beside its configure
					// message.
					views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
					views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_login));
					setClickIntent(appWidgetId, manager, views);	
					manager.updateAppWidget(appWidgetId, views);
					
					if ((sGamerTag == null) || (sGamerTag.length() == 0))
					{
						
						views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_configureWidget));
						LogInternal.log("Seteo: " + appWidgetId + " para click");
						setClickIntent(appWidgetId, manager, views);						
						stopSelf();
						Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
					}
					else
					{
						
						// The id is queued first and sThreadRunning is checked under the same lock
						// afterwards. A running worker therefore sees the new id before it can
						// exit; otherwise a new thread is started.
						requestUpdate(appWidgetId);
		                synchronized(sLock) 
		                {
		                    if (!sThreadRunning) 
		                    {
		                    	sThreadRunning = true;
		                        new Thread(this).start();
		                    }                    
		                }		
					}
				}			
				
			}
		}			
		
		@Override
		public IBinder onBind(Intent intent) 
		{
	        return null;
	    }
	    
	    public static void requestUpdate(int appWidgetId) 
	    {
            synchronized(sLock)
            {
            	sAppWidgetIds.add(appWidgetId);            	
            }
		}	
	    
	    /**
	     * sThreadRunning is cleared in the same locked block as the emptiness check. No id can be
	     * queued between the worker deciding to stop and the flag dropping, so onStart never
	     * leaves an id with no thread to take it.
	     */
	    private static boolean hasMoreUpdates()
	    {
	        synchronized(sLock) 
	        {
	            boolean hasUpdates = !sAppWidgetIds.isEmpty();
	        	if (!hasUpdates) { sThreadRunning = false; }
	        	return hasUpdates;
	        }
	    }
	    
	    /**
	     * Returns 0 for an empty queue. In run() it follows a true hasMoreUpdates, and ids are
	     * removed nowhere else.
	     */
	    private static int getNextUpdate() 
	    {
            synchronized(sLock) 
            {
                return (sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll());
            }
	    }    
		
	    /**
	     * For each queued id, downloads two images and shows them or an error, then clears the
	     * busy flag, reschedules and stops the service. The thread is not ended by stopService and
	     * exits only when the queue is empty.
	     */
	    @Override
		public void run() 
	    {	    	
            LogInternal.error("RUN DE SERVICE");
	    	while (hasMoreUpdates()) 
	    	{
	    		final int appWidgetId = getNextUpdate(); 
	    		currentId = appWidgetId;
	            LogInternal.error("appWidget:" + appWidgetId);
	    		// Unlike onStart, an absent tag here falls back to a fixed default; the template
	    		// defaults to 0.
	    		final String mGamerTag = Parser.NoSpaces(Utilities.getPreferenceString("GamerTag_" + appWidgetId, "Major Nelson"));
	    		final int mTemplate = Utilities.getPreferenceInt("IdTemplate_" + appWidgetId, 0);    		    		    		
		
	    		// The two requests differ only in l=0 and l=1. The files written for them end in
	    		// _0 and _1, which the display path below rebuilds.
	    		final String sURLPort = Utilities.getString(R.string.http_widget) + mGamerTag + "&t=" + mTemplate + "&l=0" + "&pi=" + Utilities.getPhoneInfo();
	    		final String sURLLand = Utilities.getString(R.string.http_widget) + mGamerTag + "&t=" + mTemplate + "&l=1"  + "&pi=" + Utilities.getPhoneInfo();
	    		// For tag ab|c and template 2, after the replace below these are
	    		// avatar_ab_c_2_0.png and avatar_ab_c_2_1.png.
	    		String sFilePort = "avatar_" + mGamerTag + "_" + mTemplate + "_" + Integer.toString(0) + ".png";
	    		String sFileLand = "avatar_" + mGamerTag + "_" + mTemplate + "_" + Integer.toString(1) + ".png";
		    			    		    		    		   				    					
	    		LogInternal.log(sURLPort);
	    		LogInternal.log(sURLLand);
								
				// '|' is replaced so the tag can be used in a file name; the display path below
				// applies the same replacement.
				sFilePort = sFilePort.replace( '|', '_' );
				sFileLand = sFileLand.replace( '|', '_' );
							
				LogInternal.log(sFilePort);
				LogInternal.log(sFileLand);
				
				
				try 
				{	
					//Bajo las imagenes de internet
					bTodoOK = (Utilities.saveBitmap(sURLPort, sFilePort, 60, new PointF(360, 518)) != null);
					LogInternal.log("OK Port: " + bTodoOK);
					// Success means saveBitmap returned non-null for both images. Because & is not
					// short-circuit, the second download is still attempted after a failed first,
					// and an exception from either makes the result false.
					bTodoOK = bTodoOK & (Utilities.saveBitmap(sURLLand, sFileLand, 60, new PointF(540, 330)) != null);								
					LogInternal.log("OK Land: " + bTodoOK);
				} 
				catch (Exception e1) 
				{
					e1.printStackTrace();
					bTodoOK = false;
				}
				
				LogInternal.log("mostrar con: " + appWidgetId);			
				
				// A widget deleted while its images were downloading is skipped, with no alarm
				// rescheduled; the loop goes on with any other queued ids.
				if (!Utilities.getPreferenceBoolean("AliveCard" + appWidgetId, false))					
				{
					continue;
				}												
					
				RemoteViews views = new RemoteViews(XBOXApplication.INSTANCE.getApplicationContext().getPackageName(), R.layout.main_widget);
				AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());
					
				if (bTodoOK)
				{					
					String sPath = Utilities.getPathImages();
					// Built to match the file names passed to saveBitmap above, under
					// Utilities.getPathImages(), with the same '|' replacement.
					String sFile = sPath + "/avatar_" + mGamerTag.replace( '|', '_' ) + "_" + mTemplate + "_";
						
					//No indeterminado mas
					views.setViewVisibility(R.id.progress_bar, View.GONE);
						
					//inicializo las imagenes del widget
					views.setImageViewResource(R.id.imgWidgetPort, R.drawable.back_widget);
					views.setImageViewResource(R.id.imgWidgetLand, R.drawable.back_widget);
					// The placeholder is pushed before the file URIs, so each image view changes
					// between two updates even when the file path is the same as on the last
					// refresh.
					manager.updateAppWidget(appWidgetId, views);				
						    					
					views.setImageViewUri(R.id.imgWidgetPort, Uri.parse(sFile + "0" + ".png"));
					views.setImageViewUri(R.id.imgWidgetLand, Uri.parse(sFile +  "1" + ".png"));	    						
													    													    							    				    					
					setClickIntent(appWidgetId, manager, views);
										
					LogInternal.log("TODO OK");
				}
				else
				{
					views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_cardError));
					setClickIntent(appWidgetId, manager, views);	
				}				
									
				// Cleared before the final push and SetAlarm; from here on a new broadcast can
				// start another update for this id.
				Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
				
				manager.updateAppWidget(appWidgetId, views);						
				
				SetAlarm(appWidgetId);
								
				try
				{
					// Stops the service after each item. The worker keeps draining the queue
					// regardless, and onDestroy releases the flag of currentId.
					XBOXApplication.INSTANCE.getApplicationContext().stopService(new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	    	}
		}	
		
		/**
		 * currentId is the last id the worker took, so whenever the service is stopped, including
		 * from onDeleted or UpdateWidget, that id's busy flag is released too.
		 */
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			Utilities.setPreferenceBoolean("runningCard" + this.currentId, false);									
		}	
		
	}
	
	/**
	 * Uses the same action, data URI and request code as SetAlarm, which are what PendingIntent
	 * matching compares. The cancel therefore removes that widget's pending alarm and no other's.
	 */
	public static void ClearAlarms(int appWidgetId) 
	{	        
	    LogInternal.log("Card, Borro las alarmas para " + appWidgetId);  	    	
   	 	Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);			
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.withAppendedPath (Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
            
   	 	PendingIntent newPending = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) XBOXApplication.INSTANCE.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	   
	}	
}
