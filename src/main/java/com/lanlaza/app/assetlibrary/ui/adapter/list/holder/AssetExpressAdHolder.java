/*
 * Base type for express ad rows; subclasses are given a CategoryAdItem to bind through
 * setCategoryAdItem.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlaza.app.assetlibrary.model.CategoryAdItem;

public abstract class AssetExpressAdHolder extends RecyclerView.ViewHolder {
    public AssetExpressAdHolder(View itemView) {
        super(itemView);
    }

    public abstract void setCategoryAdItem(CategoryAdItem adItem);
}
