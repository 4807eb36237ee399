/*
 * Runs a widget that shows the unread message count and opens MessagesActivity when tapped.
 * onUpdate and the ENABLED broadcast set AliveMessages. updateWidget starts MessagesService only
 * while that flag holds. updateNumber redraws every placed instance with a given count. The click
 * goes out as the WIDGET_CLICK broadcast and is handled in onReceive, and DISABLED or removing the
 * last instance clears the flag.
 */
package ar.com.lorvabex.xbox.pro.widgets.friends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class messages extends AppWidgetProvider {

		// --------------------
		// URI de scheme
		// --------------------
		public final static String URI_SCHEME = "xbox_pro_widgets_messages";
		// --------------------
		// Broadcast del click en el widget
		// --------------------
		protected final static String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.messages.CLICK";

		// -------------------
		// Config
		// -------------------
		static String TAG = "XBOX Messages Widget 2";
		static int WIDGET_ID = -1;

		// -------------------
		// On Enable
		// -------------------
		@Override
		public void onEnabled(Context context) {
			LogInternal.log("Widget, onEnabled");
			super.onEnabled(context);
		}

		// -------------------
		// On Update
		// -------------------
		@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager,
				int[] appWidgetIds) {

			// UI Thread
			LogInternal.log(TAG + ", onUpdate");
			// Set before updateWidget so its AliveMessages check passes and MessagesService
			// starts.
			Utilities.setPreferenceBoolean("AliveMessages", true, false);
			updateWidget();

		}

		// -------------------
		// Update Widget
		// -------------------
		public static void updateWidget() {
			LogInternal.log("Message, Widget, UpdateWidget");
			ExceptionHandler.register(XBOXApplication.INSTANCE
					.getApplicationContext());

			// Reset on every update request, before the alive check decides whether the service
			// starts.
			Utilities.setPreferenceBoolean("RefreshMessages",
					false);
			// False after a disable or the last delete, so updates start nothing until onUpdate or
			// ENABLED sets the flag again.
			if (Utilities.getPreferenceBoolean("AliveMessages",
					false)) {
				{

					Intent messagesService = new Intent(XBOXApplication.INSTANCE
							.getApplicationContext(), MessagesService.class);
					XBOXApplication.INSTANCE.getApplicationContext()
							.startService(messagesService);
				}
			}
		}

		// -------------------------
		// Actualizar Pantalla del widget
		// -------------------------
		// ---------------------------
		// Primero con la cuenta
		// a mostrar
		// ---------------------------
		public static void updateNumber(int iCount) {

			LogInternal.log("Actualizar messages");

			// ---------------
			// Recuperar los view
			// ---------------
			RemoteViews updateViews = new RemoteViews(XBOXApplication.INSTANCE
					.getApplicationContext().getPackageName(),
					R.layout.main_widget_messages);

			// ---------------
			// Config
			// ---------------
			AppWidgetManager manager = AppWidgetManager
					.getInstance(XBOXApplication.INSTANCE
							.getApplicationContext());
			// Targets the provider class, so updateAppWidget pushes the same views to every placed
			// instance.
			ComponentName thisWidget = new ComponentName(
					XBOXApplication.INSTANCE.getApplicationContext(),
					messages.class);

			// Unlike the combined widget, zero hides the badge: 0 leaves it invisible, while 5
			// shows "5".
			if (iCount > 0) {
				updateViews.setViewVisibility(R.id.txtCount, View.VISIBLE);
				updateViews.setTextViewText(R.id.txtCount, "" + iCount);
			} else {
				updateViews.setViewVisibility(R.id.txtCount, View.INVISIBLE);
			}

			// ---------------
			// Asignar click
			// ---------------
			Intent clickintent = new Intent(
					messages.WIDGET_CLICK);

			// Request code 0 with FLAG_UPDATE_CURRENT means each redraw reuses the same
			// PendingIntent for this action.
			PendingIntent pendingIntentClick = PendingIntent.getBroadcast(
					XBOXApplication.INSTANCE.getApplicationContext(), 0,
					clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.mainLayout,
					pendingIntentClick);
			// ---------------
			// y actualizar el mensaje
			// ---------------
			try {
				// A failed push is printed and dropped, leaving the previous screen in place.
				manager.updateAppWidget(thisWidget, updateViews);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// -------------------
		// On Receive
		// -------------------
		@Override
		public void onReceive(Context context, Intent intent) {
			// UI Thread
			LogInternal.log(TAG + ", Widget, onReceive:" + intent.getAction());
			String action = intent.getAction();
			if (intent.getScheme() != null)
				LogInternal.log(TAG + ", Widget, Scheme:" + intent.getScheme());
			else
				LogInternal.log(TAG + ", Widget, Scheme null");

			// ENABLED matches none of the branches below, so super.onReceive still dispatches it
			// to onEnabled after these flags are set.
			if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
				Utilities.setPreferenceBoolean("AliveMessages", true);
				Utilities.setPreferenceBoolean("doNotUpdateMessages", false);
			}

			// Hay algun click en el widget?
			if (action.equals(WIDGET_CLICK)) {
				LogInternal.log(TAG + ", CLICK; El widget es el :" + WIDGET_ID);

				// NEW_TASK is needed to start an activity from a receiver context;
				// EXCLUDE_FROM_RECENTS keeps this launch out of the recent tasks list.
				Intent i = new Intent(context, MessagesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);

			}

			else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				LogInternal.log(TAG + ", DELETE; El widget es el :" + WIDGET_ID);
				// Handled here instead of through super, so onDeleted receives the fixed WIDGET_ID
				// rather than the ids carried by the broadcast.
				onDeleted(context, new int[] { WIDGET_ID });
			} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				LogInternal.log(TAG + ", UPDATE; El widget es el :" + WIDGET_ID);

				// Calls updateWidget directly, bypassing onUpdate, so AliveMessages must already
				// be true for the service to start.
				updateWidget();
			} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED
					.equals(action)) {
				LogInternal
						.log(TAG + ", DISABLE; El widget es el :" + WIDGET_ID);

				// Not passed to super, so onDisabled is never called; clearing AliveMessages stops
				// later updates from starting the service.
				Utilities.setPreferenceBoolean("AliveMessages", false);

			}

			else {
				super.onReceive(context, intent);
			}
		}

		// -------------------
		// On Deleted
		// -------------------
		@Override
		public void onDeleted(Context context, int[] appWidgetIds) {

			LogInternal.log(TAG + ", Stop Service and Alarm para " + WIDGET_ID);
			// AliveMessages is shared by every placed instance, so only the last one removed
			// clears it.
			if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, messages.class)).length == 0)
				Utilities.setPreferenceBoolean("AliveMessages", false);
			// Cleared on every delete, even when other instances remain placed.
			Utilities.setPreferenceBoolean("RefreshMessages", false);

			super.onDeleted(context, appWidgetIds);

		}

	}
