/*
 * Binds a category asset item to a recommended theme card. setCategoryAssetItem loads the image
 * through Glide with a placeholder and no transformation, sets the title and styles a premium or
 * free label from hasAd. The action and cancel getters return null, and showLockedStatus is the
 * only status call that changes a view.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

public class RecommendThemeAssetItemHolder extends AssetItemHolder {
    private static final String TAG = "RThemeAssetItemHolder";

    public final View layout;
    public final ImageView image;
    public final View lockLayout;
    public final TextView title;
    public final TextView free;

    public RecommendThemeAssetItemHolder(View itemView) {
        super(itemView);

        layout = itemView.findViewById(R.id.layout_recommend_theme_item_asset_list);
        image = (ImageView) itemView.findViewById(R.id.iv_recommend_theme_item_asset_list_item);
        lockLayout = itemView.findViewById(R.id.layout_recommend_theme_item_asset_list_lock);
        title = (TextView) itemView.findViewById(R.id.tv_recommend_theme_item_asset_list_item_title);
        free = (TextView) itemView.findViewById(R.id.tv_recommend_theme_item_asset_list_item_free);
    }

    /**
     * Each bind hides the lock overlay, so a holder shown locked before starts unlocked. Nothing
     * in this class changes the label's visibility, so it keeps the layout's setting.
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
        free.setText(item.hasAd() ? R.string.premium : R.string.free);
        // Background and text color follow the same hasAd test as the text. For example, false
        // gives the free text in the sub-text color on a stroked outline.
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

    @Override
    public void showLockedStatus() {
        // Shows the overlay, which the next setCategoryAssetItem hides again.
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
     * Inflates the recommended theme layout with no parent view and wraps it in a new holder.
     */
    public static RecommendThemeAssetItemHolder makeHolder(Context context, int viewType) {
        return new RecommendThemeAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_recommend_theme_asset_list_item, null));
    }
}
