/*
 * Binds to an asset management service, loads the installed-asset list through it, and routes app
 * broadcasts to overridable hooks for subclasses. onCreate creates a screen wake lock, registers a
 * receiver, restores session state and starts the bind. When the binding arrives, the service
 * handle is stored and the installed-asset observable is subscribed; its JSON result is parsed
 * with Gson and reported through onInstalledAssetsLoaded or onLoadFailed. onDestroy unregisters
 * the receiver, unbinds the service and disposes the subscription, and onPause releases the wake
 * lock.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlaza.app.assetlibrary.AssetStoreApplication;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseFragment;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.List;

public class BaseAssetActivity extends AppCompatActivity {

    public static final String ACTION_UPDATE_ASSET_LIST = "com.lanlaza.app.update.asset.list";
    public static final String ACTION_PUSH_NOTIFICATION = "com.lanlaza.app.push.notification";
    private static final String TAG = "BaseAssetActivity";
    private IAssetManageService mAssetManageService;
    /**
     * The observable is cold: each subscription calls loadInstalledAssetList on whatever service
     * is bound at that moment, and fails with a NullPointerException if none is bound yet. A null
     * JSON string emits nothing and never terminates the stream.
     */
    private Observable<List<NexInstalledAssetItem>> installedAssetObservable = Observable.create(emitter -> {
        if (getAssetService() != null) {
            getAssetService().loadInstalledAssetList(new INexAssetDataCallback.Stub() {
                @Override
                public void onLoadAssetDatas(String json) throws RemoteException {
                    if (json != null) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<NexInstalledAssetItem>>() {
                            }.getType();
                            List<NexInstalledAssetItem> installedAssetItems = gson.fromJson(json, type);
                            emitter.onNext(installedAssetItems);
                        } catch (Exception e) {
                            emitter.onError(e);
                            Log.e(TAG, "onLoadAssetDatas: ", e);
                        }
                        // Reached on both the success and the failure path; after onError the
                        // emitter ignores this second terminal event, so subscribers see only the
                        // error.
                        emitter.onComplete();
                    }
                }
            });
        } else {
            emitter.onError(new NullPointerException("Service is not binded"));
        }
    });
    private PowerManager.WakeLock mWakeLock;
    private Disposable mInstalledAssetsDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once per activity instance but not held until wakeLock() is called; these flags
        // keep the screen bright and turn it on when the lock is acquired.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_ASSET_LIST);
        intentFilter.addAction(ACTION_PUSH_NOTIFICATION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered only in onDestroy, so the hooks also fire while the
        // activity is paused.
        registerReceiver(broadcastReceiver, intentFilter);

        // getServiceClass throws IllegalStateException unless the application is an
        // AssetStoreApplication, so onCreate fails in that case.
        final Intent intent = new Intent(this, getServiceClass());
        intent.setAction(AssetManageService.ACTION_BIND);
        // Session state is also restored in onRestoreInstanceState, so on recreation
        // AssetStoreSession receives the same bundle twice.
        if (savedInstanceState != null) {
            AssetStoreSession.getInstance(this).onRestoreInstances(savedInstanceState);
        }
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    protected void observeInstalledAssets(IAssetManageService assetManageService) {
        // Subscribing on the main thread makes the service call from the main thread. The parsed
        // list is dropped; subclasses only get the hook and can re-read it through
        // getInstalledAssetObservable. Each call overwrites the stored disposable, so onDestroy
        // disposes only the latest subscription.
        mInstalledAssetsDisposable = installedAssetObservable.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(assetItems -> {
                    onInstalledAssetsLoaded();
                }, throwable -> {
                    onLoadFailed(throwable);
                });
    }

    protected void unbindAssetService(IAssetManageService managerService) {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    protected void onInstalledAssetsLoaded() {

    }

    /**
     * A failed load still calls onInstalledAssetsLoaded, so subclasses continue the same way after
     * success or failure.
     */
    protected void onLoadFailed(Throwable e) {
        Log.e(TAG, "onFailLoadInstalledAsset: ", e);
        onInstalledAssetsLoaded();
    }

    protected Observable<List<NexInstalledAssetItem>> getInstalledAssetObservable() {
        return installedAssetObservable;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            AssetStoreSession.getInstance(this).onSaveInstances(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            AssetStoreSession.getInstance(this).onRestoreInstances(savedInstanceState);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        unbindAssetService(mAssetManageService);
        if (mInstalledAssetsDisposable != null) {
            mInstalledAssetsDisposable.dispose();
        }
    }

    public IAssetManageService getAssetService() {
        return mAssetManageService;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_UPDATE_ASSET_LIST.equals(action)) {
                    onAssetListUpdated();
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    onConnectivityChanged();
                } else if (ACTION_PUSH_NOTIFICATION.equals(action)) {
                    // The message is read from the parcelable extra keyed by the
                    // NotificationMessage class name; it is null when the sender did not add that
                    // extra.
                    final NotificationMessage message = intent.getParcelableExtra(NotificationMessage.class.getName());
                    onPushNotification(message);
                }
            }
        }
    };
    private boolean mActivityResume;
    protected void onAssetListUpdated() {

    }

    protected void onConnectivityChanged() {

    }

    protected void onPushNotification(NotificationMessage message) {

    }

    /**
     * When tag is non-null and a fragment with that tag already exists, that instance is reused
     * and the new arguments are not applied. For example, two calls with tag "list" reuse one
     * fragment. Returns null when clazz is null or instantiation fails.
     */
    public BaseFragment addFragment(Class<? extends BaseFragment> clazz, Bundle arguments, final int containerViewId, String tag, final boolean addToBackStack) {
        BaseFragment fragment = null;
        try {
            if (clazz != null) {
                if (tag != null) {
                    fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
                }
                if (fragment == null) {
                    fragment = clazz.newInstance();
                    fragment.setArguments(arguments);
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(containerViewId, fragment, tag);
                if (addToBackStack) {
                    // The fragment's title names the back stack entry and also becomes both
                    // breadcrumb titles.
                    transaction.addToBackStack(fragment.getTitle(this))
                            .setBreadCrumbTitle(fragment.getTitle(this))
                            .setBreadCrumbShortTitle(fragment.getTitle(this));
                }
                // Allows the commit even after the state has been saved, at the cost of the change
                // possibly being lost on restore.
                transaction.commitAllowingStateLoss();
            }
        } catch (InstantiationException e) {
            Log.e(TAG, "addFragment: ", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "addFragment: ", e);
        }
        return fragment;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each (re)connection stores a fresh proxy and starts a new installed-asset load.
            mAssetManageService = IAssetManageService.Stub.asInterface(service);
            observeInstalledAssets(mAssetManageService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, getAssetService returns null and new subscriptions to the
            // installed-asset observable fail.
            mAssetManageService = null;
        }
    };

    @RequiresPermission(android.Manifest.permission.WAKE_LOCK)
    public void wakeLock() {
        if (mWakeLock != null) {
            // The isHeld check keeps repeated calls from stacking acquisitions, since wake locks
            // are reference-counted by default and one release would otherwise not free them.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }

    }

    @RequiresPermission(android.Manifest.permission.WAKE_LOCK)
    public void wakeRelease() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        // The flag is true from onResume until onPause, which is what isActivityResume reports.
        mActivityResume = true;
        super.onResume();
        if (getApplicationContext() instanceof AssetStoreApplication) {
            ((AssetStoreApplication) getApplicationContext()).getTrackingEvent().resumeSession(this);
        }
    }

    @Override
    protected void onPause() {
        mActivityResume = false;
        super.onPause();
        // Releases the screen lock whenever the activity leaves the foreground, so a lock taken
        // with wakeLock() lasts only while it is visible.
        wakeRelease();
        if (getApplicationContext() instanceof AssetStoreApplication) {
            ((AssetStoreApplication) getApplicationContext()).getTrackingEvent().pauseSession(this);
        }
    }

    /**
     * The service class to bind comes from the application object, letting each app supply its own
     * AssetManageService subclass.
     */
    public Class<? extends AssetManageService> getServiceClass() {
        if (getApplicationContext() instanceof AssetStoreApplication) {
            return ((AssetStoreApplication) getApplicationContext()).getServiceClass();
        } else {
            throw new IllegalStateException("Application must be implements AssetStore Application");
        }
    }

    public ITrackingEvent getTrackingEvent() {
        if (getApplicationContext() instanceof AssetStoreApplication) {
            return ((AssetStoreApplication) getApplicationContext()).getTrackingEvent();
        } else {
            throw new IllegalStateException("Application must be implements AssetStore Application");
        }
    }

    public boolean isActivityResume() {
        return mActivityResume;
    }
}
