/*
 * Binds an audio asset row and switches it between download states. The constructor looks up every
 * view once into public final fields. setCategoryAssetItem puts each state-dependent view back to
 * a free-to-download look, and a caller then applies one show*Status method on top. Because
 * holders are reused for other rows, that reset keeps an earlier row's lock, progress or disabled
 * button from showing.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list.holder.audio;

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

public class AudioAssetItemHolder extends AssetItemHolder {
    private static final String TAG = AudioAssetItemHolder.class.getSimpleName();

    public final View layout;
    public final View layoutLock;
    public final ImageView image;
    public final ImageView playOverlay;
    public final View tagLayout;
    public final View tagHot;
    public final View tagNew;
    public final ImageView play;
    public final ProgressBar playProgress;
    public final View action;
    public final View cancel;
    public final ProgressBar progressBar;
    public final TextView title;
    public final TextView duration;
    public final TextView status;

    public AudioAssetItemHolder(View layout) {
        super(layout);
        this.layout = layout.findViewById(R.id.layout_audio_item_asset_list_item);
        layoutLock = layout.findViewById(R.id.layout_audio_item_asset_list_item_lock);
        image = (ImageView) layout.findViewById(R.id.iv_audio_item_asset_list_item);
        playOverlay = (ImageView) layout.findViewById(R.id.iv_audio_item_asset_list_item_play_overlay);
        tagLayout = layout.findViewById(R.id.layout_audio_item_asset_list_item_tag);
        tagHot = layout.findViewById(R.id.tv_audio_item_asset_list_item_tag_hot);
        tagNew =  layout.findViewById(R.id.tv_audio_item_asset_list_item_tag_new);
        play = (ImageView) layout.findViewById(R.id.iv_audio_item_asset_list_item_play_pause);
        playProgress = (ProgressBar) layout.findViewById(R.id.pb_audio_item_asset_list_item_play_pause);
        action = layout.findViewById(R.id.btn_audio_item_asset_list_item_action);
        cancel = layout.findViewById(R.id.btn_audio_item_asset_list_item_cancel);
        progressBar = (ProgressBar) layout.findViewById(R.id.pb_audio_item_asset_list_item);
        title = (TextView) layout.findViewById(R.id.tv_audio_item_asset_list_item_title);
        duration = (TextView) layout.findViewById(R.id.tv_audio_item_asset_list_item_duration);
        status = (TextView) layout.findViewById(R.id.tv_audio_item_asset_list_item_status);
    }

    /**
     * Preconditions: the item, its title and its asset info must be non-null, since each is
     * dereferenced without a check.
     */
    @Override
    public void setCategoryAssetItem(CategoryAssetItem item) {
        Glide.with(image.getContext())
                .load(item.getImageUrl())
                .placeholder(R.drawable.bg_thumbnail)
                .bitmapTransform(new CenterCrop(image.getContext()))
                .into(image);


        String ttl = item.getTitle();

        // Long titles are cut to the resource limit and given an ellipsis: with a limit of 20, a
        // 25-character title becomes its first 20 characters plus "...", 23 in all.
        int maxLength = title.getResources().getInteger(R.integer.audio_title_max_length);
        if (ttl.length() > maxLength) {
            ttl = ttl.substring(0, maxLength) + "...";
        }
        title.setText(ttl);
        // From here to the status text, each state-dependent view is reset, undoing whatever
        // show*Status call last ran on this recycled holder.
        layoutLock.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        action.setVisibility(View.VISIBLE);
        action.setEnabled(true);
        action.setBackgroundResource(R.drawable.btn_bgm_download);
        progressBar.setVisibility(View.INVISIBLE);
        cancel.setEnabled(true);
        status.setVisibility(View.VISIBLE);
        status.setEnabled(true);
        // The label depends only on hasAd: items with an ad read as premium, all others as free.
        status.setText(item.hasAd() ? R.string.premium : R.string.free);
        duration.setText(item.getAssetInfo().getDuration());

        // At most one tag shows and hot wins, so an item that is both hot and new shows only the
        // hot tag.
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
        playProgress.setVisibility(View.GONE);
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

    @Override
    public void showInstalledStatus() {
        action.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);

        action.setBackgroundResource(R.drawable.btn_bgm_installed);
        // Disabling leaves the button visible but unclickable, so an installed item offers no
        // download until the next bind re-enables it.
        action.setEnabled(false);
        status.setEnabled(false);
        status.setText(R.string.installed);
    }

    @Override
    public void showLockedStatus() {
        // Only the buttons, the bar and the lock layout change; the title and status text stay as
        // the bind set them.
        action.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        layoutLock.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDownloadingStatus(int progress) {
        action.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // progress is read against the bar's maximum; for example, 40 on a maximum of 100 fills 40
        // percent.
        progressBar.setProgress(progress);
        status.setVisibility(View.GONE);
    }

    @Override
    public void showInstallingStatus() {
        action.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        status.setVisibility(View.GONE);
        action.setBackgroundResource(R.drawable.btn_bgm_install);
        action.setEnabled(false);
        // A value of 100 shows a full bar when the maximum is 100, so the finished download stays
        // visible while installing.
        progressBar.setProgress(100);
    }

    @Override
    public void showUpdateStatus() {
        action.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // The action is re-enabled but its background is not changed, so it keeps the drawable
        // last set, the download one after a fresh bind.
        action.setEnabled(true);
        status.setText(R.string.update);
    }

    /**
     * Returns the context the row was inflated with, taken from the action button.
     */
    public Context getContext() {
        return action.getContext();
    }

    /**
     * Each call inflates a fresh audio row layout with no parent view and wraps it in a new
     * holder.
     */
    public static AudioAssetItemHolder makeHolder(final Context context, final int viewType) {
        return new AudioAssetItemHolder(LayoutInflater.from(context).inflate(R.layout.item_audio_asset_list_item, null));
    }
}
