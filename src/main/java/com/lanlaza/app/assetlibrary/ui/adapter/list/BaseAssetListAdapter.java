/*
 * Drives a RecyclerView list of CategoryItem rows below one header slot, with no footer by
 * default. Each row's view type comes from its item's class: banner sets get one type, ad items
 * get one of two ad types chosen by their index, and anything else takes the base type and is
 * handled as an asset row. Holder creation and binding both switch on that view type, call
 * abstract factories for subclasses and cast the item to match. Asset rows ask the remote
 * IAssetManageService for download and install state to pick the status shown, and their buttons
 * start a download, uninstall or cancel through the same service. A footer progress bar is
 * captured when a footer is bound, so its visibility can be changed later.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.lanlaza.app.assetlibrary.asset.BaseAssetManager;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.CategoryAdItem;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryBannerSet;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetAdHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetBannerHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetExpressAdHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.FooterHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.HeaderHolder;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import java.util.List;

/**
 * BaseAssetListAdapter.
 */
public abstract class BaseAssetListAdapter extends BaseHeaderFooterAdapter<CategoryItem> {

    /**
     * Log tag for every RemoteException and uninstall failure logged below.
     */
    private static final String TAG = "BaseAssetListAdapter";

    /**
     * Extra view types returned by getViewType and compared in createViewHolder and
     * bindItemHolder; any other value goes down the asset item path.
     */
    public static final int TYPE_BANNER = 2;

    public static final int TYPE_CONTENT_AD = 3;

    public static final int TYPE_EXPRESS_AD = 4;

    /**
     * Remote service behind every status query and every download, cancel and uninstall call; its
     * calls can throw RemoteException, and it can be replaced through setService.
     */
    IAssetManageService mAssetManagerService;

    /**
     * Tracking origin; startDownload and uninstallAsset do nothing while it is null, and its
     * name() is passed to the uninstall call.
     */
    private ITrackingEvent.From mFrom;

    private int mTotalCount;

    /**
     * Stays null until a FooterHolder has been bound, so setShowFooterProgress does nothing before
     * then.
     */
    private ProgressBar mFooterProgress;

    /**
     * The header slot always counts, which shifts every data position by one in
     * updatePositionByAssetIndex.
     */
    @Override
    protected boolean hasHeader() {
        return true;
    }

    /**
     * With no footer, no footer slot is subtracted when updatePositionByAssetIndex computes its
     * data count.
     */
    @Override
    protected boolean hasFooter() {
        return false;
    }

    /**
     * Instantiates a new Asset list adapter.
     *
     * @param assetManagerService the asset manager service
     * @param items               the items
     * @param from                the from
     */
    public BaseAssetListAdapter(IAssetManageService assetManagerService, List<CategoryItem> items, ITrackingEvent.From from) {
        super(items);
        mAssetManagerService = assetManagerService;
        mFrom = from;
    }

    @Override
    protected int getViewType(int position) {
        CategoryItem item = getItem(position);
        if (item instanceof CategoryBannerSet) {
            return TYPE_BANNER;
        } else if (item instanceof CategoryAdItem) {
            // An ad item's index picks its layout: 0 gives TYPE_EXPRESS_AD, 1 or 2 gives
            // TYPE_CONTENT_AD, and any other index falls through to the base type, just like a
            // plain asset item.
            switch (item.getIndex()) {
                case 0:
                    return TYPE_EXPRESS_AD;
                case 1:
                case 2:
                    return TYPE_CONTENT_AD;
            }
        }

        return super.getViewType(position);
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(Context context, int viewType) {

        RecyclerView.ViewHolder holder;
        // Each branch must produce the holder class that bindItemHolder later casts to for the
        // same view type.
        if (TYPE_CONTENT_AD == viewType) {
            holder = createAdHolder(context, viewType);

        } else if (TYPE_EXPRESS_AD == viewType) {
            holder = createExpressAdHolder(context, viewType);

        } else if (TYPE_BANNER == viewType) {
            holder = createBannerHolder(context, viewType);

        } else {
            holder = createItemHolder(context, viewType);
        }

        return holder;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return HeaderHolder.makeHolder(context);
    }

    @Override
    protected void bindHeaderHolder(RecyclerView.ViewHolder headerHolder, int position) {
        super.bindHeaderHolder(headerHolder, position);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return FooterHolder.makeHolder(context);
    }

    @Override
    protected void bindFooterHolder(RecyclerView.ViewHolder footerHolder, int position) {
        // Keeps the footer's progress bar after the base binding, so later calls can show or hide
        // it without access to the holder.
        super.bindFooterHolder(footerHolder, position);

        if (footerHolder instanceof FooterHolder) {
            FooterHolder holder = (FooterHolder) footerHolder;
            mFooterProgress = holder.progressBar;
        }
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        CategoryItem item = getItem(position);

        // The casts work because the view type was derived from the item's class in getViewType;
        // the final branch expects a CategoryAssetItem.
        if (holder.getItemViewType() == TYPE_BANNER) {
            bindBannerHolder((AssetBannerHolder) holder, position, (CategoryBannerSet) item);

        } else if (holder.getItemViewType() == TYPE_CONTENT_AD) {
            bindAdHolder((AssetAdHolder) holder, position, (CategoryAdItem) item);

        } else if (holder.getItemViewType() == TYPE_EXPRESS_AD) {
            bindExpressAdHolder((AssetExpressAdHolder) holder, position, (CategoryAdItem) item);

        } else {
            bindAssetItemHolder((AssetItemHolder) holder, position, (CategoryAssetItem) item);

        }

    }

    /**
     * Set the total count of items data.
     *
     * @param totalCount the total count of items data
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    /**
     * Get CategoryAssetItem with assetId.
     *
     * @param assetId assetId
     * @return CategoryAssetItem object. null is not found.
     */
    public CategoryAssetItem getCategoryAssetItemByAssetId(int assetId) {
        // Linear scan over all items, including banners and ads, that compares getIndex with
        // assetId; the first match is cast to CategoryAssetItem, and null is returned when none
        // match.
        CategoryAssetItem item = null;
        List<CategoryItem> categoryItems = getData();
        for (int loop = 0; loop < categoryItems.size(); loop++) {
            if (categoryItems.get(loop).getIndex() == assetId) {
                item = (CategoryAssetItem) categoryItems.get(loop);
                break;
            }
        }
        return item;
    }

    /**
     * update position by asset index.
     *
     * @param assetIndex asset index.
     * @return false if not found asset index.
     */
    public boolean updatePositionByAssetIndex(int assetIndex) {

        // Turns the adapter count into a data count by removing the header and footer slots; for
        // example, 10 items plus a header gives getItemCount 11, so loop covers 0 to 9.
        boolean found = false;
        int itemCount = getItemCount();
        if (hasHeader()) {
            itemCount -= 1;
        }
        if (hasFooter()) {
            itemCount -= 1;
        }

        for (int loop = 0; loop < itemCount; loop++) {
            if (loop >= getItemCount()) {
                break;
            }
            CategoryItem item = getItem(loop);
            // Every matching item is notified, not only the first, and found becomes true if any
            // matched.
            if (item.getIndex() == assetIndex) {
                // The adapter position is the data position after the header slot.
                notifyItemChanged(loop + (hasHeader() ? 1 : 0));
                found = true;
            }
        }

        return found;
    }

    /**
     * Create banner holder.
     *
     * @param context  the context
     * @param viewType the view type
     * @return the asset banner holder
     */
    protected abstract AssetBannerHolder createBannerHolder(Context context, int viewType);

    /**
     * Create that holder play ad content.
     *
     * @param context  the context
     * @param viewType the view type
     * @return the asset ad holder
     */
    protected abstract AssetAdHolder createAdHolder(Context context, int viewType);

    /**
     * Create express ad holder play ad content.
     *
     * @param context  the context
     * @param viewType the view type
     * @return the asset ad holder
     */
    protected abstract AssetExpressAdHolder createExpressAdHolder(Context context, int viewType);

    /**
     * Create asset item holder.
     *
     * @param context  the context
     * @param viewType the view type
     * @return the asset item holder
     */
    protected abstract AssetItemHolder createItemHolder(Context context, int viewType);

    /**
     * bind list item holder.
     *
     * @param holder   the holder
     * @param position the position
     * @param item     the item
     */
    protected void bindAssetItemHolder(final AssetItemHolder holder, final int position, final CategoryAssetItem item) {
        if (holder == null || item == null) {
            return;
        }

        // The layout is re-enabled on every bind, whatever status is shown next.
        holder.setCategoryAssetItem(item);
        holder.getLayout().setEnabled(true);

        // Status checks run in a fixed order and the first true one wins: an active download of
        // the asset's path shows its percent, then installing, then update available, then
        // installed; when none hold, no status method is called, and a RemoteException skips the
        // remaining checks but the listeners below are still set.
        try {
            if (mAssetManagerService.isDownloadingFile(BaseAssetManager.getAssetDownloadPath(holder.getLayout()
                    .getContext(), item.getIndex()))) {
                holder.showDownloadingStatus(mAssetManagerService.getDownloadPercent(BaseAssetManager
                        .getAssetDownloadPath(holder
                                .getLayout()
                                .getContext(), item.getIndex())));

            } else if (mAssetManagerService.isInstallingAsset(item.getAssetInfo().getAssetIndex())) {
                holder.showInstallingStatus();

            } else if (mAssetManagerService.hasUpdate((StoreAssetInfoImp) item.getAssetInfo())) {
                holder.showUpdateStatus();

            } else if (mAssetManagerService.isInstalledAsset(item.getAssetInfo().getAssetIndex())) {
                holder.showInstalledStatus();
            }

        } catch (RemoteException e) {
            Log.e(TAG, "onBindListItemHolder: ", e);
        }

        if (holder.getActionButton() != null) {
            // The action is decided again at click time, not from the status shown at bind: if an
            // update is available it downloads, if the asset is installed it uninstalls, otherwise
            // it downloads using the layout's context.
            holder.getActionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mAssetManagerService.hasUpdate((StoreAssetInfoImp) item.getAssetInfo())) {
                            startDownload(v.getContext(), holder, item);

                        } else if (mAssetManagerService.isInstalledAsset(item.getAssetInfo().getAssetIndex())) {
                            uninstallAsset(v.getContext(), holder, item);

                        } else {
                            startDownload(holder.getLayout().getContext(), holder, item);
                        }

                    } catch (RemoteException e) {
                        Log.e(TAG, "onClick: ", e);
                    }
                }
            });
        }

        if (holder.getCancelButton() != null) {
            holder.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only has an effect if the service still reports the download in
                    // progress.
                    cancelDownloadAsset(v.getContext(), item);
                }
            });
        }

        if (holder.getLayout() != null) {
            holder.getLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured when this row was bound, not looked up at
                    // click time.
                    onItemClick(holder, position, item);
                }
            });
        }

        if (holder.getLockLayout() != null) {
            holder.getLockLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lock-layout clicks go to onAssetItemAction, which does nothing unless a
                    // subclass overrides it.
                    onAssetItemAction(v.getContext(), holder, item);
                }
            });
        }
    }

    /**
     * Override if you need binding holder action.
     *
     * @param context context
     * @param holder  holder
     * @param item    item
     */
    protected void onAssetItemAction(Context context, AssetItemHolder holder, CategoryAssetItem item) {

    }

    /**
     * bind banner holder.
     *
     * @param holder   the holder
     * @param position the position
     * @param item     the item
     */
    protected void bindBannerHolder(AssetBannerHolder holder, int position, CategoryBannerSet item) {
        // The banner set is handed to the holder only when it carries a non-null adapter;
        // otherwise the holder is left untouched.
        if (holder != null && item != null && item.getAdapter() != null) {
            holder.setCategoryBannerSet(item);
        }
    }

    /**
     * bind ad holder.
     *
     * @param holder   the holder
     * @param position the position
     * @param item     the item
     */
    protected void bindAdHolder(AssetAdHolder holder, int position, CategoryAdItem item) {

    }

    /**
     * bind express ad holder.
     *
     * @param holder   the holder
     * @param position the position
     * @param item     the item
     */
    protected void bindExpressAdHolder(AssetExpressAdHolder holder, int position, CategoryAdItem item) {
        holder.setCategoryAdItem(item);
    }

    /**
     * Start download.
     *
     * @param context the context
     * @param holder  the holder
     * @param item    the item
     */
    protected void startDownload(Context context, AssetItemHolder holder, CategoryAssetItem item) {
        // Returns silently if any argument or mFrom is null; the download is queued only when the
        // context is a BaseActivity, and any other context does nothing.
        if (null == context || null == item || null == mFrom || null == holder) {
            return;
        }

        if (context instanceof BaseActivity) {
            DownloadInfo downloadInfo = new DownloadInfo(context, (StoreAssetInfoImp) item.getAssetInfo(), mFrom);
            ((BaseActivity) context).downloadAsset(downloadInfo);
        }
    }

    /**
     * Uninstall asset.
     *
     * @param context the context
     * @param item    the item
     */
    protected void uninstallAsset(final Context context, final RecyclerView.ViewHolder holder, final CategoryAssetItem item) {
        if (context == null || item == null || mFrom == null || mAssetManagerService == null) {
            return;
        }

        try {
            // The asset's index, title and category alias name, plus the tracking origin's name,
            // go to the service along with a binder callback stub; the result arrives later
            // through that callback, not as a return value.
            mAssetManagerService.uninstallAsset(item.getIndex(),
                    item.getAssetInfo().getAssetTitle(),
                    item.getAssetInfo().getCategoryAliasName(),
                    mFrom.name(),
                    new INexAssetUninstallCallback.Stub() {
                        @Override
                        public void onUninstallCompleted(int assetIndex) throws RemoteException {
                            // On success the list is not changed here; a broadcast with this
                            // action is sent so that receivers registered for it can reload asset
                            // lists.
                            Intent intent = new Intent("com.lanlaza.app.vasset.global.update.asset.list");
                            context.sendBroadcast(intent);

                        }

                        @Override
                        public void onUninstallFailed(int assetIndex, String sMsg) throws RemoteException {
                            // The failure message is wrapped in an Exception only so that Log.e
                            // records it together with the asset index.
                            Exception e = new Exception(sMsg);
                            Log.e(TAG, "onUninstallFailed: assetIndex : " + assetIndex, e);
                        }
                    });
        } catch (RemoteException e) {
            Log.e(TAG, "deleteAsset: ", e);
        }

    }


    /**
     * cancel download asset.
     *
     * @param context context
     * @param item    the item
     */
    protected void cancelDownloadAsset(Context context, CategoryAssetItem item) {
        try {
            // Looks up the download path from the context and the item's index, and builds a
            // DownloadInfo for cancellation only when the service reports that path is
            // downloading.
            if (mAssetManagerService.isDownloadingFile(BaseAssetManager.getAssetDownloadPath(context, item.getIndex()))) {
                DownloadInfo downloadInfo = new DownloadInfo(context, (StoreAssetInfoImp) item.getAssetInfo(), mFrom);
                mAssetManagerService.cancelDownload(downloadInfo);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "cancelDownloadAsset: ", e);
        }
    }

    /**
     * From ITrackingEvent.From.
     *
     * @return mFrom
     */
    public ITrackingEvent.From getFrom() {
        return mFrom;
    }


    /**
     * Set show footer progress
     * {link {@link ProgressBar#setVisibility(int visibility)}}.
     */
    public void setShowFooterProgress(boolean visible) {
        if (mFooterProgress != null) {
            // Uses GONE rather than INVISIBLE when hiding, so the bar takes no space in the
            // footer.
            mFooterProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set service.
     *
     * @param service service
     */
    public void setService(IAssetManageService service) {
        // Later status queries and actions, including click listeners set before this call, use
        // the new service because they read the field at call time.
        mAssetManagerService = service;
    }
}
