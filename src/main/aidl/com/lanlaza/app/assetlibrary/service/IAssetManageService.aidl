package com.lanlaza.app.assetlibrary.service;

import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.IDownloadCallback;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.service.IAssetManageCallback;
import com.lanlaza.app.assetlibrary.service.IAssetServiceStatusCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

/** The store service's binder (action com.lanlaza.app.assetstore.bind). */
interface IAssetManageService {
    boolean isInstalledAsset(int assetIndex);
    boolean isInstallingAsset(int assetIndex);
    boolean isDownloadingFile(String destinationPath);
    boolean hasUpdate(in StoreAssetInfoImp asset);
    void uninstallAsset(int assetIndex, String assetName, String categoryName, String from, INexAssetUninstallCallback callback);
    void loadInstalledAssetList(INexAssetDataCallback callback);
    void download(in DownloadInfo downloadInfo);
    void cancelDownload(in DownloadInfo downloadInfo);
    int getDownloadPercent(String destinationPath);
    boolean registerAssetManageCallback(IAssetManageCallback callback);
    boolean unregisterAssetManageCallback(IAssetManageCallback callback);
    boolean registerDownloadCallback(IDownloadCallback callback);
    boolean unregisterDownloadCallback(IDownloadCallback callback);
    void startSyncUp(in SDKIntentProtocol protocol, IAssetServiceStatusCallback callback);
}
