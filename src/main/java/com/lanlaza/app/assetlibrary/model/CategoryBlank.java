/*
 * Returns null for every text and image value and 0 for the index, so it can fill a category slot
 * that has nothing to show.
 */
package com.lanlaza.app.assetlibrary.model;

public class CategoryBlank implements CategoryItem {
    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String getTargetUrl() {
        return null;
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
