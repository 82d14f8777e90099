/*
 * Shows featured theme assets through ThemeAssetListAdapter, tagged with ITrackingEvent.From.MAIN,
 * and builds each row as a FeaturedThemeAssetItemHolder. Once the parent has bound a row,
 * bindAssetItemHolder adjusts its horizontal margins. Every row gets featured_theme_margin on both
 * sides, and the first and last rows add recommend_set_horizontal_padding on their outer edge.
 * Header and footer stay off.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.widget.RelativeLayout;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme.FeaturedThemeAssetItemHolder;

import java.util.ArrayList;
import java.util.List;

public class FeaturedThemeAssetListAdapter extends ThemeAssetListAdapter {
    private static final String TAG = "TextEffectAssetAdapter";

    public FeaturedThemeAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetMan, List<CategoryItem> items) {
        super(fragmentManager, assetMan, items, ITrackingEvent.From.MAIN);
    }

    public FeaturedThemeAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetMan) {
        super(fragmentManager, assetMan, new ArrayList<>(), ITrackingEvent.From.MAIN);
    }

    @Override
    protected void bindAssetItemHolder(AssetItemHolder holder, int position, CategoryAssetItem item) {
        // The parent binds the row's content first, and only the layout margins are changed
        // afterwards.
        super.bindAssetItemHolder(holder, position, item);
        // The cast holds because createItemHolder always returns
        // FeaturedThemeAssetItemHolder.
        FeaturedThemeAssetItemHolder assetItemHolder = (FeaturedThemeAssetItemHolder)holder;

        // Dimensions come from the row view's resources, so they match its current configuration
        // and density.
        Resources resources = assetItemHolder.itemView.getResources();
        final float horizontalPadding = resources.getDimension(R.dimen.recommend_set_horizontal_padding);
        final float themeMargin = resources.getDimension(R.dimen.featured_theme_margin);
        // For example, with themeMargin 6 and horizontalPadding 20, row 0 gets left 26 and right
        // 6, the last row (getItemCount()-1) gets left 6 and right 26, and middle rows get 6 on
        // both sides. Row 0 is checked first, so a lone item gets first-row margins. Both margins
        // are written in every branch, so a recycled row loses its old edge margins.
        if( position == 0 ) {
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).rightMargin = (int)themeMargin;
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).leftMargin = (int)(horizontalPadding + themeMargin);
        } else if ( position == getItemCount()-1 ) {
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).leftMargin  = (int)themeMargin;
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).rightMargin = (int)(horizontalPadding + themeMargin);
        } else {
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).leftMargin = (int)themeMargin;
            ((RelativeLayout.LayoutParams)assetItemHolder.layout.getLayoutParams()).rightMargin = (int)themeMargin;
        }
    }

    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        // The viewType is forwarded to makeHolder as is.
        return FeaturedThemeAssetItemHolder.makeHolder(context, viewType);
    }

    /**
     * No header or footer slot is counted, which the last-row test against getItemCount()-1
     * depends on.
     */
    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }
}
