package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;

/**
 * Spacer row above a list. layout is an inner child, so its margins can be changed.
 */
public class HeaderHolder extends RecyclerView.ViewHolder {

    public View layout;

    public HeaderHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.layout_list_header);
    }

    /**
     * Inflated without a parent, so the root's layout_* attributes are dropped.
     */
    public static HeaderHolder makeHolder(Context context) {
        return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_list_header, null));
    }
}
