/*
 * Base type for asset-list ad rows, adding nothing beyond a plain RecyclerView holder.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AssetAdHolder extends RecyclerView.ViewHolder {
    public AssetAdHolder(View itemView) {
        super(itemView);
    }
}
