/*
 * Drives a home-screen widget that shows two downloaded card images, portrait and landscape, for a
 * gamer tag stored per widget id in preferences. Update broadcasts, from the system or from this
 * class's own alarms, reach onUpdate or onReceive and then UpdateWidget, which sets a per-id busy
 * flag and starts UpdateService. The service checks storage, network and the configured tag, then
 * queues the id and starts a worker thread if none is running. The thread drains the shared queue,
 * downloads both images, pushes RemoteViews, clears the busy flag and schedules the next alarm.
 * Preference keys made of a prefix plus the widget id ("AliveCard", "runningCard",
 * "refreshTimeCard", "GamerTag_", "IdTemplate_") are the state shared between provider, service
 * and thread.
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

public class card4x4 extends AppWidgetProvider {

	// Public
	public static final String URI_SCHEME = "xbox_pro_widgets_card4x4";
	/**
	 * Both schemes give alarm and click intents a per-id data URI, so PendingIntents for different
	 * ids, all created with request code 0, stay distinct; onReceive uses URI_SCHEME to tell its
	 * own alarms from system updates.
	 */
	public static final String URI_SCHEME_CLICK = "xbox_pro_widgets_card4x4_click";

	// Private
	private static final String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.card4x4.CLICK";
	// Ids this process has updated; a busy flag found for any other id was left by a process
	// killed mid-update, as no update of this process holds it.
	private static Set<Integer> sSeenIds = new HashSet<Integer>();

	/**
	 * Each id is marked alive first, because UpdateWidget only starts the service when AliveCard
	 * is true.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LogInternal.log("card4x4, Widget, onUpdate");
		for (int mAppWidgetId : appWidgetIds) {
			LogInternal.log("" + mAppWidgetId);
			Utilities.setPreferenceBoolean("AliveCard" + mAppWidgetId, true, false);
			UpdateWidget(mAppWidgetId);
		}

	}

	@Override
	public void onEnabled(Context context) {
		LogInternal.log("card4x4, Widget, onEnabled");
		super.onEnabled(context);
	}

	public static void UpdateWidget(int mAppWidgetId) {
		LogInternal.log("card4x4, Widget, UpdateWidget");
		// runningCard acts as a per-widget guard so a second update request while one is in flight
		// does nothing; every exit path of UpdateService must reset it to false or the widget
		// never refreshes again. The first update of an id in this process ignores it, as it can
		// only be left by a killed process.
		if (sSeenIds.add(mAppWidgetId) || Utilities.getPreferenceBoolean("runningCard" + mAppWidgetId, false) == false) {
			Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, true);
			ExceptionHandler.register(XBOXApplication.INSTANCE.getApplicationContext());

			// Aviso que estoy vivo...
			if (Utilities.getPreferenceBoolean("AliveCard" + mAppWidgetId, false)) {
				Intent newIntent = new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class);
				newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				XBOXApplication.INSTANCE.getApplicationContext().startService(newIntent);
			} else {
				LogInternal.log("card4x4, Widget, Not Alive");
				// The flag just set is cleared again, so an id not marked alive, for example after
				// onDeleted, leaves no busy flag behind.
				Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, false);
				XBOXApplication.INSTANCE.getApplicationContext().stopService(new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class));
			}
		}
	}

	/**
	 * Reschedules the refresh for one id, reading its period in seconds from preferences; 0, also
	 * the default when unset, only cancels.
	 */
	public static void SetAlarm(int mAppWidgetId) {
		int iRefresh = Utilities.getPreferenceInt("refreshTimeCard" + mAppWidgetId, 0);
		LogInternal.log("card4x4, RECREO LA ALARMA CADA :" + iRefresh + " segundos, de " + mAppWidgetId);
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(card4x4.URI_SCHEME + "://widget/id/"), String.valueOf(mAppWidgetId)));

		// The intent matches the one in ClearAlarms in action and data URI, so cancel finds this
		// id's pending alarm; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
		PendingIntent newPending = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) XBOXApplication.INSTANCE.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
		if (iRefresh != 0) {
			// One-shot alarm, not repeating: the worker thread calls SetAlarm again after each
			// refresh, as does a refresh that finds no storage or network, so the cycle continues.
			// Example: iRefresh 900 fires 900000 ms later.
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + iRefresh * 1000, newPending);
		}
	}

	/**
	 * Points a tap anywhere on mainLayout at a WIDGET_CLICK broadcast for this id, and also pushes
	 * the given views to the widget, so any text already set on them is shown at once.
	 */
	private static void setClickIntent(int appWidgetId, AppWidgetManager manager, RemoteViews views) {

		Intent clickintent = new Intent(WIDGET_CLICK);
		clickintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickintent.setData(Uri.withAppendedPath(Uri.parse(card4x4.URI_SCHEME_CLICK + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.mainLayout, pendingIntentClick);
		manager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		LogInternal.log(action);
		if (intent.getScheme() != null) {
			LogInternal.log(intent.getScheme());
		}

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			// this is the first widget added
		}
		// A tap opens MainDialog for the tapped id; FLAG_ACTIVITY_NEW_TASK is needed because the
		// context belongs to a receiver, not an activity.
		if (action.equals(WIDGET_CLICK)) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			LogInternal.log("onReceive: WIDGET_CLICK");
			LogInternal.log("" + appWidgetId);
			// Lanzar el settings.
			Intent settings = new Intent(context, MainDialog.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.startActivity(settings);
			LogInternal.log("onReceive: Llame a settings");

		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// The deleted id arrives as a single extra and is handed to onDeleted by hand; an
			// absent extra yields INVALID_APPWIDGET_ID and is skipped.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			// last widget gone
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			if (intent != null && intent.getExtras() != null) {
				final int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				final String scheme = intent.getScheme();

				// System updates carry an id array in EXTRA_APPWIDGET_IDS. Alarms built by
				// SetAlarm carry URI_SCHEME data and a single EXTRA_APPWIDGET_ID instead, so each
				// kind is read from its own extra.
				if (URI_SCHEME.equals(scheme) == false) {
					if (appWidgetIds != null) {
						for (int mAppWidgetId : appWidgetIds) {
							Utilities.setPreferenceBoolean("AliveCard" + mAppWidgetId, true, false);
							UpdateWidget(mAppWidgetId);
						}
					}
				} else {
					final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					Utilities.setPreferenceBoolean("AliveCard" + appWidgetId, true, false);
					UpdateWidget(appWidgetId);
				}
			} else {
				super.onReceive(context, intent);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * For each id, cancels its alarm, stops the service and clears both flags. A worker thread
	 * still busy with the id then finds AliveCard false and skips it. Stopping the service does
	 * not end a thread it started.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			ClearAlarms(appWidgetId);
			LogInternal.log("card4x4, Stop Service and Alarm para " + appWidgetId);
			context.stopService(new Intent(context, UpdateService.class));
			Utilities.setPreferenceBoolean("AliveCard" + appWidgetId, false);
			Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
		}
		LogInternal.log("onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Cancel only matches if action and data URI equal those used in SetAlarm; extras are not
	 * compared when PendingIntents are matched.
	 */
	public static void ClearAlarms(int appWidgetId) {
		LogInternal.log("card4x4, Borro las alarmas para " + appWidgetId);
		Intent widgetUpdate = new Intent();
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(card4x4.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) XBOXApplication.INSTANCE.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	/**
	 * The service is also the Runnable of its worker thread. Queue, thread flag and lock are
	 * static, so they are shared by every onStart call and outlive any one service instance.
	 */
	public static class UpdateService extends Service implements Runnable {
		/**
		 * Shared across iterations; if saveBitmap throws, it is set to false.
		 */
		private static boolean bTodoOK = false;

		@Override
		public void onStart(Intent intent, int startId) {
			LogInternal.log("onStart Service");
			// A sticky restart after the process was killed brings no intent, so no widget to update.
			if (intent == null) {
				stopSelf();
				return;
			}
			// The id stays 0 when the intent has no extras, and becomes INVALID_APPWIDGET_ID when
			// the extras lack the id.
			int mAppWidgetId = 0;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			LogInternal.log("HEEEEEEEEEEEEYYYYYYYYYY---->" + mAppWidgetId);

			RemoteViews views = new RemoteViews(XBOXApplication.INSTANCE.getApplicationContext().getPackageName(), R.layout.main_widget);
			AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());

			if (Utilities.isExternalAvailable() == false) {
				// Without external storage, the images cannot be saved, so the widget shows a
				// message, the guard is reset and the next refresh is scheduled.
				views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_sdCardNeeded));
				try {
					manager.updateAppWidget(mAppWidgetId, views);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					stopSelf();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, false);
				SetAlarm(mAppWidgetId);
			} else {

				LogInternal.log("service con: " + mAppWidgetId);
				// Verifico que tengo acceso a la red
				if (NetworkUtilities.isOnline() == false) {
					views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_NoNetworkError));
					setClickIntent(mAppWidgetId, manager, views);
					stopSelf();
					Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, false);
					SetAlarm(mAppWidgetId);
				} else {
					LogInternal.log("Verificando Usuario");
					String sGamerTag = Parser.NoSpaces(Utilities.getPreferenceString("GamerTag_" + mAppWidgetId, ""));
					// Shows the progress bar and login message before any work; setClickIntent
					// already pushes them, and the next line pushes the same views again.
					views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
					views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_login));
					setClickIntent(mAppWidgetId, manager, views);

					manager.updateAppWidget(mAppWidgetId, views);

					// An unconfigured widget gets the configure message and a tap target. No alarm
					// is set on this path, so it waits for an update from elsewhere.
					if (sGamerTag == null || sGamerTag.length() == 0) {
						views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_configureWidget));
						LogInternal.log("Seteo: " + mAppWidgetId + " para click");
						setClickIntent(mAppWidgetId, manager, views);
						stopSelf();
						Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, false);
					} else {
						// Queuing and the thread check each take sLock. If the thread just found
						// the queue empty, it has already cleared sThreadRunning under the same
						// lock, so a new thread starts here and the id is not stranded.
						requestUpdate(mAppWidgetId);

						synchronized (sLock) {
							if (!sThreadRunning) {
								sThreadRunning = true;
								new Thread(this).start();
							}
						}
					}
				}
			}

		}

		/**
		 * True from thread start until hasMoreUpdates finds the queue empty; read and written only
		 * under sLock.
		 */
		private static boolean sThreadRunning = false;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		private static Object sLock = new Object();

		public static void requestUpdate(int appWidgetId) {
			synchronized (sLock) {
				sAppWidgetIds.add(appWidgetId);
			}
		}

		/**
		 * Clears the running flag in the same locked step that finds the queue empty, so an id
		 * queued later always starts a new thread in onStart.
		 */
		private static boolean hasMoreUpdates() {
			synchronized (sLock) {
				boolean result = !sAppWidgetIds.isEmpty();
				if (!result) {
					sThreadRunning = false;
				}
				return result;
			}
		}

		/**
		 * Returns 0 on an empty queue. In run it is called only after hasMoreUpdates saw an entry,
		 * and at most one thread polls.
		 */
		private static int getNextUpdate() {
			synchronized (sLock) {
				return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
			}
		}

		/**
		 * FIFO of ids waiting for the worker; a repeated request for the same id is kept and
		 * processed again.
		 */
		private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

		/**
		 * Last id taken by the worker thread; onDestroy clears the busy flag of this id only.
		 */
		private static int currentId = 0;

		@Override
		public void run() {
			while (hasMoreUpdates()) {
				int appWidgetId = getNextUpdate();
				currentId = appWidgetId;
				LogInternal.error("appWidget:" + appWidgetId);

				// Obtengo los datos para esa instancia del Widget
				String mGamerTag = Parser.NoSpaces(Utilities.getPreferenceString("GamerTag_" + appWidgetId, "Major Nelson"));
				int mTemplate = Utilities.getPreferenceInt("IdTemplate_" + appWidgetId, 0);

				// The two URLs differ only in l=0 for portrait and l=1 for landscape; the device
				// info is appended to both.
				String sURLPort = Utilities.getString(R.string.http_widget) + mGamerTag + "&t=" + mTemplate + "&l=0" + "&pi=" + Utilities.getPhoneInfo();
				String sURLLand = Utilities.getString(R.string.http_widget) + mGamerTag + "&t=" + mTemplate + "&l=1" + "&pi=" + Utilities.getPhoneInfo();

				String sFilePort = "avatar_" + mGamerTag + "_" + mTemplate + "_0.png";
				String sFileLand = "avatar_" + mGamerTag + "_" + mTemplate + "_1.png";

				LogInternal.log(sURLPort);
				LogInternal.log(sURLLand);

				// '|' in the tag is replaced here, and the same replacement builds the display
				// path below, so the two names match.
				sFilePort = sFilePort.replace('|', '_');
				sFileLand = sFileLand.replace('|', '_');

				// La descargo...
				try {
					// Both downloads must return non-null. The landscape one is still tried after
					// a portrait failure, and &= keeps false; for example, portrait null and
					// landscape saved gives false & true = false. An exception in either also
					// gives false.
					bTodoOK = (Utilities.saveBitmap(sURLPort, sFilePort, 60, new PointF(360, 518)) != null);
					LogInternal.log("OK Port: " + bTodoOK);
					bTodoOK &= (Utilities.saveBitmap(sURLLand, sFileLand, 60, new PointF(540, 330)) != null);
					LogInternal.log("OK Land: " + bTodoOK);
				} catch (Exception ex) {
					ex.printStackTrace();
					bTodoOK = false;
				}
				LogInternal.log("mostrar con: " + appWidgetId);

				if (!Utilities.getPreferenceBoolean("AliveCard" + appWidgetId, false)) {
					// Widget removed meanwhile: skip it and go on with the queue
					continue;
				} else {

					RemoteViews views = new RemoteViews(XBOXApplication.INSTANCE.getApplicationContext().getPackageName(), R.layout.main_widget);
					AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());

					if (bTodoOK) {
						String sPath = Utilities.getPathImages();

						// Prefix matching the saved file names, '|' replaced as there; "0.png" and
						// "1.png" select portrait and landscape.
						String sFile = sPath + "/avatar_" + mGamerTag.replace('|', '_') + "_" + mTemplate + "_";

						// The placeholder drawable is pushed first; the same views then get the
						// file URIs, which setClickIntent and the later update push.
						views.setViewVisibility(R.id.progress_bar, View.GONE);
						views.setImageViewResource(R.id.imgWidgetPort, R.drawable.back_widget);
						views.setImageViewResource(R.id.imgWidgetLand, R.drawable.back_widget);
						manager.updateAppWidget(appWidgetId, views);

						views.setImageViewUri(R.id.imgWidgetPort, Uri.parse(sFile + "0.png"));
						views.setImageViewUri(R.id.imgWidgetLand, Uri.parse(sFile + "1.png"));

						setClickIntent(appWidgetId, manager, views);
						LogInternal.log("TODO OK");
					} else {
						views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_cardError));
						setClickIntent(appWidgetId, manager, views);
					}

					// On success and on failure alike, the busy flag is cleared, the views are
					// pushed and the next alarm is set for this id.
					Utilities.setPreferenceBoolean("runningCard" + appWidgetId, false);
					manager.updateAppWidget(appWidgetId, views);
					SetAlarm(appWidgetId);
					try {
						// Stopping the service after each widget does not stop this loop; the
						// thread keeps draining the queue until hasMoreUpdates finds it empty.
						XBOXApplication.INSTANCE.getApplicationContext().stopService(new Intent(XBOXApplication.INSTANCE.getApplicationContext(), UpdateService.class));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * Only currentId's flag is cleared here; ids still queued keep their busy flag until the
		 * thread reaches them.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			Utilities.setPreferenceBoolean("runningCard" + currentId, false);
		}
	}
}
