/*
 * Static helpers shared by the app: preference access, an image and object cache on external
 * storage, the billing flow for the pro upgrade, alert dialogs, and date and text formatting. All
 * of them share static state: ctx and prefs, set by initialize, plus the last dialog in ad and a
 * pending error id in iError. initialize must run before nearly any other call, or those calls hit
 * a null context or preferences. Images flow through saveBitmap, which checks the cached file's
 * age, downloads through HTTPGet when needed and decodes with decodeFile. The clear methods reset
 * the preference keys and delete the files that the save and load methods write.
 */
package ar.com.lorvabex.xbox.pro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.ExtensionFilter;
import ar.com.lorvabex.xbox.pro.logic.MyFileFilter;
import ar.com.lorvabex.xbox.pro.logic.billing.BillingService;
import ar.com.lorvabex.xbox.pro.logic.billing.Consts;
import ar.com.lorvabex.xbox.pro.logic.billing.PurchaseObserver;
import ar.com.lorvabex.xbox.pro.logic.billing.ResponseHandler;
import ar.com.lorvabex.xbox.pro.model.MyCookie;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.widgets.card;
import ar.com.lorvabex.xbox.pro.widgets.card4x4;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Context set only by initialize and used for resources, preferences, internal files and
     * starting activities; it stays null until initialize runs.
     */
    private static Context ctx = null;
    /**
     * Most recent dialog built by showDialog or showBuyPro. Each new dialog overwrites it, so
     * hideError and the default OK listeners dismiss whichever dialog was created last, not
     * necessarily the one whose button was pressed.
     */
    private static AlertDialog ad = null;
    /**
     * Default SharedPreferences loaded by initialize; every getPreference and setPreference method
     * dereferences it directly.
     */
    private static SharedPreferences prefs = null;
    /**
     * String resource id of a pending error, with 0 meaning none; showCurrentError resolves it
     * through ctx.getString and can reset it to 0.
     */
    public static int iError = 0;
    public static String Error = "";
    private final static boolean RELEASE = false;
    public static boolean installCheckPassed = true;
    public static String installedFrom = null;
    /**
     * Holds the reflected PackageManager method found by the static initializer, or null if the
     * lookup failed.
     */
    private static Method getInstallerPackageNameMethod;

    private Utilities() {
    }

    /**
     * Reads the countryCode string resource; getServerURL appends it to the site root.
     */
    public static String getCountryCode() {
        return ctx.getString(R.string.countryCode);
    }

    static {
        // The method is looked up by reflection, and every Throwable is swallowed, so class
        // loading cannot fail here; if the platform lacks the method, the field stays null.
        Method method = null;
        try {
            method = PackageManager.class.getMethod("getInstallerPackageName", String.class);
        } catch (Throwable ignored) {
        }
        getInstallerPackageNameMethod = method;
    }

    /**
     * Fixed site root followed directly by the country code resource, with no trailing slash
     * added.
     */
    public static String getServerURL() {
        return "https://live.xbox.com/" + getCountryCode();
    }

    /**
     * Must be the first call: it stores the context, loads the default preferences and starts a
     * background thread that makes sure the image directory exists.
     */
    public static void initialize(Context ct) {
        ctx = ct;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        checkDirectory();
    }

    /**
     * Looks up the widget ids of both widget providers and re-arms each one by calling that
     * provider's SetAlarm; if no widgets are placed, both arrays are empty and nothing runs.
     */
    public static void refreshWidgets() {
        ComponentName cardWidget = new ComponentName(ctx, card.class);
        ComponentName card4x4Widget = new ComponentName(ctx, card4x4.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(cardWidget);
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(card4x4Widget);
        for (int appWidgetId : appWidgetIds1) {
            card.SetAlarm(appWidgetId);
            LogInternal.error("card id: " + appWidgetId);
        }

        for (int appWidgetId : appWidgetIds2) {
            card4x4.SetAlarm(appWidgetId);
            LogInternal.error("card 4x4 id: " + appWidgetId);
        }
    }

    /**
     * Frees every allocated id of both widget providers through an AppWidgetHost; the local
     * ComponentName variables shadow the widget class names inside this method.
     */
    public static void cleanWidgets() {
        ComponentName card = new ComponentName(ctx, card.class);
        ComponentName card4x4 = new ComponentName(ctx, card4x4.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(card);
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(card4x4);

        // The host is created with host id 0 only so that deleteAppWidgetId can be called on it;
        // it is never started with startListening.
        AppWidgetHost host = new AppWidgetHost(ctx, 0);
        for (int appWidgetId : appWidgetIds1) {
            LogInternal.error("card id: " + appWidgetId);
            host.deleteAppWidgetId(appWidgetId);
        }

        for (int appWidgetId : appWidgetIds2) {
            LogInternal.error("card 4x4 id: " + appWidgetId);
            host.deleteAppWidgetId(appWidgetId);
        }

    }

    public static String getString(int resId) {
        return ctx.getString(resId);
    }

    public static Resources getResources() {
        return ctx.getResources();
    }

    /**
     * MD5 of the string's bytes in the platform default charset, written as lowercase hex: 16
     * digest bytes become 32 characters. If MD5 is unavailable, the exception is printed and the
     * input comes back unchanged.
     */
    public static String hash(String in) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Two hex characters per byte, so the builder is sized to twice the digest length.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking with 0xf0 before the shift keeps negative bytes from sign-extending:
                // byte 0xAB gives high nibble 10 ('a'), then low nibble 11 ('b').
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            in = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Verifica que exista el directorio de imágenes en el almacenamiento externo
     */
    public static void checkDirectory() {
        // Runs off the caller's thread; mkdir creates only the last path element, and any
        // exception is printed and ignored, so the directory may still be missing afterwards.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String sPath;
                    if (isExternalAvailable()) {
                        sPath = getPathImages();
                        File sddir = new File(sPath);
                        if (!sddir.exists()) {
                            sddir.mkdir();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        t.start();
    }

    /**
     * True whenever getPathImages resolves a path; on API 8 and later, that includes the
     * app-specific external files directory.
     */
    public static boolean isExternalAvailable() {
        return getPathImages() != null;
    }

    /**
     * On API 8 and later, uses the app-specific external files directory plus a trailing slash. If
     * that call throws, for example because getExternalFilesDir returned null, it falls back to a
     * hidden folder at the external storage root, but only when the storage state is
     * MEDIA_MOUNTED. Older APIs use only the fallback. Returns null when neither path is
     * available.
     */
    public static String getPathImages() {
        String s = null;
        String state = Environment.getExternalStorageState();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            try {
                s = ctx.getExternalFilesDir(null).getPath() + "/";
            } catch (Exception e) {
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    s = Environment.getExternalStorageDirectory().toString() + "/.XBOXLiveStatisticsPRO";
                }
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                s = Environment.getExternalStorageDirectory().toString() + "/.XBOXLiveStatisticsPRO";
            }
        }
        return s;
    }

    public static long getPreferenceLong(String key, long lDefault) {
        return prefs.getLong(key, lDefault);
    }

    /**
     * Always asynchronous: the commit runs on a new thread after this returns, so a read right
     * after the call can still return the old value, and any exception from creating the thread is
     * ignored.
     */
    public static void setPreferenceLong(final String key, final long lValue) {
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final Editor editor = prefs.edit();
                    editor.putLong(key, lValue);
                    editor.commit();
                }
            });
            t.start();
        } catch (Exception ex) {

        }

    }

    public static int getPreferenceInt(String key, int iDefault) {
        return prefs.getInt(key, iDefault);
    }

    /**
     * Defaults to the asynchronous write.
     */
    public static void setPreferenceInt(String key, int iValue) {
        setPreferenceInt(key, iValue, true);
    }

    /**
     * With async true, the commit happens on a throwaway thread. With async false, it commits on
     * the caller's thread, so a read that follows sees the new value.
     */
    public static void setPreferenceInt(final String key, final int iValue, boolean async) {
        if (async) {
            try {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        final Editor editor = prefs.edit();
                        editor.putInt(key, iValue);
                        editor.commit();
                    }
                });
                t.start();
            } catch (Exception ex) {

            }
        } else {
            final Editor editor = prefs.edit();
            editor.putInt(key, iValue);
            editor.commit();
        }
    }

    /**
     * Returns sDefault when the stored text is the literal word null in any case, or when reading
     * throws, for example because the key holds a value of another type.
     */
    public static String getPreferenceString(String key, String sDefault) {
        String sValue;
        try {
            sValue = prefs.getString(key, sDefault);
            if (sValue != null) {
                if (sValue.equalsIgnoreCase("null")) {
                    sValue = sDefault;
                }
            }
        } catch (Exception e) {
            sValue = sDefault;
        }
        return sValue;
    }

    public static void setPreferenceString(String key, String sValue) {
        setPreferenceString(key, sValue, true);
    }

    /**
     * Same threading rule as setPreferenceInt; a null sValue is handed to putString as is.
     */
    public static void setPreferenceString(final String key, final String sValue, boolean async) {
        if (async) {
            try {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        final Editor editor = prefs.edit();
                        editor.putString(key, sValue);
                        editor.commit();
                    }
                });
                t.start();
            } catch (Exception ex) {

            }
        } else {
            final Editor editor = prefs.edit();
            editor.putString(key, sValue);
            editor.commit();
        }
    }

    /**
     * Same threading rule as the other setters, except that the synchronous branch also swallows
     * any exception from the editor.
     */
    public static void setPreferenceBoolean(final String key, final boolean bValue, boolean async) {
        if (async) {
            try {

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        final Editor editor = prefs.edit();
                        editor.putBoolean(key, bValue);
                        editor.commit();
                    }
                });
                t.start();
            } catch (Exception ex) {

            }
        } else {
            try {
                final Editor editor = prefs.edit();
                editor.putBoolean(key, bValue);
                editor.commit();
            } catch (Exception ex) {
            }
        }
    }

    public static void setPreferenceBoolean(String key, boolean bValue) {
        setPreferenceBoolean(key, bValue, true);
    }

    public static boolean getPreferenceBoolean(String key, boolean bDefault) {
        return prefs.getBoolean(key, bDefault);
    }

    /**
     * Builds an alert in ad with the app name as title. generic chooses between the two buy-pro
     * messages. OK only dismisses, and the third button dismisses and then starts upgradeApp with
     * the same activity.
     */
    public static void showBuyPro(final Activity activity, boolean generic) {
        LogInternal.log("ShowBuyPro");

        ad = new AlertDialog.Builder(activity).create();
        ad.setTitle(ctx.getString(R.string.app_name));
        if (generic) {
            ad.setMessage(ctx.getString(R.string.res_buy_pro));
        } else {
            ad.setMessage(ctx.getString(R.string.res_buy_pro_not_lite));
        }
        ad.setButton("OK", new Dialog.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                ad.dismiss();
            }

        });

        ad.setButton3("UPGRADE", new Dialog.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                ad.dismiss();
                upgradeApp(activity);
            }

        });

        ad.show();

        try {
            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Begin an upgrade transaction for the pro item.
     */
    public static void upgradeApp(Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the UI thread.
        Handler mHandler = new Handler();
        // Each call creates a fresh observer and BillingService; the observer is registered with
        // ResponseHandler before any request, so purchase callbacks can reach it.
        XBOXPurchaseObserver mXBOXPurchaseObserver = new XBOXPurchaseObserver(activity, mHandler);

        BillingService mBillingService = new BillingService();
        mBillingService.setContext(ctx.getApplicationContext());

        ResponseHandler.register(mXBOXPurchaseObserver);

        // A failed support check shows the cannot-connect dialog, while a refused purchase request
        // shows the billing-not-supported dialog, so the user sees which step failed.
        if (!mBillingService.checkBillingSupported()) {
            createDialog(activity, R.string.cannot_connect_title,
                    R.string.cannot_connect_message).show();
        } else {
            if (!mBillingService.requestPurchase("ar.com.lorvabex.xbox.xbox_pro_upgrade", null)) {
                createDialog(activity, R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message).show();
            }
        }
    }

    /**
     * Buscar items que ya haya comprado
     */
    public static void checkTransaction(Activity activity) {
        // Same setup as upgradeApp, but it asks the billing service to restore past transactions;
        // restored purchases come back through onPurchaseStateChange and update the pro flag
        // there.
        Handler mHandler = new Handler();
        XBOXPurchaseObserver mXBOXPurchaseObserver = new XBOXPurchaseObserver(activity, mHandler);

        BillingService mBillingService = new BillingService();
        mBillingService.setContext(ctx.getApplicationContext());
        ResponseHandler.register(mXBOXPurchaseObserver);

        if (!mBillingService.checkBillingSupported()) {
            createDialog(activity, R.string.cannot_connect_title,
                    R.string.cannot_connect_message).show();
        } else {
            if (!mBillingService.restoreTransactions()) {
                createDialog(activity, R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message).show();
            }
        }
    }

    /**
     * Reacts to billing responses and updates the pro flag.
     */
    private static class XBOXPurchaseObserver extends PurchaseObserver {

        /**
         * The activity passed here is what getActivity returns for the toasts and dialogs shown
         * from the callbacks below.
         */
        public XBOXPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            LogInternal.log("supported: " + supported);
            if (!supported) {
                createDialog(getActivity(), R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message).show();
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            LogInternal.log("onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            // The pro flag is first written as false and becomes true only when the item id
            // matches the pro upgrade id, ignoring case, and the state is PURCHASED; any other
            // item or state, such as a cancel or refund, shows the not-pro toast.
            setPreferenceBoolean("isAppPro", false);
            if ("ar.com.lorvabex.xbox.xbox_pro_upgrade".equalsIgnoreCase(itemId) && purchaseState == Consts.PurchaseState.PURCHASED) {
                setPreferenceBoolean("isAppPro", true);
                Toast.makeText(getActivity(), getString(R.string.res_isPro), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.res_isNotPro), Toast.LENGTH_LONG).show();
            }
            if (developerPayload == null) {
                LogInternal.log("itemId: " + itemId + ":" + purchaseState.toString());
            } else {
                LogInternal.log("itemId: " + itemId + ":" + purchaseState + "\n\t" + developerPayload);
            }
            LogInternal.log("State:" + purchaseState);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                              Consts.ResponseCode responseCode) {
            // Only logs the outcome of sending the request; the pro flag changes only when a
            // purchase state change arrives.
            LogInternal.log(request.mProductId + ": " + responseCode);
            LogInternal.log("Response:" + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                LogInternal.log("purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                LogInternal.log("user canceled purchase");
            } else {
                LogInternal.log("purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                  Consts.ResponseCode responseCode) {
            // A failed restore shows the not-pro toast but leaves the stored pro flag as it was.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                LogInternal.log("completed RestoreTransactions request");
            } else {
                LogInternal.log("RestoreTransactions error: " + responseCode);
                Toast.makeText(getActivity(), getString(R.string.res_isNotPro), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Lower-cases the default locale's language and country into the placeholders; for example,
     * with locale en_US, "%lang%-%region%" becomes "en-us". Strings without either placeholder are
     * returned untouched.
     */
    private static String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Builds a non-cancelable warning dialog whose OK button just closes it and whose learn-more
     * button opens the localized help URL through an ACTION_VIEW intent started from ctx.
     */
    private static Dialog createDialog(Activity activity, int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(ctx.getString(R.string.help_url));
        LogInternal.log(helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        ctx.startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Copies in 1 KB chunks until read returns -1, and never closes either stream. An IOException
     * is logged and swallowed, so the caller cannot tell a partial copy from a complete one.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        byte[] buf = new byte[1024];
        try {
            int len;
            while ((len = in.read(buf, 0, 1024)) >= 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            LogInternal.log("ERROR: " + ex.getMessage());
        }
    }


    /**
     * Decodes in two passes: first bounds only, to read the dimensions, then a real decode with a
     * power-of-two inSampleSize. Returns null when the file is deleted, missing or unreadable.
     */
    public static Bitmap decodeFile(File f, PointF iSize, boolean erasebySize) {
        Bitmap b = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream myInput = new FileInputStream(f);
            BitmapFactory.decodeStream(myInput, null, o);
            // The first stream has been consumed by the bounds pass, so it is closed and the file
            // is reopened for the real decode.
            myInput.close();

            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;

            // Files exactly 1 pixel wide are always deleted, and when erasebySize is set, so is
            // any file narrower than the requested width; the method then returns null without
            // decoding.
            if (width_tmp == 1 || (o.outWidth < iSize.x && erasebySize)) {
                LogInternal.error("Borro el archivo " + f.getName() + " porque " + width_tmp + " es menor que " + iSize.x);
                f.delete();
            } else {
                while (true) {
                    // Halves while both halves still reach the target. For a 500x400 image and a
                    // 64x64 target: 250x200 (scale 2), then 125x100 (scale 4), then 62 < 64 stops,
                    // so the decode uses inSampleSize 4.
                    if (width_tmp / 2 < iSize.x || height_tmp / 2 < iSize.y) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = false;
                o2.inSampleSize = scale;
                FileInputStream myInput2 = new FileInputStream(f);
                b = BitmapFactory.decodeStream(myInput2, null, o2);
                myInput2.close();
            }

        } catch (FileNotFoundException e) {
            LogInternal.log("File [" + f.getPath() + "] not found.");
            LogInternal.error(e.getMessage());
        } catch (IOException e) {
            LogInternal.error(e.getMessage());
        }
        return b;
    }

    /**
     * Any existing file of that name in the image directory is deleted first, so a null bitmap
     * simply removes it. Otherwise the bitmap is written as PNG; the quality argument of 100 has
     * no effect on lossless PNG.
     */
    public static void saveBitmap(String sFileName, final Bitmap bmp) {
        File f = new File(getPathImages(), sFileName);
        if (f.exists()) {
            f.delete();
        }
        if (bmp != null) {
            try {
                LogInternal.log("Saving");
                FileOutputStream fos = new FileOutputStream(f);
                bmp.compress(CompressFormat.PNG, 100, fos);
                fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fire-and-forget wrapper: the caller gets no result and cannot tell when the file exists.
     */
    public static void saveBitmapAsync(final String sFileName, final Bitmap bmp) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                saveBitmap(sFileName, bmp);
            }
        });
        t.start();


    }

    /**
     * Cache-or-download: returns the bitmap from the cached file if it is fresh enough, otherwise
     * fetches address, stores the bytes as sFileName in the image directory and decodes them
     * toward iSize.
     */
    public static Bitmap saveBitmap(String address, String sFileName, int iMinutes, PointF iSize) {
        Bitmap b = null;
        File fFile = new File(getPathImages(), sFileName);
        LogInternal.log("File:" + fFile.getAbsolutePath());
        if (fFile.exists()) {
            // Decoding with erasebySize true can delete a cached file that is narrower than iSize;
            // b is then null, and the code below downloads it again.
            b = decodeFile(fFile, iSize, true);

            // Age in whole minutes, truncated. A file modified 90 minutes ago with iMinutes 60
            // gives 90 > 60, so it is deleted and fetched again; at exactly 60 minutes it is kept.
            long lTiempo = (Calendar.getInstance().getTimeInMillis() - fFile.lastModified()) / 1000 / 60;
            if (lTiempo > iMinutes) {
                LogInternal.error("Debo borrar este archivo: " + sFileName);
                fFile.delete();
                b = null;
            }

        }
        // The fresh download is decoded with erasebySize false, so a small new image is kept on
        // disk rather than deleted right after being fetched.
        if (b == null) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = HTTPGet.getStream(address);
                os = new FileOutputStream(fFile);
                Utilities.copyStream(is, os);

                b = decodeFile(fFile, iSize, false);

            } catch (Exception e) {
                e.printStackTrace();
                LogInternal.error(e.getMessage());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogInternal.error(e.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogInternal.error(e.getMessage());
                    }
                }
            }
        }
        return b;
    }

    /**
     * Downloads and caches on a new thread, then recycles the decoded bitmap, since only the file
     * on disk is wanted.
     */
    public void saveBitmapAsync(final String address, final String sFileName, final int iMinutes, final PointF iSize) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bitmap b = saveBitmap(address, sFileName, iMinutes, iSize);
                if (b != null) {
                    b.recycle();
                }
            }
        });
        t.start();


    }

    /**
     * Cookies go to a private internal file, not external storage. The old file is always deleted
     * first, so passing null clears the stored cookies.
     */
    public static void saveCookies(ArrayList<MyCookie> cookies) {
        String sFileName = "cookies.txt";
        ctx.deleteFile(sFileName);
        if (cookies == null) {
            LogInternal.error("BORRE COOKIES<---------------------------------");

        } else {
            try {
                LogInternal.error("GRABO COOKIES<---------------------------------");
                FileOutputStream fos = ctx.openFileOutput(sFileName, Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                // Java serialization of the list; every element must be Serializable, or the
                // exception is logged and the file may be left partly written.
                out.writeObject(cookies);
                out.close();
                fos.close();
            } catch (Exception ex) {
                LogInternal.log("DIO ERROR: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Any failure, including a missing file or a class mismatch, is logged and yields null rather
     * than an empty list.
     */
    public static ArrayList<MyCookie> loadCookies() {
        String sFileName = "cookies.txt";
        ArrayList<MyCookie> cookies;
        try {
            FileInputStream fis = ctx.openFileInput(sFileName);
            ObjectInputStream in = new ObjectInputStream(fis);
            cookies = (ArrayList<MyCookie>) in.readObject();
            in.close();
            fis.close();
        } catch (Exception ex) {
            LogInternal.log("DIO ERROR: " + ex.getLocalizedMessage());
            cookies = null;
        }
        return cookies;

    }

    /**
     * Names are upper-cased, so "wall_items.json" is stored as WALL_ITEMS.JSON; load applies the
     * same rule. A null data value only deletes the existing file. The write is synchronous on the
     * caller's thread.
     */
    public static <T> void save(T data, String sFileName) {
        String file = sFileName.toUpperCase();

        LogInternal.log("save: " + file);
        File f = new File(getPathImages(), file);
        if (f.exists()) {
            f.delete();
        }
        if (data != null) {
            try {
                FileOutputStream fos = new FileOutputStream(f);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(data);
                out.close();
                fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LogInternal.log("end save: " + file);
        }
    }

    /**
     * Missing or unreadable files give null. The unchecked cast to T is erased, so a type mismatch
     * only fails later as a ClassCastException where the caller uses the result.
     */
    public static <T> T load(String sFileName) {
        T data = null;
        String s = sFileName.toUpperCase();
        LogInternal.log("load: " + s);
        File f = new File(getPathImages(), s);
        if (!f.exists()) {
            data = null;
        } else {
            try {
                FileInputStream fis = new FileInputStream(f);
                ObjectInputStream in = new ObjectInputStream(fis);
                data = (T) in.readObject();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }
        return data;
    }


    /**
     * Same upper-cased file naming as save, but the delete and the write run on a new thread, so
     * the file may not exist yet when this returns.
     */
    public void saveData1(final String data, String sFileName) {
        final String file = sFileName.toUpperCase();
        Thread t = new Thread(new Runnable() {
            public void run() {
                File f = new File(getPathImages(), file);
                LogInternal.log("SaveCollection: " + f.getName());
                // Si existe el archivo lo borro
                if (f.exists()) {
                    f.delete();
                }
                if (data != null) {
                    try {
                        LogInternal.log("Saving");
                        FileOutputStream fos = new FileOutputStream(f);
                        ObjectOutputStream out = new ObjectOutputStream(fos);
                        out.writeObject(data);
                        out.close();
                        fos.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Reads back an object written by saveData1 or save and returns its toString, or null if the
     * file is missing or unreadable.
     */
    public static String loadData1(String sFileName) {
        String data;
        String s = sFileName.toUpperCase();
        File f = new File(getPathImages(), s);
        LogInternal.log("LoadCollection: " + f.getName());
        if (!f.exists()) {
            data = null;
        } else {
            try {
                FileInputStream fis = new FileInputStream(f);
                ObjectInputStream in = new ObjectInputStream(fis);
                data = in.readObject().toString();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }
        return data;
    }

    /**
     * A new Gson instance is made on each call; the Type overload below lets callers pass generic
     * types that a Class object cannot express.
     */
    public static <T> String toJson(T data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        Gson gson = new Gson();
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }


    /**
     * Dismisses only the most recent dialog held in ad; any exception, such as one from a window
     * that is already gone, is ignored.
     */
    public static void hideError() {
        try {
            if (ad != null)
                ad.dismiss();
        } catch (Exception ex) {
        }
    }


    public static void showDialog(final Activity activity, String title, String message) {
        showDialog(activity, title, message, null);
    }


    /**
     * A supplied listener replaces the default OK action, which dismisses the dialog held in ad;
     * failures from show are printed instead of thrown.
     */
    public static void showDialog(final Activity activity, String title, String message, OnClickListener listener) {
        ad = new AlertDialog.Builder(activity).create();
        ad.setTitle(title);
        ad.setMessage(message);
        if (listener != null) {
            ad.setButton("OK", listener);
        } else {
            ad.setButton("OK", new Dialog.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ad.dismiss();
                }
            });
        }
        try {
            ad.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * iError is treated as a string resource id. With bClear false, the same error shows again on
     * the next call.
     */
    public static void showCurrentError(Activity activity, boolean bClear) {
        if (iError != 0) {
            showDialog(activity, ctx.getString(R.string.res_errorMessage), ctx.getString(iError));
            if (bClear)
                iError = 0;
        }
    }

    /**
     * The parameter shadows the static iError, so the pending error is neither read nor cleared
     * here.
     */
    public static void showErrorResource(Activity activity, int iError) {
        showDialog(activity, ctx.getString(R.string.res_errorMessage), ctx.getString(iError));
    }

    /**
     * Resets the three paging markers to -1 and, through save(null, ...), deletes the three cached
     * wall files. The preference writes are asynchronous.
     */
    public static void clearWall() {
        Utilities.setPreferenceInt("minWallId_", -1);
        Utilities.setPreferenceInt("minWallId_Private", -1);
        Utilities.setPreferenceInt("minFeedbackId", -1);
        Utilities.save(null, "wall_items.json");
        Utilities.save(null, "wall_private_items.json");
        Utilities.save(null, "wall_send_items.json");
    }

    /**
     * With deleteUser true, the stored user data and gamer tag are also written as null. The login
     * URL, the four DataManager tokens and HTTPGet's cookies are always cleared.
     */
    public static void clearCredentials(boolean deleteUser) {
        LogInternal.log("Vengo por clear Credentials");
        if (deleteUser) {
            Utilities.setPreferenceString("processShellData", null);
            Utilities.setPreferenceString("GamerTag", null);
        }
        Utilities.setPreferenceString("url_login", null);
        DataManager.TOKEN_MESSAGES = null;
        DataManager.TOKEN_PROFILE = null;
        DataManager.TOKEN_FRIENDS = null;
        DataManager.TOKEN_GAMES = null;

        HTTPGet.clearCookies();
    }

    /**
     * Full reset: clears credentials including the user, clears the wall, resets the game
     * timestamps, then deletes the cached files.
     */
    public static void clearCache() {
        clearCredentials(true);
        clearWall();
        Utilities.setPreferenceInt("minFeedbackId", -1);
        Utilities.setPreferenceString("lastGamesPlayed", null);
        Utilities.setPreferenceLong("lastTimeGames", 0);
        Utilities.setPreferenceLong("lastPlayedGameTime", 0);


        // Blog slots 0 through 9 each get the fixed default date text and a timestamp of -1.
        for (int i = 0; i < 10; i++) {
            Utilities.setPreferenceString("minBlogItemsDate_" + i, "2011-01-01 00:00");
            Utilities.setPreferenceLong("lastTimeBlog_" + i, -1);
        }

        File f = new File(getPathImages());
        // listFiles returns null when the path is not a readable directory; in that case nothing
        // is deleted, and the .txt pass below is skipped too.
        File[] li = f.listFiles(new ExtensionFilter(new String[]{".json"}));
        if (li != null) {
            for (int i = 0; i < li.length; i++) {
                LogInternal.log(li[i].getName());
                li[i].delete();
            }
            f = new File(getPathImages());
            li = f.listFiles(new ExtensionFilter(new String[]{".txt"}));
            if (li != null) {
                for (int i = 0; i < li.length; i++) {
                    LogInternal.log(li[i].getName());
                    li[i].delete();
                }
            }
        }
    }

    /**
     * Deletes every file in the image directory that a MyFileFilter built from the single Filter
     * value accepts.
     */
    public static void clearFiles(String Filter) {
        LogInternal.log("CLEAR FILES " + Filter);
        File f = new File(getPathImages());
        File[] li = f.listFiles(new MyFileFilter(new String[]{Filter}));
        if (li != null) {
            for (int i = 0; i < li.length; i++) {
                LogInternal.log(li[i].getName());
                li[i].delete();
            }
        }
    }

    public static void clearImages() {
        LogInternal.log("CLEAR IMAGES");
        File f = new File(getPathImages());
        // The .jpg pass runs only if the .png listing succeeded, that is, only when the directory
        // could be listed.
        File[] li = f.listFiles(new ExtensionFilter(new String[]{".png"}));
        if (li != null) {
            for (int i = 0; i < li.length; i++) {
                LogInternal.log(li[i].getName());
                li[i].delete();
            }
            li = f.listFiles(new ExtensionFilter(new String[]{".jpg"}));
            if (li != null) {
                for (int i = 0; i < li.length; i++) {
                    li[i].delete();
                    LogInternal.log(li[i].getName());
                }
            }
        }
    }

    /**
     * Comma-separated package name, version name, board, brand, model and OS release, with spaces
     * turned into %20; if the package lookup fails, the result is empty.
     */
    public static String getPhoneInfo() {
        String info = "";
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            info += pi.packageName;
            info += "," + pi.versionName;
            info += "," + android.os.Build.BOARD;
            info += "," + android.os.Build.BRAND;
            info += "," + android.os.Build.MODEL;
            info += "," + android.os.Build.VERSION.RELEASE;
        } catch (NameNotFoundException e) {
        }
        return info.replace(" ", "%20");
    }

    /**
     * Package name immediately followed by the version name with all spaces removed; for example,
     * version "2.1 beta" gives the package name followed by "2.1beta". Empty if the lookup fails.
     */
    public static String getPackageVersion() {
        String info = "";
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            info += pi.packageName + pi.versionName;
        } catch (NameNotFoundException e) {
        }
        return info.replace(" ", "");
    }

    /**
     * Order matters: forms with a nose and the "O:" angel forms are replaced before the shorter
     * ones they contain. Without that, "O:-)" would become a letter O plus the happy image, and
     * ":-)" would never match after ":)" had been replaced.
     */
    public static String getEmoticons(String s) {
        s = s.replace("O:-)", "<img src=\"http://angel\">");
        s = s.replace(";-)", "<img src=\"http://winking\">");
        s = s.replace("=-O", "<img src=\"http://surprised\">");
        s = s.replace(":-O", "<img src=\"http://yelling\">");
        s = s.replace(":-(", "<img src=\"http://sad\">");
        s = s.replace(":-P", "<img src=\"http://tongue\">");
        s = s.replace(":-*", "<img src=\"http://kissing\">");
        s = s.replace("B-)", "<img src=\"http://cool\">");
        s = s.replace(":-$", "<img src=\"http://money\">");
        s = s.replace(":-\\", "<img src=\"http://undecided\">");
        s = s.replace(":-D", "<img src=\"http://laughing\">");
        s = s.replace(":-!", "<img src=\"http://foot\">");
        s = s.replace(":-)", "<img src=\"http://happy\">");
        s = s.replace(":'(", "<img src=\"http://crying\">");
        s = s.replace(":-X", "<img src=\"http://sealed\">");
        s = s.replace("O:)", "<img src=\"http://angel\">");
        s = s.replace(";)", "<img src=\"http://winking\">");
        s = s.replace("=O", "<img src=\"http://surprised\">");
        s = s.replace(":O", "<img src=\"http://yelling\">");
        s = s.replace(":(", "<img src=\"http://sad\">");
        s = s.replace(":P", "<img src=\"http://tongue\">");
        s = s.replace(":*", "<img src=\"http://kissing\">");
        s = s.replace("B)", "<img src=\"http://cool\">");
        s = s.replace(":$", "<img src=\"http://money\">");
        s = s.replace(":\\", "<img src=\"http://undecided\">");
        s = s.replace(":D", "<img src=\"http://laughing\">");
        s = s.replace(":!", "<img src=\"http://foot\">");
        s = s.replace(":)", "<img src=\"http://happy\">");
        s = s.replace(":X", "<img src=\"http://sealed\">");

        return s;
    }

    /**
     * Parses the "/Date(millis±hhmm)/" form. Removing a minus right after "(" means the "-" or "+"
     * search below finds only the zone sign. An empty string returns null.
     */
    public static Date getJSONDate(String JSONDate, boolean GMT) {
        Date sDate;
        String sOriginal = JSONDate.replace("(-", "(");
        String s = "";
        if (sOriginal != null && !sOriginal.equalsIgnoreCase("")) {
            int ix = sOriginal.indexOf("-");
            if (ix == -1) {
                ix = sOriginal.indexOf("+");
            }
            if (ix != -1) {
                // The text is cut at the zone sign and re-closed, so "/Date(1300000000000+0300)/"
                // becomes "/Date(1300000000000)/", and the regex then keeps only group 2, the
                // digits.
                s = sOriginal.substring(0, ix) + ")/";
            } else {
                s = sOriginal;
            }

            String JSONDateToMilliseconds = "\\/(Date\\((.*?)(\\+.*)?\\))\\/";
            Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
            String result = pattern.matcher(s).replaceAll("$2");
            Calendar c = Calendar.getInstance();
            long lTime;
            if (GMT) {
                // Reads the sign and four digits, so "+0300" gives 300 / 100 = 3 and adds
                // 10,800,000 ms. Only whole hours are applied ("+0530" gives 5), and with no sign,
                // the offset is 0.
                String val = ix == -1 ? "0" : sOriginal.substring(ix, ix + 5);
                int Zone = Integer.parseInt(val) / 100;
                lTime = new Long(result).longValue() + (Zone * 60 * 60 * 1000);
                c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.setTimeInMillis(lTime);
            } else {
                // Without GMT, any offset is ignored and the milliseconds are used as the epoch
                // time in the default time zone.
                lTime = new Long(result).longValue();
                c = Calendar.getInstance();
                c.setTimeInMillis(lTime);
            }

            sDate = c.getTime();
        } else {
            sDate = null;
        }
        return sDate;
    }

    /**
     * Returns d2 minus d1 in whole minutes, truncated toward zero, so the result is negative when
     * d1 is later. A null d1 returns Integer.MAX_VALUE, which exceeds any realistic minute
     * threshold.
     */
    public static long diffMinutes(Date d1, Date d2) {
        if (d1 == null) {
            return Integer.MAX_VALUE;
        } else {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            c1.setTime(d1);
            c2.setTime(d2);

            long milliseconds1 = c1.getTimeInMillis();
            long milliseconds2 = c2.getTimeInMillis();

            return (milliseconds2 - milliseconds1) / 60000;
        }

    }

    /**
     * Same rule as diffMinutes but in milliseconds; a null d1 also returns Integer.MAX_VALUE.
     */
    public static long diffMilliseconds(Date d1, Date d2) {
        if (d1 == null) {
            return Integer.MAX_VALUE;
        } else {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            c1.setTime(d1);
            c2.setTime(d2);

            long milliseconds1 = c1.getTimeInMillis();
            long milliseconds2 = c2.getTimeInMillis();

            return milliseconds2 - milliseconds1;
        }
    }

    /**
     * Uses the Date's default-time-zone hour and minute getters, zero-padded through right: hour 9
     * gives right("09", 2) = "09", and hour 15 gives right("015", 2) = "15".
     */
    public static String getTime(Date d) {
        String s;
        String sHours = Utilities.right("0" + d.getHours(), 2);
        String sMinutes = Utilities.right("0" + d.getMinutes(), 2);

        s = sHours + ":" + sMinutes;
        return s;
    }

    public static String getDate(int Type, Date d) {
        return getDate(Type, d, false, false);
    }

    /**
     * Type chooses the field order. Calendar months are zero-based, hence the +1: month index 0
     * and day 7 give "01/07/" plus the year in MMDDYYYY. An unknown Type leaves the date part
     * empty, so with Time set, the result starts with a space.
     */
    public static String getDate(int Type, Date date, boolean Time, boolean b24) {
        String sDate = "";
        String sTime = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        switch (Type) {
            case Constants.MMDDYYYY:
                // MM/dd/yyyy
                sDate = Utilities.right("0" + (cal.get(Calendar.MONTH) + 1), 2) + "/" + Utilities.right("0" + cal.get(Calendar.DAY_OF_MONTH), 2) + "/" + cal.get(Calendar.YEAR);
                break;
            case Constants.DDMMYYYY:
                // dd/MM/yyyy
                sDate = Utilities.right("0" + cal.get(Calendar.DAY_OF_MONTH), 2) + "/" + Utilities.right("0" + (cal.get(Calendar.MONTH) + 1), 2) + "/" + cal.get(Calendar.YEAR);
                break;
            case Constants.YYYYMMDD:
                // yyyy/MM/dd
                sDate = cal.get(Calendar.YEAR) + "/" + Utilities.right("0" + (cal.get(Calendar.MONTH) + 1), 2) + "/" + Utilities.right("0" + cal.get(Calendar.DAY_OF_MONTH), 2);
                break;
        }

        if (Time) {
            if (b24) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sTime = sdf.format(cal.getTime());
            } else {
                // The 12-hour form adds the default locale's AM/PM marker.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sTime = sdf.format(cal.getTime());
            }
            sDate = sDate + " " + sTime;
        }

        return sDate;
    }

    /**
     * Goes back exactly 720 hours from now, not to the same day of the previous calendar month.
     */
    public static Date getLastMonth() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -(24 * 30));

        return c.getTime();
    }

    public static Bitmap getFriendAvatar(String sFileName) {
        Bitmap b;

        String s;
        // Keeps only the text after the last slash, so a full URL or path maps to the bare file
        // name that the image cache uses.
        if (sFileName.indexOf("/") != -1) {
            s = sFileName.substring(sFileName.lastIndexOf("/") + 1);
        } else {
            s = sFileName;
        }

        String sPath = Utilities.getPathImages();
        File fFile = new File(sPath + "/" + s);
        // Decodes toward 64x64 with erasebySize false, so small avatars are never deleted here; a
        // missing file gives null.
        b = Utilities.decodeFile(fFile, new PointF(64, 64), false);
        return b;
    }

    /**
     * Last n characters: n <= 0 gives "", and n longer than the string returns it whole. For
     * example, right("015", 2) is "15", which is how the callers zero-pad.
     */
    public static String right(String str, int n) {
        String s;
        if (n <= 0) {
            s = "";
        } else if (n > str.length()) {
            s = str;
        } else {
            int iLen = str.length();
            s = str.substring(iLen - n, iLen);
        }
        return s;
    }


    /**
     * A null seed gives "0". Otherwise characters 6 to 8 of the seed are a divisor; the other
     * digits are divided by it and re-padded to 14 digits. Non-numeric or short seeds throw, and a
     * divisor of 000 throws ArithmeticException, with no catch.
     */
    public static String generateCode(String sSeed) {
        String s;

        if (sSeed == null) {
            s = "0";
        } else {
            sSeed = sSeed.trim();
            String sMilliSeconds = sSeed.substring(6, 9);
            long lValue = Long.parseLong(sSeed.substring(0, 6) + sSeed.substring(9)) / Integer.parseInt(sMilliSeconds);
            sSeed = right("00000000000000" + String.valueOf(lValue), 14);

            Calendar c1 = Calendar.getInstance();

            // The 14 digits are read in the layout giveSeed writes: seconds at 0-1, day at 2-3,
            // hour at 4-5, year at 6-9, minute at 10-11, month at 12-13.
            int year = Integer.parseInt(sSeed.substring(6, 10));
            int month = Integer.parseInt(sSeed.substring(12)) - 1;
            int day = Integer.parseInt(sSeed.substring(2, 4));
            int hourOfDay = Integer.parseInt(sSeed.substring(4, 6));
            int minute = Integer.parseInt(sSeed.substring(10, 12));
            int second = Integer.parseInt(sSeed.substring(0, 2));
            c1.set(year, month, day, hourOfDay, minute, second);

            // The gap in milliseconds from the decoded time to now, plus the divisor value, shifts
            // the calendar forward; the int cast limits how large a gap can be applied.
            long dDiferencia = diffMilliseconds(c1.getTime(), new Date()) + Integer.parseInt(sMilliSeconds);
            c1.add(Calendar.MILLISECOND, (int) dDiferencia);

            String s1 = dDiferencia > 0 ? "1" : "0";
            String s2 = giveSeed(c1.getTime());

            // Result: giveSeed of the shifted time, then "1" if the gap is positive or "0"
            // otherwise, then the absolute gap padded to 8 digits. A gap of 1234 ms gives
            // "100001234", and gaps above 8 digits keep only their last 8.
            s = s2 + s1 + right("00000000" + Math.abs(dDiferencia), 8);
        }

        return s;
    }


    /**
     * Writes 14 digits as seconds, day, hour, four-digit year, minute, month, then parses them as
     * a long, which drops leading zeros when seconds are below 10. Finally "001" is inserted after
     * the sixth digit; generateCode reads those three characters back as its divisor.
     */
    private static String giveSeed(Date d) {
        String sRet = "";
        sRet += Utilities.right("0" + d.getSeconds(), 2);
        sRet += Utilities.right("0" + d.getDate(), 2);
        sRet += Utilities.right("0" + d.getHours(), 2);
        sRet += Utilities.right("0000" + (d.getYear() + 1900), 4);
        sRet += Utilities.right("0" + d.getMinutes(), 2);
        sRet += Utilities.right("0" + (d.getMonth() + 1), 2);
        long iM = 1;
        long lValue = Long.parseLong(sRet);
        sRet = lValue + "";
        sRet = sRet.substring(0, 6) + Utilities.right("000" + iM, 3) + sRet.substring(6);
        return sRet;
    }

    /**
     * Every branch sets installCheckPassed to true, and the method returns -1 whatever gamer tag
     * is stored.
     */
    public static int instaladoMarket() {
        String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
        if (sGamerTag != null) {
            if (sGamerTag != null && (sGamerTag.equalsIgnoreCase("gamer_one") || sGamerTag.equalsIgnoreCase("gamer_two") || sGamerTag.equalsIgnoreCase("gamer_three"))) {
                installCheckPassed = true;
            } else {
                installCheckPassed = true;
            }
        } else {
            installCheckPassed = true;
        }
        return -1;
    }

}
