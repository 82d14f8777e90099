package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;

/**
 * Holder for one preview in the asset detail preview list; it binds nothing itself.
 */
public class DetailPreviewHolder extends RecyclerView.ViewHolder {

    public DetailPreviewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflated without a parent, so the root's layout_* attributes are dropped.
     */
    public static DetailPreviewHolder makeHolder(final Context context) {
        return new DetailPreviewHolder(LayoutInflater.from(context).inflate(R.layout.item_detail_preview, null));
    }
}
