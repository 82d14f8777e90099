package com.lanlaza.app.assetlibrary.download;

parcelable DownloadInfo;
