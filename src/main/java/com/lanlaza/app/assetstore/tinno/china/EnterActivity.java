/*
 * Serves as the entry screen that decides where the store opens. onCreate starts the push SDK.
 * When the base activity reports that installed assets are being observed, connectService asks the
 * bound asset service to sync using the SDKIntentProtocol rebuilt from the launch intent. When
 * that sync completes, or the call throws, startApplication reads the intent extras and opens an
 * asset detail screen, a random featured asset or MainActivity, and then finishes this activity.
 * The storage-permission code paths also end either in startApplication or in finish.
 */
package com.lanlaza.app.assetstore.tinno.china;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.service.IAssetServiceStatusCallback;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.assetstore.tinno.china.service.GETUIPushService;
import com.lanlaza.app.assetstore.tinno.china.service.PushIntentService;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;

import java.util.Random;

public class EnterActivity extends BaseActivity {
    private static final String TAG = "EnterActivity";


    /**
     * This request code is used both for the runtime permission request and for matching in
     * onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1857;
    private static final String[] REQUEST_PERMISSIONS = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push SDK is set up with the application context, so it does not hold a reference to
        // this short-lived activity.
        PushManager.getInstance().initialize(this.getApplicationContext(), GETUIPushService.class);

        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
    }

    @Override
    protected void observeInstalledAssets(IAssetManageService iAssetManageService) {
        // The service parameter is ignored; connectService gets the service again through
        // getAssetService.
        connectService();
    }

    private void connectService() {
        SDKIntentProtocol protocol = SDKIntentProtocol.fromIntent(this, getIntent(), Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // If the protocol is null or its vendorId is empty, no sync starts, and this path never
        // calls startApplication.
        if (protocol != null && !TextUtils.isEmpty(protocol.vendorId)) {
            try {
                // The callback runs startApplication whatever value success has, so a failed sync
                // still opens the store.
                getAssetService().startSyncUp(protocol, new IAssetServiceStatusCallback.Stub() {
                    @Override
                    public void onComplete(int success) throws RemoteException {
                        startApplication();
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceBind: ", e);
                // A remote failure falls back to opening the store directly, so the user is not
                // left on this screen.
                startApplication();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void startApplication() {
        // The protocol is rebuilt from the intent, with the same flag argument as in
        // connectService, and then stored in the shared session before any next screen is opened.
        SDKIntentProtocol protocol = SDKIntentProtocol.fromIntent(EnterActivity.this, getIntent(), Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.i(TAG, "SDK Protocol information [ " + protocol + "]");
        Log.i(TAG, "APPLICATION VERSION [" + CommonUtils.getVersionName(EnterActivity.this) + "]");
        Log.i(TAG, "DEBUG MODE [ " + BuildConfig.DEBUG + "]");
        AssetStoreSession.getInstance(EnterActivity.this).setSdkIntentProtocol(protocol);

        StoreAssetInfo assetObject = getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
        // Multi-select defaults to true, so unless the caller passes false, every accepted launch
        // goes straight to MainActivity.
        boolean allowMultiSelect = getIntent().getBooleanExtra("AssetStore.intent.extra.MultiSelect", true);
        String assetId = getIntent().getStringExtra("AssetStore.intent.extra.AssetID");

        String imageUrl = getIntent().getStringExtra("AssetStore.intent.extra.AssetImageUrl");
        // When checkTermsOfServices returns false, the else branch opens MainActivity with a copy
        // of the intent and the protocol's launch mode.
        if (DefaultPreferenceManager.checkTermsOfServices(EnterActivity.this)) {
            Intent mainIntent = getIntent();
            // The launch intent itself is reused and retargeted below, so its extras and the
            // protocol's launch-mode flags go with it to MainActivity.
            mainIntent.addFlags(protocol.launchMode);
            if (!allowMultiSelect) {
                if (assetId != null) {
                    try {
                        // An ID with the FL prefix carries a featured index after its first two
                        // characters: "FL5" gives 5 and opens that detail directly, "FL1" gives 1
                        // and loads featured assets from the server, and "FLx" throws
                        // NumberFormatException and falls back to MainActivity.
                        if (assetId.startsWith("FL")) {
                            int fIndex = Integer.parseInt(assetId.substring(2));
                            if (fIndex > 2) {
                                Log.d(TAG, "Go to featured asset detail");
                                Intent assetDetailIntent = AssetDetailActivity.makeIntent(EnterActivity.this, fIndex, imageUrl);
                                assetDetailIntent.putExtra("AssetStore.intent.extra.MultiSelect", false);
                                startActivity(assetDetailIntent);
                            } else {
                                Log.d(TAG, "try to load featured asset from Server index [" + fIndex + "]");

                                // This request is asynchronous, so finish at the end of
                                // startApplication runs before either the result or the failure
                                // listener is called.
                                AssetStoreSession
                                        .getInstance(EnterActivity.this)
                                        .getFeaturedAssets(0, 10, fIndex, 0, null, true)
                                        .onResultAvailable(new ResultTask.OnResultAvailableListener<StoreFeaturedAssetInfo>() {
                                            @Override
                                            public void onResultAvailable(ResultTask<StoreFeaturedAssetInfo> task, Task.Event event, StoreFeaturedAssetInfo result) {
                                                if (result != null && result.getFeaturedAssetList() != null && result.getFeaturedAssetList().size() > 0) {
                                                    // The index picks one featured asset at random,
                                                    // seeded from the clock. For example, with 4 assets
                                                    // and nextInt returning -10, abs gives 10 and 10 % 4
                                                    // gives index 2.
                                                    int index = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % result.getFeaturedAssetList().size();
                                                    if (result.getFeaturedAssetList().size() > index) {
                                                        StoreAssetInfo assetInfo = result.getFeaturedAssetList().get(index);
                                                        Intent intent = AssetDetailActivity.makeIntent(EnterActivity.this, assetInfo);
                                                        intent.putExtra("AssetStore.intent.extra.MultiSelect", false);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        }).onFailure(new Task.OnFailListener() {
                                    @Override
                                    public void onFail(Task task, Task.Event event, Task.TaskError error) {
                                        Log.w(TAG, "onFail: ", error.getException());
                                        // If loading fails, the store falls back to MainActivity,
                                        // with the protocol's MIME type passed along like the
                                        // other main-screen paths.
                                        mainIntent.setClass(EnterActivity.this, MainActivity.class);
                                        mainIntent.putExtra("AssetStore.intent.extra.MimeType", protocol.mimeType);
                                        startActivity(mainIntent);
                                    }
                                });
                            }
                        } else {
                            // The ID is parsed even when assetObject is present, so a non-numeric
                            // ID such as "abc" goes to MainActivity through the catch block even
                            // when a parcelable asset was supplied.
                            int assetIndex = Integer.parseInt(assetId);
                            Intent assetDetailIntent = null;
                            // A parcelable asset takes precedence; otherwise the detail screen is
                            // built from the numeric index and image URL, so "12" opens the detail
                            // for index 12.
                            if (assetObject != null) { //  check if asset info is valid
                                assetDetailIntent = AssetDetailActivity.makeIntent(this, assetObject);
                            } else {
                                assetDetailIntent = AssetDetailActivity.makeIntent(EnterActivity.this, assetIndex, imageUrl);
                            }
                            // This path keeps the caller's multi-select value, which is false
                            // here, and adds the protocol's launch mode the same way MainActivity
                            // launches do.
                            assetDetailIntent.putExtra("AssetStore.intent.extra.MultiSelect", allowMultiSelect).addFlags(protocol.launchMode);
                            startActivity(assetDetailIntent);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Invalid Asset index : " + assetId, e);
                        // Error，进入主页
                        mainIntent.setClass(EnterActivity.this, MainActivity.class);
                        mainIntent.putExtra("AssetStore.intent.extra.MimeType", protocol.mimeType);
                        startActivity(mainIntent);
                    }
                } else {
                    // 进入主页
                    mainIntent.setClass(EnterActivity.this, MainActivity.class);
                    mainIntent.putExtra("AssetStore.intent.extra.MimeType", protocol.mimeType);
                    startActivity(mainIntent);
                }
            } else {
                mainIntent.setClass(EnterActivity.this, MainActivity.class);
                mainIntent.putExtra("AssetStore.intent.extra.MimeType", protocol.mimeType);
                startActivity(mainIntent);

            }
        } else {
            // A fresh copy of the intent is used here, so the launch intent itself is left
            // unchanged on this path.
            Intent intent = new Intent(getIntent());

            intent.setClass(EnterActivity.this, MainActivity.class).addFlags(protocol.launchMode);
            startActivity(intent);
        }

        // finish current activity
        finish();


    }


    private boolean hasPermission() {
        boolean hasPermission = true;
        // Before Android M, permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean readExt, writeExt;
            readExt = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            writeExt = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (readExt && writeExt) {
                Log.d(TAG, "kmpermission: readExt=" + readExt + " writeExt=" + writeExt);
            } else {

                // Rationale flags are computed only for this log line and do not change the
                // result.
                Log.d(TAG, "kmpermission: readExt=" + readExt + " writeExt=" + writeExt + " readExtRationale=" + shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) + " writeExtRationale=" + shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        requestPermissions(REQUEST_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            boolean readExt = false;
            boolean writeExt = false;
            // Looping to the shorter array length avoids an index error if the two arrays differ
            // in size, for example when a request is cancelled and the arrays come back empty.
            int loops = Math.min(permissions.length, grantResults.length);

            for (int i = 0; i < loops; i++) {
                if (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    readExt = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                } else if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    writeExt = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }

            // Both flags start false, so a missing or denied entry ends the activity. For example,
            // READ granted and WRITE denied gives writeExt false, so finish is called.
            if (!readExt || !writeExt) {
                finish();
            } else {
                startApplication();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // The permission state is checked again here rather than read from the result, and
                // the same rule applies: the store starts only when both storage permissions are
                // held.
                if (hasPermission()) {
                    startApplication();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources remove the exit transition, so this pass-through screen closes
        // without a visible animation.
        overridePendingTransition(0, 0);
    }
}
