/*
 * Holds an express ad row built by inflating the express ad layout in makeHolder; it keeps no view
 * references, and its setCategoryAdItem override leaves the row as inflated.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAdItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetExpressAdHolder;

public class CategoryExpressAdItemHolder extends AssetExpressAdHolder {
    private static final String TAG = "ExpressAdItemHolder";

    public CategoryExpressAdItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setCategoryAdItem(CategoryAdItem adItem) {

    }

    /**
     * Each call inflates a new express ad layout with no parent view and wraps it in a new holder.
     */
    public static CategoryExpressAdItemHolder makeHolder(final Context context, final int viewType) {
        return new CategoryExpressAdItemHolder(LayoutInflater.from(context).inflate(R.layout.item_asset_list_item_express_ad, null));
    }
}
