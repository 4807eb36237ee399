/*
 * Drives a home-screen friends list widget: updateWidget starts FriendsService only while the
 * "Alive" preference for WIDGET_ID is set, and updateScreen takes a ListFriends (or a status code
 * when it is null), fills numbered title, status-image and game rows in a RemoteViews, and hands
 * them to updateRemoteViews. updateRemoteViews sets the status message, the refresh time and the
 * click broadcast, then pushes the views to the AppWidgetManager. The static WIDGET_ID picks both
 * the layout and the provider component: friends2x2 when it equals that class's WIDGET_ID,
 * friends2x4 for any other value. onReceive opens FriendsActivity on a click and keeps the Alive
 * flag in step with enable, disable and delete broadcasts.
 */
package ar.com.lorvabex.xbox.pro.widgets.friends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Defines app widget behavior
 *
 ***/
public abstract class XBOXFriendsWidget extends AppWidgetProvider {
    static String URI_SCHEME = "xbox_pro_widgets_friends2x2";
    /**
     * Action of the broadcast attached to the widget's tap targets; onReceive matches it to open
     * FriendsActivity.
     */
    static String WIDGET_CLICK = "ar.com.lorvabex.xbox.pro.widgets.friends2x2.CLICK.CLICK";
    static String TAG = "XBOX Widget 22";

    /**
     * Appended to the preference keys "Alive", "Refresh" and "doNotUpdate", and compared with
     * friends2x2.WIDGET_ID to choose the layout and the component. It is static, so every use of
     * this class in the process shares one value.
     */
    static int WIDGET_ID = -922;
    /**
     * Row budget for updateScreen. A friend counts 1 row plus 0.6 when a game line is shown, and
     * is drawn only while the running total is below this value; with 14, fourteen friends without
     * game lines fill slots 0 to 13.
     */
    static int Items = 14;

    static int iIntentos = 0;

    @Override
    public void onEnabled(Context context) {
        LogInternal.log("Widget, onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogInternal.log(TAG + ", onUpdate");
        // Alive is set before updateWidget because updateWidget starts the service only while this
        // flag is true.
        Utilities.setPreferenceBoolean("Alive" + WIDGET_ID, true);
        this.updateWidget();
    }

    /**
     * Clears the Refresh flag on every call, whether or not the service is started. FriendsService
     * is started with the application context, so this works from any caller, not just a receiver.
     */
    public static void updateWidget() {
        LogInternal.log("Friend, Widget, UpdateWidget");
        ExceptionHandler.register(XBOXApplication.INSTANCE.getApplicationContext());
        Utilities.setPreferenceBoolean("Refresh" + WIDGET_ID, false);
        if (Utilities.getPreferenceBoolean("Alive" + WIDGET_ID, false)) {
            Intent friendsService = new Intent(XBOXApplication.INSTANCE.getApplicationContext(), FriendsService.class);
            XBOXApplication.INSTANCE.getApplicationContext().startService(friendsService);
        }
    }


    /**
     * Finishes a views object built by updateScreen and pushes it to every instance of the chosen
     * provider, since updateAppWidget with a ComponentName targets all of them. result only picks
     * the message text. bOK alone stamps the refresh time, and bOK with iLength above 0 also swaps
     * the progress bar for the content.
     */
    public static void updateRemoteViews(RemoteViews views, int result, boolean bOK, int iLength) {
        LogInternal.log("entro en UpdateRemoteView " + result + " : " + bOK + " : " + iLength);

        ComponentName thisWidget;

        // Uses the same test as getRemoteViews, so the layout built there and the provider updated
        // here always match.
        if (WIDGET_ID == friends2x2.WIDGET_ID)
            thisWidget = new ComponentName(XBOXApplication.INSTANCE.getApplicationContext(), friends2x2.class);
        else
            thisWidget = new ComponentName(XBOXApplication.INSTANCE.getApplicationContext(), friends2x4.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(XBOXApplication.INSTANCE.getApplicationContext());

        // Starts from the loading state on every call. A call with bOK false, or with bOK true and
        // iLength 0, leaves the progress bar showing and the content hidden.
        views.setViewVisibility(R.id.layoutContent, View.GONE);
        views.setViewVisibility(R.id.progress_bar, View.VISIBLE);

        switch (result) {
            case Constants.GETTING_FRIENDS:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_gettingFriends));
                break;
            case Constants.FRIENDS_OK:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_popFriends));
                break;
            case Constants.FRIENDS_UNAVAILABLE:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_errorFriends));
                break;
            case Constants.NO_NETWORK:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_NoNetworkError));
                break;
            case Constants.OFF_PEAK:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_offPeak));
                break;
            case Constants.LOGIN_IN:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_login));
                break;
            case Constants.LOGIN_ERROR:
                views.setTextViewText(R.id.txtMessage, Utilities.getString(R.string.res_loginFailed));
                break;
            case Constants.NO_ERROR: // success: no message
                views.setTextViewText(R.id.txtMessage, "");
                break;
            // Any other code shows the text from ErrorList.
            default:
                views.setTextViewText(R.id.txtMessage, ErrorList.GetStringError());
                break;
        }

        if (bOK) {
            if (iLength > 0) {
                views.setViewVisibility(R.id.progress_bar, View.GONE);
                views.setViewVisibility(R.id.layoutContent, View.VISIBLE);
            }

            Date d = new Date();
            String sTime = Utilities.getTime(d).substring(0, 5);

            // The "time24" preference chooses between "HH:mm" (for example 17:05) and "hh:mm a"
            // (for example 05:05 PM). The text is drawn in black.
            boolean b24 = Utilities.getPreferenceBoolean("time24", false);

            if (b24) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sTime = sdf.format(new Date());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sTime = sdf.format(new Date());
            }

            views.setTextColor(R.id.txtLstRefresh, Color.BLACK);
            views.setTextViewText(R.id.txtLstRefresh, sTime);
        }

        // One PendingIntent, request code 0 with FLAG_UPDATE_CURRENT, is shared by the outer
        // layout and the content. A tap on either one broadcasts WIDGET_CLICK.
        Intent clickintent = new Intent(WIDGET_CLICK);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(XBOXApplication.INSTANCE.getApplicationContext(), 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.mainLayout, pendingIntentClick);
        views.setOnClickPendingIntent(R.id.layoutContent, pendingIntentClick);


        // Exceptions from the push are printed and not rethrown, so callers never learn that an
        // update failed.
        try {
            manager.updateAppWidget(thisWidget, views);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds fresh views for the current WIDGET_ID. With a non-null list it fills the rows and
     * passes result 0 with bOK true and the list size. With null it passes iCode with bOK false,
     * so only the status message is set.
     */
    public static void updateScreen(ListFriends friends, int iCode) {

        LogInternal.error("Update Screen del widget: "+WIDGET_ID);

        RemoteViews views = XBOXFriendsWidget.getRemoteViews(XBOXApplication.INSTANCE.getApplicationContext());

        // dPos is the vertical space used so far, in row units, and index is the slot for the
        // current friend. Both advance once for every friend at the end of the loop, so index
        // always equals i.
        double dPos = 0;
        int index = 0;

        if (friends != null) {
            LogInternal.log("ItsOk");

            friends.Calculate();

            final String sPathImages = Utilities.getPathImages();

            ArrayList<Gamer> alFriends = friends.getFriends();

            for (int i = 0; i < alFriends.size(); i++) {

                Gamer oGamer = alFriends.get(i);
                LogInternal.error("Amigo: " + oGamer.getGamerTag());

                // Each slot is hidden before deciding whether to fill it, so a friend over budget
                // stays hidden. Only slots 0..Items are reset this way.
                if (i <= Items) {
                    views.setViewVisibility(getTextResource(i), View.GONE);
                    views.setViewVisibility(getImageResource(i), View.GONE);
                    views.setViewVisibility(getTextGameResource(index), View.GONE);
                }

                // A friend with a visible game line takes extra vertical space
                if (dPos < Items) {
                    // Worked budget: if every friend is online and playing, each one adds 1.6.
                    // Friend 8 starts at 12.8, which is below 14, and is drawn. Friend 9 starts at
                    // 14.4 and is left hidden, so nine rows show.
                    views.setTextViewText(getTextResource(index), oGamer.getGamerTag());
                    views.setViewVisibility(getTextResource(i), View.VISIBLE);
                    views.setViewVisibility(getImageResource(i), View.VISIBLE);

                    // The avatar URI is the images path, "/avatar_", Parser.NoSpaces of the gamer
                    // tag, and ".png".
                    String sImage = sPathImages + "/" + "avatar_" + Parser.NoSpaces(oGamer.getGamerTag()) + ".png";
                    LogInternal.log(sImage);
                    views.setImageViewUri(getImageResource(index), Uri.parse(sImage));

                    // Online friends are drawn opaque green. They get a game line only when
                    // getPlaying is non-null, non-empty and not the literal text "null".
                    if (oGamer.isOnline()) {
                        views.setTextColor(getTextResource(index), Color.argb(255, 0, 128, 0));

                        String sObject = oGamer.getPlaying();

                        String sText = "";

                        if (sObject != null && sObject.length() > 0 && !sObject.equalsIgnoreCase("null")) {

                            sText = sObject;

                            views.setTextViewText(getTextGameResource(index), sText);
                            views.setViewVisibility(getTextGameResource(index), View.VISIBLE);
                            dPos += 0.6;
                        }
                    }

                    // Friends who are neither online nor away are drawn in translucent dark red.
                    // Whenever a last-seen date exists they get a game line showing getPlaying,
                    // which adds 0.6 rows. Away friends get neither colour here.
                    if (!oGamer.isOnline() && !oGamer.isAway()) {
                        views.setTextColor(getTextResource(index), Color.argb(128, 171, 1, 5));

                        Date d = oGamer.getLastSeen();

                        if (d != null) {
                            views.setTextViewText(getTextGameResource(index), oGamer.getPlaying());
                            views.setViewVisibility(getTextGameResource(index), View.VISIBLE);
                            dPos += 0.6;
                        }
                    }
                }

                // These advance even for a friend past the budget. Once dPos reaches Items, no
                // later friend is drawn.
                index++;
                dPos += 1;
            }

            // Passing the list size as iLength means an empty list still stamps the refresh time
            // but keeps the content hidden.
            XBOXFriendsWidget.updateRemoteViews(views, 0, true, alFriends.size());
        } else {
            XBOXFriendsWidget.updateRemoteViews(views, iCode, false, 0);
        }

        LogInternal.log("---------------------Temina UpdateScreen ");
    }

    /**
     * Uses the 2x2 layout only when WIDGET_ID equals friends2x2's id, and the 2x4 layout for any
     * other value.
     */
    public static RemoteViews getRemoteViews(Context ct) {
        RemoteViews views;
        LogInternal.log("GetViews para " + WIDGET_ID);
        LogInternal.log("GetViews para " + ct);
        if (WIDGET_ID == friends2x2.WIDGET_ID)
            views = new RemoteViews(ct.getPackageName(), R.layout.main_widget_friends_2x2);
        else
            views = new RemoteViews(ct.getPackageName(), R.layout.main_widget_friends_2x4);
        return views;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogInternal.log(TAG + ", Widget, onReceive:" + intent.getAction());
        final String action = intent.getAction();

        if (intent.getScheme() != null)
            LogInternal.log(TAG + ", Widget, Scheme:" + intent.getScheme());
        else
            LogInternal.log(TAG + ", Widget, Scheme null");

        // ENABLED is handled by its own if, outside the else-if chain below. That action then also
        // reaches super.onReceive, which dispatches onEnabled.
        if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            Utilities.setPreferenceBoolean("Alive" + WIDGET_ID, true);
            Utilities.setPreferenceBoolean("doNotUpdate" + WIDGET_ID, false);
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
        // context, not from an activity.
        if (action.equals(WIDGET_CLICK)) {
            LogInternal.log(TAG + ", CLICK; El widget es el :" + WIDGET_ID);
            Intent friendsActivity = new Intent(context, FriendsActivity.class);
            friendsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(friendsActivity);


        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // DELETED is handled here instead of by super.onReceive. onDeleted receives a
            // one-element array holding WIDGET_ID, not the ids carried by the intent.
            LogInternal.log(TAG + ", DELETE; El widget es el :" + WIDGET_ID);
            int[] aiWidgetIds = {WIDGET_ID};
            this.onDeleted(context, aiWidgetIds);
        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // UPDATE bypasses super.onReceive, so onUpdate is not called and Alive is not set
            // here. The service starts only if Alive was already true.
            LogInternal.log(TAG + ", UPDATE; El widget es el :" + WIDGET_ID);
            updateWidget();
        } else if (android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            LogInternal.log(TAG + ", DISABLE; El widget es el :" + WIDGET_ID);
            // Clearing Alive stops later updateWidget calls from starting the service. This branch
            // does not reach super.onReceive, so onDisabled is not called.
            Utilities.setPreferenceBoolean("Alive" + WIDGET_ID, false);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogInternal.log(TAG + ", Stop Service and Alarm para " + WIDGET_ID);

        // Alive is shared by every placed instance, so only the last one removed clears it.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length == 0)
            Utilities.setPreferenceBoolean("Alive" + WIDGET_ID, false);
        // Refresh is cleared on every delete, however many instances remain.
        Utilities.setPreferenceBoolean("Refresh" + WIDGET_ID, false);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Maps slots 0 to 29 to the friend title TextView ids. Any other value falls back to the slot
     * 0 id.
     */
    static int getTextResource(int i) {
        int y = R.id.txtFriendTitle0;
        switch (i) {
            case 0:
                y = R.id.txtFriendTitle0;
                break;
            case 1:
                y = R.id.txtFriendTitle1;
                break;
            case 2:
                y = R.id.txtFriendTitle2;
                break;
            case 3:
                y = R.id.txtFriendTitle3;
                break;
            case 4:
                y = R.id.txtFriendTitle4;
                break;
            case 5:
                y = R.id.txtFriendTitle5;
                break;
            case 6:
                y = R.id.txtFriendTitle6;
                break;
            case 7:
                y = R.id.txtFriendTitle7;
                break;
            case 8:
                y = R.id.txtFriendTitle8;
                break;
            case 9:
                y = R.id.txtFriendTitle9;
                break;
            case 10:
                y = R.id.txtFriendTitle10;
                break;
            case 11:
                y = R.id.txtFriendTitle11;
                break;
            case 12:
                y = R.id.txtFriendTitle12;
                break;
            case 13:
                y = R.id.txtFriendTitle13;
                break;
            case 14:
                y = R.id.txtFriendTitle14;
                break;
            case 15:
                y = R.id.txtFriendTitle15;
                break;
            case 16:
                y = R.id.txtFriendTitle16;
                break;
            case 17:
                y = R.id.txtFriendTitle17;
                break;
            case 18:
                y = R.id.txtFriendTitle18;
                break;
            case 19:
                y = R.id.txtFriendTitle19;
                break;
            case 20:
                y = R.id.txtFriendTitle20;
                break;
            case 21:
                y = R.id.txtFriendTitle21;
                break;
            case 22:
                y = R.id.txtFriendTitle22;
                break;
            case 23:
                y = R.id.txtFriendTitle23;
                break;
            case 24:
                y = R.id.txtFriendTitle24;
                break;
            case 25:
                y = R.id.txtFriendTitle25;
                break;
            case 26:
                y = R.id.txtFriendTitle26;
                break;
            case 27:
                y = R.id.txtFriendTitle27;
                break;
            case 28:
                y = R.id.txtFriendTitle28;
                break;
            case 29:
                y = R.id.txtFriendTitle29;
                break;
        }
        return y;
    }

    /**
     * Same mapping for the game-line TextViews, with the same fallback to slot 0 outside 0 to 29.
     */
    static int getTextGameResource(int i) {
        int y = R.id.txtFriendGame0;
        switch (i) {
            case 0:
                y = R.id.txtFriendGame0;
                break;
            case 1:
                y = R.id.txtFriendGame1;
                break;
            case 2:
                y = R.id.txtFriendGame2;
                break;
            case 3:
                y = R.id.txtFriendGame3;
                break;
            case 4:
                y = R.id.txtFriendGame4;
                break;
            case 5:
                y = R.id.txtFriendGame5;
                break;
            case 6:
                y = R.id.txtFriendGame6;
                break;
            case 7:
                y = R.id.txtFriendGame7;
                break;
            case 8:
                y = R.id.txtFriendGame8;
                break;
            case 9:
                y = R.id.txtFriendGame9;
                break;
            case 10:
                y = R.id.txtFriendGame10;
                break;
            case 11:
                y = R.id.txtFriendGame11;
                break;
            case 12:
                y = R.id.txtFriendGame12;
                break;
            case 13:
                y = R.id.txtFriendGame13;
                break;
            case 14:
                y = R.id.txtFriendGame14;
                break;
            case 15:
                y = R.id.txtFriendGame15;
                break;
            case 16:
                y = R.id.txtFriendGame16;
                break;
            case 17:
                y = R.id.txtFriendGame17;
                break;
            case 18:
                y = R.id.txtFriendGame18;
                break;
            case 19:
                y = R.id.txtFriendGame19;
                break;
            case 20:
                y = R.id.txtFriendGame20;
                break;
            case 21:
                y = R.id.txtFriendGame21;
                break;
            case 22:
                y = R.id.txtFriendGame22;
                break;
            case 23:
                y = R.id.txtFriendGame23;
                break;
            case 24:
                y = R.id.txtFriendGame24;
                break;
            case 25:
                y = R.id.txtFriendGame25;
                break;
            case 26:
                y = R.id.txtFriendGame26;
                break;
            case 27:
                y = R.id.txtFriendGame27;
                break;
            case 28:
                y = R.id.txtFriendGame28;
                break;
            case 29:
                y = R.id.txtFriendGame29;
                break;

        }
        return y;
    }

    /**
     * Same mapping for the status/avatar ImageViews, with the same fallback to slot 0 outside 0 to
     * 29.
     */
    static int getImageResource(int i) {
        int y = R.id.imgStatusFriend0;

        switch (i) {
            case 0:
                y = R.id.imgStatusFriend0;
                break;
            case 1:
                y = R.id.imgStatusFriend1;
                break;
            case 2:
                y = R.id.imgStatusFriend2;
                break;
            case 3:
                y = R.id.imgStatusFriend3;
                break;
            case 4:
                y = R.id.imgStatusFriend4;
                break;
            case 5:
                y = R.id.imgStatusFriend5;
                break;
            case 6:
                y = R.id.imgStatusFriend6;
                break;
            case 7:
                y = R.id.imgStatusFriend7;
                break;
            case 8:
                y = R.id.imgStatusFriend8;
                break;
            case 9:
                y = R.id.imgStatusFriend9;
                break;
            case 10:
                y = R.id.imgStatusFriend10;
                break;
            case 11:
                y = R.id.imgStatusFriend11;
                break;
            case 12:
                y = R.id.imgStatusFriend12;
                break;
            case 13:
                y = R.id.imgStatusFriend13;
                break;
            case 14:
                y = R.id.imgStatusFriend14;
                break;
            case 15:
                y = R.id.imgStatusFriend15;
                break;
            case 16:
                y = R.id.imgStatusFriend16;
                break;
            case 17:
                y = R.id.imgStatusFriend17;
                break;
            case 18:
                y = R.id.imgStatusFriend18;
                break;
            case 19:
                y = R.id.imgStatusFriend19;
                break;
            case 20:
                y = R.id.imgStatusFriend20;
                break;
            case 21:
                y = R.id.imgStatusFriend21;
                break;
            case 22:
                y = R.id.imgStatusFriend22;
                break;
            case 23:
                y = R.id.imgStatusFriend23;
                break;
            case 24:
                y = R.id.imgStatusFriend24;
                break;
            case 25:
                y = R.id.imgStatusFriend25;
                break;
            case 26:
                y = R.id.imgStatusFriend26;
                break;
            case 27:
                y = R.id.imgStatusFriend27;
                break;
            case 28:
                y = R.id.imgStatusFriend28;
                break;
            case 29:
                y = R.id.imgStatusFriend29;
                break;
        }
        return y;
    }
}
