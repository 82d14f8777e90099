/*
 * Forwards the app's tracking events to MobclickAgent as a process-wide singleton. init must be
 * called before getInstance, which returns null until then; each init replaces the instance. The
 * constructor reads the analytics key and channel from the application's manifest meta-data and
 * starts the agent with them. Each send method builds a map of strings and passes it to onEvent
 * with a fixed event id, or sends error text with reportError. Most of them first drop the event
 * when a required argument is null. isEnable returns true, so every guard on it passes.
 */
package com.lanlaza.app.assetstore.tinno.china.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lanlaza.app.assetlibrary.network.IRequest;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreSubcategoryInfo;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.general.task.Task;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengTrackingUtil implements ITrackingEvent {

    private static final String TAG = "UmengTrackingUtil";

    /**
     * Meta-data key names that are looked up in the application's manifest, not the values
     * themselves.
     */
    private static final String UMENG_APP_KEY = "UMENG_APPKEY";
    private static final String UMENG_CHANNEL = "UMENG_CHANNEL";

    /**
     * Null until init runs; nothing here creates the instance lazily.
     */
    private static UmengTrackingUtil sInstance = null;
    private Context mContext;

    public static void init(Context applicationContext) {
        sInstance = new UmengTrackingUtil(applicationContext);
    }

    public static UmengTrackingUtil getInstance() {
        return sInstance;
    }

    private UmengTrackingUtil(Context applicationContext) {
        this.mContext = applicationContext;

        Log.i(TAG, "TRACKING EVENT : ENABLE = " + isEnable());

        try {
            // Without GET_META_DATA, metaData would be null and the lookups below would fail.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If the manifest declares no meta-data at all, bundle is null; the
            // NullPointerException is caught below and the agent is never started. A single
            // missing key just passes null.
            String appKey = bundle.getString(UMENG_APP_KEY);
            String channel = bundle.getString(UMENG_CHANNEL);

            Log.d(TAG, "UmengTrackingUtil: APP_KEY = " + appKey);
            Log.d(TAG, "UmengTrackingUtil: CHANNEL = " + channel);

            MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(
                    mContext,
                    appKey,
                    channel,
                    MobclickAgent.EScenarioType.E_UM_NORMAL,
                    isEnable())
            );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void sendAssetDownloadEvent(StoreAssetInfo assetInfo, Status status, From from) {
        if ( isEnable() ) {
            Log.d(TAG, "sendAssetDownloadEvent() called with: " + "assetInfo = [" + assetInfo + "], status = [" + status + "], from = [" + from + "]");

            if ( assetInfo == null || status == null || from == null ) {
                return;
            }

            // HashMap accepts null values, so a null category alias is sent as a null entry rather
            // than dropping the event.
            Map<String, String> downloadValueMap = new HashMap<>();
            // Appending "" turns the int index into a string, because onEvent takes only string
            // values.
            downloadValueMap.put("assetIndex", assetInfo.getAssetIndex() + "");
            downloadValueMap.put("assetType", assetInfo.getCategoryAliasName());
            downloadValueMap.put("status", status.name());
            downloadValueMap.put("from", from.name());

            MobclickAgent.onEvent(mContext, "AS0001", downloadValueMap);
            Log.d(TAG, "sendAssetDownloadEvent: try to send downloadvalueMap : " + downloadValueMap);
        }
    }

    @Override
    public void sendAssetDeleteEvent(int index, String assetName, String categoryName, Status status) {
        if ( isEnable() ) {
            Log.d(TAG, "sendAssetDeleteEvent() called with: " + "index = [" + index + "], assetName = [" + assetName + "], categoryName = [" + categoryName + "], status = [" + status + "]");

            // Only status is required here; index is a primitive, and the names may be null and
            // are stored as they are.
            if ( status == null ) {
                return;
            }

            Map<String, String> deleteValueMap = new HashMap<>();
            deleteValueMap.put("assetIndex", index + "");
            deleteValueMap.put("assetType", categoryName);
            deleteValueMap.put("assetName", assetName);
            deleteValueMap.put("status", status.name());

            MobclickAgent.onEvent(mContext, "AS0002", deleteValueMap);
            Log.d(TAG, "sendAssetDeleteEvent: try to send deleting : " + deleteValueMap);
        }
    }

    @Override
    public void sendCancelDownloadEvent(StoreAssetInfo info, From from) {
        if ( isEnable() ) {
            Log.d(TAG, "sendCancelDownloadEvent() called with: " + "assetInfo = [" + info + "], from = [" + from + "]");

            // Unlike the download event, no status is sent, only the index, the category alias and
            // the source.
            if ( info == null || from == null ) {
                return;
            }

            Map<String, String> cancelValueMap = new HashMap<>();
            cancelValueMap.put("assetIndex", info.getAssetIndex() + "");
            cancelValueMap.put("assetType", info.getCategoryAliasName());
            cancelValueMap.put("from", from.name());

            MobclickAgent.onEvent(mContext, "AS0003", cancelValueMap);
            Log.d(TAG, "sendCancelDownloadEvent: try to send canceling : " + cancelValueMap);
        }
    }

    @Override
    public void sendClickTabEvent(StoreCategoryInfo categoryInfo) {
        if ( isEnable() ) {
            Log.d(TAG, "sendClickTabEvent() called with: " + "categoryInfo = [" + categoryInfo + "]");

            if ( categoryInfo == null ) {
                return;
            }

            Map<String, String> tabValueMap = new HashMap<>();
            // Only the category alias is sent; the category id is not included.
            tabValueMap.put("tabTap", categoryInfo.getCategoryAliasName());

            MobclickAgent.onEvent(mContext, "AS0004", tabValueMap);
            Log.d(TAG, "sendClickTabEvent: try to send : " + tabValueMap);
        }
    }

    @Override
    public void sendClickAssetDetailEvent(StoreAssetInfo storeAssetInfo) {
        if ( isEnable() ) {
            Log.d(TAG, "sendClickAssetDetailEvent() called with: " + "storeAssetInfo = [" + storeAssetInfo + "]");

            if ( storeAssetInfo == null ) {
                return;
            }

            Map<String, String> assetDetailValueMap = new HashMap<>();
            assetDetailValueMap.put("assetIndex", storeAssetInfo.getAssetIndex() + "");
            assetDetailValueMap.put("assetType", storeAssetInfo.getCategoryAliasName());

            MobclickAgent.onEvent(mContext, "AS0005", assetDetailValueMap);
            Log.d(TAG, "sendClickAssetDetailEvent: try to send : " + assetDetailValueMap);
        }
    }


    @Override
    public void resumeSession(Activity activity) {
        // MobclickAgent times sessions from these resume and pause calls, so each resume should be
        // matched by a pause for the same activity.
        if ( isEnable() ) {
            Log.d(TAG, "resumeSession() called with: " + "activity = [" + activity + "]");
            MobclickAgent.onResume(activity);
        }
    }

    @Override
    public void pauseSession(Activity activity) {
        if ( isEnable() ) {
            Log.d(TAG, "pauseSession() called with: " + "activity = [" + activity + "]");
            MobclickAgent.onPause(activity);
        }
    }

    @Override
    public void reportNetworkError(String url, IRequest request, Task.TaskError error) {
        if ( isEnable() ) {
            Log.d(TAG, "reportNetworkError() called with: " + "url = [" + url + "], request = [" + request + "], taskError = [" + error + "]");
            // A null url is still allowed; concatenation renders it as "null".
            if ( request == null || error == null ) {
                return;
            }
            // The parts are joined with " :: ", e.g. "u :: report :: message :: localized", and
            // sent as a single error string.
            MobclickAgent.reportError(mContext, url + " :: " + request.getReport() + " :: " + error.getMessage() + " :: " + error.getLocalizedMessage(mContext));
        }
    }

    @Override
    public void reportError(String text, Exception e) {
        if ( isEnable() ) {
            if ( text == null || e == null ) {
                return;
            }
            // Only the exception message is sent, not its stack trace, so "save" plus an exception
            // with message "disk full" reports "save::disk full".
            MobclickAgent.reportError(mContext, text + "::" + e.getMessage());
        }
    }

    @Override
    public void sendClickFeaturedMore(int featuredId, String featuredName, String categoryName) {
        if ( isEnable() ) {
            Log.d(TAG, "sendClickFeaturedMore() called with: " + "featuredId = [" + featuredId + "], featuredName = [" + featuredName + "], categoryName = [" + categoryName + "]");
            // This method and the featured-tab one below have no null checks; any null name goes
            // into the map as a null value.
            Map<String,String> featuredMoreMap = new HashMap<>();
            featuredMoreMap.put("featuredId", featuredId + "");
            featuredMoreMap.put("featuredName", featuredName);
            featuredMoreMap.put("assetType", categoryName);
            MobclickAgent.onEvent(mContext, "AS0006", featuredMoreMap);
        }
    }

    @Override
    public void sendClickFeaturedTab(String featuredName, String categoryName) {
        if ( isEnable() ) {
            Log.d(TAG, "sendClickFeaturedTab() called with: " + "tab = [" + featuredName + "], category = [" + categoryName + "]");

            Map<String, String> featuredTab = new HashMap<>();
            featuredTab.put("featuredName", featuredName);
            featuredTab.put("assetType", categoryName);

            MobclickAgent.onEvent(mContext, "AS0008", featuredTab);
            Log.d(TAG, "sendClickFeaturedTab: try to send : " + featuredTab);
        }
    }

    @Override
    public void sendPlayBGM(StoreAssetInfo storeAssetInfo, From from) {
        if ( isEnable() ) {
            Log.d(TAG, "sendPlayBGM() called with: " + "storeAssetInfo = [" + storeAssetInfo + "], from = [" + from + "]");
            if ( storeAssetInfo == null || from == null ) {
                return;
            }

            Map<String, String> playBGMMap = new HashMap<>();
            playBGMMap.put("assetIndex", storeAssetInfo.getAssetIndex() + "");
            playBGMMap.put("assetName", storeAssetInfo.getAssetTitle());
            playBGMMap.put("from", from.name());

            MobclickAgent.onEvent(mContext, "AS0009", playBGMMap);
            Log.d(TAG, "sendPlayBGM: try to send : " +  playBGMMap);
        }
    }

    @Override
    public void sendClickSubTabEvent(StoreCategoryInfo categoryInfo, StoreSubcategoryInfo subcategoryInfo) {
        if ( isEnable() ) {
            Log.d(TAG, "sendClickSubTabEvent() called with: " + "categoryInfo = [" + categoryInfo + "], subcategoryInfo = [" + subcategoryInfo + "]");

            if ( categoryInfo == null || subcategoryInfo == null ) {
                return;
            }

            Map<String, String> tabValueMap = new HashMap<>();
            // The subcategory index goes in as a string next to its alias, and the parent category
            // alias goes under "assetType", the key the other events use for the category.
            tabValueMap.put("subcategoryMenuId", subcategoryInfo.getSubcategoryIdx() +"");
            tabValueMap.put("subcategoryMenuName", subcategoryInfo.getSubcategoryAliasName());
            tabValueMap.put("assetType", categoryInfo.getCategoryAliasName());

            MobclickAgent.onEvent(mContext, "AS0010", tabValueMap);
            Log.d(TAG, "sendClickSubTabEvent: try to send : " + tabValueMap);
        }
    }
}
