package com.lanlaza.app.assetlibrary.network.assetstore;

/**
 * The recommend list, as the server sends it: the recommended assets and the featured Hot and New
 * ones of each category, each flagged (recommend, hot, new).
 */
public class StoreRecommendListEntry extends StoreFeaturedAssetInfo {
}
