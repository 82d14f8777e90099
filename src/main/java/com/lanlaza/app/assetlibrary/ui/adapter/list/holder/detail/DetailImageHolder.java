/*
 * Holds one image row of the asset detail list: makeHolder inflates the image item layout, and the
 * constructor finds its container and ImageView and keeps them in public fields for the caller to
 * fill.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanlaza.app.assetlibrary.R;

public class DetailImageHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "DetailPreviewHolder";

    public View layout;
    public ImageView imageView;

    public DetailImageHolder(View itemView) {
        super(itemView);

        layout = itemView.findViewById(R.id.layout_item_asset_image_list);
        imageView = (ImageView) itemView.findViewById(R.id.iv_item_asset_image_list);
    }

    /**
     * Each call inflates new views without a parent.
     */
    public static DetailImageHolder makeHolder(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_asset_image_list, null);
        return new DetailImageHolder(view);
    }
}
