/*
 * Feeds a list of image URL strings into a RecyclerView, building DetailImageHolder rows and a
 * FooterHolder for the footer slot. Each bound row loads its URL with Glide over a bg_thumbnail
 * placeholder. In landscape only, it then sets edge margins that differ for the first row, the
 * last row and the rows between them.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.FooterHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.detail.DetailImageHolder;

import java.util.List;

public class DetailImageListAdapter extends BaseHeaderFooterAdapter<String> {
    private static final String TAG = "DetailImageListAdapter";

    public DetailImageListAdapter(List<String> items) {
        super(items);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return FooterHolder.makeHolder(context);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
        return DetailImageHolder.makeHolder(context);
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder, int position) {
        super.bindHeader(holder, position);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, int position) {
        String item = getItem(position);
        // The cast relies on createItemHolder, which makes a DetailImageHolder for every item row.
        DetailImageHolder detailImageHolder = (DetailImageHolder)holder;

        // Glide is tied to the image view's own context, and the bg_thumbnail drawable fills the
        // view until the URL finishes loading.
        Glide.with(detailImageHolder.imageView.getContext())
                .load(item)
                .placeholder(R.drawable.bg_thumbnail)
                .into(detailImageHolder.imageView);

        // Margins are rewritten only in landscape; in portrait the layout params are left as they
        // are. Every landscape branch sets both left and right margins, so a recycled row never
        // keeps the edge margins of the position it showed before. Dimensions are truncated from
        // float to int.
        if( detailImageHolder.layout.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Position 0 is tested first, so a list with a single item gets the first-row margins
            // (detail_top_margin_left on the left) rather than the last-row ones.
            if( position == 0) {
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).leftMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_top_margin_left);
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).rightMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_images_item_right_margin);
            } else if( position  == getItemCount() - ((hasHeader()?1:0)+1+(hasFooter()?1:0)) ) {
                // last item once header and footer slots are left out
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).leftMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_images_item_left_margin);
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).rightMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_top_margin_right);
            } else {
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).leftMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_images_item_left_margin);
                ((ViewGroup.MarginLayoutParams)detailImageHolder.layout.getLayoutParams()).rightMargin = (int)detailImageHolder.layout.getResources().getDimension(R.dimen.detail_images_item_right_margin);
            }
        }

    }

    /**
     * These two flags feed the last-row test in bindItem. With the header on and the footer off,
     * it subtracts 2 from getItemCount(), so a count of 6 makes position 4 the last row.
     */
    @Override
    protected boolean hasHeader() {
        return true;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

}
