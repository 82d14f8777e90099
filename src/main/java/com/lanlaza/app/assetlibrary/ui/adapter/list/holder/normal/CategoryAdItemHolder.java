/*
 * Holds a content ad row by finding the headline, image, badge logo and body views and exposing
 * them as public final fields; the holder fills none of them itself.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetAdHolder;

public class CategoryAdItemHolder extends AssetAdHolder {
    private static final String TAG = CategoryAdItemHolder.class.getSimpleName();

    public final TextView headLine;
    public final ImageView image;
    public final ImageView logo;
    public final TextView body;

    public CategoryAdItemHolder(View itemView) {
        super(itemView);
        headLine = (TextView) itemView.findViewById(R.id.tv_item_asset_list_item_ad_headline);
        image = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_item_ad);
        logo = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_ad_badge);
        body = (TextView) itemView.findViewById(R.id.tv_item_asset_list_item_ad_content);
    }

    /**
     * The passed view supplies only its Context: it is neither attached to nor reused by the new
     * holder, which gets a freshly inflated copy of the content ad layout.
     */
    public static CategoryAdItemHolder makeHolder(final View view, final int viewType) {
        final View v = LayoutInflater.from(view.getContext()).inflate(R.layout.item_asset_list_item_content_ad, null);
        return new CategoryAdItemHolder(v);
    }
}
