/*
 * Lists theme assets in a RecyclerView on top of AssetListAdapter, with rows from
 * ThemeAssetItemHolder and no footer, while the header choice stays with the base class. The
 * caller supplies the From value used for tracking. Tapping a CategoryAssetItem row sends a click
 * tracking event when the application is AssetStoreApplication, then starts AssetDetailActivity
 * for its asset. Other item types do nothing.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.lanlaza.app.assetlibrary.AssetStoreApplication;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme.ThemeAssetItemHolder;

import java.util.List;

public class ThemeAssetListAdapter extends AssetListAdapter {
    private final static String TAG = ThemeAssetListAdapter.class.getSimpleName();

    public ThemeAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetService, List<CategoryItem> items, ITrackingEvent.From from) {
        super(fragmentManager, assetService, items, from);
    }

    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        return ThemeAssetItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected void openItemDetail(RecyclerView.ViewHolder holder, int position, CategoryItem item) {
        if (item instanceof CategoryAssetItem) {
            // When the application context is some other type, tracking is skipped, but the detail
            // screen still opens.
            if(holder.itemView.getContext().getApplicationContext() instanceof AssetStoreApplication) {
                ((AssetStoreApplication) holder.itemView.getContext().getApplicationContext()).getTrackingEvent().sendClickAssetDetailEvent(((CategoryAssetItem)item).getAssetInfo());
            }
            // The intent carries the asset info taken from the item, and it is started from the
            // row view's own context.
            Intent intent = AssetDetailActivity.makeIntent(holder.itemView.getContext(), ((CategoryAssetItem) item).getAssetInfo());
            holder.itemView.getContext().startActivity(intent);
        }
    }
}
