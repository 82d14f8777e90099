/*
 * Binds a standard asset row and maps download states onto one action button and a downloading
 * panel. setCategoryAssetItem loads the thumbnail, resets the button and panel to the ready state,
 * picks a badge from the item type and sets the title. The show*Status methods then switch between
 * button and panel. The panel doubles as the cancel target, and the row has no lock layout.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

public class CategoryAssetItemHolder extends AssetItemHolder {
    private static final String TAG = CategoryAssetItemHolder.class.getSimpleName();
    public View layout;
    public ImageView imageView;
    public ImageView badge;
    public TextView title;
    public ImageView button;
    public ViewGroup downloadingLayout;
    public ImageView downloadPercent;
    public ProgressBar downloadProgress;

    public CategoryAssetItemHolder(View itemView) {
        super(itemView);

        layout = itemView.findViewById(R.id.layout_item_asset_list);
        imageView = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_item);
        badge = (ImageView) itemView.findViewById(R.id.iv_item_asset_image_list_badge);
        title = (TextView) itemView.findViewById(R.id.tv_item_asset_list_item_title);
        button = (ImageView) itemView.findViewById(R.id.btn_item_asset_list_item);
        downloadingLayout = (ViewGroup) itemView.findViewById(R.id.layout_item_asset_list_downloading);
        downloadPercent = (ImageView) itemView.findViewById(R.id.iv_item_asset_list_item_download_percent);
        downloadProgress = (ProgressBar) itemView.findViewById(R.id.pb_item_asset_list_item_download);
    }

    public void setCategoryAssetItem(final CategoryAssetItem item) {
        // A null item returns before any view changes, so the recycled row keeps its previous
        // content.
        if (item == null) {
            return;
        }
        // dontAnimate and dontTransform show the loaded image without a fade-in or any Glide
        // transformation, over the thumbnail placeholder.
        Glide.with(imageView.getContext())
                .load(item.getImageUrl())
                .dontAnimate()
                .dontTransform()
                .placeholder(R.drawable.bg_thumbnail)
                .into(imageView);
        // Resetting the button and hiding the panel clears any downloading state left by the row
        // this holder showed before.
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        downloadingLayout.setVisibility(View.GONE);
        // getType must not be null, because switching on a null enum throws a
        // NullPointerException. Each badge type sets its own drawable.
        switch (item.getType()) {

            // Normal hides the badge, so a recycled row never keeps another item's badge icon.
            case Normal:
                badge.setVisibility(View.GONE);
                break;
            case Hot:
                badge.setVisibility(View.VISIBLE);
                badge.setImageResource(R.drawable.ic_hot);
                break;
            case New:
                badge.setVisibility(View.VISIBLE);
                badge.setImageResource(R.drawable.ic_new);
                break;
            case ImmediateUse:
                badge.setVisibility(View.VISIBLE);
                badge.setImageResource(R.drawable.immediate_use);
                break;
        }
        title.setText(item.getTitle());
    }

    @Override
    public View getLayout() {
        return layout;
    }

    @Override
    public View getLockLayout() {
        // This row has no lock view, so callers must handle a null lock layout.
        return null;
    }

    @Override
    public View getActionButton() {
        return button;
    }

    @Override
    public View getCancelButton() {
        // The whole downloading panel is returned as the cancel view, so a click handler set on it
        // covers the progress bar and percent image together.
        return downloadingLayout;
    }

    @Override
    public void showInstalledStatus() {
        // Installed swaps the button image to the delete selector and keeps it enabled, so the
        // same button now presents a delete action.
        button.setImageResource(R.drawable.selector_delete_button);
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showLockedStatus() {
        // Locked leaves the button image as it was, only making the button visible and enabled
        // again.
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showDownloadingStatus(int progress) {
        button.setEnabled(false);
        button.setVisibility(View.GONE);
        downloadingLayout.setVisibility(View.VISIBLE);
        // progress is read against the bar's maximum; for example, 75 on a maximum of 100 fills
        // three quarters.
        downloadProgress.setProgress(progress);
    }

    @Override
    public void showInstallingStatus() {
        // The button stays visible but disabled with the panel hidden, so nothing can be started
        // while installing.
        button.setEnabled(false);
        button.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showUpdateStatus() {

    }

    public static CategoryAssetItemHolder makeHolder(final Context context, final int viewType) {
        return new CategoryAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_asset_list_item, null));
    }
}
