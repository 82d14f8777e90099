/*
 * Binds a category asset item to a featured theme card. The constructor caches its views, and
 * setCategoryAssetItem sets the image, the title and a premium or free label chosen by hasAd. It
 * returns null for the action and cancel views, and of the status calls only showLockedStatus
 * changes anything, by showing the lock overlay.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

public class FeaturedThemeAssetItemHolder extends AssetItemHolder {
    private static final String TAG = "FThemeAssetItemHolder";

    public final RelativeLayout layout;
    public final ImageView image;
    public final View lockLayout;
    public final TextView title;
    public final TextView free;

    public FeaturedThemeAssetItemHolder(View itemView) {
        super(itemView);

        // The view with this id must be a RelativeLayout, or the cast throws ClassCastException.
        layout = (RelativeLayout) itemView.findViewById(R.id.layout_featured_theme_item_asset_list);
        image = (ImageView) itemView.findViewById(R.id.iv_featured_theme_item_asset_list_item);
        lockLayout = itemView.findViewById(R.id.layout_featured_theme_item_asset_list_lock);
        title = (TextView) itemView.findViewById(R.id.tv_featured_theme_item_asset_list_item_title);
        free = (TextView) itemView.findViewById(R.id.tv_featured_theme_item_asset_list_item_free);
    }

    /**
     * Hides the lock overlay before filling the card, which undoes an earlier showLockedStatus on
     * this holder. The label is made visible first, and then its text, background and text color
     * all follow hasAd. For example, hasAd true gives the premium text in white on a light blue
     * rounded fill.
     */
    @Override
    public void setCategoryAssetItem(CategoryAssetItem item) {
        //set image
        Glide.with(image.getContext()).load(item.getImageUrl())
                .placeholder(R.drawable.bg_thumbnail)
                .dontTransform().into(image);

        //hide lock layout
        lockLayout.setVisibility(View.GONE);

        //set title
        title.setText(item.getTitle());

        //set free
        free.setVisibility(View.VISIBLE);
        free.setText(item.hasAd() ? R.string.premium : R.string.free);
        free.setBackgroundResource(
                item.hasAd() ? R.drawable.rect_rounded_light_blue_color : R.drawable.rect_rounded_stroke);
        free.setTextColor(
                item.hasAd() ? free.getResources().getColor(android.R.color.white) : free.getResources().getColor(R.color.assetSubTextColor));
    }

    @Override
    public View getLayout() {
        return layout;
    }

    @Override
    public View getLockLayout() {
        return lockLayout;
    }

    /**
     * No action button is looked up here, so callers get null and must check for it.
     */
    @Override
    public View getActionButton() {
        return null;
    }

    @Override
    public View getCancelButton() {
        return null;
    }

    @Override
    public void showInstalledStatus() {

    }

    /**
     * Only the overlay is shown, and the layout's enabled state is not touched.
     */
    @Override
    public void showLockedStatus() {
        lockLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDownloadingStatus(int progress) {

    }

    @Override
    public void showInstallingStatus() {

    }

    @Override
    public void showUpdateStatus() {

    }

    /**
     * Inflates the featured theme layout with no parent view and wraps it in a new holder.
     */
    public static FeaturedThemeAssetItemHolder makeHolder(Context context, int viewType) {
        return new FeaturedThemeAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_featured_theme_asset_list_item, null));
    }

}
