package com.lanlaza.app.assetlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.lanlaza.app.assetlibrary.model.StoreInfo;

import java.util.Date;

public class CommonUtils {
    private static final String TAG = "CommonUtils";

    /**
     * @return the language code of the current locale ("en", "zh", ...), the key of the server's
     * name and description maps
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: ", e);
            return "";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * @return true when a network is connected
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true when the connected network is a mobile one
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Opens this app's page in the market app, for example to update it.
     */
    public static void goApplicationStore(Context context, StoreInfo storeInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @param shortForm true for the rounded form ("1.2 MB")
     */
    public static String formatFileSize(Context context, long size, boolean shortForm) {
        return shortForm ? Formatter.formatShortFileSize(context, size) : Formatter.formatFileSize(context, size);
    }

    /**
     * @param time milliseconds since the epoch
     * @return the date in the user's date format
     */
    public static String formatDateByLocale(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }
}
