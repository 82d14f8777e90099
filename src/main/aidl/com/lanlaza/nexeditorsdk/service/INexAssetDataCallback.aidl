package com.lanlaza.nexeditorsdk.service;

interface INexAssetDataCallback {
    void onLoadAssetDatas(String data);
}
