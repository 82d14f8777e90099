package com.lanlaza.app.assetlibrary.network.assetstore;

import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;

import java.util.List;

/**
 * One page of the assets in a category or subcategory, as the server sends it.
 */
public class StoreAssetListEntry {
    private int totalCount;
    private List<StoreAssetInfoImp> assets;

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return the assets of this page; null or empty past the last page
     */
    @SuppressWarnings("unchecked")
    public List<StoreAssetInfo> getAssetList() {
        return (List<StoreAssetInfo>) (List<?>) assets;
    }
}
