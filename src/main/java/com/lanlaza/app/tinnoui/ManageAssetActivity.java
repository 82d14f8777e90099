package com.lanlaza.app.tinnoui;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlaza.asset.aidl.LoadAssetCallback;
import com.lanlaza.asset.aidl.UninstallCallback;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.service.AssetManageCallback;
import com.lanlaza.app.assetlibrary.service.AssetManagerService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.tinnoui.adapter.AssetListAdapter;
import com.lanlaza.app.tinnoui.dialog.ActionDialog;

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
    private AssetListAdapter assetAdapter;
    private ProgressBar progressBar;
    private TextView titleView;

    /**
     * Only completion is acted on. Any completed asset reloads the whole installed list, posted to
     * the UI thread because the callback may arrive on another thread.
     */
    private AssetManageCallback assetCallback = new AssetManageCallback.AssetManageCallbackStub() {
        @Override
        public void onStarted(int assetIndex) throws RemoteException {

        }

        @Override
        public void onProgress(int assetIndex, int progress, int size) throws RemoteException {

        }

        @Override
        public void onFailed(int assetIndex, String message) throws RemoteException {

        }

        @Override
        public void onCompleted(int assetIndex) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadInstalledAssets(assetService);
                }
            });
        }
    };
    private AssetManagerService assetService;

    /**
     * The adapter is created once; later calls refill its list in place. A null or empty list
     * shows the "no available" message but leaves an existing adapter's items as they were. The
     * progress bar is hidden in every case.
     */
    private void setAssetList(List<NexInstalledAssetItem> installedAssets) {
        if (installedAssets != null && installedAssets.size() > 0) {
            if (assetAdapter == null) {
                errorView.setVisibility(View.GONE);
                assetAdapter = new AssetListAdapter(installedAssets, new AssetListAdapter.AssetDeleteListener() {
                    @Override
                    public void onDelete(final RecyclerView.ViewHolder holder, final NexInstalledAssetItem assetItem) {

                        new ActionDialog.ActionDialogBuilder(ManageAssetActivity.this, getSupportFragmentManager())
                                .setTitle(AppResources.StringRes.delete)
                                .setMessage(AppResources.StringRes.asset_delete_message)
                                .setPositiveButton(new ActionDialog.ActionClickListener() {
                                    @Override
                                    public void onClick(ActionDialog dialog) {
                                        try {
                                            assetService.uninstallAsset(assetItem.index, assetItem.categoryName, ITrackingEvent.From.LIST.name(), new UninstallCallback.Stub() {
                                                @Override
                                                public void onUninstalled(int index) throws RemoteException {

                                                    // Other components are told the installed list
                                                    // changed before the row is removed here.
                                                    Intent intent = new Intent("com.lanlaza.app.vasset.global.update.asset.list");
                                                    sendBroadcast(intent);

                                                    assetAdapter.getItems().remove(holder.g());
                                                    assetAdapter.e(holder.g());
                                                    // The empty message appears only once the last item
                                                    // has been removed.
                                                    if (assetAdapter.getItems().size() == 0) {
                                                        errorView.setVisibility(View.VISIBLE);
                                                        errorMessageView.setText(AppResources.StringRes.no_available);
                                                    }
                                                }

                                                @Override
                                                public void onUninstallFailed(int i, String s) throws RemoteException {
                                                    Log.e("ManageAssetActivity", "onUninstallFailed: assetIndex : " + i, new Exception(s));
                                                }
                                            });
                                        } catch (RemoteException e) {
                                            Log.e("ManageAssetActivity", "onClick: ", e);
                                        }
                                        // The dialog closes as soon as the request is sent; the
                                        // row is removed later in onUninstalled.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(new ActionDialog.ActionClickListener() {
                                    @Override
                                    public void onClick(ActionDialog dialog) {

                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                a.a.a.a.a_2 wrapperAdapter = new a.a.a.a.a_2(assetAdapter);
                wrapperAdapter.a(500);
                recyclerView.setAdapter(wrapperAdapter);
            } else {
                // Clear then addAll keeps the adapter's own list object, so no new adapter is
                // needed.
                assetAdapter.getItems().clear();
                assetAdapter.getItems().addAll(installedAssets);
                assetAdapter.d();
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorMessageView.setText(AppResources.StringRes.no_available);
        }

        hideProgress();
    }
    /**
     * A null service does nothing and leaves the progress bar showing. The service replies with a
     * JSON list. A null reply or a parse failure is only logged, and the screen stays as it was.
     */
    private void loadInstalledAssets(AssetManagerService service) {
        if (service != null) {
            try{
                LoadAssetCallback.Stub cb = new LoadAssetCallback.Stub() {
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

                                setAssetList(installedAssets);
                            } catch (Exception e){
                                Log.e("ManageAssetActivity", "onLoadAssetDatas: ", e);
                            }
                        }
                    }
                };
                service.loadInstalledAssets(cb);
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
        getSupportActionBar().a(true);
        getSupportActionBar().a((CharSequence) null);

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
    protected void onServiceBind(AssetManagerService service) {
        super.onServiceBind(service);

        assetService = service;
        try {
            assetService.registerCallback(assetCallback);
        } catch (RemoteException e) {
            Log.e("ManageAssetActivity", "onServiceBind: register assetManageCallback", e);
        }
        loadInstalledAssets(service);
    }

    /**
     * Unregisters the same callback instance registered on bind; a remote failure here is ignored.
     */
    @Override
    protected void onServiceUnbind(AssetManagerService service) {
        super.onServiceUnbind(service);

        if(service != null){
            try{
                service.unregisterCallback(assetCallback);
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
        public long f() {
            return 500;
        }

        @Override
        public long h() {
            return 0;
        }
    }
}
