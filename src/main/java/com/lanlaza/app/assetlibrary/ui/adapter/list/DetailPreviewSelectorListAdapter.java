/*
 * Shows PreviewItem rows as a single-choice selector. Tapping a row clears all selections, selects
 * that position, passes the click to the listener given to the constructor, and asks the
 * RecyclerView to rebind that row. The overlay view is visible only on rows that isSelect reports
 * as selected.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlaza.app.assetlibrary.player.PreviewItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail.DetailPreviewSelectorHolder;

import java.util.List;

public class DetailPreviewSelectorListAdapter extends BaseHeaderFooterAdapter<PreviewItem> {
    private static final String TAG = "DetailImageListAdapter";

    public DetailPreviewSelectorListAdapter(List<PreviewItem> items, OnItemClickListener clickListener) {
        super(items);
        // The listener is registered with the base adapter, and bindItem reaches it through
        // dispatchItemClick.
        setOnItemClickListener(clickListener);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
        return DetailPreviewSelectorHolder.makeHolder(context);
    }

    @Override
    protected void bindItem(final RecyclerView.ViewHolder holder, final int position) {
        DetailPreviewSelectorHolder previewHolder = (DetailPreviewSelectorHolder)holder;
        PreviewItem item = getItem(position);

        // The order matters: selection is updated before the listener runs, so the listener
        // already sees this row as the only selected one. The position and item are captured when
        // the row is bound.
        previewHolder.layout.setOnClickListener( v -> {
            clearSelections();
            select(position, true);
            dispatchItemClick(holder, position, item);
            notifyItemChanged(position);
        });
        // Set on every bind, including the rebind from notifyItemChanged, so a recycled row never
        // keeps an overlay from its earlier position.
        previewHolder.overlay.setVisibility(isSelect(position)?View.VISIBLE:View.GONE);
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }
}
