package com.lanlaza.app.assetlibrary.model;

/**
 * A list row showing an ad. The index selects the kind of ad: 0 express, 1 or 2 content.
 */
public class CategoryAdItem extends CategoryBlank {
    private final int mIndex;
    private final String mAdUnitId;

    public CategoryAdItem(int index, String adUnitId) {
        mIndex = index;
        mAdUnitId = adUnitId;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }
}
