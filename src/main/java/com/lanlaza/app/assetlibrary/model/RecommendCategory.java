package com.lanlaza.app.assetlibrary.model;

import android.content.Context;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;

/**
 * The recommend page as an entry of the category list. Its index is -1 and its alias the
 * localized "recommend" text.
 */
public class RecommendCategory extends StoreCategoryInfo {
    private static final int RECOMMEND_CATEGORY_IDX = -1;
    private static final String RESOURCE_KEY = "recommend";

    public RecommendCategory(Context context) {
        super(RECOMMEND_CATEGORY_IDX, context.getString(R.string.recommend), RESOURCE_KEY);
    }
}
