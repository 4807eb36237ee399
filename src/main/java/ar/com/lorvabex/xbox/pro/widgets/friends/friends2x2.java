/*
 * Sets up the shared friends-widget base for the 2x2 size. Every entry point first copies this
 * class's constants into the base class's static fields, then hands off to the base
 * implementation. Those statics belong to the base and are shared by every subclass, so the copy
 * must come first on each call. Otherwise the base would run with whichever size wrote them last.
 */
package ar.com.lorvabex.xbox.pro.widgets.friends;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import ar.com.lorvabex.xbox.pro.model.ListFriends;

public class friends2x2 extends XBOXFriendsWidget {

	static final String URI_SCHEME = "xbox_pro_widgets_friends2x2";
	static final String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.friends2x2.CLICK";
	static String TAG = "XBOX Widget 22";
	static int WIDGET_ID = -922;
	static int Items = 14;

	/**
	 * Overwrites all five shared fields together, so a base call made right after sees this size's
	 * scheme, click action, id, tag and item count, with none left over from another size.
	 */
	public static void SetValues() {
		XBOXFriendsWidget.WIDGET_ID = WIDGET_ID;
		XBOXFriendsWidget.URI_SCHEME = URI_SCHEME;
		XBOXFriendsWidget.WIDGET_CLICK = WIDGET_CLICK;
		XBOXFriendsWidget.TAG = TAG;
		XBOXFriendsWidget.Items = Items;

	}

	// -------------------
	// On Update
	// -------------------
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// UI Thread
		SetValues();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	// -------------------
	// Update Widget
	// -------------------
	public static void updateWidget() {
		SetValues();
		// Static entry point with no widget instance, so it must set the shared values itself
		// before delegating.
		XBOXFriendsWidget.updateWidget();
	}

	// -------------------------
	// Update Screen
	// -------------------------
	public static void updateScreen(ListFriends list, int code) {
		SetValues();
		XBOXFriendsWidget.updateScreen(list, code);
	}

	// -------------------
	// On Receive
	// -------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		// UI Thread
		SetValues();
		super.onReceive(context, intent);
	}

	// -------------------
	// On Deleted
	// -------------------
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SetValues();
		super.onDeleted(context, appWidgetIds);
	}

}
