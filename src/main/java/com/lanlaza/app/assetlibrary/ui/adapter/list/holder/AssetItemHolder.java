/*
 * Contract for asset rows: a caller binds an item with setCategoryAssetItem, then reflects its
 * download state with one show*Status call, and reaches the row, lock, action and cancel views
 * through the getters to attach its own handling.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;

public abstract class AssetItemHolder extends RecyclerView.ViewHolder {
    public AssetItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void setCategoryAssetItem(CategoryAssetItem item);
    public abstract View getLayout();
    public abstract View getLockLayout();
    public abstract View getActionButton();
    public abstract View getCancelButton();

    public abstract void showInstalledStatus();
    public abstract void showLockedStatus();
    public abstract void showDownloadingStatus(int progress);
    public abstract void showInstallingStatus();
    public abstract void showUpdateStatus();
}
