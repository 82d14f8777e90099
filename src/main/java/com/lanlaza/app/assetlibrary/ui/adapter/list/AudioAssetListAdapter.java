/*
 * Theme asset list that adds audio previews: each asset row has a play button driving an
 * AudioPlayerWrapper passed in by the caller. Starting playback registers this adapter as a player
 * listener and passes its hashCode as the player id. isPlaying and progress updates compare that
 * id, so they react only to playback this adapter started. mPlayPosition remembers the last row
 * tapped or set. Player callbacks mostly refresh the whole list so play/pause icons follow the
 * player. Any new data pauses the player.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.player.AudioPlayerWrapper;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.BaseAssetActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.HeaderHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.audio.AudioAssetItemHolder;

import java.util.List;

public class AudioAssetListAdapter extends ThemeAssetListAdapter implements AudioPlayerWrapper.AudioPlayerEventListener {
    private static final String TAG = "AudioAssetListAdapter";

    /**
     * Supplied by the caller. The player id comparison with hashCode separates this adapter's
     * playback from any other user of the same player.
     */
    AudioPlayerWrapper mAudioPlayerWrapper;
    /**
     * -1 means nothing has been played. It is set by a play-button tap or by setPlayPosition.
     */
    int mPlayPosition = -1;
    private Context mContext;

    public AudioAssetListAdapter(AudioPlayerWrapper audioPlayerWrapper, FragmentManager fragmentManager, IAssetManageService assetService, List<CategoryItem> list, ITrackingEvent.From from) {
        super(fragmentManager, assetService, list, from);
        this.mAudioPlayerWrapper = audioPlayerWrapper;
    }

    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        return AudioAssetItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected void bindHeaderHolder(RecyclerView.ViewHolder holder, int position) {
        super.bindHeaderHolder(holder, position);
        // This runs after the base bind, so this left margin, taken from the audio item padding
        // dimension, replaces any margin the base set.
        HeaderHolder headerHolder = (HeaderHolder) holder;
        ((ViewGroup.MarginLayoutParams) headerHolder.layout.getLayoutParams()).leftMargin = (int) holder.itemView.getResources().getDimension(R.dimen.audio_asset_list_item_padding_left);
    }

    @Override
    protected void bindAssetItemHolder(AssetItemHolder holder, int position, CategoryAssetItem item) {
        super.bindAssetItemHolder(holder, position, item);

        final AudioAssetItemHolder audioHolder = (AudioAssetItemHolder) holder;
        // Recycled holders may still show another row's playing state, so every bind first resets
        // the spinner, icon and overlay to idle.
        audioHolder.playProgress.setVisibility(View.GONE);
        // Rows with no audio URL hide the button but keep its space: INVISIBLE, not GONE.
        audioHolder.play.setVisibility(TextUtils.isEmpty(item.getAssetInfo().getAssetVideoURL()) ? View.INVISIBLE : View.VISIBLE);
        audioHolder.play.setImageResource(R.drawable.btn_bgm_play);
        audioHolder.playOverlay.setVisibility(View.GONE);
        // Only the row whose URL this adapter is playing shows the pause icon and the overlay.
        if (isPlaying(audioHolder.getContext(), item)) {
            if (mAudioPlayerWrapper.isPlay()) {
                audioHolder.playOverlay.setVisibility(View.VISIBLE);
                audioHolder.play.setImageResource(R.drawable.btn_bgm_pause);
            } else {
                audioHolder.play.setImageResource(R.drawable.btn_bgm_play);
            }
        }
        audioHolder.play.setOnClickListener(view -> {
            if (isPlaying(view.getContext(), item)) {
                //toggle pause/resume
                if (mAudioPlayerWrapper.isPlay()) {
                    mAudioPlayerWrapper.pause();
                } else {
                    mAudioPlayerWrapper.resume();
                }
            } else {
                //play current
                audioHolder.playProgress.setVisibility(View.VISIBLE);
                audioHolder.play.setVisibility(View.GONE);

                if (view.getContext() instanceof BaseAssetActivity) {
                    ((BaseAssetActivity) view.getContext()).getTrackingEvent().sendPlayBGM(item.getAssetInfo(), getFrom());
                }

                // The listener is registered before play so the status callbacks for this start
                // reach the adapter.
                mAudioPlayerWrapper.addListener(this);
                // Using hashCode as the player id ties later isPlaying and progress checks to this
                // adapter instance.
                mAudioPlayerWrapper.play(hashCode(), item.getAssetInfo().getAssetVideoURL());
            }
            // Stores the bound position so the callbacks know which row to check and redraw.
            mPlayPosition = position;
            // The full refresh runs 500 ms later so the player has time to change state before
            // rows are rebound from isPlaying.
            view.postDelayed(this::notifyDataSetChanged, 500);
        });
    }

    /**
     * Returns true only when both arguments are non-null, the player URI string matches the item
     * URL exactly (case-sensitive), the player id equals this hashCode and the player is playing.
     * For example, a paused player returns false, so its row shows the play icon.
     */
    final boolean isPlaying(Context context, CategoryAssetItem item) {
        boolean result = false;
        if (context != null && item != null) {
            Uri uri = mAudioPlayerWrapper.getUri();
            if (uri != null && uri.toString().equals(item.getAssetInfo().getAssetVideoURL())
                    && this.hashCode() == mAudioPlayerWrapper.getPlayerId()
                    && mAudioPlayerWrapper.isPlay()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onLoadingChange(boolean isLoading) {
    }

    @Override
    public void onPlayStatus(Uri uri, boolean isPlay) {
        // The URL check is skipped when nothing has been played, the list is empty, the URI is
        // null or the remembered row is not an asset item.
        if (mPlayPosition >= 0 && getItemCount() > 0 && uri != null && getItem(mPlayPosition) != null && getItem(mPlayPosition) instanceof CategoryAssetItem) {
            String url = ((CategoryAssetItem) getItem(mPlayPosition)).getAssetInfo().getAssetVideoURL();
            // If the reported URI differs (ignoring case) from the remembered row's URL, the event
            // is handled as a completion. Both paths end in a full refresh.
            if (url != null && !url.equalsIgnoreCase(uri.toString())) {
                onCompleted();
                return;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCompleted() {
        notifyDataSetChanged();
    }

    @Override
    public void onError(Exception e) {
        notifyDataSetChanged();
    }

    @Override
    public void onChangedProgress(long currentMs, long totalMs) {
        // Progress from playback started by a different player id is ignored. For example,
        // mPlayPosition 3 notifies adapter position 4, since hasFooter here always returns true.
        if (mAudioPlayerWrapper.getPlayerId() == hashCode()) {
            notifyItemChanged(mPlayPosition + (hasFooter() ? 1 : 0));
        }
    }

    @Override
    protected boolean hasFooter() {
        // The footer is always on for this list, which also shifts progress notifications by one.
        return true;
    }

    @Override
    public void setData(List<CategoryItem> list) {
        super.setData(list);
        // Pauses the player unconditionally, whichever adapter started the current playback.
        mAudioPlayerWrapper.pause();
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int position) {
        // Out-of-range positions or a missing player are ignored. The item at a valid position
        // must be a CategoryAssetItem, otherwise the cast below throws.
        if (getData().size() > position && position >= 0 && mAudioPlayerWrapper != null) {
            this.mPlayPosition = position;
            CategoryAssetItem item = (CategoryAssetItem) getItem(position);
            mAudioPlayerWrapper.addListener(this);
            mAudioPlayerWrapper.play(this.hashCode(), item.getAssetInfo().getAssetVideoURL());
        }
    }

    /**
     * Maps the play percent, taken as 0 to 100, onto the 0 to 10000 drawable level range. For
     * example, 37.5 gives floor(0.375 × 10000) = 3750.
     */
    private int getClipLevel(Context context) {
        int clipLevel = (int) Math.floor(mAudioPlayerWrapper.getPlayPercent() / 100.0 * 10000.0);
        return clipLevel;
    }


}
