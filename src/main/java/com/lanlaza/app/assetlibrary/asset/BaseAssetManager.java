/*
 * Installs, uninstalls and lists editor assets by binding to a remote asset service over AIDL and
 * streaming each downloaded asset file to it. startUp binds through serviceConnection and hands
 * out a shared bind Task that onBindService completes; loadInstalledAsset, installAsset and
 * uninstallAsset each wait on that task before calling the service proxy. An install first fetches
 * the small thumbnail with Glide. Then, on a single background executor, it encodes the thumbnail
 * and the asset JSON, opens an installer session and sends the zip in Base64 chunks, passing
 * progress to registered listeners and notifications. Static maps hold in-flight install tasks and
 * progress notification builders across instances, and a static list feeds the grouped
 * install-completed notification.
 */
package com.lanlaza.app.assetlibrary.asset;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;
import com.lanlaza.nexeditorsdk.service.INexAssetConnectionCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetInstallCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetService;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base AssetManager that installs and uninstalls assets through the asset service of NexEditorSDK.
 */
abstract  public class BaseAssetManager {
    /**
     * Application context taken in the constructor. Binding, Glide loads, PendingIntents and file
     * paths all use it, so no Activity is kept alive by the manager.
     */
    Context mContext;
    NotificationManager mNotificationManager;
    /**
     * Remote service proxy. It is null until onServiceConnected runs, and null again after a
     * disconnect or dispose. Methods that use it wait on the bind task first, but
     * saveDataToNexService only checks it for null.
     */
    INexAssetService mNexAssetService;
    /**
     * Listeners told about install start, progress, finish and failure; addListener keeps out
     * nulls and duplicates.
     */
    private List<OnInstallStatusListener> mListeners;
    /**
     * Bind task shared by every startUp caller while a bind is pending; replaced once it has
     * completed.
     */
    private Task mServiceBindTask;
    public static final int ERROR_SERVICE_CONNECTED = 1;
    public static final int ERROR_SERVICE_CONNECT_FAIL = -1;

    /**
     * Cached installed-list load. Null means the next loadInstalledAsset queries the service
     * again; init, clearCachedInstalledAssets and a finished uninstall reset it.
     */
    ResultTask<List<NexInstalledAssetItem>> mLoadingInstalledAssetTask;

    /**
     * Assets installed since the last clear, newest first, because showNotification inserts at
     * index 0. It is static, so every manager instance shares it, and the whole list goes to the
     * delete intent of the summary notification.
     */
    static final List<StoreAssetInfo> sInstalledAssets = new ArrayList<StoreAssetInfo>();

    /**
     * Fixed id, so each completed install replaces the single summary notification. Progress
     * notifications use the asset index as their id instead.
     */
    private static final int INSTALL_COMPLETED_NOTIFICATION_ID = 68;

    /**
     * In-flight install tasks. Lookups and removal use String.valueOf(assetIndex). The map is
     * static so it outlives any one manager, and concurrent because binder callback threads and
     * the install executor write to it as well as callers.
     */
    private static final Map<String, Task> sInstallTaskMap = new ConcurrentHashMap<>();
    /**
     * Progress notification builders keyed by asset index string, reused so later progress updates
     * change the same notification rather than building a new one.
     */
    private static final Map<String, NotificationCompat.Builder> sNotificationMap = new ConcurrentHashMap<>();

    private static final String TAG = "BaseAssetManager";

    SDKIntentProtocol mSDKIntentProtocol;

    /**
     * The inbox style shows the first six asset names, then one "..." line for each further asset.
     * With 8 installed assets, indices 0–5 add names and indices 6 and 7 each add "...".
     */
    private static final int MAX_INSTALLED_ASSET_NOTIFICATION_TEXT_LINE = 6;
    private static final String INSTALLED_ASSET_NOTIFICATION_OVER_MAX_TEXT = "...";

    /**
     * One worker thread, so thumbnail encoding and the connectInstaller calls for different assets
     * run one at a time in submission order.
     */
    static final ExecutorService sInstallThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Subfolder names under the app's files directory for stored thumbnails and downloaded asset
     * zips.
     */
    private static final String ROOT_THUMBNAIL = "thumbnail";
    private static final String ROOT_ASSET = "asset";
    /**
     * Set from whether the first item in the service's installed-list JSON has an "assetVersion"
     * key. While it is false, hasUpdate never reports an update.
     */
    boolean mSdkProtocolVersionOver1_3 = false;


    /**
     * Base AssetManager initialization.
     * All the child class of BaseAssetManager must call this method.
     *
     * @param context         interface to global information about an application environment
     * @param sdkIntentProtocol launch parameters of the calling editor
     */
    protected BaseAssetManager(Context context, SDKIntentProtocol sdkIntentProtocol) {
        // Only the application context is kept, so the manager can outlive the caller's Activity.
        this.mContext = context.getApplicationContext();
        this.mSDKIntentProtocol = sdkIntentProtocol;
        // The system service is looked up on the passed context, before the application context is
        // known to be used anywhere else.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mListeners = new ArrayList<>();
        // The check runs after the fields are assigned. A null protocol therefore fails here at
        // construction, not later when startUp or showNotification reads vendorId.
        if (mSDKIntentProtocol == null) {
            throw new IllegalStateException("SDKIntentProtocol must be not null");
        }
    }

    /**
     * start to bind to the nexService of NexEditorSDK.
     * If already bind, just return.
     *
     * @return Task for check bind is completed
     */
    synchronized public Task startUp() {
        // A bind still pending keeps its task, so every caller waiting on it is released when
        // onBindService completes it. Otherwise a fresh task is made.
        if (mServiceBindTask == null || mServiceBindTask.didSignalEvent(Task.Event.COMPLETE)) {
            mServiceBindTask = new Task();
        }
        // Without a proxy the bind is asynchronous: the task stays pending until
        // onServiceConnected calls onBindService, which signals COMPLETE.
        if (mNexAssetService == null) {
            Log.i(TAG, "startUp() : try to bind nexSdkService");
            Intent intent = new Intent("com.lanlaza.nexeditorsdk.service.bind");

            // Explicit component: the service class inside the package named by vendorId, with the
            // bind action as well.
            intent.setClassName(mSDKIntentProtocol.vendorId, "com.lanlaza.nexeditorsdk.service.nexAssetService");

            intent.setPackage(mContext.getPackageName());

            // BIND_AUTO_CREATE starts the service if it is not running. The proxy arrives later
            // through serviceConnection, not as a return value.
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.i(TAG, "startUp() : already bind nexSdkService");
            // Already bound, so the task is signalled right away and callers can use
            // mNexAssetService directly.
            mServiceBindTask.signalEvent(Task.Event.COMPLETE);
        }
        return mServiceBindTask;
    }


    /**
     * init for loading installed assetItem
     */
    public void init() {
        // Drops the reference without clearing the list, so anyone still holding the old list
        // keeps its contents, while the next loadInstalledAsset queries the service again.
        mLoadingInstalledAssetTask = null;
    }

    /**
     * Clear cached asset list.
     *
     */
    public void clearCachedInstalledAssets() {
        // Only a completed load is discarded. A load still in flight is left alone so its callback
        // still has a task to deliver to.
        if (mLoadingInstalledAssetTask != null && mLoadingInstalledAssetTask.didSignalEvent(Task.Event.COMPLETE)) {
            if (mLoadingInstalledAssetTask.getResult() != null) {
                // Clears the list in place, so every holder of that same list object sees it empty
                // too.
                mLoadingInstalledAssetTask.getResult().clear();
            }
            mLoadingInstalledAssetTask = null;
        }
    }

    public void clearInstalledAssets() {
        // Empties the shared static list behind the summary notification. It does not touch the
        // installed-list cache.
        sInstalledAssets.clear();
    }

    /**
     * installed asset count
     *
     * @return count of installed asset
     */
    public int getInstalledAssetCount() {
        // Counts entries in the static notification list, meaning completions shown since the last
        // clear. It is not the size of the service's installed list.
        return sInstalledAssets.size();
    }

    /**
     * Prepare for removing this class.
     * Remove tasks from memory.
     * If serviceBindTask is processing bind to service, signal to complete.
     */
    public void dispose() {
        Log.d(TAG, "dispose() called");
        //remove all install tasks and notifications
        clearTaskMap();
        // Releases anything waiting on a pending bind, so their onComplete listeners run instead
        // of waiting forever.
        if (mServiceBindTask != null) {
            mServiceBindTask.signalEvent(Task.Event.COMPLETE);
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound. On
            // that path the connection and bind task are nulled too.
            mContext.unbindService(serviceConnection);
            // The proxy is cleared here because onServiceDisconnected is not called for a unbind
            // that the client starts itself.
            mNexAssetService = null;
        } catch (Exception e) {
            Log.e(TAG, "dispose: ", e);
            // If unbinding fails, the connection object, proxy and bind task are all dropped.
            serviceConnection = null;
            mNexAssetService = null;
            mServiceBindTask = null;
        }
    }

    /**
     * clear all tasks for asset installing or install finished
     */
    public void clearTaskMap() {
        // All three collections are static, so this affects every manager instance. Notifications
        // already on screen are not cancelled.
        sInstallTaskMap.clear();
        sNotificationMap.clear();
        sInstalledAssets.clear();
    }

    /**
     * If this asset is already installed, this method will return true.
     *
     * @param assetIndex The assets which have to check
     * @return If this asset is already installed, return true.
     */
    public boolean isInstalledAsset(int assetIndex) {
        // Answers only from a completed load. Before the first load, or after init, it returns
        // false even for an installed asset. The check is a linear scan comparing item.index.
        if (mLoadingInstalledAssetTask != null && mLoadingInstalledAssetTask.didSignalEvent(Task.Event.COMPLETE)) {
            for (NexInstalledAssetItem installedItem : mLoadingInstalledAssetTask.getResult()) {
                if (installedItem.index == assetIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * whether installing asset is exist or not.
     *
     * @return true if it installs asset.
     */
    public boolean isInstalling() {
        // True while any install task is still mapped. Entries leave only through
        // removeInstallTask (on finish or failure) or clearTaskMap.
        return (sInstallTaskMap != null? sInstallTaskMap.size() > 0 : false);
    }

    /**
     * whether storeAssetInfo has update or not.
     *
     * @param storeAssetInfo The asset to verify the update.
     * @return true if update exist.
     */
    public boolean hasUpdate(StoreAssetInfo storeAssetInfo) {
        // Needs a load that has delivered a result. With no cache, a pending or failed load, or a
        // null argument, the answer is false.
        if (storeAssetInfo == null || mLoadingInstalledAssetTask == null || !mLoadingInstalledAssetTask.didSignalEvent(Task.Event.RESULT_AVAILABLE)) {
            return false;
        }

        // The first installed item with the same index decides. Installed version 2 against store
        // version 3 gives true; 3 against 3 gives false. On the old protocol the loop never
        // matches, so the result is false.
        for (NexInstalledAssetItem nexInstalledAssetItem : mLoadingInstalledAssetTask.getResult()) {
            if (mSdkProtocolVersionOver1_3) {
                if (nexInstalledAssetItem.index == storeAssetInfo.getAssetIndex()) {
                    return nexInstalledAssetItem.assetVersion < storeAssetInfo.getAssetVersion();
                }
            }
        }
        return false;
    }

    /**
     * Load the installed assetItem items
     *
     * @return {@link Task} which can listen resultTask
     */
    public ResultTask<List<NexInstalledAssetItem>> loadInstalledAsset() {
        // One shared task per cache lifetime: repeat calls return the same object, pending or
        // finished, instead of querying again.
        if (mLoadingInstalledAssetTask == null) {
            mLoadingInstalledAssetTask = new ResultTask<>();

            // The service is called only after the bind task completes; a bind failure is passed
            // on by the onFailure listener below.
            startUp().onComplete(new Task.OnTaskEventListener() {
                @Override
                public void onTaskEvent(Task task, Task.Event event) {
                    // The field can be set to null while waiting, by init,
                    // clearCachedInstalledAssets or an uninstall, so each stage checks before
                    // using it.
                    if (mLoadingInstalledAssetTask == null) {
                        Log.e(TAG, "SUDDENLY SET NULL TO LOADING_INSTALLED_ASSET_TASK [ START_UP ]");
                        return;
                    }
                    try {
                        // The service answers through this stub on a binder thread with a JSON
                        // array string, or null when nothing is installed.
                        mNexAssetService.loadInstalledAssetList(new INexAssetDataCallback.Stub() {
                            @Override
                            public void onLoadAssetDatas(String data) throws RemoteException {
                                if (mLoadingInstalledAssetTask == null) {
                                    Log.e(TAG, "SUDDENLY SET NULL TO LOADING_INSTALLED_ASSET_TASK [ LOAD INSTALLED ]");
                                    return;
                                }
                                if (data != null) {
                                    try {
                                        JSONArray assetJsons = new JSONArray(data);

                                        if (assetJsons.length() > 0) {
                                            // Protocol detection looks only at the first element.
                                            // An empty array leaves the earlier flag value
                                            // unchanged.
                                            mSdkProtocolVersionOver1_3 = assetJsons.getJSONObject(0).has("assetVersion");
                                        }

                                        if (mSdkProtocolVersionOver1_3) {
                                            Log.i(TAG, "loadInstalledAsset: SDK Protocol version over 1.3");
                                        } else {
                                            Log.e(TAG, "loadInstalledAsset: SDK Protocol version under 1.3 !!!!!!!");
                                        }

                                        // Gson maps each JSON object in the array to a
                                        // NexInstalledAssetItem by field name.
                                        Gson gson = new Gson();
                                        List<NexInstalledAssetItem> installedAssetItems =
                                                gson.fromJson(data, new TypeToken<List<NexInstalledAssetItem>>() {
                                                }.getType());
                                        if (installedAssetItems != null)
                                            Log.i(TAG, "LOAD INSTALLED ASSET LIST - COUNT [" + installedAssetItems + "]");
                                        // Completes the shared task; any installs or callers
                                        // waiting through onResultAvailable get this list.
                                        mLoadingInstalledAssetTask.sendResult(installedAssetItems);
                                    } catch (Exception e) {
                                        // Any JSON or Gson exception becomes a task failure rather
                                        // than leaving the task pending.
                                        if (mLoadingInstalledAssetTask != null)
                                            mLoadingInstalledAssetTask.sendFailure(new Task.SimpleTaskError(e, null));
                                    }
                                } else {
                                    Log.d(TAG, "no installed assets");
                                    // A null payload becomes an empty mutable list, so a later
                                    // install can still add its item to it.
                                    mLoadingInstalledAssetTask.sendResult(new ArrayList<NexInstalledAssetItem>());
                                }

                            }
                        });

                    } catch (RemoteException e) {
                        // The remote call itself failed, for example because the service process
                        // died.
                        Log.e(TAG, "loadInstalledAsset: Service connection Error", e);
                        if (mLoadingInstalledAssetTask != null)
                            mLoadingInstalledAssetTask.sendFailure(new Task.SimpleTaskError(e, "service connection error"));
                    }
                }
            }).onFailure(new Task.OnFailListener() {
                @Override
                public void onFail(Task task, Task.Event event, Task.TaskError taskError) {
                    // Bind failure ends the load with the bind task's error.
                    if (mLoadingInstalledAssetTask != null) mLoadingInstalledAssetTask.sendFailure(taskError);
                }
            });
        } else {
            // Cached path: no service call; the existing task, finished or not, is returned.
            if (mLoadingInstalledAssetTask.getResult() != null) {
                Log.i(TAG, "CACHED INSTALLED ASSET LIST - COUNT [" + mLoadingInstalledAssetTask.getResult() + "]");
            }
        }
        return mLoadingInstalledAssetTask;
    }

    /**
     * Get the installing task which has the same assetIndex.
     * If there is no the same as assetIndex, it will return null.
     *
     * @param assetIndex assetIndex which will check the installing status
     * @return If there is the same assetIndex in installing task list, it will return {@link Task}.
     * If not exition, it will return null.
     */
    public Task getInstallAssetTask(int assetIndex) {
        // Keyed by the decimal string of the index, for example 42 becomes "42".
        return sInstallTaskMap == null? null : sInstallTaskMap.get(String.valueOf(assetIndex));
    }

    /**
     * Install target asset for project.
     *
     * @param info downloadInfo which is downloading information.
     * @return Task which has the installing status.
     */
    public Task installAsset(final DownloadInfo info) {
        Log.i(TAG, "installAsset: try to install asset " + info.getId());
        // String key used to find an existing install task for this asset index.
        final String assetIndex = String.valueOf(info.getAssetInfoImp().getAssetIndex());

        // An existing task is returned as-is, so a second request for the same asset joins the
        // running install instead of starting another.
        Task installTask = sInstallTaskMap.get(assetIndex);
        if (installTask == null) {
            Log.i(TAG, "installAsset: there is no task, create task : " + info.getId());
            installTask = new Task();
            final Task finalTask = installTask;
            // Registered before the thumbnail load starts, so isInstalling reports true straight
            // away.
            sInstallTaskMap.put(info.getId(), installTask);

            Log.i(TAG, "installAsset: load image thumbnail : " + info.getId());
            // The small thumbnail is fetched first. If it cannot be loaded, the install fails
            // before the service is contacted. dontTransform and dontAnimate keep the bitmap as
            // decoded.
            Glide.with(mContext).load(info.getAssetInfoImp().getAssetThumbnailURL_S())
                    .asBitmap().dontTransform().dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Log.e(TAG, "thumbnail load failed : ", e);
                    // Fails both the task and the listeners. notifyInstallFailed also cancels the
                    // progress notification and drops the mapped task.
                    finalTask.sendFailure(new Task.SimpleTaskError(new Exception("Network image error"), null));
                    notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), new Exception("Network image error"));
                }

                @Override
                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                    Log.d(TAG, "try store thumbnail : " + info.getId());
                    // A missing or recycled bitmap cannot be compressed later, so the install ends
                    // here.
                    if (bitmap == null || bitmap.isRecycled()) {
                        finalTask.sendFailure(new Task.SimpleTaskError(new Exception("Network image error"), null));
                        notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), new Exception("Network image error"));
                        return;
                    }


                    if(info == null) {
                        Log.e(TAG, "prepare installing : ", new Exception("Download Info error"));
                        finalTask.sendFailure(new Task.SimpleTaskError(new Exception("Download Info error"), null));
                        notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), new Exception("Download Info error"));
                    }
                    else {
                        // Waits for the bind again, because the thumbnail may arrive before or
                        // after the service connects.
                        startUp().onComplete(new Task.OnTaskEventListener() {
                            @Override
                            public void onTaskEvent(Task task, Task.Event event) {

                                Log.i(TAG, "try prepare installing : " + info.getId());
                                // Encoding and the connect call run off the main thread on
                                // sInstallThreadExecutor.
                                AsyncTask<Void, Void, Void> prepareInstall = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality value of 100 has no
                                        // effect on the output.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        // Base64.DEFAULT inserts line breaks into the encoded
                                        // text.
                                        String thumbnailBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                                        String assetInfoJson;

                                        try {
                                            // Serializes the store info with Gson. If the result
                                            // has a "wrapped" object, only that inner object is
                                            // sent. For example {"wrapped":{"idx":1}} sends
                                            // {"idx":1}.
                                            JSONObject assetJson = new JSONObject(new Gson().toJson(info.getAssetInfoImp()));

                                            if (assetJson.optJSONObject("wrapped") != null) {
                                                assetInfoJson = assetJson.optJSONObject("wrapped").toString();
                                            } else {
                                                assetInfoJson = assetJson.toString();
                                            }

                                        } catch (JSONException e) {
                                            // Bad JSON ends the install before any service session
                                            // is opened.
                                            Log.e(TAG, "downloadFinishAsset: json Parsing error", e);
                                            finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                            notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), e);
                                            return null;
                                        }
                                        try {
                                            Log.i(TAG, "try to connect sdk service  : " + info.getId());

                                            // Opens an installer session with the index, the
                                            // thumbnail and the asset JSON. The service replies
                                            // through onConnectionCompleted on a binder thread.
                                            mNexAssetService.connectInstaller(
                                                    info.getAssetInfoImp().getAssetIndex(), thumbnailBase64, assetInfoJson, new INexAssetConnectionCallback.Stub() {

                                                        @Override
                                                        public void onConnectionCompleted(final int assetIndex) throws RemoteException {
                                                            Log.i(TAG, "onConnectionCompleted: assetIndex = " + assetIndex);
                                                            // Progress 0 makes the first progress notification
                                                            // appear before any data is sent.
                                                            showInstallProgressNotification(info.getAssetInfoImp(), 0);
                                                            notifyInstallStarted(assetIndex);
                                                            // Reads the zip from the download's destination
                                                            // path. A missing file ends in the
                                                            // FileNotFoundException branch.
                                                            final File file = new File(info.getDestinationPath());
                                                            try (InputStream inputStream = new FileInputStream(file)) {
                                                                // Data goes in 32 KiB reads. Each read is sent with
                                                                // its byte count len and the total file length.
                                                                byte[] buffer = new byte[32 * 1024];
                                                                int len;
                                                                Log.i(TAG, "onConnectionCompleted: sendAssetData assetIndex = " + assetIndex);
                                                                // The loop stops at end of stream, when read returns
                                                                // -1.
                                                                while ((len = inputStream.read(buffer)) > 0) {
                                                                    String b64data = Base64.encodeToString(buffer, Base64.DEFAULT);

                                                                    // Each chunk gets its own callback stub, so
                                                                    // progress, completion or failure can arrive through
                                                                    // any chunk's stub.
                                                                    mNexAssetService.sendAssetData(assetIndex, b64data, len, file.length(), new INexAssetInstallCallback.Stub() {
                                                                        @Override
                                                                        public void onProgressInstall(int assetIndex, int currentLength, int totalLength) throws RemoteException {
                                                                            // Lengths come from the service and are passed on
                                                                            // unchanged to the task and to the listeners.
                                                                            finalTask.setProgress(currentLength, totalLength);
                                                                            showInstallProgressNotification(info.getAssetInfoImp(), currentLength);
                                                                            notifyInstallProgress(assetIndex, currentLength, totalLength);
                                                                        }

                                                                        @Override
                                                                        public void onInstallCompleted(int assetIndex) throws RemoteException {
                                                                            Log.i(TAG, "onInstallCompleted: assetIndex = " + assetIndex);

                                                                            // Completion is signalled before cleanup and before
                                                                            // the cache update below, so task listeners run
                                                                            // before notifyInstallFinished does.
                                                                            finalTask.signalEvent(Task.Event.COMPLETE);
                                                                            // Deletes the zip at files/asset/<index>.zip; for
                                                                            // index 42 that is files/asset/42.zip. A failed
                                                                            // delete is only logged.
                                                                            File assetFile = new File(getAssetDownloadPath(mContext, assetIndex));
                                                                            if (assetFile.exists()) {
                                                                                Log.i(TAG, "onInstallCompleted: try delete download asset file");
                                                                                if (assetFile.delete()) {
                                                                                    Log.i(TAG, "onInstallCompleted: deleted comleted asset index = " + assetIndex);
                                                                                } else {
                                                                                    Log.i(TAG, "onInstallCompleted: delete fail");
                                                                                }
                                                                            }
                                                                            // Default names are the title and category alias.
                                                                            // Each is replaced by the map entry for the current
                                                                            // language when that entry is present.
                                                                            String tempAssetName = info.getAssetInfoImp().getAssetTitle();
                                                                            String tempCategoryName = info.getAssetInfoImp().getCategoryAliasName();

                                                                            if (info.getAssetInfoImp().getAssetNameMap() != null && info.getAssetInfoImp().getAssetNameMap().get(CommonUtils.getLanguage(getContext())) != null) {
                                                                                tempAssetName = info.getAssetInfoImp().getAssetNameMap().get(CommonUtils.getLanguage(getContext()));
                                                                            }
                                                                            if (info.getAssetInfoImp().getSubCategoryNameMap() != null && info.getAssetInfoImp().getSubCategoryNameMap().get(CommonUtils.getLanguage(getContext())) != null) {
                                                                                tempCategoryName = info.getAssetInfoImp().getSubCategoryNameMap().get(CommonUtils.getLanguage(getContext()));
                                                                            }

                                                                            // A record in the service's list format, so the
                                                                            // cached installed list shows the asset without a
                                                                            // reload.
                                                                            final NexInstalledAssetItem installedAsset = new NexInstalledAssetItem(info.getAssetInfoImp().getAssetIndex(),
                                                                                    info.getAssetInfoImp().getAssetId(), tempAssetName, tempCategoryName,
                                                                                    info.getImageUrl(), info.getAssetInfoImp().getAssetScopeVersion(), info.getAssetInfoImp().getAssetVersion());

                                                                            // Uses the cached load if there is one, otherwise
                                                                            // starts a load, and adds the new asset once that
                                                                            // list is available.
                                                                            loadInstalledAsset().onResultAvailable(new ResultTask.OnResultAvailableListener<List<NexInstalledAssetItem>>() {
                                                                                @Override
                                                                                public void onResultAvailable(ResultTask<List<NexInstalledAssetItem>> resultTask, Task.Event event, List<NexInstalledAssetItem> installedItems) {
                                                                                    // A load started after the install already lists the asset.
                                                                                    boolean listed = false;
                                                                                    for (NexInstalledAssetItem item : installedItems) listed |= item.index == installedAsset.index;
                                                                                    if (!listed) installedItems.add(installedAsset);
                                                                                    // Notifying listeners also cancels this asset's
                                                                                    // progress notification and removes its install
                                                                                    // task. The summary notification follows.
                                                                                    notifyInstallFinished(assetIndex);
                                                                                    showNotification(info.getAssetInfoImp());
                                                                                }
                                                                            }).onFailure(new Task.OnFailListener() {
                                                                                @Override
                                                                                public void onFail(Task task, Task.Event event, Task.TaskError taskError) {
                                                                                    Log.e(TAG, "Fail install asset - ", taskError.getException());
                                                                                }
                                                                            });
                                                                        }

                                                                        @Override
                                                                        public void onInstallFailed(int assetIndex, String msg) throws RemoteException {
                                                                            // The service's message becomes the exception passed
                                                                            // to the task and to the listeners.
                                                                            Exception e = new Exception(msg);
                                                                            Log.e(TAG, "onInstallFailed: ", e);
                                                                            finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                                                            notifyInstallFailed(assetIndex, e);
                                                                        }
                                                                    });
                                                                }
                                                            } catch (FileNotFoundException e) {
                                                                // File errors after the session was opened fail the
                                                                // task and tell the listeners.
                                                                Log.e(TAG, "onConnectionCompleted: assetFile not Found", e);
                                                                notifyInstallFailed(assetIndex, e);
                                                                finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                                            } catch (IOException e) {
                                                                Log.e(TAG, "onConnectionCompleted: assetFile IO Error", e);
                                                                notifyInstallFailed(assetIndex, e);
                                                                finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                                            } catch (RemoteException e) {
                                                                // A remote failure while sending chunks is handled
                                                                // the same way as file errors.
                                                                Log.e(TAG, "onConnectionCompleted: AssetService conection error", e);
                                                                notifyInstallFailed(assetIndex, e);
                                                                finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                                            }
                                                        }
                                                    });
                                        } catch (RemoteException e) {
                                            // connectInstaller itself failed remotely, so no
                                            // session was opened.
                                            Log.e(TAG, "installing failure : service connection error", e);
                                            finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                            notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), e);
                                        } catch (NullPointerException e){
                                            Log.e(TAG, "assetService is null", e);
                                            finalTask.sendFailure(new Task.SimpleTaskError(e, null));
                                            notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), e);
                                        }
                                        return null;
                                    }
                                };
                                // executeOnExecutor puts the work on the shared single thread
                                // instead of the AsyncTask default executor.
                                prepareInstall.executeOnExecutor(sInstallThreadExecutor);
                            }
                        }).onFailure(new Task.OnFailListener() {
                            @Override
                            public void onFail(Task task, Task.Event event, Task.TaskError taskError) {
                                Log.e(TAG, "prepare installing : ", taskError.getException());
                                // A bind failure fails the install with the bind task's error.
                                finalTask.sendFailure(taskError);
                                notifyInstallFailed(info.getAssetInfoImp().getAssetIndex(), taskError.getException());

                            }
                        });
                    }
                }
            });
        } else {
            // A task for this index is already mapped; it is returned without starting a new
            // thumbnail load.
            Log.i(TAG, "installAsset: exist task");
        }
        return installTask;
    }

    private void removeInstallTask(int assetIndex) {
        if (mNotificationManager != null) {
            // Cancels the progress notification, whose id is the asset index. The map entries are
            // removed only when a notification manager exists.
            mNotificationManager.cancel(assetIndex);

            String assetIndexStr = String.valueOf(assetIndex);

            sNotificationMap.remove(assetIndexStr);
            sInstallTaskMap.remove(assetIndexStr);
        }
    }

    /**
     * Uninstall asset
     *
     * @param assetIndex assetIndex
     * @return the Task uninstall asset status.
     */
    public Task uninstallAsset(final int assetIndex) {
        // A new task is made on every call; uninstalls are not de-duplicated the way installs are.
        final Task task = new Task();
        startUp().onComplete(new Task.OnTaskEventListener() {
            @Override
            public void onTaskEvent(Task bindTask, Task.Event event) {
                try {
                    mNexAssetService.uninstallAsset(assetIndex, new INexAssetUninstallCallback.Stub() {
                        @Override
                        public void onUninstallCompleted(int assetIndex) throws RemoteException {
                            // Completes the caller's task, then drops the cached list and starts a
                            // reload so isInstalledAsset and hasUpdate reflect the removal once
                            // that load finishes.
                            task.signalEvent(Task.Event.COMPLETE);
                            mLoadingInstalledAssetTask = null;
                            loadInstalledAsset();
                        }

                        @Override
                        public void onUninstallFailed(int assetIndex, String msg) throws RemoteException {
                            Log.e(TAG, "onUninstallFailed: assetIndex : " + assetIndex, new Exception(msg));
                            // The service's message is wrapped in the failure.
                            task.sendFailure(new Task.SimpleTaskError(new Exception(msg), null));
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "uninstallAsset: ", e);
                    task.sendFailure(new Task.SimpleTaskError(e, null));
                }
            }
        }).onFailure(new Task.OnFailListener() {
            @Override
            public void onFail(Task bindTask, Task.Event event, Task.TaskError taskError) {
                // A bind failure fails the uninstall with the bind task's error.
                task.sendFailure(taskError);
            }
        });
        return task;
    }

    /**
     * add listener for installeing status.
     *
     * @param l listener
     */
    public void addListener(OnInstallStatusListener l) {
        // Adds the listener only when it is non-null and not already registered.
        if (l != null && mListeners != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    /**
     * remove listener for installeing status.
     *
     * @param l listener
     */
    public void removeListener(OnInstallStatusListener l) {
        // contains is checked first, so removing a listener that was never added does nothing.
        if (l != null && mListeners != null && mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    /**
     * Keeps the bound service and completes the bind task.
     * @param nexAssetService
     */
    private void onBindService(INexAssetService nexAssetService) {
        Log.i(TAG, "onBindService: Vasset Service");
        // The proxy is stored before the task is signalled, so listeners woken by COMPLETE can
        // call it.
        this.mNexAssetService = nexAssetService;
        if( null != mServiceBindTask ) {
            mServiceBindTask.signalEvent(Task.Event.COMPLETE);
        }
    }

    //called when the service disconnects
    private void onUnbindService() {
        // Only the proxy is cleared. The bind task stays completed, so the next startUp makes a
        // new task and binds again because the proxy is null.
        mNexAssetService = null;
    }

    /**
     * Not final: dispose sets it to null when unbinding throws.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface wraps the binder in a typed proxy, or returns the local object when the
            // service runs in the same process.
            INexAssetService nexAssetService = INexAssetService.Stub.asInterface(iBinder);
            onBindService(nexAssetService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            onUnbindService();
        }
    };

    /**
     * The first call per asset builds a builder through the subclass and caches it. Later calls
     * only update its progress, with a maximum of 100, and repost.
     */
    final void showInstallProgressNotification(StoreAssetInfo info, int progress) {
        if (canNotify() && info != null) {
            String assetIndex = String.valueOf(info.getAssetIndex());
            NotificationCompat.Builder notificationBuilder = sNotificationMap.get(assetIndex);
            if (notificationBuilder == null) {
                notificationBuilder = createProgressNotificationBuilder(info, progress);
                sNotificationMap.put(assetIndex, notificationBuilder);
            } else {
                notificationBuilder.setProgress(100, progress, false);
            }

            // Notification id is the asset index, so each asset has its own progress notification
            // and removeInstallTask can cancel it by the same id.
            mNotificationManager.notify(info.getAssetIndex(), notificationBuilder.build());
        }
    }
    /**
     * Does nothing when info is null or canNotify returns false.
     */
    final void showNotification(final StoreAssetInfo info){
        if (info == null || !canNotify())
            return;
        // Posted to the main looper because Glide requests must be started on the main thread.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.with(mContext).load(info.getAssetThumbnailURL_S()).asBitmap().dontAnimate().dontTransform().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        // The asset joins the shared list only after its thumbnail loads. If the
                        // load fails, there is no summary notification and no list entry.
                        sInstalledAssets.add(0,info);
                        // The open intent is aimed at the vendorId package and carries the
                        // protocol so that the app can be started with the same launch parameters.
                        Intent openIntent = createStartAppIntent(info);
                        openIntent.setPackage(mSDKIntentProtocol.vendorId);
                        openIntent.putExtra(SDKIntentProtocol.KEY_PROTOCOL, mSDKIntentProtocol);
                        openIntent.setAction("com.lanlaza.app.assetstore.start.application");

                        // The delete intent gets the whole shared list, covering everything shown
                        // in the summary.
                        Intent deleteIntent = createDeleteInstalledIntent(sInstalledAssets);
                        deleteIntent.setPackage(mSDKIntentProtocol.vendorId);
                        deleteIntent.setAction("com.lanlaza.app.assetstore.delete.installed.notify");

                        String assetName = info.getAssetTitle();
                        String category = info.getSubCategoryAliasName();
                        if (info.getAssetNameMap() != null && info.getAssetNameMap().get(CommonUtils.getLanguage(getContext())) != null) {
                            assetName = info.getAssetNameMap().get(CommonUtils.getLanguage(getContext()));
                        }
                        if (info.getSubCategoryNameMap() != null && info.getSubCategoryNameMap().get(CommonUtils.getLanguage(getContext())) != null) {
                            category = info.getSubCategoryNameMap().get(CommonUtils.getLanguage(getContext()));
                        }
                        // The request code is the asset index, so each asset gets its own
                        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of a matching
                        // one.
                        PendingIntent replyPendingIntent = PendingIntent.getService(getContext(),
                                info.getAssetIndex(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The index times 1000 keeps delete request codes apart from open request
                        // codes; index 7 uses 7000.
                        PendingIntent deletePendingIntent = PendingIntent.getService(getContext(),
                                info.getAssetIndex() * 1000, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());
                        notificationBuilder.setContentTitle(getContext().getString(getTitleResId())).
                                setContentText(assetName).setSubText(category)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setSmallIcon(getSmallIconResId())
                                .setAutoCancel(true)
                                .setDeleteIntent(deletePendingIntent)
                                .setContentIntent(replyPendingIntent);

                        // With more than one asset, the subclass icon and an inbox list of names
                        // are shown. A single asset shows its own thumbnail as the large icon.
                        if (sInstalledAssets.size() > 1) {
                            notificationBuilder.setLargeIcon(getLargeIcon());
                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getContext().getString(getTitleResId()));
                            StoreAssetInfo assetItem;
                            for (int i = 0; i < sInstalledAssets.size(); i++) {
                                if (sInstalledAssets.size() > i) {
                                    assetItem = sInstalledAssets.get(i);
                                    String tempAssetName = assetItem.getAssetTitle();
                                    if (assetItem.getAssetNameMap() != null && assetItem.getAssetNameMap().get(CommonUtils.getLanguage(getContext())) != null) {
                                        tempAssetName = assetItem.getAssetNameMap().get(CommonUtils.getLanguage(getContext()));
                                    }

                                    if (MAX_INSTALLED_ASSET_NOTIFICATION_TEXT_LINE > i) {
                                        inboxStyle.addLine(tempAssetName);
                                    } else {
                                        inboxStyle.addLine(INSTALLED_ASSET_NOTIFICATION_OVER_MAX_TEXT);
                                    }
                                }
                            }
                            notificationBuilder.setStyle(inboxStyle);
                        } else {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                notificationBuilder.setLargeIcon(bitmap);
                            }
                        }
                        // Same fixed id every time, so this replaces the previous summary rather
                        // than adding another.
                        mNotificationManager.notify(INSTALL_COMPLETED_NOTIFICATION_ID, notificationBuilder.build());
                    }
                });
            }
        });
    }

    public boolean canNotify() {
        // Subclasses can override this to suppress both progress and completion notifications.
        return true;
    }

    protected Context getContext(){
        return mContext;
    }

    public SDKIntentProtocol getSDKIntentProtocol() {
        return mSDKIntentProtocol;
    }

    /**
     * Synchronized, and does nothing while unbound. A remote error is only logged, so the caller
     * gets no failure signal.
     */
    public synchronized void saveDataToNexService(int assetIndex, int type, String data){
        if (mNexAssetService != null) {
            try {
                mNexAssetService.saveAssetInfoData(assetIndex, type, data);
            } catch (RemoteException e) {
                Log.w(TAG, "saveDataToNexService: service disconnect", e);
            }
        }
    }

    /**
     * Listener for asset install status
     */
    public interface OnInstallStatusListener {
        /**
         * @param assetIndex install started asset assetIndex
         */
        void onInstallStarted(int assetIndex);

        /**
         * @param assetIndex install finished asset assetIndex
         */
        void onInstallFinished(int assetIndex);

        /**
         * @param assetIndex  install fail asset assetIndex
         * @param e exception
         */
        void onInstallFailed(int assetIndex, Exception e);

        /**
         * @param assetIndex   installing asset assetIndex
         * @param currentLength installed current length
         * @param totalLength   total asset file length
         */
        void onInstallProgress(int assetIndex, int currentLength, int totalLength);
    }

    /**
     * Listeners are told first. Then the progress notification and mapped task for this index are
     * removed.
     */
    protected void notifyInstallFailed(int assetIndex, Exception e) {
        Log.e(TAG, "broadcastError: ", e);
        if (mListeners != null) {
            for (OnInstallStatusListener listener : mListeners) {
                listener.onInstallFailed(assetIndex, e);
            }
        }
        removeInstallTask(assetIndex);
    }

    protected void notifyInstallStarted(int assetIndex) {
        if (mListeners != null) {
            for (OnInstallStatusListener listener : mListeners) {
                listener.onInstallStarted(assetIndex);
            }
        }
    }

    /**
     * As with failure, the install's notification and task entry are removed after the listeners
     * run.
     */
    protected void notifyInstallFinished(int assetIndex) {
        if(mListeners != null) {
            for (OnInstallStatusListener listener : mListeners) {
                listener.onInstallFinished(assetIndex);
            }
        }
        removeInstallTask(assetIndex);
    }

    /**
     * Progress is passed on without removing anything; the task stays mapped until it finishes or
     * fails.
     */
    protected void notifyInstallProgress(int assetIndex, int current, int total) {
        if (mListeners != null) {
            for (OnInstallStatusListener listener : mListeners) {
                listener.onInstallProgress(assetIndex, current, total);
            }
        }
    }
    /**
     * Small icon for the install-completed summary notification.
     */
    protected abstract int getSmallIconResId();

    /**
     * Intent that the summary notification's tap sends; the package, extras and action are set on
     * it afterwards.
     */
    protected abstract Intent createStartAppIntent( StoreAssetInfo assetInfo);

    /**
     * Intent sent when the summary is dismissed, built from the shared list of installed assets.
     */
    protected abstract Intent createDeleteInstalledIntent(List<StoreAssetInfo> storeAssetInfoList);

    /**
     * Builds the per-asset progress notification once; later updates only change its progress.
     */
    protected abstract NotificationCompat.Builder createProgressNotificationBuilder(StoreAssetInfo info, int progress);

    /**
     * String resource for the summary title and for the inbox big title.
     */
    protected abstract int getTitleResId();

    /**
     * Large icon used only when the summary lists more than one asset.
     */
    protected abstract Bitmap getLargeIcon();

    /**
     * Creates the asset directory if needed as a side effect. Index "42" gives
     * <filesDir>/asset/42.zip.
     */
    public static String getAssetDownloadPath(Context context, String assetIndex) {
        File pathDirFile = new File(getAssetFileRootPath(context));
        if (!pathDirFile.exists()) {
            pathDirFile.mkdirs();
        }

        return pathDirFile.getAbsolutePath() + File.separator + assetIndex + ".zip";
    }

    /**
     * Converts the int index to its decimal string and uses the String overload.
     */
    public static String getAssetDownloadPath(Context context, int assetIndex) {
        return getAssetDownloadPath(context, String.valueOf(assetIndex));
    }

    /**
     * Converts the int index to its decimal string and uses the String overload.
     */
    public static String getAssetImageThumbnailPath(Context context, int assetIndex) {
        return getAssetImageThumbnailPath(context, String.valueOf(assetIndex));
    }

    /**
     * Creates the thumbnail directory if needed. Index "42" gives <filesDir>/thumbnail/42.jpg.
     */
    public static String getAssetImageThumbnailPath(Context context, String assetIndex){
        File imagePathDir = new File(getThumbnailRootPath(context));
        if(!imagePathDir.exists()) imagePathDir.mkdirs();
        return imagePathDir.getAbsolutePath() + File.separator + assetIndex + ".jpg";
    }

    public static String getThumbnailRootPath(Context context){
        // Builds the path only; the directory is created by getAssetImageThumbnailPath.
        return context.getFilesDir() + File.separator + ROOT_THUMBNAIL;
    }

    public static String getAssetFileRootPath(Context context) {
        // Builds the path only; the directory is created by getAssetDownloadPath.
        return context.getFilesDir() + File.separator + ROOT_ASSET;
    }
}
