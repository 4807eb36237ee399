/*
 * Drives a count-only friends widget. updateWidget starts FriendsService while the "AliveFriends"
 * preference is set, and updateNumber shows a friend-count badge and a tap target. onReceive opens
 * FriendsActivity on a tap and keeps AliveFriends in step with enable, disable and delete
 * broadcasts. Unlike the list widget, its preference keys are fixed names rather than built from
 * WIDGET_ID.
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
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/**
 * Defines app widget behavior
 *
 ****/
public class friends extends AppWidgetProvider {

    public static final String URI_SCHEME = "xbox_pro_widgets_friends";
    /**
     * Action of the tap broadcast set in updateNumber and matched in onReceive.
     */
    protected static final String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.friends.CLICK";

    static String TAG = "XBOX Friends Widget 2";
    /**
     * In the shown code this is used only in log lines and as the id array passed to onDeleted.
     */
    static int WIDGET_ID = -2;

    @Override
    public void onEnabled(Context context) {
        LogInternal.log("Widget, onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogInternal.log(TAG + ", onUpdate");
        // AliveFriends is set before updateWidget because that method starts the service only
        // while the flag is true.
        Utilities.setPreferenceBoolean("AliveFriends", true, false);
        this.updateWidget();
    }

    public static void updateWidget() {
        LogInternal.log("Friend, Widget, UpdateWidget");
        ExceptionHandler.register(XBOXApplication.INSTANCE.getApplicationContext());
        Utilities.setPreferenceBoolean("RefreshFriends", false);
        if (Utilities.getPreferenceBoolean("AliveFriends", false)) {
            Intent friendsService = new Intent(XBOXApplication.INSTANCE.getApplicationContext(), FriendsService.class);
            XBOXApplication.INSTANCE.getApplicationContext().startService(friendsService);
        }
    }

    /**
     * Rebuilds the views from scratch and pushes them to every instance of this provider. For
     * example, 3 shows "3", while 0 or a negative count hides the badge with INVISIBLE, which
     * keeps its space in the layout.
     */
    public static void updateNumber(int iFriends) {
        LogInternal.log("Actualizar amigos");

        RemoteViews views = new RemoteViews(XBOXApplication.INSTANCE.getApplicationContext().getPackageName(), R.layout.main_widget_friends);
        AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());
        ComponentName thisWidget = new ComponentName(XBOXApplication.INSTANCE.getApplicationContext(), friends.class);


        if (iFriends > 0) {
            views.setViewVisibility(R.id.txtCount, View.VISIBLE);
            views.setTextViewText(R.id.txtCount, "" + iFriends);
        } else
            views.setViewVisibility(R.id.txtCount, View.INVISIBLE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for each push.
        Intent clickintent = new Intent(WIDGET_CLICK);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.mainLayout, pendingIntentClick);

        try {
            manager.updateAppWidget(thisWidget, views);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogInternal.log(TAG + ", Widget, onReceive:" + intent.getAction());
        final String action = intent.getAction();

        if (intent.getScheme() != null)
            LogInternal.log(TAG + ", Widget, Scheme:" + intent.getScheme());
        else
            LogInternal.log(TAG + ", Widget, Scheme null");

        // ENABLED sits outside the else-if chain, so it also reaches super.onReceive and
        // onEnabled.
        if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            Utilities.setPreferenceBoolean("AliveFriends", true);
            Utilities.setPreferenceBoolean("doNotUpdateFriends", false);
        }

        if (action.equals(WIDGET_CLICK)) {
            LogInternal.log(TAG + ", CLICK; El widget es el :" + WIDGET_ID);
            Intent friendsActivity = new Intent(context, FriendsActivity.class);
            friendsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(friendsActivity);


        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // DELETED calls onDeleted directly, with WIDGET_ID in place of the intent's ids.
            LogInternal.log(TAG + ", DELETE; El widget es el :" + WIDGET_ID);
            int[] aiWidgetIds = {WIDGET_ID};
            this.onDeleted(context, aiWidgetIds);
        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // UPDATE skips onUpdate, so AliveFriends is not set here and must already be true for
            // the service to start.
            LogInternal.log(TAG + ", UPDATE; El widget es el :" + WIDGET_ID);
            updateWidget();
        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            LogInternal.log(TAG + ", DISABLE; El widget es el :" + WIDGET_ID);
            Utilities.setPreferenceBoolean("AliveFriends", false);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogInternal.log("Friends, Stop Service and Alarm para " + WIDGET_ID);

        // AliveFriends is shared by every placed instance, so only the last one removed clears it.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, friends.class)).length == 0)
            Utilities.setPreferenceBoolean("AliveFriends", false);
        // RefreshFriends is cleared on every delete, however many instances remain.
        Utilities.setPreferenceBoolean("RefreshFriends", false);
        super.onDeleted(context, appWidgetIds);
    }
}
