/*
 * Lists recommended theme assets in a RecyclerView with no header or footer, reusing
 * AssetListAdapter's binding and always passing From.MAIN for tracking. Rows come from
 * RecommendThemeAssetItemHolder. After the base binding, each row's layout margins are set so the
 * first and last rows get extra outer padding. Tapping an asset row sends a click tracking event
 * when the application is AssetStoreApplication, then opens AssetDetailActivity for that asset.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.lanlaza.app.assetlibrary.AssetStoreApplication;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme.RecommendThemeAssetItemHolder;

import java.util.ArrayList;
import java.util.List;

public class RecommendThemeAssetListAdapter extends AssetListAdapter {
    private final static String TAG = "RThemeAssetListAdapter";

    public RecommendThemeAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetService, List<CategoryItem> items) {
        super(fragmentManager, assetService, items, ITrackingEvent.From.MAIN);
    }

    /**
     * Starts from a new empty list, so the base adapter has a list even before any data is set.
     */
    public RecommendThemeAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetService) {
        super(fragmentManager, assetService, new ArrayList<CategoryItem>(), ITrackingEvent.From.MAIN);
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        return RecommendThemeAssetItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected void bindAssetItemHolder(AssetItemHolder holder, int position, CategoryAssetItem item) {
        // The base binding runs first. Only the margins of layout are adjusted after it.
        super.bindAssetItemHolder(holder, position, item);
        RecommendThemeAssetItemHolder themeHolder = (RecommendThemeAssetItemHolder)holder;

        Resources res = themeHolder.itemView.getResources();
        // The first row gets featured_theme_margin on the right and featured_theme_margin plus
        // recommend_set_horizontal_padding on the left. The last row mirrors this, and middle rows
        // get featured_theme_margin on both sides. For example, with a margin of 8px and padding
        // of 16px, the first row is left 24 and right 8, middle rows are 8 and 8, and the last row
        // is left 8 and right 24. Every branch writes both sides, so a recycled holder never keeps
        // margins from an earlier position. A single row takes only the first branch.
        if (position == 0) {
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).rightMargin = (int)res.getDimension(R.dimen.featured_theme_margin);
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).leftMargin = (int)(res.getDimension(R.dimen.featured_theme_margin) + res.getDimension(R.dimen.recommend_set_horizontal_padding));
        } else if (position == getItemCount()-1) {
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).leftMargin = (int)res.getDimension(R.dimen.featured_theme_margin);
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).rightMargin = (int)(res.getDimension(R.dimen.featured_theme_margin) + res.getDimension(R.dimen.recommend_set_horizontal_padding));
        } else {
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).leftMargin = (int)res.getDimension(R.dimen.featured_theme_margin);
            ((RelativeLayout.LayoutParams)themeHolder.layout.getLayoutParams()).rightMargin = (int)res.getDimension(R.dimen.featured_theme_margin);
        }
    }

    @Override
    protected void openItemDetail(RecyclerView.ViewHolder holder, int position, CategoryItem item) {
        // Taps on items that are not CategoryAssetItem do nothing.
        if (item instanceof CategoryAssetItem) {
            // Tracking is sent only when the application context is AssetStoreApplication, but the
            // detail screen opens either way.
            if(holder.itemView.getContext().getApplicationContext() instanceof AssetStoreApplication) {
                ((AssetStoreApplication) holder.itemView.getContext().getApplicationContext()).getTrackingEvent().sendClickAssetDetailEvent(((CategoryAssetItem)item).getAssetInfo());
            }
            Intent intent = AssetDetailActivity.makeIntent(holder.itemView.getContext(), ((CategoryAssetItem) item).getAssetInfo());
            holder.itemView.getContext().startActivity(intent);
        }
    }
}
