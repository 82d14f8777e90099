/*
 * Adapts a list of PreviewItem objects for a RecyclerView with neither header nor footer, making
 * every row a DetailPreviewHolder through DetailPreviewHolder.makeHolder.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lanlaza.app.assetlibrary.player.PreviewItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail.DetailPreviewHolder;

import java.util.List;

public class DetailPreviewListAdapter extends BaseHeaderFooterAdapter<PreviewItem> {
    private static final String TAG = "DetailImageListAdapter";

    public DetailPreviewListAdapter(List<PreviewItem> items) {
        super(items);
    }

    /**
     * This null return pairs with hasFooter returning false below, and the header factory likewise
     * pairs with hasHeader.
     */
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
        return DetailPreviewHolder.makeHolder(context);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, int position) {
        DetailPreviewHolder previewHolder = (DetailPreviewHolder)holder;
        // The holder is cast and the item fetched for the same position that the caller passed in.
        PreviewItem item = getItem(position);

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
