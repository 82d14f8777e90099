/*
 * Binds a category asset item to a featured text-effect card. The constructor looks up the card's
 * views once, setCategoryAssetItem fills in the image, title and a premium or free label, and
 * showLockedStatus can then cover the card. The card has no action or cancel button, so those
 * getters return null, and most status calls leave the views as they are.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.texteffect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

public class FeaturedTextEffectAssetItemHolder extends AssetItemHolder {
    private static final String TAG = "FTextAssetItemHolder";

    public final View layout;
    public final ImageView image;
    public final View lockLayout;
    public final TextView title;
    public final TextView free;

    public FeaturedTextEffectAssetItemHolder(View itemView) {
        super(itemView);

        layout = itemView.findViewById(R.id.layout_featured_text_effect_item_asset_list);
        image = (ImageView) itemView.findViewById(R.id.iv_featured_text_effect_item_asset_list_item);
        lockLayout = itemView.findViewById(R.id.layout_featured_text_effect_item_asset_list_lock);
        title = (TextView) itemView.findViewById(R.id.tv_featured_text_effect_item_asset_list_item_title);
        free = (TextView) itemView.findViewById(R.id.tv_featured_text_effect_item_asset_list_item_free);
    }

    /**
     * Hides the lock overlay and re-enables the layout on each bind, so a holder last shown locked
     * does not carry that state over to the next item.
     */
    @Override
    public void setCategoryAssetItem(CategoryAssetItem item) {
        //set image
        Glide.with(image.getContext()).load(item.getImageUrl())
                .placeholder(R.drawable.bg_thumbnail)
                .dontTransform().into(image);

        //hide lock layout
        lockLayout.setVisibility(View.GONE);
        layout.setEnabled(true);

        //set title
        title.setText(item.getTitle());

        //set free
        free.setText(item.hasAd() ? R.string.premium : R.string.free);
        // One hasAd test drives the label's text, background and color together. For example, true
        // gives the premium text in white on a light blue fill, and false gives the free text in
        // the sub-text color on a stroked outline.
        free.setBackgroundResource(
                item.hasAd() ? R.drawable.rect_rounded_light_blue_color : R.drawable.rect_rounded_stroke);
        free.setTextColor(
                item.hasAd() ? free.getResources().getColor(android.R.color.white) : free.getResources().getColor(R.color.assetSubTextColor));
        free.setVisibility(View.VISIBLE);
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
     * No action button is looked up for this card, so callers get null and must check for it.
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

    @Override
    public void showLockedStatus() {
        // Disables the card and shows the overlay. setCategoryAssetItem undoes both on the next
        // bind.
        layout.setEnabled(false);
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
     * Inflates the featured text-effect layout with no parent view and wraps it in a new holder.
     */
    public static FeaturedTextEffectAssetItemHolder makeHolder(Context context, int viewType) {
        return new FeaturedTextEffectAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_featured_text_effect_asset_list_item, null));
    }



}
