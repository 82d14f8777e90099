package com.lanlaza.app.assetlibrary.service;

/** Result of startSyncUp: 1 when the service is ready, -1 when init failed. */
interface IAssetServiceStatusCallback {
    void onComplete(int status);
}
