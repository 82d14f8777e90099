package com.lanlaza.app.assetlibrary.service;

/** Install events the store service broadcasts to its screens. */
interface IAssetManageCallback {
    void onInstallStarted(int assetIndex);
    void onInstallFinished(int assetIndex);
    void onInstallProgress(int assetIndex, int current, int total);
    void onInstallFailed(int assetIndex, String message);
}
