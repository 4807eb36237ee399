/*
 * Runs a single widget that shows the friends count, the message count, the avatar and the time of
 * the last refresh. onUpdate and the ENABLED broadcast set the AliveFriendsMessages preference.
 * updateWidget starts the friends and messages services only while that flag is true.
 * updateWidgetScreen redraws every placed instance, using counts cached in preferences when a
 * caller passes -1. A click is sent out as the WIDGET_CLICK broadcast and comes back through
 * onReceive, which opens MainActivity; DISABLED and the last delete clear the flag.
 */
package ar.com.lorvabex.xbox.pro.widgets.friends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ar.com.lorvabex.xbox.pro.MainActivity;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class friendsAndMessages extends AppWidgetProvider {

	// --------------------
	// URI de scheme
	// --------------------
	public final static String URI_SCHEME = "xbox_pro_widgets_friendsMessages";
	// --------------------
	// Broadcast del click en el widget
	// --------------------
	protected final static String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.friendsMessages.CLICK";

	// -------------------
	// Config
	// -------------------
	static String TAG = "XBOX Friends Messages Widget 3";
	static int WIDGET_ID = -3;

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
		// The flag is set before calling updateWidget so that the check inside it passes and the
		// services start.
		Utilities.setPreferenceBoolean("AliveFriendsMessages", true, false);
		updateWidget();

	}

	// -------------------
	// Update Widget
	// -------------------
	public static void updateWidget() {
		LogInternal.log("Friend, Widget, UpdateWidget");
		ExceptionHandler.register(XBOXApplication.INSTANCE
				.getApplicationContext());

		// Cleared on every update request, whether or not the services are then started.
		Utilities.setPreferenceBoolean("doNotUpdateFriendsMessages",
				false);
		// False after a disable or the last delete, so updates start nothing until onUpdate or
		// ENABLED sets the flag again.
		if (Utilities.getPreferenceBoolean("AliveFriendsMessages",
				false)) {
			// Both services are started back to back; neither start waits for the other.
			Intent friendsService = new Intent(XBOXApplication.INSTANCE
					.getApplicationContext(), FriendsService.class);
			XBOXApplication.INSTANCE.getApplicationContext().startService(friendsService);
			Intent messagesService = new Intent(XBOXApplication.INSTANCE
					.getApplicationContext(), MessagesService.class);
			XBOXApplication.INSTANCE.getApplicationContext().startService(messagesService);
		}

	}

	// -------------------------
	// Actualizar contador de amigos
	// -------------------------
	public static void UpdateFriends(Context ct, int iFriends) {

	}

	// -------------------------
	// Actualizar contador de mensajes
	// -------------------------
	public static void UpdateMessages(Context ct, int iMessages) {

	}

	// -------------------------
	// Actualizar Pantalla del widget
	// -------------------------
	public static void updateWidgetScreen(int iFriends, int iMessages) {
		// -1 for either count means "unchanged". For example, (-1, 3) stores 3 messages and reads
		// the friends count from numberFriends, which defaults to 0 when never stored.
		LogInternal.log("Messages: " + iMessages + " Friends " + iFriends, Log.WARN);

		if (iMessages != -1) {
			// Any value other than -1 is cached, including other negatives, which the visibility
			// checks below then hide.
			Utilities.setPreferenceInt("numberMessages", iMessages, false);
		} else
			iMessages = Utilities.getPreferenceInt("numberMessages", 0);

		if (iFriends != -1) {
			Utilities.setPreferenceInt("numberFriends", iFriends, false);
		} else
			iFriends = Utilities.getPreferenceInt("numberFriends", 0);

		LogInternal.error("mensajes: " + iMessages);

		String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
		String sAvatar = getAvatar();

		// A non-null picture reference from the saved gamer is replaced by the local file
		// avatar_<tag>.png in the images path. That is the file GetAvatarInBackground writes.
		if (sAvatar != null) {
			sAvatar = Utilities.getPathImages() + "/avatar_"
					+ Parser.NoSpaces(sGamerTag) + ".png";
		}
		// A fresh RemoteViews is built on every call, so every view state the widget needs is set
		// again below.
		RemoteViews updateViews = new RemoteViews(XBOXApplication.INSTANCE
				.getApplicationContext().getPackageName(),
				R.layout.main_widget_friends_1x1);

		// ---------------
		// Config
		// ---------------
		AppWidgetManager manager = AppWidgetManager
				.getInstance(XBOXApplication.INSTANCE.getApplicationContext());
		// Targets the provider class rather than single ids, so updateAppWidget below redraws
		// every placed instance at once.
		ComponentName thisWidget = new ComponentName(
				XBOXApplication.INSTANCE.getApplicationContext(),
				friendsAndMessages.class);

		// ---------------
		// Configurar Avatar
		// ---------------
		if (sAvatar != null) {
			updateViews.setImageViewUri(R.id.imgAvatar, Uri.parse(sAvatar));
		} else
			updateViews.setImageViewResource(R.id.imgAvatar,
					R.drawable.widget_friends_bn);

		Date now = new Date();
		Utilities.getTime(now).substring(0, 5);

		String sTime;
		// Picks the clock format: "HH:mm" gives for example 14:05, and "hh:mm a" gives 02:05 PM.
		boolean time24 = Utilities.getPreferenceBoolean("time24", false);
		if (time24) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

			sTime = sdf.format(new Date());
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			sTime = sdf.format(new Date());
		}

		// ---------------
		// Colores
		// ---------------
		boolean darkSkin = Utilities.getPreferenceBoolean("darkBackground",
				true);
		// darkBackground defaults to true, so the refresh time is drawn in white unless the user
		// chose a light background.
		if (darkSkin)
			updateViews.setTextColor(R.id.txtLstRefresh, Color.WHITE);
		else
			updateViews.setTextColor(R.id.txtLstRefresh, Color.BLACK);

		updateViews.setTextViewText(R.id.txtLstRefresh, sTime);

		// ---------------
		// Mostrar contador si es necesario.
		// ---------------

		if (iFriends >= 0) {
			// Zero is still shown; only negative counts hide the badge.
			updateViews.setViewVisibility(R.id.txtCount, View.VISIBLE);
			updateViews.setTextViewText(R.id.txtCount, "" + iFriends);
		} else {
			updateViews.setViewVisibility(R.id.txtCount, View.INVISIBLE);
		}

		if (iMessages >= 0) {
			updateViews.setViewVisibility(R.id.txtCountMessages, View.VISIBLE);
			updateViews.setTextViewText(R.id.txtCountMessages, "" + iMessages);
		} else {
			updateViews.setViewVisibility(R.id.txtCountMessages,
					View.INVISIBLE);
		}

		// ---------------
		// Asignar click
		// ---------------
		Intent clickintent = new Intent(friendsAndMessages.WIDGET_CLICK);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action on
		// every redraw instead of creating a new one each time.
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(
				XBOXApplication.INSTANCE.getApplicationContext(), 0,
				clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.mainLayout,
				pendingIntentClick);

		// ---------------
		// y actualizar el mensaje
		// ---------------
		try {
			// Any failure is swallowed, so the widget keeps its previous screen.
			manager.updateAppWidget(thisWidget, updateViews);
		} catch (Exception ex) {
			// ignore
		}
	}

	// -------------------------
	// Obtener el avatar del gamer
	// -------------------------

	public static String getAvatar() {

		// Returns null when GamerTag is null or empty or no saved gamer loads; otherwise it
		// returns whatever getGamerPic holds, which may itself be null.
		String sAvatar = null;
		String sGamerTag = Utilities.getPreferenceString("GamerTag", null);

		if (sGamerTag != null && !"".equalsIgnoreCase(sGamerTag)) {

			Gamer gamer = Utilities.load(sGamerTag + "_gamer.json");
			if (gamer != null) {

				sAvatar = gamer.getGamerPic();

			}

		}

		return sAvatar;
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

		// ENABLED matches none of the branches below, so it also reaches super.onReceive, which
		// dispatches it to onEnabled.
		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			Utilities.setPreferenceBoolean("AliveFriendsMessages", true);
			Utilities.setPreferenceBoolean("doNotUpdateFriendsMessages", false);
		}

		// Hay algun click en el widget?
		if (action.equals(WIDGET_CLICK)) {
			LogInternal.log(TAG + ", CLICK; El widget es el :" + WIDGET_ID);

			Intent intentAlert = new Intent(context, MainActivity.class);
			intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentAlert);

		}

		else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			LogInternal.log(TAG + ", DELETE; El widget es el :" + WIDGET_ID);
			// The delete is handled here instead of through super, so onDeleted gets a one-element
			// array with the fixed WIDGET_ID rather than the ids carried by the broadcast.
			onDeleted(context, new int[] { WIDGET_ID });
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			LogInternal.log(TAG + ", UPDATE; El widget es el :" + WIDGET_ID);

			// Called directly, so onUpdate is skipped and AliveFriendsMessages is not set here.
			// Services start only if the flag was already true.
			updateWidget();
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			LogInternal.log(TAG + ", DISABLE; El widget es el :" + WIDGET_ID);

			// DISABLED is not passed to super, so onDisabled never runs; clearing the flag is the
			// whole effect.
			Utilities.setPreferenceBoolean("AliveFriendsMessages",
					false);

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

		LogInternal.log("Friends, Stop Service and Alarm para "
				+ WIDGET_ID);
		// With this flag cleared, updateWidget starts no services until an update or ENABLED sets
		// it again. It is shared by every placed instance, so only the last one removed clears it.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, friendsAndMessages.class)).length == 0)
			Utilities.setPreferenceBoolean("AliveFriendsMessages", false);
		// Cleared on every delete, even when other instances are still placed.
		Utilities.setPreferenceBoolean("RefreshFriendsMessages", false);

		super.onDeleted(context, appWidgetIds);

	}

	/**
	 * Runs off the UI thread and stores a 64x64 copy of the gamer's picture under the filename
	 * that updateWidgetScreen reads.
	 */
	static class GetAvatarInBackground extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			publishProgress();
			boolean useAvatarForWidget = Utilities.getPreferenceBoolean(
					"useAvatarForWidget", true);
			LogInternal.log("Avatar-->" + useAvatarForWidget);
			// useAvatarForWidget defaults to true; when false, no file is written and the widget
			// falls back to the drawable once the file is absent.
			if (useAvatarForWidget) {
				String sAvatar = getAvatar();
				if (sAvatar != null) {

					String sGamerTag = Utilities.getPreferenceString("GamerTag",
							null);

					// Built with the same NoSpaces(gamer tag) rule as the path read in
					// updateWidgetScreen; the two must stay in step or the widget points at a
					// missing file.
					String avatar = "avatar_" + Parser.NoSpaces(sGamerTag)
							+ ".png";

					Utilities.saveBitmap(sAvatar, avatar, 180 * 8,
							new PointF(64, 64));
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

	}
}
