package com.lanlaza.app.tinnoui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageCallback;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.activity.BaseAssetActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseHeaderFooterAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.InstalledAssetAdapter;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Lists installed assets in a two-column grid and uninstalls them through the bound asset manager
 * service.
 */
public class ManageAssetActivity extends BaseActivity {
    private View containerView;
    private RecyclerView recyclerView;
    private View errorView;
    private TextView errorMessageView;
    private InstalledAssetAdapter assetAdapter;
    private ProgressBar progressBar;
    private TextView titleView;

    /**
     * Only completion is acted on. Any completed asset reloads the whole installed list, posted to
     * the UI thread because the callback may arrive on another thread.
     */
    private IAssetManageCallback assetCallback = new IAssetManageCallback.Stub() {
        @Override
        public void onInstallStarted(int assetIndex) throws RemoteException {

        }

        @Override
        public void onInstallProgress(int assetIndex, int progress, int size) throws RemoteException {

        }

        @Override
        public void onInstallFailed(int assetIndex, String message) throws RemoteException {

        }

        @Override
        public void onInstallFinished(int assetIndex) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadInstalledAssets(assetService);
                }
            });
        }
    };
    private IAssetManageService assetService;

    /**
     * The adapter is created once; later calls refill its list in place. A null or empty list
     * shows the "no available" message but leaves an existing adapter's items as they were. The
     * progress bar is hidden in every case.
     */
    private void setAssetList(List<NexInstalledAssetItem> installedAssets) {
        if (installedAssets != null && installedAssets.size() > 0) {
            errorView.setVisibility(View.GONE);
            if (assetAdapter == null) {
                assetAdapter = new InstalledAssetAdapter(installedAssets, new BaseHeaderFooterAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemLongClick(RecyclerView.ViewHolder holder, int position, Object data) {
                        return false;
                    }

                    @Override
                    public void onItemClick(final RecyclerView.ViewHolder holder, int position, Object data) {
                        final NexInstalledAssetItem assetItem = (NexInstalledAssetItem) data;

                        new BaseDialogFragment.Builder(ManageAssetActivity.this, getSupportFragmentManager())
                                .setTitle(AppResources.StringRes.delete)
                                .setMessage(AppResources.StringRes.asset_delete_message)
                                .setPositiveButton(new BaseDialogFragment.ActionClickListener() {
                                    @Override
                                    public void onClick(BaseDialogFragment dialog) {
                                        try {
                                            assetService.uninstallAsset(assetItem.index, assetItem.assetName, assetItem.categoryName, ITrackingEvent.From.LIST.name(), new INexAssetUninstallCallback.Stub() {
                                                @Override
                                                public void onUninstallCompleted(int index) throws RemoteException {

                                                    // Other components are told the installed list
                                                    // changed before the row is removed here.
                                                    Intent intent = new Intent(BaseAssetActivity.ACTION_UPDATE_ASSET_LIST);
                                                    sendBroadcast(intent);

                                                    // The row is removed on the UI thread; the first
                                                    // adapter row is the header.
                                                    runOnUiThread(() -> {
                                                        assetAdapter.getData().remove(holder.getAdapterPosition() - 1);
                                                        assetAdapter.notifyItemRemoved(holder.getAdapterPosition());
                                                        // The empty message appears only once the last item
                                                        // has been removed.
                                                        if (assetAdapter.getData().size() == 0) {
                                                            errorView.setVisibility(View.VISIBLE);
                                                            errorMessageView.setText(AppResources.StringRes.no_available);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onUninstallFailed(int index, String message) throws RemoteException {
                                                    Log.e("ManageAssetActivity", "onUninstallFailed: assetIndex : " + index, new Exception(message));
                                                }
                                            });
                                        } catch (RemoteException e) {
                                            Log.e("ManageAssetActivity", "onClick: ", e);
                                        }
                                        // The dialog closes as soon as the request is sent; the
                                        // row is removed later in onUninstallCompleted.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(new BaseDialogFragment.ActionClickListener() {
                                    @Override
                                    public void onClick(BaseDialogFragment dialog) {

                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }) {
                    // A grid cell: the main version's row is too wide for a column.
                    @Override
                    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
                        return new InstalledAssetHolder(LayoutInflater.from(context).inflate(AppResources.Layout.item_manage_asset, null));
                    }
                };

                AlphaInAnimationAdapter wrapperAdapter = new AlphaInAnimationAdapter(assetAdapter);
                wrapperAdapter.setDuration(500);
                recyclerView.setAdapter(wrapperAdapter);
            } else {
                // Clear then addAll keeps the adapter's own list object, so no new adapter is
                // needed.
                assetAdapter.getData().clear();
                assetAdapter.getData().addAll(installedAssets);
                assetAdapter.notifyDataSetChanged();
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorMessageView.setText(AppResources.StringRes.no_available);
        }

        hideProgress();
    }
    /**
     * A null service does nothing and leaves the progress bar showing. The service replies with a
     * JSON list, which is shown on the UI thread. A null reply or a parse failure is only logged,
     * and the screen stays as it was.
     */
    private void loadInstalledAssets(IAssetManageService service) {
        if (service != null) {
            try{
                INexAssetDataCallback.Stub cb = new INexAssetDataCallback.Stub() {
                    @Override
                    public void onLoadAssetDatas(String installedAssetList) throws RemoteException {
                        if (installedAssetList != null) {
                            List<NexInstalledAssetItem> installedAssets ;
                            try {
                                Gson gson = new Gson();

                                // The TypeToken keeps the element type. With a plain List, Gson
                                // would produce generic maps instead of NexInstalledAssetItem.
                                Type type = new TypeToken<List<NexInstalledAssetItem>>() {
                                }.getType();
                                installedAssets = gson.fromJson(installedAssetList, type);

                                runOnUiThread(() -> setAssetList(installedAssets));
                            } catch (Exception e){
                                Log.e("ManageAssetActivity", "onLoadAssetDatas: ", e);
                            }
                        }
                    }
                };
                service.loadInstalledAssetList(cb);
            } catch (RemoteException e) {
                Log.e("ManageAssetActivity", "loadData: ", e);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void initPlaceholder() {
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(AppResources.Id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        titleView = (TextView) findViewById(AppResources.Id.tv_actionbar_title);
        titleView.setText(AppResources.StringRes.asset_management);
        containerView = findViewById(AppResources.Id.layout_manage_asset_container);
        recyclerView = (RecyclerView) findViewById(AppResources.Id.rv_manage_asset);
        errorView = findViewById(AppResources.Id.layout_manage_error);
        errorMessageView = (TextView) findViewById(AppResources.Id.tv_network_error_message);
        progressBar = (ProgressBar) findViewById(AppResources.Id.loading_fragment_installed);

        // Two columns per row.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new ManageAssetActivity.AssetItemAnimator());
    }

    /**
     * Keeps the service for later deletes, registers for completion events, then loads the list. A
     * failed registration still loads the list.
     */
    @Override
    protected void observeInstalledAssets(IAssetManageService service) {
        super.observeInstalledAssets(service);

        assetService = service;
        try {
            assetService.registerAssetManageCallback(assetCallback);
        } catch (RemoteException e) {
            Log.e("ManageAssetActivity", "onServiceBind: register assetManageCallback", e);
        }
        loadInstalledAssets(service);
    }

    /**
     * Unregisters the same callback instance registered on bind; a remote failure here is ignored.
     */
    @Override
    protected void unbindAssetService(IAssetManageService service) {
        super.unbindAssetService(service);

        if(service != null){
            try{
                service.unregisterAssetManageCallback(assetCallback);
            } catch (RemoteException e){}
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_manage_asset);

        initPlaceholder();
        initViews();
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces two DefaultItemAnimator timings with fixed values of 500 and 0.
     */
    private static class AssetItemAnimator extends DefaultItemAnimator {

        @Override
        public long getAddDuration() {
            return 500;
        }

        @Override
        public long getChangeDuration() {
            return 0;
        }
    }
}
