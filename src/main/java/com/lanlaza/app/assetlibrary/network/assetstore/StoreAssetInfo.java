package com.lanlaza.app.assetlibrary.network.assetstore;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * An asset as the store server describes it. Name, description and subcategory maps are keyed by
 * CommonUtils.getLanguage.
 */
public interface StoreAssetInfo extends Parcelable {
    int getAssetIndex();

    String getAssetId();

    int getAssetVersion();

    int getAssetScopeVersion();

    /**
     * @return 1 for an asset unlocked by an ad, 2 for a free one
     */
    int getAssetType();

    String getAssetTitle();

    Map<String, String> getAssetNameMap();

    /**
     * @return the name for the context's language, else the title
     */
    String getAssetName(Context context);

    Map<String, String> getAssetDescriptionMap();

    String getAssetDescription();

    int getCategoryIndex();

    String getCategoryAliasName();

    String getSubCategoryAliasName();

    Map<String, String> getSubCategoryNameMap();

    String getAssetThumbnailURL();

    String getAssetThumbnailURL_S();

    List<String> getThumbnailPaths();

    String getAssetVideoURL();

    String getDuration();

    long getAssetFilesize();

    long getUpdateTime();

    boolean isHot();

    boolean isNew();

    boolean isRecommend();
}
