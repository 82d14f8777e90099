package com.lanlaza.app.assetlibrary.network.assetstore;

import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;

import java.util.List;

/**
 * The recommend list, as the server sends it.
 */
public class StoreRecommendListEntry {
    private List<StoreAssetInfoImp> assets;
}
