package com.lanlaza.nexeditorsdk.service;

interface INexAssetInstallCallback {
    void onProgressInstall(int assetIndex, int currentLength, int totalLength);
    void onInstallCompleted(int assetIndex);
    void onInstallFailed(int assetIndex, String msg);
}
