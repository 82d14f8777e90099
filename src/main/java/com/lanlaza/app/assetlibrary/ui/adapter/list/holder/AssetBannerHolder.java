/*
 * Base type for banner rows: subclasses receive a CategoryBannerSet through setCategoryBannerSet
 * and decide how to show it.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlaza.app.assetlibrary.model.CategoryBannerSet;

public abstract class AssetBannerHolder extends RecyclerView.ViewHolder {
    public AssetBannerHolder(View itemView) {
        super(itemView);
    }

    public abstract void setCategoryBannerSet(CategoryBannerSet set);
}
