package com.lanlaza.app.assetlibrary.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanlaza.app.assetlibrary.model.StoreInfo;

/**
 * The user's choices kept in the default shared preferences.
 */
public class DefaultPreferenceManager {
    private static final String KEY_TERMS_ACCEPTED = "terms_of_services_accepted";
    private static final String KEY_TERMS_VERSION = "terms_of_services_version";
    private static final String KEY_DOWNLOAD_VIA_MOBILE = "download_via_mobile_network";
    private static final String KEY_API_SERVER_URL = "api_server_url";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return true when the user has accepted the current terms of service
     */
    public static boolean checkTermsOfServices(Context context) {
        return getPreferences(context).getBoolean(KEY_TERMS_ACCEPTED, false);
    }

    public static void setCheckTermsOfServices(Context context, boolean accepted) {
        getPreferences(context).edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply();
    }

    /**
     * @return the terms version last recorded by setNewTermsOfService, 0 if none
     */
    public static int getTermsOfServiceVersion(Context context) {
        return getPreferences(context).getInt(KEY_TERMS_VERSION, 0);
    }

    /**
     * Records the server's terms version. The new terms must be accepted again.
     */
    public static void setNewTermsOfService(Context context, StoreInfo storeInfo) {
        getPreferences(context).edit()
                .putInt(KEY_TERMS_VERSION, storeInfo.getTermsVersion())
                .putBoolean(KEY_TERMS_ACCEPTED, false)
                .apply();
    }

    /**
     * @return true when downloads over a mobile network need no confirmation
     */
    public static boolean canDownloadViaMobileNetwork(Context context) {
        return getPreferences(context).getBoolean(KEY_DOWNLOAD_VIA_MOBILE, false);
    }

    public static void setDownloadViaMobileNetwork(Context context, boolean allowed) {
        getPreferences(context).edit().putBoolean(KEY_DOWNLOAD_VIA_MOBILE, allowed).apply();
    }

    /**
     * @return the store server URL set in the test settings, or null to use the app's default
     */
    public static String getApiServerUrl(Context context) {
        return getPreferences(context).getString(KEY_API_SERVER_URL, null);
    }

    /**
     * @param url the store server URL to use instead of the app's default; null or empty clears it
     */
    public static void setApiServerUrl(Context context, String url) {
        getPreferences(context).edit().putString(KEY_API_SERVER_URL, TextUtils.isEmpty(url) ? null : url).apply();
    }
}
