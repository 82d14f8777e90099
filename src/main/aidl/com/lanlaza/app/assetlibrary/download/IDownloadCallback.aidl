package com.lanlaza.app.assetlibrary.download;

import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.DownloadError;

/** Download events the store service broadcasts to its screens. */
interface IDownloadCallback {
    void onDownloadStarted(in DownloadInfo downloadInfo);
    void onDownloadProgress(in DownloadInfo downloadInfo, int progress, int total);
    void onDownloadCompleted(in DownloadInfo downloadInfo);
    void onDownloadCanceled(in DownloadInfo downloadInfo);
    void onDownloadFailed(in DownloadInfo downloadInfo, in DownloadError downloadError);
}
