package com.lanlaza.nexeditorsdk.service;

interface INexAssetConnectionCallback {
    void onConnectionCompleted(int assetIndex);
}
