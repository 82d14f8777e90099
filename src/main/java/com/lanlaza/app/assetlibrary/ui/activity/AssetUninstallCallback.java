/*
 * Forwards asset uninstall results from the editor SDK service to a BaseAssetControlActivity,
 * calling its hooks directly on the incoming binder thread rather than posting them to the UI
 * thread.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.os.RemoteException;

import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

class AssetUninstallCallback extends INexAssetUninstallCallback.Stub {

    /**
     * Must be assigned before the service calls back, since both methods dereference it without a
     * null check.
     */
    BaseAssetControlActivity activity;

    @Override
    public void onUninstallCompleted(int assetIndex) throws RemoteException {
        activity.onAssetUninstallCompleted(assetIndex);
    }

    @Override
    public void onUninstallFailed(int assetIndex, String msg) throws RemoteException {
        activity.onAssetUninstallFailed(assetIndex, msg);
    }
}
