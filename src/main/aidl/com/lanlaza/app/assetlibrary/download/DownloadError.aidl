package com.lanlaza.app.assetlibrary.download;

parcelable DownloadError;
