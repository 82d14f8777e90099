/*
 * Lists installed assets for a multi-select management screen. A HeaderHolder comes first, each
 * NexInstalledAssetItem becomes an InstalledAssetHolder row, and the footer is off. Binding loads
 * the thumbnail with Glide, shows the asset name and a formatted install date, and copies
 * isSelect(position) onto three views. Taps are forwarded through dispatchItemClick to the
 * constructor's listener; within this class, selection changes only in selectAll.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.FooterHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.HeaderHolder;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

import java.util.List;

public class InstalledAssetAdapter extends BaseHeaderFooterAdapter<NexInstalledAssetItem> {
    private static final String TAG = "SettingAssetListAdapter";
    /**
     * Keeps the same list reference that the constructor hands to super.
     */
    private List<NexInstalledAssetItem> mAssetInfos;

    public InstalledAssetAdapter(List<NexInstalledAssetItem> items, OnItemClickListener listener) {
        super(items);
        setOnItemClickListener(listener);

        mAssetInfos = items;
    }

    @Override
    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return FooterHolder.makeHolder(context);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return HeaderHolder.makeHolder(context);
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
        // Inflated with a null parent, so LayoutInflater does not apply the root's layout_* XML
        // attributes as LayoutParams at this point.
        View v = LayoutInflater.from(context).inflate(R.layout.item_manage_asset_list_item, null);
        return new InstalledAssetHolder(v);
    }

    @Override
    protected void bindFooter(RecyclerView.ViewHolder holder, int position) {
        super.bindFooter(holder, position);

        FooterHolder footerHolder = (FooterHolder)holder;

        DisplayMetrics metrics = footerHolder.layout
                .getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = footerHolder.layout.getLayoutParams();
        // The footer height is 100 dp converted to pixels; for example, at density 2.0 the footer
        // is 200 px tall. The params object is changed in place.
        params.height = (int)(metrics.density*100.0f);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, int position) {
        NexInstalledAssetItem installedAssetItem = getItem(position);

        // A null holder or item ends binding early and leaves the row's views as they were.
        if( holder == null || installedAssetItem == null ) {
            return ;
        }
        InstalledAssetHolder assetHolder = (InstalledAssetHolder)holder;


        String thumbnailUrl = installedAssetItem.thumbUrl;
        // Appends "_s" only when it is missing, so "a/b" loads "a/b_s" and "a/b_s" stays the same.
        // The suffix goes onto a local copy, so the item's thumbUrl field is not changed.
        if( !thumbnailUrl.endsWith("_s")) {
            thumbnailUrl += "_s";
        }
        // dontAnimate skips Glide's fade-in, CenterCrop fills the image view, and bg_thumbnail
        // shows until the load finishes.
        Glide.with(assetHolder.imageView.getContext())
                .load(thumbnailUrl)
                .dontAnimate()
                .bitmapTransform(new CenterCrop(assetHolder.imageView.getContext()))
                .placeholder(R.drawable.bg_thumbnail)
                .into(assetHolder.imageView);

        assetHolder.title.setText(installedAssetItem.assetName);
        // The install time is passed with the row's context to CommonUtils.formatDateByLocale.
        assetHolder.subTitle.setText(
                CommonUtils.formatDateByLocale(holder.itemView.getContext(), installedAssetItem.installedTime));

        // check, layout and roundRect all take the same isSelect(position) value, so the three
        // views always agree on selection.
        assetHolder.check.setSelected(this.isSelect(position));
        assetHolder.layout.setSelected(this.isSelect(position));
        assetHolder.roundRect.setSelected(this.isSelect(position));

        // The lambda captures the position and item at bind time. Tapping changes no selection
        // here; it only forwards the event.
        assetHolder.layout.setOnClickListener( v -> dispatchItemClick(holder, position, installedAssetItem));
    }

    @Override
    protected boolean hasHeader() {
        return true;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    /**
     * Marks every data index as selected. It then refreshes the whole list with
     * one notifyDataSetChanged instead of one notification per row.
     */
    public void selectAll() {
        // Indices run from 0 to getData().size()-1, so three assets mean select is called for 0, 1
        // and 2. An empty list selects nothing but still triggers the refresh below.
        for(int index=0; index <getData().size(); index++ ) {
            this.select(index,true);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once in the constructor so that bindItem can reach them as fields.
     */
    public static final class InstalledAssetHolder extends RecyclerView.ViewHolder {
        public View layout;
        public final View roundRect;
        public ImageView imageView;
        public TextView title;
        public TextView subTitle;
        public View check;

        public InstalledAssetHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.layout_item_manage_asset_list);
            roundRect = v.findViewById(R.id.rect_item_manage_asset_list);
            check = v.findViewById(R.id.view_item_manage_asset_list_check);
            imageView = (ImageView)v.findViewById(R.id.iv_item_manage_asset_list);
            title = (TextView)v.findViewById(R.id.tv_item_manage_asset_list_title);
            subTitle = (TextView)v.findViewById(R.id.tv_item_manage_asset_list_subtitle);
        }
    }

}
