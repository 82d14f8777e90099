package com.lanlaza.app.assetlibrary.model;

import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;

/**
 * A list row showing one store asset, titled in the given language.
 */
public class CategoryAssetItem implements CategoryItem {

    public enum Type {
        Normal, Hot, New, ImmediateUse
    }

    /** StoreAssetInfo.getAssetType() of an asset unlocked by an ad. */
    private static final int ASSET_TYPE_AD = 1;

    private final StoreAssetInfo mAssetInfo;
    private final String mLanguage;
    private final Type mType;

    public CategoryAssetItem(StoreAssetInfo assetInfo, String language, Type type) {
        mAssetInfo = assetInfo;
        mLanguage = language;
        mType = type;
    }

    public StoreAssetInfo getAssetInfo() {
        return mAssetInfo;
    }

    public Type getType() {
        return mType;
    }

    public boolean isHot() {
        return mAssetInfo.isHot();
    }

    public boolean isNew() {
        return mAssetInfo.isNew();
    }

    /**
     * @return true for an asset unlocked by watching an ad (shown as premium)
     */
    public boolean hasAd() {
        return mAssetInfo.getAssetType() == ASSET_TYPE_AD;
    }

    @Override
    public String getImageUrl() {
        return mAssetInfo.getAssetThumbnailURL_S();
    }

    /**
     * @return the name in the item's language, else the asset title
     */
    @Override
    public String getTitle() {
        if (mAssetInfo.getAssetNameMap() != null && mAssetInfo.getAssetNameMap().get(mLanguage) != null) {
            return mAssetInfo.getAssetNameMap().get(mLanguage);
        }
        return mAssetInfo.getAssetTitle();
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String getTargetUrl() {
        return null;
    }

    /**
     * @return the asset's category alias, the name the tracking events give a category
     */
    @Override
    public String getCategoryName() {
        return mAssetInfo.getCategoryAliasName();
    }

    /**
     * @return the asset index
     */
    @Override
    public int getIndex() {
        return mAssetInfo.getAssetIndex();
    }

    @Override
    public int getCategoryIndex() {
        return mAssetInfo.getCategoryIndex();
    }
}
