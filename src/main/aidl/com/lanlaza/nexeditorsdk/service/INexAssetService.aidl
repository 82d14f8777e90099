package com.lanlaza.nexeditorsdk.service;

import com.lanlaza.nexeditorsdk.service.INexAssetConnectionCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetInstallCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

/** The editor's asset service (action com.lanlaza.nexeditorsdk.service.bind), as the store calls it. */
interface INexAssetService {
    void loadInstalledAssetList(INexAssetDataCallback callback);
    void connectInstaller(int assetIndex, String thumbnailPngBase64, String assetInfoJson, INexAssetConnectionCallback callback);
    void sendAssetData(int assetIndex, String chunkBase64, int validLength, long totalLength, INexAssetInstallCallback callback);
    void uninstallAsset(int assetIndex, INexAssetUninstallCallback callback);
    void saveAssetInfoData(int type, int key, String data);
}
