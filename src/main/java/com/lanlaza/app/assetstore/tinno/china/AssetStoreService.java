/*
 * Runs the asset-management service for this store build: it plugs in the concrete asset manager,
 * download helper and tracker, then forwards each download, cancel and delete outcome to
 * UmengTrackingUtil after the base class has handled it. When the installed assets have been
 * loaded it relaunches the incoming intent as EnterActivity. The flags on that intent depend on
 * whether the request came from a notification and on the protocol's launch mode. The
 * AssetStoreSession singleton is shared with EnterActivity, and both of them store an
 * SDKIntentProtocol in it.
 */
package com.lanlaza.app.assetstore.tinno.china;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanlaza.app.assetlibrary.asset.BaseAssetManager;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.download.BaseDownloadHelper;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetstore.tinno.china.util.AssetManager;
import com.lanlaza.app.assetstore.tinno.china.util.DownloadHelper;
import com.lanlaza.app.assetstore.tinno.china.util.UmengTrackingUtil;

public class AssetStoreService extends AssetManageService {
    private static final String TAG = "AssetStoreService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() called");
    }

    @Override
    protected AssetStoreSession createAssetStoreSession(Intent intent, SDKIntentProtocol protocol) {
        // replace build sdkintentprotocol with custom created sdkintentprotocol
        // 用自定义创建的SDKIntentProtocol替换从Intent中获取的SDKIntentProtocol
        protocol = SDKIntentProtocol.fromIntent(this, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The protocol argument is overwritten before this line, so the one logged and stored is
        // always the one rebuilt from the intent.
        Log.i(TAG, "SDK Protocol information [ " + protocol + "]");
        //初始化AssetStoreSession
        AssetStoreSession assetStoreSession = AssetStoreSession.getInstance(this);
        // The session is a process-wide singleton, so setting the protocol here also changes what
        // EnterActivity and the rest of the library read from it.
        assetStoreSession.setSdkIntentProtocol(protocol);
        return assetStoreSession;
    }


    @Override
    protected void onInstalledAssetsLoaded(Intent intent, SDKIntentProtocol protocol) {
        Log.d(TAG, "onStartAssetStore() called with: intent = [" + intent + "], protocol = [" + protocol + "]");

        // When the intent or the protocol is null, nothing is launched and the method just
        // returns.
        if (intent != null && protocol != null) {
            boolean isFromNotification = intent.getBooleanExtra("AssetStore.intent.extra.from.notification", false);
            Log.d(TAG, "onStartAssetStore: from notification [" + isFromNotification + "]");
            // 从通知栏进入时清除installed asset缓存，获取最新的installed assets
            if (isFromNotification) {
                getAssetManager().clearInstalledAssets();
            }

            // start activity
            Intent activityIntent = new Intent(intent);

            // Copying the incoming intent keeps its extras, such as the asset ID and multi-select
            // flag, so EnterActivity can read them; only the target class changes.
            activityIntent.setClass(AssetStoreService.this, EnterActivity.class);

            if (isFromNotification) {
                // With the CLEAR_TOP|SINGLE_TOP value built in createAssetStoreSession, the
                // SINGLE_TOP bit is set, so the masked result equals SINGLE_TOP and this branch is
                // the one taken.
                if ((protocol.launchMode & Intent.FLAG_ACTIVITY_SINGLE_TOP) == Intent.FLAG_ACTIVITY_SINGLE_TOP) {
                    Log.d(TAG, "from notification SdkProtocol flag is single top");
                    // setFlags replaces every flag copied from the source intent. NEW_TASK is
                    // needed because the activity is started from a Service context.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }else {
                    Log.d(TAG, "from notificationSdkProtocol flag is new task");
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
            } else {
                // Outside the notification path, CLEAR_TASK together with NEW_TASK starts the
                // store in a fresh task and removes whatever that task held before.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }


            startActivity(activityIntent);
        }
    }

    @Override
    protected BaseAssetManager createAssetManager(Context context, SDKIntentProtocol protocol) {
        Log.d(TAG, "createAssetManager() called with: context = [" + context + "], protocol = [" + protocol + "]");
        return new AssetManager(context, protocol);
    }

    @Override
    protected BaseDownloadHelper createDownloadHelper(Context context) {
        return new DownloadHelper(context);
    }

    @Override
    protected ITrackingEvent getTrackingEvent() {
        // The instance is created by AssetStoreApplication.getTrackingEvent during
        // Application.onCreate; this method only reads it.
        return UmengTrackingUtil.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
        return super.onBind(intent);
    }

    @Override
    synchronized public void onDownloadCompleted(DownloadInfo downloadInfo) {
        super.onDownloadCompleted(downloadInfo);
        // The event is sent only when the download carries asset info; otherwise only the base
        // handling runs.
        if (downloadInfo != null && downloadInfo.getAssetInfoImp() != null) {
            UmengTrackingUtil.getInstance().sendAssetDownloadEvent(downloadInfo.getAssetInfoImp(), ITrackingEvent
                    .Status.SUCCESS, downloadInfo.getFrom());
        }
    }

    @Override
    synchronized public void onDownloadFailed(DownloadInfo downloadInfo, DownloadError downloadError) {
        super.onDownloadFailed(downloadInfo, downloadError);
        if (downloadInfo != null && downloadInfo.getAssetInfoImp() != null) {
            UmengTrackingUtil.getInstance().sendAssetDownloadEvent(downloadInfo.getAssetInfoImp(), ITrackingEvent
                    .Status.FAILURE, downloadInfo.getFrom());
        }
    }

    @Override
    protected void reportTrackingEvent(int assetIndex, String guid, String category, ITrackingEvent.Status status, ITrackingEvent.From from) {
        super.reportTrackingEvent(assetIndex, guid, category, status, from);

        // The base tracking runs first, and then every event that reaches here is sent as a delete
        // event; the from argument is not passed on.
        UmengTrackingUtil.getInstance().sendAssetDeleteEvent(assetIndex, guid, category, status);
    }

    @Override
    protected void onCancelDownload(DownloadInfo downloadInfo) {
        super.onCancelDownload(downloadInfo);
        // The cancel event is sent after the base class has handled the cancel, using the same
        // asset info and source as the download events.
        UmengTrackingUtil.getInstance().sendCancelDownloadEvent(downloadInfo.getAssetInfoImp(), downloadInfo.getFrom());
    }

    @Override
    protected void onSDKServiceBind() {
        super.onSDKServiceBind();
    }
}
