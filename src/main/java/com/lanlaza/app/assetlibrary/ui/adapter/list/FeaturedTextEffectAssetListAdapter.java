/*
 * Shows featured text-effect assets through ThemeAssetListAdapter, tagged with
 * ITrackingEvent.From.MAIN and with each row built as a FeaturedTextEffectAssetItemHolder. After
 * the parent binds a row, bindAssetItemHolder sets its horizontal margins. Every row gets
 * featured_theme_margin on both sides, and the first and last rows also add
 * recommend_set_horizontal_padding on their outer edge. Header and footer are off, and the
 * last-row test compares against getItemCount()-1.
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
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.texteffect.FeaturedTextEffectAssetItemHolder;

import java.util.ArrayList;
import java.util.List;

public class FeaturedTextEffectAssetListAdapter extends ThemeAssetListAdapter {
    private static final String TAG = "TextEffectAssetAdapter";

    public FeaturedTextEffectAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetMan, List<CategoryItem> items) {
        super(fragmentManager, assetMan, items, ITrackingEvent.From.MAIN);
    }

    public FeaturedTextEffectAssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetMan) {
        super(fragmentManager, assetMan, new ArrayList<>(), ITrackingEvent.From.MAIN);
    }

    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        // The viewType is passed to makeHolder unchanged.
        return FeaturedTextEffectAssetItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected void bindAssetItemHolder(AssetItemHolder holder, int position, CategoryAssetItem item) {
        super.bindAssetItemHolder(holder, position, item);
        // The cast holds because createItemHolder always makes
        // FeaturedTextEffectAssetItemHolder.
        FeaturedTextEffectAssetItemHolder assetItemHolder = (FeaturedTextEffectAssetItemHolder)holder;

        // Both dimensions are read from the row view's resources, so they follow its current
        // configuration and screen density.
        Resources resources = assetItemHolder.itemView.getResources();
        final float horizontalPadding = resources.getDimension(R.dimen.recommend_set_horizontal_padding);
        final float themeMargin = resources.getDimension(R.dimen.featured_theme_margin);
        // Worked example: with themeMargin 8 and horizontalPadding 16, row 0 gets left 24 and
        // right 8, the last row gets left 8 and right 24, and the others get 8 and 8. The sum is
        // cast to int only once. A single-item list takes this first branch. Each branch sets both
        // margins, which resets recycled rows.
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

    /**
     * With no header or footer, the getItemCount()-1 test in bindAssetItemHolder counts no extra
     * slots.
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
