/*
 * Runs as a sticky Android service that keeps one shared asset manager and one shared download
 * helper in static fields, builds them through abstract factory methods, and exposes them to bound
 * clients through an AIDL stub. Start intents that carry an SDK protocol drive setup. Init checks
 * the shared objects against the calling vendor and market and replaces them if needed. Installed
 * assets are then reloaded, and for ordinary starts a store session is opened and featured lists
 * are fetched and pushed to the asset manager as JSON and Base64 thumbnails. The service listens
 * to both shared objects and fans install and download events out to remote callbacks, and each
 * completed download triggers an install, with an uninstall first when the asset is already
 * installed.
 */
package com.lanlaza.app.assetlibrary.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.asset.BaseAssetManager;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.download.BaseDownloadHelper;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.IDownloadCallback;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.general.task.Task;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Service manages assets and provides methods such as download,
 * uninstall or isInstalled to bound clients.
 * <p/>
 */
public abstract class AssetManageService extends Service
        implements BaseAssetManager.OnInstallStatusListener, BaseDownloadHelper.OnDownloadStateChangeListener {

    private static final String TAG = "AssetManageService";

    /**
     * Static, so every start and bind of the service shares one manager; init replaces it when the
     * calling vendor or market changes, and onTaskRemoved disposes it but leaves the reference
     * set.
     */
    static BaseAssetManager sAssetManager;

    /**
     * Shared like the asset manager; init clears and recreates it together with the manager when
     * the protocol changes.
     */
    static BaseDownloadHelper sDownloadHelper;

    /**
     * Only binds with this action get the stub from onBind; any other action gets null.
     */
    public static final String ACTION_BIND = "com.lanlaza.app.assetstore.bind";

    /**
     * Start action that only calls onSDKServiceBind, with no protocol handling or initialization.
     */
    public static final String ACTION_EDITOR_SERVICE_BIND = "com.lanlaza.app.assetstore.sdk.service.bind";

    /**
     * Start action that clears the manager's installed-assets record without running init.
     */
    public static final String ACTION_DELETE_INSTALLED_NOTIFICATION = "com.lanlaza.app.assetstore.delete.installed.notify";

    /**
     * Start action that runs init, reloads installed assets and then hands off to
     * onInstalledAssetsLoaded.
     */
    public static final String ACTION_START_APPLICATION = "com.lanlaza.app.assetstore.start.application";

    /**
     * Type code passed as the first argument of saveDataToNexService: 0 marks a featured-list JSON
     * string, keyed by main type.
     */
    private static final int TYPE_JSON_LIST = 0;

    /**
     * Type code 1 marks a Base64 PNG thumbnail, keyed by asset index.
     */
    private static final int TYPE_BITMAP_DATA = 1;

    /**
     * Remote download listeners; RemoteCallbackList drops entries whose client process dies, and
     * each beginBroadcast must be paired with finishBroadcast.
     */
    RemoteCallbackList<IDownloadCallback> mDownloadCallbacks;

    /**
     * Remote install listeners, registered through the stub and notified from the
     * OnInstallStatusListener methods.
     */
    RemoteCallbackList<IAssetManageCallback> mAssetManageCallbacks;

    /**
     * Locale seen at creation or at the last change; onConfigurationChanged compares against it to
     * detect a language switch.
     */
    private Locale mPreLocale;

    @Override
    public void onCreate() {
        super.onCreate();

        // The callback lists belong to this service instance, unlike the static manager and
        // helper, so they are built here before any client can bind and register into them.
        mDownloadCallbacks = new RemoteCallbackList<>();

        mAssetManageCallbacks = new RemoteCallbackList<>();

        // Recorded so that a later configuration change can be checked for a locale switch.
        mPreLocale = getResources().getConfiguration().locale;
    }

    /**
     * Dispatches start intents by action; a null intent, which the system can deliver when it
     * restarts a sticky service, skips all work and only returns START_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Parsed before the action check; it is unused for the SDK bind action but must be
            // non-null for every other action.
            final SDKIntentProtocol sdkIntentProtocol = SDKIntentProtocol.fromIntent(this, intent);

            final String action = intent.getAction();

            // The SDK bind action is handled before the protocol null check, so it works even when
            // the intent carries no protocol.
            if (ACTION_EDITOR_SERVICE_BIND.equals(action)) {
                onSDKServiceBind();
            } else {
                if (sdkIntentProtocol != null) {
                    // The shared objects are created lazily with the application context so they
                    // can outlive this service instance; init may still replace them right after.
                    if (sAssetManager == null) {
                        sAssetManager = createAssetManager(this.getApplicationContext(), sdkIntentProtocol);
                    }

                    if (sDownloadHelper == null) {
                        sDownloadHelper = createDownloadHelper(this.getApplicationContext());
                    }
                    if (ACTION_START_APPLICATION.equals(action)) {
                        // Installed assets are reloaded only after init's startup task completes,
                        // and onInstalledAssetsLoaded runs whether the reload succeeds or fails.
                        // An init failure, such as another vendor holding the service during an
                        // active install and download, is shown as a toast and stops the chain.
                        init(sdkIntentProtocol)
                                .onComplete((task, event) -> {
                                    sAssetManager.loadInstalledAsset()
                                            .onComplete((task1, event1) -> {
                                                onInstalledAssetsLoaded(intent, sdkIntentProtocol);
                                            })
                                            .onFailure((task1, event1, error) -> {
                                                Log.w(TAG, "onFail: loadInstallAsset", error.getException());
                                                onInstalledAssetsLoaded(intent, sdkIntentProtocol);
                                            });
                                })
                                .onFailure((task, event, error) -> {
                                    Log.e(TAG, "onStartCommand: ", error.getException());
                                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                });
                    } else if (action != null && ACTION_DELETE_INSTALLED_NOTIFICATION.endsWith(action)) {
                        // Reached when the action is a suffix of the delete-notification constant,
                        // the full constant included; it clears installed assets only if a manager
                        // already exists.
                        if (sAssetManager != null) {
                            sAssetManager.clearInstalledAssets();
                        }
                    } else {
                        Log.i(TAG, "try to init service");
                        // Init here has only a completion handler, so a failed init ends this
                        // chain with no log or toast.
                        init(sdkIntentProtocol)
                                .onComplete((task, event) -> {
                                    Log.i(TAG, "calling protocol : " + sdkIntentProtocol);
                                    if (sdkIntentProtocol != null) {
                                        Log.i(TAG, "try to reload installedAssets");
                                        sAssetManager.loadInstalledAsset()
                                                .onComplete((task1, event1) -> {
                                                    Log.i(TAG, "try to retrieve featured assets");
                                                    // The session is built for each start from the
                                                    // intent and protocol; featured lists load only
                                                    // after the session has begun, and a failed session
                                                    // is ignored.
                                                    createAssetStoreSession(intent, sdkIntentProtocol).beginSession()
                                                            .onComplete((task2, event2) -> {
                                                                loadFeaturedList();
                                                            })
                                                            .onFailure((task2, event2, error) -> {
                                                                // nothing to do
                                                            });
                                                })
                                                .onFailure((task1, event1, error) -> {
                                                    Log.w(TAG, "onFail: loadInstallAsset", error.getException());

                                                    // A failed reload still goes on to the store
                                                    // session, so featured lists can load even when the
                                                    // installed list could not.
                                                    Log.i(TAG, "try to retrieve featured assets");
                                                    createAssetStoreSession(intent, sdkIntentProtocol).beginSession()
                                                            .onComplete((task2, event2) -> {
                                                                loadFeaturedList();
                                                            })
                                                            .onFailure((task2, event2, error2) -> {
                                                                // nothing to do
                                                            });
                                                });
                                    }
                                });
                    }
                } else {
                    // Every action except the SDK bind needs a protocol; without one nothing is
                    // created and only an error is logged.
                    Log.e(TAG, "onStartCommand: calling package is null", new NullPointerException());
                }
            }
        }
        // 서비스가 종료되어도 다시 생성해줍니다.
        return START_STICKY;
    }

    /**
     * A locale change drops the manager's cached installed assets, so the next load rebuilds them;
     * other configuration changes leave the cache intact.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
        if (newConfig != null) {
            if (!newConfig.locale.equals(mPreLocale)) {
                mPreLocale = newConfig.locale;
                if (getAssetManager() != null) {
                    getAssetManager().clearCachedInstalledAssets();
                }
            }
        }
    }

    /**
     * Returns the shared manager's startup task, or a task that has already failed. Example: if
     * the manager serves vendor A with an install and a download both running and vendor B calls,
     * the first check fails the task and keeps A's objects. If B calls while A is idle, the second
     * check reports the switch, disposes A's manager and recreates both objects for B.
     */
    final Task init(SDKIntentProtocol sdkIntentProtocol) {
        Log.i(TAG, "VASSET Service init : protocol = [" + sdkIntentProtocol + "]");
        Task task;
        if (sAssetManager != null) {
            // A vendor switch is refused only while the manager is installing and the helper is
            // downloading at the same time; if either is idle, the switch goes ahead below.
            if (sAssetManager.isInstalling()
                    && sDownloadHelper != null
                    && sDownloadHelper.isDownloading()
                    && !(sAssetManager.getSDKIntentProtocol().vendorId.equals(sdkIntentProtocol.vendorId))) {
                task = new Task();
                String msg = "asset store service is used by " + sAssetManager.getSDKIntentProtocol().vendorId;
                task.sendFailure(new Task.SimpleTaskError(new IllegalStateException(msg), msg));
                return task;
            }

            // A null or different vendor or market id in the current protocol counts as a
            // different SDK. The listener is detached and the manager disposed before the
            // references are cleared, so events from the old manager no longer reach this service.
            if(sAssetManager.getSDKIntentProtocol().vendorId == null || !sAssetManager.getSDKIntentProtocol().vendorId.equals(sdkIntentProtocol.vendorId)
                    || sAssetManager.getSDKIntentProtocol().marketId == null || !sAssetManager.getSDKIntentProtocol().marketId.equals(sdkIntentProtocol.marketId)) {
                getTrackingEvent().reportError("called different sdk", new Exception("protocol [" + sdkIntentProtocol + "], current [" + sAssetManager.getSDKIntentProtocol() + "]"));
                sAssetManager.removeListener(this);
                sAssetManager.dispose();
                sAssetManager = null;
                sDownloadHelper = null;
            }
        }

        // Both objects are recreated when they were cleared above or when the current protocol
        // lacks an id; the download helper is rebuilt along with the manager even if it was not
        // cleared.
        if (sAssetManager == null || sAssetManager.getSDKIntentProtocol().vendorId == null || sAssetManager.getSDKIntentProtocol().marketId == null) {
            sAssetManager = createAssetManager(AssetManageService.this.getApplicationContext(), sdkIntentProtocol);
            sDownloadHelper = createDownloadHelper(AssetManageService.this.getApplicationContext());
        }

        // Checks the protocol the manager now holds; with no vendor id the task fails at once and
        // nothing is initialized or subscribed.
        if (sAssetManager.getSDKIntentProtocol() == null || sAssetManager.getSDKIntentProtocol().vendorId == null) {
            task = new Task();
            String msg = "invalid sdkIntentProtocol " + sAssetManager.getSDKIntentProtocol();
            task.sendFailure(new Task.SimpleTaskError(new IllegalStateException(msg), msg));
            getTrackingEvent().reportError("invalid sdkIntentProtocol", new IllegalStateException(msg));
        } else {
            // Helper and manager are initialized and this service is attached as listener before
            // startUp, so the service is already listening while startup runs.
            sDownloadHelper.init();
            sDownloadHelper.setListener(AssetManageService.this);
            sAssetManager.init();
            sAssetManager.addListener(AssetManageService.this);
            task = sAssetManager.startUp();
        }
        return task;
    }

    /**
     * Hook for subclasses; the base version only logs.
     */
    protected void onSDKServiceBind() {
        Log.i(TAG, "onSDKServiceBind() : SDK Service has bind");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients binding with any other action, or with a null intent, receive no interface.
        if (intent != null && ACTION_BIND.equals(intent.getAction())) {
            return iAssetManageService;
        }
        return null;
    }

    /**
     * Binder methods read the static manager and helper and return false or zero, or do nothing,
     * while those are still null, that is, before any start intent has created them.
     */
    private IAssetManageService.Stub iAssetManageService = new IAssetManageService.Stub() {

        @Override
        public boolean isInstalledAsset(int assetIndex) throws RemoteException {
            if (sAssetManager != null) {
                return sAssetManager.isInstalledAsset(assetIndex);
            }

            return false;
        }

        @Override
        public boolean isInstallingAsset(int assetIndex) throws RemoteException {
            if (sAssetManager != null) {
                // An asset counts as installing while the manager holds an install task for its
                // index.
                return sAssetManager.getInstallAssetTask(assetIndex) != null;
            }

            return false;
        }

        @Override
        public boolean isDownloadingFile(String destinationPath) throws RemoteException {
            if (sDownloadHelper != null) {
                return sDownloadHelper.isDownloading(destinationPath);
            }
            return false;
        }

        @Override
        public boolean hasUpdate(StoreAssetInfoImp inputAssetItem) throws RemoteException {
            if (sAssetManager != null) {
                return sAssetManager.hasUpdate(inputAssetItem);
            }
            return false;
        }

        // The uninstall result reaches the client callback, if one is given, and tracking on both
        // outcomes. The from string must name a constant of ITrackingEvent.From, or valueOf throws
        // inside the handler.
        @Override
        public void uninstallAsset(final int assetIndex, String assetName, String categoryName, String from, final INexAssetUninstallCallback callback) throws RemoteException {

            // With no manager, the callback is never called.
            if (sAssetManager != null) {
                Task task = sAssetManager.uninstallAsset(assetIndex);
                task.onComplete((task1, event) -> {
                    if (callback != null) {
                        try {
                            callback.onUninstallCompleted(assetIndex);
                        } catch (RemoteException e) {
                            Log.e(TAG, "onTaskEvent: ", e);
                        }
                    }
                    reportTrackingEvent(assetIndex, assetName, categoryName, ITrackingEvent.Status.SUCCESS, ITrackingEvent.From.valueOf(from));
                }).onFailure((task1, event, error) -> {
                    if (callback != null) {
                        try {
                            callback.onUninstallFailed(assetIndex, error.getMessage());
                        } catch (RemoteException e) {
                            Log.e(TAG, "onFail: ", e);
                        }
                    }
                    reportTrackingEvent(assetIndex, assetName, categoryName, ITrackingEvent.Status.FAILURE, ITrackingEvent.From.valueOf(from));
                });
            }
        }

        @Override
        public void loadInstalledAssetList(final INexAssetDataCallback callback) throws RemoteException {
            if (sAssetManager != null) {
                // The loaded result is serialized with Gson and sent as a single JSON string; on
                // failure the callback receives nothing.
                sAssetManager.loadInstalledAsset()
                        .onResultAvailable((task, event, result) -> {
                            if (callback != null) {
                                try {
                                    callback.onLoadAssetDatas(new Gson().toJson(result));
                                } catch (RemoteException e) {
                                    Log.e(TAG, "onResultAvailable: ", e);
                                }
                            }
                        })
                        .onFailure((task, event, error) -> {
                            // nothing to do
                        });
            }
        }

        @Override
        public void download(DownloadInfo downloadItem) throws RemoteException {
            // Null items are ignored; progress and results arrive later through the
            // OnDownloadStateChangeListener methods.
            if (sDownloadHelper != null && downloadItem != null) {
                sDownloadHelper.download(downloadItem);
            }
        }

        @Override
        public void cancelDownload(DownloadInfo downloadItem) throws RemoteException {
            if (sDownloadHelper != null && downloadItem != null) {
                sDownloadHelper.cancelDownload(downloadItem);
                // The subclass hook runs right after the helper's cancel request.
                onCancelDownload(downloadItem);
            }
        }

        @Override
        public int getDownloadPercent(String destinationPath) throws RemoteException {
            if (sDownloadHelper != null) {
                // Zero is also returned when no helper exists, so callers see the same value as
                // for a download with no progress yet.
                return sDownloadHelper.getDownloadPercent(destinationPath);
            }
            return 0;
        }

        @Override
        public boolean registerAssetManageCallback(IAssetManageCallback assetManageCallback) throws RemoteException {
            boolean result = false;
            // Registration locks the list. RemoteCallbackList returns false when the client's
            // process has already died, and null callbacks are refused here with false.
            synchronized (mAssetManageCallbacks) {
                if (assetManageCallback != null) {
                    result = mAssetManageCallbacks.register(assetManageCallback);
                }
            }
            return result;
        }

        @Override
        public boolean unregisterAssetManageCallback(IAssetManageCallback assetManageCallback) throws RemoteException {
            boolean result = false;
            synchronized (mAssetManageCallbacks) {
                if (assetManageCallback != null) {
                    result = mAssetManageCallbacks.unregister(assetManageCallback);
                }
            }
            return result;
        }

        @Override
        public boolean registerDownloadCallback(IDownloadCallback callback) throws RemoteException {
            boolean result = false;
            // Same pattern as the install callbacks: null is refused, and unregister returns false
            // for a callback that was never registered.
            synchronized (mDownloadCallbacks) {
                if (callback != null) {
                    result = mDownloadCallbacks.register(callback);
                }
            }
            return result;
        }

        @Override
        public boolean unregisterDownloadCallback(IDownloadCallback callback) throws RemoteException {
            boolean result = false;

            synchronized (mDownloadCallbacks) {
                if (callback != null) {
                    result = mDownloadCallbacks.unregister(callback);
                }
            }
            return result;
        }

        // Lets a bound client run init and the installed reload itself and learn the result
        // through one code. It gets connected whenever init succeeds, whatever the reload outcome,
        // and connect-fail when init fails.
        @Override
        public void startSyncUp(SDKIntentProtocol sdkIntentProtocol, IAssetServiceStatusCallback callback) throws RemoteException {
            init(sdkIntentProtocol)
                    .onComplete((task, event) -> {
                        sAssetManager.loadInstalledAsset()
                                .onComplete((task1, event1) -> {
                                    try {
                                        callback.onComplete(BaseAssetManager.ERROR_SERVICE_CONNECTED);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "startSyncup: ", e);
                                    }
                                })
                                .onFailure((task1, event1, error) -> {
                                    Log.w(TAG, "onFail: loadInstallAsset", error.getException());

                                    try {
                                        callback.onComplete(BaseAssetManager.ERROR_SERVICE_CONNECTED);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "startSyncup: ", e);
                                    }
                                });
                    })
                    .onFailure((task, event, error) -> {
                        Log.e(TAG, "startSyncUp: ", error.getException());
                        try {
                            callback.onComplete(BaseAssetManager.ERROR_SERVICE_CONNECT_FAIL);
                        } catch (RemoteException e) {
                            Log.e(TAG, "startSyncup: ", e);
                        }
                    });
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        // Only detaches the listener; the static manager and helper stay for the next instance of
        // the service.
        super.onDestroy();
        if (sAssetManager != null) {
            sAssetManager.removeListener(this);
        }
    }

    /**
     * When the user removes the app's task, the manager is disposed and all downloads and
     * notifications are cancelled, while the static references stay set.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (sAssetManager != null) {
            sAssetManager.removeListener(this);
            sAssetManager.dispose();
        }
        cancelAllDownloadsAndNotifications();
    }

    /**
     * 다운로드 중인 항목을 모두 중지하고 notification을 모두 삭제합니다.
     */
    protected void cancelAllDownloadsAndNotifications() {
        if (sDownloadHelper != null) {
            sDownloadHelper.cancelAllDownload();
        }

        // cancelAll removes every notification this app has posted, not only the download ones.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Requests main types 1 and 2 separately; each saves its result when it arrives, so they can
     * finish in either order or only one may succeed.
     */
    final void loadFeaturedList() {
        loadFeaturedAssets(1);
        loadFeaturedAssets(2);
    }

    private void loadFeaturedAssets(final int mainType) {
        // The list is stored as soon as it arrives; on failure this code only logs and writes
        // nothing.
        AssetStoreSession.getInstance(this).getFeaturedAssets(0, 100, mainType, 0, null, true)
                .onResultAvailable((task, event, result) -> {
                    saveFeaturedAssets(mainType, result);
                })
                .onFailure((task, event, error) -> {
                    Log.w(TAG, "loadFeaturedAssets failure : index [" + mainType + "]");
                });
    }

    /**
     * Synchronized so the two featured loads cannot interleave their saves. The Gson output is
     * parsed again with org.json so that a top-level wrapped object, when present, is stored
     * alone; otherwise the whole object is stored under type 0 and the main type.
     */
    synchronized final void saveFeaturedAssets(int mainType, StoreFeaturedAssetInfo result) {
        if (result != null && result.getFeaturedAssetList() != null && sAssetManager != null) {
            final String json = new Gson().toJson(result);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                // A parse failure skips the JSON save, but thumbnails are still fetched below.
                Log.w(TAG, "FeturedList parsing error", e);
            }

            if (jsonObject != null) {
                JSONObject jsonWrapped = jsonObject.optJSONObject("wrapped");
                sAssetManager.saveDataToNexService(TYPE_JSON_LIST, mainType, jsonWrapped != null ? jsonWrapped.toString() : jsonObject.toString());
            }

            // Each thumbnail loads asynchronously through Glide, so its save happens later,
            // outside this synchronized method, keyed by asset index under type 1.
            for (StoreAssetInfo assetInfo : result.getFeaturedAssetList()) {
                Glide.with(this).load(assetInfo.getAssetThumbnailURL_S()).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Null or recycled bitmaps are skipped. PNG ignores the quality value of
                        // 100, and Base64.DEFAULT inserts line breaks into the encoded string.
                        if (resource != null && !resource.isRecycled()) {
                            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.PNG, 100, bStream);
                            final String base64 = Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT);
                            sAssetManager.saveDataToNexService(TYPE_BITMAP_DATA, assetInfo.getAssetIndex(), base64);
                        }
                    }
                });
            }
        }
    }

    /**
     * Factories used by onStartCommand and init, which pass the application context rather than
     * the service.
     */
    protected abstract BaseAssetManager createAssetManager(Context context, SDKIntentProtocol sdkIntentProtocol);

    protected abstract BaseDownloadHelper createDownloadHelper(Context context);

    /**
     * Built fresh for each general start, to begin the session that must come before featured
     * loading.
     */
    protected abstract AssetStoreSession createAssetStoreSession(Intent intent, SDKIntentProtocol sdkIntentProtocol);

    /**
     * Called after the installed reload for ACTION_START_APPLICATION, on success and failure
     * alike.
     */
    protected abstract void onInstalledAssetsLoaded(Intent intent, SDKIntentProtocol sdkIntentProtocol);

    /**
     * Receives errors from broadcasts, vendor switches, invalid protocols, and failed installs or
     * downloads.
     */
    protected abstract ITrackingEvent getTrackingEvent();

    protected BaseAssetManager getAssetManager() {
        return sAssetManager;
    }

    /**
     * Empty hook, run after a client cancels a download.
     */
    protected void onCancelDownload(DownloadInfo downloadItem) {

    }

    @Override
    public synchronized void onInstallStarted(final int assetIndex) {
        // beginBroadcast snapshots the registered callbacks, and finishBroadcast must come before
        // another broadcast can begin; these synchronized methods serialize that on this service.
        final int callbackCount = mAssetManageCallbacks.beginBroadcast();

        for (int i = 0; i < callbackCount; i++) {
            try {
                IAssetManageCallback callback = mAssetManageCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    try {
                        callback.onInstallStarted(assetIndex);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onInstallStarted: ", e);
                    }
                }
            } catch (Exception e) {
                // A RemoteException is logged per callback so that one dead client does not stop
                // the rest; any other exception is reported to tracking and the loop continues.
                getTrackingEvent().reportError("onInstallStarted: ", e);
            }
        }
        mAssetManageCallbacks.finishBroadcast();
    }

    @Override
    public synchronized void onInstallFinished(final int assetIndex) {
        final int callbackCount = mAssetManageCallbacks.beginBroadcast();

        for (int i = 0; i < callbackCount; i++) {
            try {
                IAssetManageCallback callback = mAssetManageCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    try {
                        callback.onInstallFinished(assetIndex);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onInstallFinished: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onInstallFinished: ", e);
            }
        }
        mAssetManageCallbacks.finishBroadcast();
    }

    @Override
    public synchronized void onInstallProgress(final int assetIndex, final int current, final int total) {
        synchronized (mAssetManageCallbacks) {
            final int callbackCount = mAssetManageCallbacks.beginBroadcast();

            for (int i = 0; i < callbackCount; i++) {
                try {
                    IAssetManageCallback callback = mAssetManageCallbacks.getBroadcastItem(i);
                    if (callback != null) {
                        try {
                            callback.onInstallProgress(assetIndex, current, total);
                        } catch (RemoteException e) {
                            Log.e(TAG, "onInstallProgress: ", e);
                        }
                    }
                } catch (Exception e) {
                    getTrackingEvent().reportError("onInstallProgress: ", e);
                }
            }
            mAssetManageCallbacks.finishBroadcast();
        }
    }

    /**
     * Clients get only the exception message, which can be null; the full exception goes to
     * tracking once, after the broadcast.
     */
    @Override
    public synchronized void onInstallFailed(final int assetIndex, final Exception e) {
        final int callbackCount = mAssetManageCallbacks.beginBroadcast();

        for (int i = 0; i < callbackCount; i++) {
            try {
                IAssetManageCallback callback = mAssetManageCallbacks.getBroadcastItem(i);
                if (callback != null) {

                    try {
                        callback.onInstallFailed(assetIndex, e.getMessage());
                    } catch (RemoteException remote) {
                        Log.e(TAG, "onInstallFailed: ", remote);
                    }
                }
            } catch (Exception e1) {
                getTrackingEvent().reportError("onInstallFailed: ", e1);
            }
        }
        mAssetManageCallbacks.finishBroadcast();

        getTrackingEvent().reportError("Asset install failed " + assetIndex, e);
    }

    /**
     * OnDownloadStateChangeListener
     */
    @Override
    public synchronized void onDownloadStarted(final DownloadInfo downloadItem) {
        // Null items are dropped before broadcasting, so download callbacks never receive null.
        if (downloadItem == null) {
            return;
        }
        final int callbackCount = mDownloadCallbacks.beginBroadcast();

        for (int i = 0; i < callbackCount; i++) {
            try {
                IDownloadCallback callback = mDownloadCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    try {
                        callback.onDownloadStarted(downloadItem);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onDownloadStarted: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onDownloadStarted: ", e);
            }
        }
        mDownloadCallbacks.finishBroadcast();
    }

    @Override
    public synchronized void onDownloadProgress(final DownloadInfo downloadItem, final int percent, final int maxPercent) {
        if (downloadItem == null) {
            return;
        }
        final int callbackCount = mDownloadCallbacks.beginBroadcast();

        for (int i = 0; i < callbackCount; i++) {
            try {
                IDownloadCallback callback = mDownloadCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    try {
                        callback.onDownloadProgress(downloadItem, percent, maxPercent);
                    } catch (Exception e) {
                        // Here every exception from the client call is caught and logged, not only
                        // RemoteException.
                        Log.e(TAG, "onDownloadProgress: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onDownloadProgress", e);
            }
        }
        mDownloadCallbacks.finishBroadcast();
    }

    @Override
    public synchronized void onDownloadCanceled(final DownloadInfo downloadItem) {
        if (downloadItem == null) {
            return;
        }
        final int callbackCount = mDownloadCallbacks.beginBroadcast();

        for (int j = 0; j < callbackCount; j++) {
            try {
                IDownloadCallback callback = mDownloadCallbacks.getBroadcastItem(j);
                if (callback != null) {
                    try {
                        callback.onDownloadCanceled(downloadItem);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onDownloadCanceled: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onDownloadCanceled", e);
            }
        }
        mDownloadCallbacks.finishBroadcast();
    }

    /**
     * After clients hear of the completion, the downloaded item is installed.
     */
    @Override
    public synchronized void onDownloadCompleted(final DownloadInfo downloadItem) {

        if (downloadItem == null) {
            return;
        }
        final int callbackCount = mDownloadCallbacks.beginBroadcast();

        for (int j = 0; j < callbackCount; j++) {

            try {
                IDownloadCallback callback = mDownloadCallbacks.getBroadcastItem(j);
                if (callback != null) {
                    try {
                        callback.onDownloadCompleted(downloadItem);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onDownloadCompleted: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onDownloadCompleted", e);
            }
        }
        mDownloadCallbacks.finishBroadcast();

        // 다운로드가 성공하면 설치를 시작합니다. 업데이트 시 기존 설치된 asset을 먼저 삭제합니다.
        if (sAssetManager.isInstalledAsset(downloadItem.getAssetInfoImp().getAssetIndex())) {
            // Update path example: when asset 42 finishes downloading while 42 is installed, it is
            // uninstalled first and installed only when the uninstall completes; if the uninstall
            // fails, the download is not installed and the error is logged.
            Log.i(TAG, "try to update. first deleting exist asset : " + downloadItem.getAssetInfoImp().getAssetIndex());

            sAssetManager.uninstallAsset(downloadItem.getAssetInfoImp().getAssetIndex())
                    .onComplete((task, event) -> {
                        Log.i(TAG, "finish delete for update asset : " + downloadItem.getAssetInfoImp().getAssetIndex());
                        Log.i(TAG, "try to install asset : " + downloadItem.getAssetInfoImp().getAssetIndex());
                        // Checked again because init may have cleared the manager while the
                        // uninstall ran.
                        if (sAssetManager != null) {
                            sAssetManager.installAsset(downloadItem);
                        }
                    })
                    .onFailure((task, event, error) -> {
                        Log.e(TAG, "asset update failure: ", error.getException());
                    });
        } else {
            if (sAssetManager != null) {
                sAssetManager.installAsset(downloadItem);
            }
        }
    }

    @Override
    public synchronized void onDownloadFailed(final DownloadInfo downloadItem, DownloadError downloadError) {

        // A missing item or error skips both the broadcast and the tracking report.
        if (downloadItem == null || downloadError == null) {
            return;
        }
        final int callbackCount = mDownloadCallbacks.beginBroadcast();

        for (int j = 0; j < callbackCount; j++) {

            try {
                IDownloadCallback callback = mDownloadCallbacks.getBroadcastItem(j);
                if (callback != null) {
                    try {
                        callback.onDownloadFailed(downloadItem, downloadError);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onDownloadFailed: ", e);
                    }
                }
            } catch (Exception e) {
                getTrackingEvent().reportError("onDownloadFailed", e);
            }
        }
        mDownloadCallbacks.finishBroadcast();
        // Reported once per failure, after clients are told, with the item's id and name in the
        // message.
        getTrackingEvent().reportError("Asset download failed " + downloadItem.getId() + ":" + downloadItem.getName(), downloadError.getException());
    }

    /**
     * Empty by default; uninstallAsset calls it with SUCCESS or FAILURE and the caller's source so
     * that a subclass can record it.
     */
    protected void reportTrackingEvent(int assetIndex, String assetName, String categoryName, ITrackingEvent.Status status, ITrackingEvent.From from) {

    }
}
