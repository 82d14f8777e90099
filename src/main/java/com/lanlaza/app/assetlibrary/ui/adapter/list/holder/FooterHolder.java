/*
 * Wraps one inflated list footer row and finds its container and progress bar by id once, so an
 * adapter can show or hide loading without searching the view again.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lanlaza.app.assetlibrary.R;

/**
 * Row below a list; its progress bar shows while the next page loads (hidden at first).
 */
public class FooterHolder extends RecyclerView.ViewHolder {

    public View layout;
    public ProgressBar progressBar;

    public FooterHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.layout_list_footer);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pb_list_footer);
    }

    public static FooterHolder makeHolder(Context context) {
        // With a null parent the inflater drops the layout root's layout parameters, so the list
        // supplies the row's size when it attaches it.
        return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_list_footer, null));
    }
}
