/*
 * Adapter for asset category lists. It supplies the concrete holder for each row kind and handles
 * the actions the base adapter routes to it. Tapping an asset row may send a click-tracking event
 * and then opens the detail screen. Uninstalling first asks for confirmation in a dialog shown
 * through the FragmentManager given at construction. Item actions run the base handling and then
 * notify an optional unlock listener.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.lanlaza.app.assetlibrary.AssetStoreApplication;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetAdHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetBannerHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetExpressAdHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal.CategoryAdContentItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal.CategoryAssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal.CategoryBannerHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.normal.CategoryExpressAdItemHolder;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;

import java.util.List;

public class AssetListAdapter extends BaseAssetListAdapter {

    private static final String TAG = "AssetListAdapter";

    /**
     * Used here only to show the uninstall confirmation dialog.
     */
    private FragmentManager mFragmentManager;

    /**
     * Receives the holder, the item and the holder's adapter position at the time of the action.
     */
    public interface OnClickUnlockListener {
        void onClickUnlock(AssetItemHolder holder, CategoryAssetItem item, int position);
    }

    private OnClickUnlockListener mOnClickUnlockListener;

    public AssetListAdapter(FragmentManager fragmentManager, IAssetManageService assetService, List<CategoryItem> list, ITrackingEvent.From from) {
        super(assetService, list, from);
        this.mFragmentManager = fragmentManager;
    }

    @Override
    protected void openItemDetail(final RecyclerView.ViewHolder holder, int position, CategoryItem item) {
        // Only CategoryAssetItem rows open a detail screen; any other CategoryItem does nothing.
        if (item instanceof CategoryAssetItem) {
            // Tracking is sent only when the Application object is AssetStoreApplication, so the
            // adapter still works under another Application class.
            if (holder.itemView.getContext().getApplicationContext() instanceof AssetStoreApplication) {
                ((AssetStoreApplication) holder.itemView.getContext().getApplicationContext()).getTrackingEvent()
                        .sendClickAssetDetailEvent(((CategoryAssetItem) item).getAssetInfo());
            }
            Intent intent = AssetDetailActivity.makeIntent(holder.itemView.getContext(), ((CategoryAssetItem) item).getAssetInfo());
            // A scene transition needs an Activity. Any other context falls back to a plain start
            // with no shared-element animation.
            if (holder.itemView.getContext() instanceof Activity) {
                // shared element transition from the list item to the detail screen
                holder.itemView.getContext().startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(((Activity) holder.itemView.getContext()), holder.itemView, holder.itemView.getContext().getString(R.string.image_shared_transition)).toBundle());
            } else {
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    @Override
    protected void uninstallAsset(final Context context, RecyclerView.ViewHolder holder, CategoryAssetItem item) {
        // Removal runs only if the positive button is pressed. Both buttons close with
        // dismissAllowingStateLoss, so closing does not throw after the host has saved its state.
        new BaseDialogFragment.Builder(context, mFragmentManager)
                .setTitle(R.string.delete)
                .setMessage(R.string.asset_delete_message)
                .setPositiveButton(fragment -> {
                    // Calls the base removal explicitly, not this override, which would open the
                    // dialog again.
                    AssetListAdapter.super.uninstallAsset(context, holder, item);
                    fragment.dismissAllowingStateLoss();
                })
                .setNegativeButton(fragment -> {
                    fragment.dismissAllowingStateLoss();
                }).show();
    }

    /**
     * The four factories map each row kind to its category-list holder. AudioAssetListAdapter
     * replaces the item holder with its audio variant.
     */
    @Override
    protected AssetItemHolder createItemHolder(Context context, int viewType) {
        return CategoryAssetItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected AssetAdHolder createAdHolder(Context context, int viewType) {
        return CategoryAdContentItemHolder.makeHolder(context, viewType);
    }

    @Override
    protected AssetBannerHolder createBannerHolder(Context context, int viewType) {
        return CategoryBannerHolder.makeHolder(context, viewType);
    }

    @Override
    protected AssetExpressAdHolder createExpressAdHolder(Context context, int viewType) {
        return CategoryExpressAdItemHolder.makeHolder(context, viewType);
    }


    @Override
    protected void onAssetItemAction(Context context, AssetItemHolder holder, CategoryAssetItem item) {
        // The base handling runs first. getAdapterPosition can be RecyclerView.NO_POSITION (-1) if
        // the row was removed or is waiting for a layout.
        super.onAssetItemAction(context, holder, item);
        if (mOnClickUnlockListener != null) {
            mOnClickUnlockListener.onClickUnlock(holder, item, holder.getAdapterPosition());
        }
    }


    /**
     * Passing null removes the listener; the call at onAssetItemAction checks for null.
     */
    public void setOnClickUnlockListener(OnClickUnlockListener listener) {
        this.mOnClickUnlockListener = listener;
    }
}
