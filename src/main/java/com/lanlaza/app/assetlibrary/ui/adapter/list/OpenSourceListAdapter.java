/*
 * Shows a plain list of strings in a RecyclerView with no header or footer rows by filling in the
 * hooks of BaseHeaderFooterAdapter. Each row is built by OpenSourceHolder.makeHolder and shows its
 * string as text. A tap on a row's layout goes to openItemDetail with the row's position and
 * string.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.OpenSourceHolder;

import java.util.List;

public class OpenSourceListAdapter extends BaseHeaderFooterAdapter<String> {
    private final static String TAG = OpenSourceListAdapter.class.getSimpleName();

    public OpenSourceListAdapter(List<String> items) {
        super(items);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
        return OpenSourceHolder.makeHolder(context);
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final OpenSourceHolder holder = (OpenSourceHolder) viewHolder;
        holder.name.setText(getItem(position));
        // The position is fixed when the row is bound, and the string is looked up again when the
        // tap happens.
        holder.layout.setOnClickListener(view -> {
            openItemDetail(holder, position, getItem(position));
        });
    }
}
