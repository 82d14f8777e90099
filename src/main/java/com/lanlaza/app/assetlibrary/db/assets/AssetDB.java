/*
 * Hands out one lazily created instance whose observable streams lists of assets through a publish
 * subject. A publish subject replays nothing, so a subscriber sees only the lists pushed after it
 * subscribes.
 */
package com.lanlaza.app.assetlibrary.db.assets;

import android.util.Log;

import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class AssetDB {
    private static final String TAG = "AssetDB";

    // AssetDB will protect as a singleton.
    private static AssetDB sInstance = null;

    private PublishSubject<List<Asset>> mAssetsPublishSubject = PublishSubject.create();

    private AssetDB() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AssetDB getInstance() {
        if (sInstance == null) {
            sInstance = new AssetDB();
        }
        return sInstance;
    }

    public Observable<List<Asset>> getObservable() {
        return mAssetsPublishSubject;
    }

    public void setUnlock(StoreAssetInfo info, long expire) {
        Log.i(TAG, "try to unlock");
    }

}
