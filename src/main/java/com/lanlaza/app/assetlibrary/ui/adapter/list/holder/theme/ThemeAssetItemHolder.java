/*
 * Drives a theme list card through its install states. The constructor caches the views, and
 * setCategoryAssetItem loads a center-cropped image, trims the title, shows the hot or new tag and
 * resets the lock overlay, buttons, progress bar and status to a downloadable look. After a bind,
 * one show method switches the card to the installed, locked, downloading, installing or update
 * look by setting the views it concerns. A status call must come after the bind, since the bind
 * overwrites those views. getActionButton and getCancelButton hand the two buttons to the caller.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

public class ThemeAssetItemHolder extends AssetItemHolder {
    private static final String TAG = "ThemeAssetItemHolder";

    public final View layout;
    public final ImageView image;
    public final View layoutLock;
    public final View tagLayout;
    public final TextView tagHot;
    public final TextView tagNew;
    public final View action;
    public final View cancel;
    public final ProgressBar progressBar;
    public final TextView title;
    public final TextView status;

    public ThemeAssetItemHolder(View itemView) {
        super(itemView);

        layout = itemView.findViewById(R.id.layout_theme_item_asset_list);
        image = (ImageView) itemView.findViewById(R.id.iv_theme_item_asset_list_item);
        layoutLock = itemView.findViewById(R.id.layout_theme_item_asset_list_item);
        tagLayout = itemView.findViewById(R.id.layout_theme_item_asset_list_item_tag);
        tagHot = (TextView) itemView.findViewById(R.id.tv_theme_item_asset_list_item_tag_hot);
        tagNew = (TextView) itemView.findViewById(R.id.tv_theme_item_asset_list_item_tag_new);
        action = itemView.findViewById(R.id.btn_theme_item_asset_list_item_action);
        cancel = itemView.findViewById(R.id.btn_theme_item_asset_list_item_cancel);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pb_theme_item_asset_list_item);
        title = (TextView) itemView.findViewById(R.id.tv_theme_item_asset_list_item_title);
        status = (TextView) itemView.findViewById(R.id.tv_theme_item_asset_list_item_status);
    }

    /**
     * Glide center-crops the image so it fills the view. Each visibility, enabled flag and action
     * background that the show methods change is reset here, so a reused holder starts from the
     * download look.
     */
    @Override
    public void setCategoryAssetItem(CategoryAssetItem item) {
        //set image
        Glide.with(image.getContext()).load(item.getImageUrl())
                .placeholder(R.drawable.bg_thumbnail)
                .bitmapTransform(new CenterCrop(image.getContext()))
                .into(image);

        //hide lock layout
        layoutLock.setVisibility(View.GONE);
        //hide cancel button
        cancel.setVisibility(View.GONE);
        //hide progressBar
        progressBar.setVisibility(View.GONE);

        //set title
        final String itemTitle = item.getTitle();
        // getTitle must not return null, since length() is called on it. With a max length of 10,
        // an 18-character title such as "Ocean Breeze Night" becomes "Ocean Bree...", while a
        // title of exactly 10 characters is left whole.
        final int titleMaxLength = title.getResources().getInteger(R.integer.theme_title_max_length);
        final String newTitle;
        if (itemTitle.length() > titleMaxLength) {
            newTitle = itemTitle.substring(0, titleMaxLength) + "...";
        } else {
            newTitle = itemTitle;
        }
        title.setText(newTitle);

        //show status and action button
        status.setVisibility(View.VISIBLE);
        action.setVisibility(View.VISIBLE);

        //enable action button
        action.setEnabled(true);
        action.setBackgroundResource(R.drawable.btn_theme_download);

        //enable cancel button
        cancel.setEnabled(true);
        //enable status
        status.setEnabled(true);
        // The status shows premium when the item has an ad and free otherwise. showInstalledStatus
        // and showUpdateStatus later replace this text.
        status.setText(item.hasAd() ? R.string.premium : R.string.free);

        //set tag
        if (item.isHot() || item.isNew()) {
            tagLayout.setVisibility(View.VISIBLE);
            tagHot.setVisibility(item.isHot() ? View.VISIBLE : View.GONE);
            if (!item.isHot() && item.isNew()) {
                tagNew.setVisibility(View.VISIBLE);
            } else {
                tagNew.setVisibility(View.GONE);
            }
        } else {
            tagLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View getLayout() {
        return layout;
    }

    @Override
    public View getLockLayout() {
        return layoutLock;
    }

    @Override
    public View getActionButton() {
        return action;
    }

    @Override
    public View getCancelButton() {
        return cancel;
    }

    /**
     * The status stays visible with the installed text, and both the action button and the status
     * are disabled. The action background is switched too, even though the button itself is
     * hidden.
     */
    @Override
    public void showInstalledStatus() {
        //Action button must be hide
        action.setVisibility(View.GONE);
        //Cancel button must be hide
        cancel.setVisibility(View.GONE);
        //ProgressBar must be hide
        progressBar.setVisibility(View.GONE);

        //setEnabled & set status
        action.setBackgroundResource(R.drawable.btn_theme_installed);
        action.setEnabled(false);
        status.setText(R.string.installed);
        status.setEnabled(false);
    }

    /**
     * Hides the action button, cancel button and progress bar and shows the lock overlay. The
     * status text is left as it was.
     */
    @Override
    public void showLockedStatus() {
        //Action button must be hide
        action.setVisibility(View.GONE);
        //Cancel button must be hide
        cancel.setVisibility(View.GONE);
        //ProgressBar must be hide
        progressBar.setVisibility(View.GONE);

        layoutLock.setVisibility(View.VISIBLE);
    }

    /**
     * progress goes straight to the bar, so its range is the bar's max, which is 0 to 100 by
     * default. Action and status are hidden here, and showUpdateStatus or a new bind shows them
     * again.
     */
    @Override
    public void showDownloadingStatus(int progress) {
        //Action button must be hide
        action.setVisibility(View.GONE);
        //Cancel button must be show
        cancel.setVisibility(View.VISIBLE);
        //ProgressBar must be show
        progressBar.setVisibility(View.VISIBLE);

        //update progress
        progressBar.setProgress(progress);

        //status is hidden
        status.setVisibility(View.GONE);
    }

    /**
     * The bar is pinned at 100, which fills it with the default max. The action button is shown
     * with the install background but disabled.
     */
    @Override
    public void showInstallingStatus() {
        //Action button must be show
        action.setVisibility(View.VISIBLE);
        //Cancel button must be hide
        cancel.setVisibility(View.GONE);
        //ProgressBar must be show
        progressBar.setVisibility(View.VISIBLE);

        //status must be hide
        status.setVisibility(View.GONE);

        //update action
        action.setBackgroundResource(R.drawable.btn_theme_install);
        action.setEnabled(false);

        //update progressBar
        progressBar.setProgress(100);
    }

    /**
     * Enables the action button and sets the update text, but leaves the button's background
     * unchanged. It therefore keeps the last one set, such as the download background after a
     * plain bind or the install background after showInstallingStatus.
     */
    @Override
    public void showUpdateStatus() {
        //Action button must be show
        action.setVisibility(View.VISIBLE);
        //Cancel button must be hide
        cancel.setVisibility(View.GONE);
        //status must be show!
        status.setVisibility(View.VISIBLE);
        //progressBar must be hide!
        progressBar.setVisibility(View.GONE);

        //update action
        action.setEnabled(true);
        //update status
        status.setText(R.string.update);
    }

    /**
     * Inflates the theme list layout with no parent view and wraps it in a new holder.
     */
    public static ThemeAssetItemHolder makeHolder(Context context, int viewType) {
        return new ThemeAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_theme_asset_list_item, null));
    }

}
