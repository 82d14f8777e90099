/*
 * Keeps the views of one open-source row, found by id once when the holder is built, so an adapter
 * binding a row sets the name text and the click handler on them directly.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;

/**
 * One open-source licence row: the clickable layout holding the licence name.
 */
public class OpenSourceHolder extends RecyclerView.ViewHolder {

    public View layout;
    public TextView name;

    public OpenSourceHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.layout_open_source);
        // The cast expects a TextView under this id in item_open_source, or it throws
        // ClassCastException.
        name = (TextView) itemView.findViewById(R.id.tv_open_source_name);
    }

    public static OpenSourceHolder makeHolder(Context context) {
        return new OpenSourceHolder(LayoutInflater.from(context).inflate(R.layout.item_open_source, null));
    }
}
