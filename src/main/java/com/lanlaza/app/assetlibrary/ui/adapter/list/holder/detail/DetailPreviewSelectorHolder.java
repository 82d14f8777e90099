/*
 * Keeps the two views of one selector thumbnail, found by id once when the holder is built, so an
 * adapter can put the click on layout and toggle overlay per position.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;

/**
 * One thumbnail of the preview selector strip: a clickable layout and the overlay shown when
 * selected.
 */
public class DetailPreviewSelectorHolder extends RecyclerView.ViewHolder {

    public View layout;
    public View overlay;

    public DetailPreviewSelectorHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.layout_detail_preview_selector);
        overlay = itemView.findViewById(R.id.overlay_detail_preview_selector);
    }

    /**
     * The inflater gets no parent, so the layout root's own layout parameters from the XML are
     * dropped; the context only supplies the inflater.
     */
    public static DetailPreviewSelectorHolder makeHolder(final Context context) {
        return new DetailPreviewSelectorHolder(LayoutInflater.from(context).inflate(R.layout.item_detail_preview_selector, null));
    }
}
