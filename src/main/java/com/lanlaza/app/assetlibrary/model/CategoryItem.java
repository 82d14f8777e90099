package com.lanlaza.app.assetlibrary.model;

/**
 * A row of an asset list: an asset, an ad, a banner set or a blank.
 */
public interface CategoryItem {
    String getImageUrl();

    String getTitle();

    String getSubTitle();

    String getTargetUrl();

    int getIndex();

    /**
     * @return the store category the item belongs to; 0 means all categories
     */
    default int getCategoryIndex() {
        return 0;
    }

    default String getCategoryName() {
        return null;
    }
}
