/*
 * Shows the installed assets in a grid where the user can select items and uninstall them through
 * the asset service. Once the base class starts observing the service, updateAssetList loads the
 * installed list, setData creates or refills the adapter, and updateView sets the select-all
 * state, the delete button and the empty layout from the selection count. Deleting asks for
 * confirmation, uninstalls every selection on a background thread, waits for one callback per item
 * and then reloads the list. The visible loading spinner acts as a busy flag: item clicks and
 * delete requests are ignored while it shows. An open confirmation dialog is recorded in saved
 * state and reopened when the first list arrives after recreation.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseHeaderFooterAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.InstalledAssetAdapter;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

public class ManageAssetActivity extends BaseActivity {


    public static final String TAG = "ManageAssetActivity";
    private static final String KEY_SHOWING_POPUP = "showing_popup";
    private static final int ANIMATION_DURATION = 500;
    /**
     * True from when the confirmation dialog is shown until it is dismissed; onSaveInstanceState
     * stores it under KEY_SHOWING_POPUP.
     */
    boolean mShowingDialog;
    private View mSelectAll;
    private TextView mSelectAllText;
    private View mDelete;
    private RecyclerView mRecyclerView;
    private TextView mNetworkErrorMessage;
    /**
     * When this view is absent, deleteAssets and item clicks return early, so nothing can be
     * selected or deleted.
     */
    @Nullable
    private ProgressBar mLoadingView;
    View mNetworkErrorLayout;
    InstalledAssetAdapter mAdapter;
    /**
     * Held from onCreate until the first non-null list creates the adapter, then cleared, so later
     * reloads do not restore selections or the dialog again.
     */
    private Bundle mSavedInstance;
    private View mLayoutContainer;
    /**
     * Only the latest delete subscription is kept; onDestroy disposes it so results are not
     * delivered to a destroyed activity.
     */
    private Disposable mDeleteDisposable;

    @Override
    protected void observeInstalledAssets(IAssetManageService service) {
        super.observeInstalledAssets(service);
        // The list is first loaded here, once the service is available, not in onCreate.
        updateAssetList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstance = savedInstanceState;
        setContentView(R.layout.activity_manage_asset);

        initView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDeleteDisposable != null) {
            mDeleteDisposable.dispose();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape gets 2 columns and any other orientation 1; the cast relies on initView having
        // set a GridLayoutManager.
        int column = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;

        ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(column);
    }

    private void initView() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLayoutContainer =  findViewById(R.id.layout_manage_asset);
        mSelectAll = findViewById(R.id.view_manage_asset_select_all);
        mSelectAllText = (TextView) findViewById(R.id.tv_manage_asset_select_all);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_manage_asset);
        mDelete = findViewById(R.id.btn_manage_asset_delete);

        mNetworkErrorLayout = findViewById(R.id.layout_manage_error);
        mNetworkErrorMessage = (TextView) findViewById(R.id.tv_network_error_message);
        mLoadingView = (ProgressBar) findViewById(R.id.loading_fragment_installed);

        int column = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, column, LinearLayout.VERTICAL, false));
        mRecyclerView.setItemAnimator(new GridItemAnimator());
        ((View) mSelectAll.getParent()).setOnClickListener(view -> {
            if (mAdapter != null) {
                if (mAdapter.getData().size() == mAdapter.getSelections().size()) {
                    mAdapter.clearSelections();
                } else {
                    mAdapter.selectAll();
                }
            }
            updateView();
        });
        mDelete.setOnClickListener(view -> deleteAssets());
    }

    final void deleteAssets() {
        // A shown spinner means a load or delete is in progress, so a second delete is refused.
        if (mAdapter == null || mLoadingView == null || mLoadingView.isShown()) {
            return;
        }
        final List<NexInstalledAssetItem> selections = mAdapter.getSelections();
        if(mAdapter == null) return;
        // With nothing selected no dialog opens and mShowingDialog stays false.
        if (selections != null && selections.size() > 0)  {
            new BaseDialogFragment.Builder(this, getSupportFragmentManager())
                    .setTitle(R.string.delete)
                    .setMessage(R.string.asset_delete_message)
                    .setPositiveButton(dialog -> {

                        // The dialog is closed first, then the spinner is shown, which also blocks
                        // item clicks until the reload ends.
                        dialog.dismissAllowingStateLoss();
                        showLoading();

                        // The uninstall calls are issued on a new thread, while the buffered
                        // result is handled on the main thread, where the adapter and views are
                        // touched. Callbacks may arrive on several binder threads at once, so
                        // they go through a serialized emitter.
                        mDeleteDisposable = Observable.create((ObservableEmitter<NexInstalledAssetItem> source) -> {
                            final ObservableEmitter<NexInstalledAssetItem> emitter = source.serialize();
                            for(NexInstalledAssetItem item : selections) {

                                // A RemoteException thrown here leaves the create lambda and
                                // reaches the error handler below.
                                getAssetService().uninstallAsset(
                                        item.index,
                                        item.assetName,
                                        item.categoryName,
                                        ITrackingEvent.From.LIST.name(), new INexAssetUninstallCallback.Stub() {
                                            @Override
                                            public void onUninstallCompleted(int assetIndex) throws RemoteException {
                                                // Successes and failures both emit the item, so the
                                                // buffer below fills to the selection size even when
                                                // some uninstalls fail; failures are only logged.
                                                emitter.onNext(item);
                                                // The second argument is 1 when the item has a
                                                // positive expireTime and 2 otherwise.
                                                AssetStoreSession.getInstance(ManageAssetActivity.this).sendRemovedAsset(assetIndex, item.expireTime > 0 ? 1 : 2);
                                            }

                                            @Override
                                            public void onUninstallFailed(int assetIndex, String reason) throws RemoteException {
                                                Log.e(TAG, "onUninstallFailed: assetIndex : " + assetIndex, new Exception(reason));
                                                emitter.onNext(item);
                                            }
                                        });
                            }
                        }).subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                // wait until every selected asset has reported back
                                .buffer(selections.size())
                                .subscribe(nexAssetItems -> {
                                    // The broadcast goes out before selections are cleared and the
                                    // list is reloaded; updateAssetList shows the spinner again
                                    // until its own result arrives.
                                    sendBroadcast(new Intent(ACTION_UPDATE_ASSET_LIST));
                                    mAdapter.clearSelections();
                                    updateAssetList();
                                    hideLoading();
                                }, throwable -> {
                                    // The service is gone or a call failed: the list is loaded
                                    // again to show what is left, which also ends the loading.
                                    Log.e(TAG, "deleteAssets: ", throwable);
                                    updateAssetList();
                                });

                    })
                    .setNegativeButton(dialog -> dialog.dismissAllowingStateLoss())
                    .setOnDismissListener(dialog -> mShowingDialog = false)
                    .show();
            // Set after show(); the dismiss listener resets it on any close, including the two
            // buttons.
            mShowingDialog = true;
        }
    }

    final void updateAssetList() {
        // The spinner stays until setData or the error handler hides it.
        showLoading();

        getInstalledAssetObservable().subscribe(installedAssetItems -> {
                    setData(installedAssetItems);
                    updateView();
                }, throwable -> {
                    Log.e(TAG, "load err or: ", throwable);
                    // The error layout is shown while the message text and container keep their
                    // current state.
                    mNetworkErrorLayout.setVisibility(View.VISIBLE);
                    hideLoading();
                });
    }

    final void updateView() {

        // No adapter or an empty list reuses the error layout with the "no available" text and
        // hides the list and delete button.
        if (mAdapter == null || mAdapter.getData().size() <= 0) {
            mNetworkErrorLayout.setVisibility(View.VISIBLE);
            mNetworkErrorMessage.setText(R.string.no_available);
            mLayoutContainer.setVisibility(View.GONE);
            mDelete.setVisibility(View.GONE);
            return;
        }

        int selectCount = mAdapter.getSelections().size();
        int itemCount = mAdapter.getData().size();

        // Both select-all views are marked selected only when every item is selected, for example
        // 4 of 4; 3 of 4 leaves them unselected.
        mSelectAllText.setSelected(selectCount == itemCount);
        mSelectAll.setSelected(selectCount == itemCount);

        // The delete button appears as soon as one item is selected.
        mDelete.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        mNetworkErrorLayout.setVisibility(View.GONE);
        mLayoutContainer.setVisibility(View.VISIBLE);
    }

    final void setData(List<NexInstalledAssetItem> installedAssetList) {
        boolean showingPopup = false;

        // A null list leaves the adapter untouched but still hides the spinner below.
        if (installedAssetList != null) {

            if (mAdapter == null) {
                mAdapter = new InstalledAssetAdapter(installedAssetList, new BaseHeaderFooterAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder itemHolder, int position, Object data) {

                        // Selection changes are refused while a load or delete is running.
                        if (mLoadingView == null || mLoadingView.isShown()) {
                            return;
                        }

                        mAdapter.toggle(position);
                        updateView();
                    }

                    @Override
                    public boolean onItemLongClick(RecyclerView.ViewHolder itemHolder, int position, Object data) {
                        return false;
                    }
                });
                // The adapter is wrapped for a fade-in of ANIMATION_DURATION ms; item logic stays
                // in mAdapter.
                AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(mAdapter);
                animationAdapter.setDuration(ANIMATION_DURATION);
                // Saved selections and the dialog flag are applied only when the adapter is first
                // built after recreation.
                if (mSavedInstance != null) {
                    mAdapter.onRestoreInstance(mSavedInstance);
                    showingPopup = mSavedInstance.getBoolean(KEY_SHOWING_POPUP);
                    mSavedInstance = null;
                }
                mRecyclerView.setAdapter(animationAdapter);
            } else {
                // Refilling in place keeps the wrapped adapter and its click listener attached to
                // the RecyclerView.
                mAdapter.getData().clear();
                mAdapter.getData().addAll(installedAssetList);
                mAdapter.notifyDataSetChanged();
            }
        }

        // The spinner must be hidden before deleteAssets runs, because deleteAssets returns early
        // while it is shown.
        hideLoading();

        // Reopens the confirmation dialog that was showing before recreation, using the restored
        // selections.
        if (showingPopup) {
            deleteAssets();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAdapter != null && outState != null) {
            // The adapter writes its own state, which setData later reads back through
            // onRestoreInstance.
            mAdapter.onSaveInstance(outState);
        }

        // Read back in setData to decide whether to reopen the delete dialog.
        outState.putBoolean(KEY_SHOWING_POPUP, mShowingDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Additions animate over ANIMATION_DURATION ms while changes take 0 ms, so
     * notifyDataSetChanged refreshes items without a crossfade.
     */
    private static class GridItemAnimator extends DefaultItemAnimator {

        @Override
        public long getAddDuration() {
            return ANIMATION_DURATION;
        }

        @Override
        public long getChangeDuration() {
            return 0;
        }
    }

    /**
     * The guards elsewhere test this view's isShown, so its visibility is the busy state.
     */
    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }


    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAssetInstallFinished(int assetId) {
        super.onAssetInstallFinished(assetId);
        // Reloads so a newly installed asset appears in the list.
        updateAssetList();
    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();
        // Waits 2000 ms and shows the connection error only if the device is still offline then,
        // so brief drops are not reported.
        new Handler().postDelayed(() -> {
            if (!CommonUtils.isOnline(this)) {
                showInstanceMessage(findViewById(R.id.layout_detail), R.string.theme_download_server_connection_error);
            }
        }, 2000);
    }
}
