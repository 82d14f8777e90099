/*
 * Sets up the process-wide networking and store session when the app starts, and tells the shared
 * asset library which tracker and which service class to use. onCreate first hands the tracker to
 * KMVolley, then configures AssetStoreSession with the server, market, edition and scope from
 * ApiConfig. getTrackingEvent creates the UmengTrackingUtil singleton on first use, so this class
 * is what brings the tracker into existence for the rest of the app.
 */
package com.lanlaza.app.assetstore.tinno.china;

import android.app.Application;
import android.util.Log;

import com.lanlaza.app.assetlibrary.network.KMVolley;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetstore.tinno.china.util.UmengTrackingUtil;

import java.util.HashMap;
import java.util.Map;

public class AssetStoreApplication extends Application implements com.lanlaza.app.assetlibrary.AssetStoreApplication {

    private static final String TAG = "AssetStoreApplication";

    private static final Map<String, String> AD_ID_MAP = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // Calling getTrackingEvent here is what initializes UmengTrackingUtil, because
        // Application.onCreate runs before any service or activity is created;
        // AssetStoreService.getTrackingEvent relies on this, since it reads the instance without
        // initializing it.
        KMVolley.getInstance(this).setITrackingEvent(getTrackingEvent());
        AssetStoreSession.getInstance(this).setServerConfig(ApiConfig.API_SERVER_URL, ApiConfig.MARKET_ID, ApiConfig.EDITION, ApiConfig.SCOPE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate()");
    }

    @Override
    public ITrackingEvent getTrackingEvent() {
        // Lazy creation keeps repeated calls from initializing the tracker twice; the first call
        // creates the instance and later calls return that same one.
        if (UmengTrackingUtil.getInstance() == null) {
            UmengTrackingUtil.init(this);
        }
        return UmengTrackingUtil.getInstance();
    }

    @Override
    public Class<? extends AssetManageService> getServiceClass() {
        // The shared library uses this class to find the concrete service, so AssetStoreService
        // and its overrides run in place of the base AssetManageService.
        return AssetStoreService.class;
    }
}
