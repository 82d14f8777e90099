package com.lanlaza.app.assetlibrary.network.assetstore;

import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;

import java.util.List;

/**
 * One page of a featured list (1 = hot, 2 = new), as the server sends it.
 */
public class StoreFeaturedAssetInfo {
    private int featuredIndex;
    private int totalCount;
    private List<StoreAssetInfoImp> assets;

    public int getTotalCount() {
        return totalCount;
    }

    @SuppressWarnings("unchecked")
    public List<StoreAssetInfo> getFeaturedAssetList() {
        return (List<StoreAssetInfo>) (List<?>) assets;
    }
}
