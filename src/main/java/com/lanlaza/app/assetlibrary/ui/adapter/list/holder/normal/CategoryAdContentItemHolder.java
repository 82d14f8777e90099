/*
 * Holds a content ad row. The constructor finds the headline, image, badge logo and body views of
 * the content ad layout and exposes them as public final fields. The holder sets no content
 * itself, so whoever binds the row fills these views.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetAdHolder;

public class CategoryAdContentItemHolder extends AssetAdHolder {
    private static final String TAG = "ADContentItemHolder";

    public final TextView headLine;
    public final ImageView image;
    public final ImageView logo;
    public final TextView body;

    public CategoryAdContentItemHolder(View itemView) {
        super(itemView);
        headLine = (TextView) itemView.findViewById(R.id.tv_item_asset_list_item_ad_headline);
        image = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_item_ad);
        logo = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_ad_badge);
        body = (TextView) itemView.findViewById(R.id.tv_item_asset_list_item_ad_content);
    }

    /**
     * Builds the holder from a Context by inflating a fresh content ad layout with no parent view.
     */
    public static CategoryAdContentItemHolder makeHolder(final Context context, final int viewType) {
        return new CategoryAdContentItemHolder(LayoutInflater.from(context).inflate(R.layout.item_asset_list_item_content_ad, null));
    }
}
