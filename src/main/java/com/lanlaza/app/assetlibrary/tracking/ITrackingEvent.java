/*
 * Declares the reporting contract for the asset store's analytics: error reports, an enabled
 * check, click, download, delete, cancel and background-music events, and session pause and resume
 * tied to an Activity. Events are identified by the EVENT_ID codes and carry key/value properties
 * named by the PROPERTY keys, with Status and From as fixed values for outcome and source screen.
 */
package com.lanlaza.app.assetlibrary.tracking;

import android.app.Activity;

import com.lanlaza.app.assetlibrary.network.IRequest;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreSubcategoryInfo;
import com.lanlaza.app.general.task.Task;

public interface ITrackingEvent {

    /**
     * Property keys whose string values, not the constant names, are what a receiver sees, so
     * PROPERTY_TAB goes out as tabTap and PROPERTY_SUB_CATEGORY_INDEX as subcategoryMenuId.
     */
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_FROM = "from";
    public static final String PROPERTY_ASSET_TYPE = "assetType";
    public static final String PROPERTY_ASSET_NAME = "assetName";
    public static final String PROPERTY_ASSET_INDEX = "assetIndex";
    public static final String PROPERTY_TAB = "tabTap";
    public static final String PROPERTY_SUB_CATEGORY_NAME = "subcategoryMenuName";
    public static final String PROPERTY_SUB_CATEGORY_INDEX = "subcategoryMenuId";
    public static final String PROPERTY_FEATURED_ID = "featuredId";
    public static final String PROPERTY_FEATURED_NAME = "featuredName";

    /**
     * Fixed event codes, one per action; the string values, not the names, identify an event.
     */
    public static final String EVENT_ID_DOWNLOAD = "AS0001";
    public static final String EVENT_ID_DELETE = "AS0002";
    public static final String EVENT_ID_CANCEL = "AS0003";
    public static final String EVENT_ID_TAB_CLICK = "AS0004";
    public static final String EVENT_ID_DETAIL_CLICK = "AS0005";
    public static final String EVENT_ID_FEATURED_MORE_CLICK = "AS0006";
    public static final String EVENT_ID_FEATURED_TAB_CLICK = "AS0008";
    public static final String EVENT_ID_BGM_PLAY = "AS0009";
    public static final String EVENT_ID_SUB_TAB_CLICK = "AS0010";

    public enum Status {
        SUCCESS, FAILURE
    }

    /**
     * Source screen passed with the download, cancel and background-music events.
     */
    public enum From {
        LIST, DETAIL, MORE, MAIN
    }

    void reportNetworkError(String message, IRequest request, Task.TaskError error);

    void reportError(String message, Exception e);

    boolean isEnable();

    void sendClickFeaturedMore(int position, String id, String name);

    void sendClickFeaturedTab(String id, String name);

    void sendClickTabEvent(StoreCategoryInfo category);

    void sendClickSubTabEvent(StoreCategoryInfo category, StoreSubcategoryInfo subcategoryInfo);

    void sendAssetDownloadEvent(StoreAssetInfo asset, Status status, From from);

    /**
     * Unlike the other asset events, this takes the asset's index, name and type as plain values,
     * so it can be called without a StoreAssetInfo.
     */
    void sendAssetDeleteEvent(int assetIndex, String assetName, String assetType, Status status);

    void sendCancelDownloadEvent(StoreAssetInfo asset, From from);

    void sendClickAssetDetailEvent(StoreAssetInfo asset);

    void sendPlayBGM(StoreAssetInfo asset, From from);

    void pauseSession(Activity activity);

    void resumeSession(Activity activity);

}
