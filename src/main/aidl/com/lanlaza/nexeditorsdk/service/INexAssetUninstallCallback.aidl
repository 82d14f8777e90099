package com.lanlaza.nexeditorsdk.service;

interface INexAssetUninstallCallback {
    void onUninstallCompleted(int assetIndex);
    void onUninstallFailed(int assetIndex, String msg);
}
