/*
 * Shows a paged banner row. The constructor links the page indicator to the ViewPager once.
 * setCategoryBannerSet installs the set's adapter, opens on its middle page and shows or hides the
 * pager and indicator based on the data.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryBannerSet;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetBannerHolder;
import com.lanlaza.app.assetlibrary.view.SimplePagerIndicator;

public class CategoryBannerHolder extends AssetBannerHolder {

    public ViewPager viewPager;
    public SimplePagerIndicator pagerIndicator;

    public CategoryBannerHolder(View itemView) {
        super(itemView);
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_item_asset_list_banner);
        pagerIndicator = (SimplePagerIndicator) itemView.findViewById(R.id.indicator_item_asset_list_banner);
        pagerIndicator.setViewPager(viewPager);
    }

    public void setCategoryBannerSet(CategoryBannerSet set) {
        // A null set or adapter returns early, leaving any previous adapter in place.
        if (set == null || set.getAdapter() == null) {
            return;
        }
        viewPager.setAdapter(set.getAdapter());
        // Opening at getCount()/2 with no animation leaves pages on both sides; a count of 7 opens
        // page 3, as integer division drops the remainder.
        viewPager.setCurrentItem(set.getAdapter().getCount() / 2, false);

        if (set.getAdapter().getData().size() > 0) {
            viewPager.setVisibility(View.VISIBLE);

            if (set.getAdapter().getItem(0) == null) {
                pagerIndicator.setVisibility(View.GONE);
            } else {
                pagerIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            // On empty data only the pager is hidden; the indicator keeps its last visibility.
            viewPager.setVisibility(View.GONE);
        }


    }

    public static CategoryBannerHolder makeHolder(final Context context, final int viewType) {
        return new CategoryBannerHolder(LayoutInflater.from(context).inflate(R.layout.item_asset_list_banner, null));
    }
}
