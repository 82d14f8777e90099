package com.lanlaza.app.assetlibrary.db.assets;

/**
 * An unlocked asset as AssetDB lists it.
 */
public class Asset {
    private int assetIndex;

    public int getAssetIndex() {
        return assetIndex;
    }
}
