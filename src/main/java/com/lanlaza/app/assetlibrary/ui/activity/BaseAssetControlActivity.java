/*
 * Base activity that hooks into the asset management service once it is connected, relaying
 * download and install events to overridable no-op methods. Two binder callback objects are
 * registered after the superclass observes installed assets, and unregistered before the
 * superclass unbinds. Each incoming event is posted to the UI thread, so subclass overrides may
 * touch views. Downloads are started through the same service, finished downloads are reported to
 * the asset store session, and finished uninstalls broadcast a list-update intent.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.IDownloadCallback;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.service.IAssetManageCallback;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;

public class BaseAssetControlActivity extends BaseAssetActivity {

    private static final String TAG = "AssetControlActivity";

    /**
     * Binder stub whose methods run on a service thread; each one hops to the UI thread before
     * calling its hook. The same instance is passed to register and unregister, so the service can
     * match the two calls.
     */
    private IDownloadCallback.Stub downloadCallback = new IDownloadCallback.Stub() {
        @Override
        public void onDownloadStarted(DownloadInfo downloadInfo) throws RemoteException {
            runOnUiThread(() -> {
                onAssetDownloadStarted(downloadInfo);
            });
        }

        @Override
        public void onDownloadProgress(DownloadInfo downloadInfo, final int progress, final int total) throws RemoteException {
            runOnUiThread(() -> {
                onAssetDownloadProgress(downloadInfo, progress, total);
            });
        }

        @Override
        public void onDownloadCompleted(DownloadInfo downloadInfo) throws RemoteException {
            runOnUiThread(() -> {
                onAssetDownloadCompleted(downloadInfo);
            });
        }

        @Override
        public void onDownloadCanceled(DownloadInfo downloadInfo) throws RemoteException {
            runOnUiThread(() -> {
                onAssetDownloadCanceled(downloadInfo);
            });
        }

        @Override
        public void onDownloadFailed(DownloadInfo downloadInfo, DownloadError downloadError) throws RemoteException {
            runOnUiThread(() -> {
                onAssetDownloadFailed(downloadInfo, downloadError);
            });
        }
    };

    /**
     * Install events only; uninstall results come through AssetUninstallCallback instead.
     */
    private IAssetManageCallback.Stub assetManageCallback = new IAssetManageCallback.Stub() {


        @Override
        public void onInstallStarted(int assetIndex) throws RemoteException {
            runOnUiThread(() -> {
                onAssetInstallStarted(assetIndex);
            });
        }

        @Override
        public void onInstallFinished(int assetIndex) throws RemoteException {
            runOnUiThread(() -> {
                onAssetInstallFinished(assetIndex);
            });

        }

        @Override
        public void onInstallProgress(int assetIndex, int progress, int total) throws RemoteException {
            runOnUiThread(() -> {
                onAssetInstallProgress(assetIndex, progress, total);
            });

        }

        @Override
        public void onInstallFailed(int assetIndex, String message) throws RemoteException {
            runOnUiThread(() -> {
                onAssetInstallFailed(assetIndex, message);
            });
        }
    };

    /**
     * Runs after the superclass setup, and each registration has its own try block, so a failure
     * in the first still lets download events register. Failures are only logged, and the matching
     * hooks then never fire.
     */
    @Override
    protected void observeInstalledAssets(IAssetManageService service) {
        super.observeInstalledAssets(service);
        try {
            service.registerAssetManageCallback(assetManageCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: ", e);
        }

        try {
            service.registerDownloadCallback(downloadCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: ", e);
        }

    }

    /**
     * Unregistering happens before the superclass unbinds, while the binder is still usable. A
     * null service skips unregistering but still reaches the superclass.
     */
    @Override
    protected void unbindAssetService(IAssetManageService service) {
        if (service != null){
            try {
                service.unregisterAssetManageCallback(assetManageCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceUnbind: ", e);
            }

            try {
                service.unregisterDownloadCallback(downloadCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceUnbind: ", e);
            }
        }

        super.unbindAssetService(service);

    }

    /**
     * The cast means only StoreAssetInfoImp items are accepted; any other StoreAssetInfo throws
     * ClassCastException here.
     */
    public void downloadAsset(StoreAssetInfo assetItem, ITrackingEvent.From from) {
        downloadAsset(new DownloadInfo(this, (StoreAssetInfoImp) assetItem, from));
    }

    /**
     * UI-thread hook, empty here; subclasses override it to react.
     */
    protected void onAssetDownloadStarted(DownloadInfo downloadInfo) {

    }

    /**
     * A RemoteException is logged and swallowed, so the caller gets no sign that the download
     * never started.
     */
    public void downloadAsset(DownloadInfo downloadInfo) {
        try {
            getAssetService().download(downloadInfo);
        } catch (RemoteException e) {
            Log.e(TAG, "downloadAsset: ", e);
        }
    }

    /**
     * Receives raw progress and total counts from the service; turning them into a fraction is
     * left to overrides.
     */
    protected void onAssetDownloadProgress(DownloadInfo downloadInfo, int progress, int total) {
    }

    /**
     * Reports the completed download to the asset store session.
     *
     * @param downloadInfo the finished download, may be null
     * @see AssetStoreSession
     */
    protected void onAssetDownloadCompleted(DownloadInfo downloadInfo) {
        // Null downloads are skipped without reporting; otherwise the asset index and type are
        // read from the wrapped asset info.
        if (downloadInfo != null) {
            AssetStoreSession.getInstance(this).sendDownloadAsset(
                    downloadInfo.getAssetInfoImp().getAssetIndex(),
                    downloadInfo.getAssetInfoImp().getAssetType()
            );
        }
    }

    protected void onAssetDownloadCanceled(DownloadInfo downloadInfo) {

    }

    protected void onAssetDownloadFailed(DownloadInfo downloadInfo, DownloadError downloadError) {

    }

    protected void onAssetInstallStarted(int assetIndex) {

    }

    protected void onAssetInstallFinished(int assetIndex) {

    }

    protected void onAssetInstallProgress(int assetIndex, int progress, int total) {

    }

    protected void onAssetInstallFailed(int assetIndex, String msg) {

    }


    /**
     * Called straight from AssetUninstallCallback on the binder thread, which is fine here because
     * sendBroadcast does not need the UI thread.
     */
    protected void onAssetUninstallCompleted(int assetIndex) {
        // notify that the asset list has changed
        sendBroadcast(new Intent(ACTION_UPDATE_ASSET_LIST));
    }

    /**
     * Empty hook; overrides run on the binder thread, so any view work needs runOnUiThread.
     */
    protected void onAssetUninstallFailed(int assetIndex, String msg) {
    }

}
