package com.lanlaza.app.assetlibrary.ui.common.pager.listener;

import android.view.View;

/**
 * A tap on one pager page: its view, its item and its position.
 */
public interface OnItemSelectedListener<T> {
    void onItemSelected(View view, T item, int position);
}
