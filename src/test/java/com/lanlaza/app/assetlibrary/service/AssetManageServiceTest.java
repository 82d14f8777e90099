/*
 * Drives AssetStoreService the way the editor and the store's own screens use it, under
 * Robolectric. setUp clears three singletons, the static asset manager and the download helper,
 * reruns the application's onCreate, and points the API URL preference at a StoreApiServer on
 * loopback. It also registers a nexAssetService to answer the store's bind intent. Helpers start
 * or bind the service, sync it with an SDK protocol, plant installed items in the editor's files,
 * and record download and install callbacks into mEvents. waitUntil pumps the main looper for at
 * most 20 s. Tests check started intents, files under editor/, notifications, service connections
 * and tracker log lines.
 */
package com.lanlaza.app.assetlibrary.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.IDownloadCallback;
import com.lanlaza.app.assetlibrary.model.NexInstalledAssetItem;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.KMVolley;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetstore.tinno.china.AssetStoreService;
import com.lanlaza.app.assetstore.tinno.china.EnterActivity;
import com.lanlaza.app.assetstore.tinno.china.util.AssetManager;
import com.lanlaza.app.assetstore.tinno.china.util.UmengTrackingUtil;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;
import com.lanlaza.nexeditorsdk.service.INexAssetDataCallback;
import com.lanlaza.nexeditorsdk.service.INexAssetService;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;
import com.lanlaza.nexeditorsdk.service.nexAssetService;
import com.lanlaza.stub.api.StoreApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The store service as the editor drives it: started with the editor's intents, bound like the
 * store's screens bind it, with the editor's asset service stand-in bound for the store's bind
 * intent and the API server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetManageServiceTest {
    /**
     * The package the editor's intents carry; fromIntent takes it as vendorId, and the store binds
     * the editor's service under it.
     */
    private static final String EDITOR = "com.lanlaza.editor";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StoreApiServer mServer;
    private INexAssetService mEditor;
    private AssetStoreService mService;
    /**
     * Callbacks fill this list while waitUntil reads it on the test thread, so it is a
     * synchronized list; record also locks it so its check-then-add happens in one step.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so a hook set on the test thread is seen inside onDownloadProgress.
     */
    private volatile Runnable mOnDownloadProgress;
    /**
     * Kept so a test can unregister the very callback object it registered.
     */
    private IAssetManageCallback mInstallCallback;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no singleton may keep an earlier test's application.
        for (Class<?> c : new Class<?>[]{AssetStoreSession.class, KMVolley.class, UmengTrackingUtil.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // These statics live on the service class across tests, so clearing them makes each test
        // build its own manager; tearDown disposes whatever manager the test ended with.
        AssetManageService.sAssetManager = null;
        AssetManageService.sDownloadHelper = null;
        // Reruns the application's start-up now that its singletons have been cleared.
        mApp.onCreate();
        mServer = StoreApiServer.start(0);
        DefaultPreferenceManager.setApiServerUrl(mApp, mServer.getUrl());
        // The editor's service has to be registered before anything binds, so the store's bind
        // intent resolves to it.
        mEditor = registerEditor(EDITOR);
        // As on a device: unbinding does not report a disconnection.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        if (AssetManageService.sAssetManager != null) {
            AssetManageService.sAssetManager.dispose();
        }
        mServer.stop();
    }

    /** The editor's asset service, bound for the intent the store binds it with. */
    private INexAssetService registerEditor(String editorPackage) {
        // The bind intent names the editor's component but carries the store's package. The binder
        // is registered for this intent, so only a bindService with an equal intent receives it.
        Intent bind = new Intent("com.lanlaza.nexeditorsdk.service.bind")
                .setClassName(editorPackage, nexAssetService.class.getName())
                .setPackage(mApp.getPackageName());
        nexAssetService editor = Robolectric.buildService(nexAssetService.class, bind).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(editorPackage, nexAssetService.class.getName()), editor.onBind(bind));
        // The same nexAssetService instance answers both the store's binding and mEditor, so the
        // test sees exactly what the store installed.
        return INexAssetService.Stub.asInterface(editor.onBind(bind));
    }

    private Intent editorIntent(String action) {
        // setClassName aims the intent at the store service in this app, while setPackage marks
        // the editor as the caller that becomes vendorId.
        return new Intent(action).setClassName(mApp, AssetStoreService.class.getName()).setPackage(EDITOR)
                .putExtra("AssetStore.intent.extra.MarketId", "TINNO");
    }

    private AssetStoreService start(Intent intent) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1, running the same
        // path a real start would.
        return Robolectric.buildService(AssetStoreService.class, intent).create().startCommand(0, 1).get();
    }

    /** Bound and synced the way EnterActivity does it. */
    private IAssetManageService bindStore() throws RemoteException {
        // Created without an intent; binding with ACTION_BIND yields the IAssetManageService
        // interface the store's screens use.
        mService = Robolectric.buildService(AssetStoreService.class).create().get();
        IAssetManageService store = IAssetManageService.Stub.asInterface(
                mService.onBind(new Intent(AssetManageService.ACTION_BIND)));
        // Sync succeeds with status 1; the installed-list test shows -1 for a protocol without the
        // editor's package.
        assertEquals(1, syncUp(store, SDKIntentProtocol.fromIntent(mApp, editorIntent(null))));
        return store;
    }

    private int syncUp(IAssetManageService store, SDKIntentProtocol protocol) throws RemoteException {
        AtomicInteger status = new AtomicInteger();
        store.startSyncUp(protocol, new IAssetServiceStatusCallback.Stub() {
            @Override
            public void onComplete(int s) {
                status.set(s);
            }
        });
        // 0 means no answer yet, so the wait ends on any status the callback delivers.
        waitUntil(() -> status.get() != 0);
        return status.get();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Unlike the helpers that only wait, this one fails the test once 20 seconds have passed
        // without the condition holding.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private StoreAssetInfoImp asset(int index) {
        ResultTask<StoreAssetInfo> task = AssetStoreSession.getInstance(mApp).getAssetInfo(index, false);
        // Only a non-null result ends the wait, so an unknown index fails here by timeout rather
        // than by an error.
        waitUntil(() -> task.getResult() != null);
        return (StoreAssetInfoImp) task.getResult();
    }

    /** The editor already has this asset: its installed item as the editor keeps it. */
    private void editorHasInstalled(int index, int version) throws Exception {
        // The editor's service keeps installed items under filesDir/editor/installed/<index>; the
        // install test reads package.zip from the same folder.
        File dir = new File(mApp.getFilesDir(), "editor/installed/" + index);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "item.json"))) {
            // assetVersion 0 is what the update tests use to make hasUpdate true against the
            // server's version.
            out.write(new JSONObject().put("index", index).put("assetVersion", version).put("assetName", "old")
                    .put("categoryName", "Template").put("thumbUrl", "t_s").put("installedTime", 1).put("expireTime", 0)
                    .toString().getBytes("UTF-8"));
        }
    }

    /** The installed list the bound store answers with. */
    private static JSONArray installedList(IAssetManageService store) throws Exception {
        AtomicReference<String> list = new AtomicReference<>();
        // The list arrives through the callback, so the helper waits until it is set before
        // parsing it.
        store.loadInstalledAssetList(new INexAssetDataCallback.Stub() {
            @Override
            public void onLoadAssetDatas(String data) {
                list.set(data);
            }
        });
        waitUntil(() -> list.get() != null);
        return new JSONArray(list.get());
    }

    private JSONObject editorItem(int index) throws Exception {
        AtomicReference<String> json = new AtomicReference<>();
        // The JSON is read right after the call, without waiting, so this helper relies on the
        // in-process editor answering before loadInstalledAssetList returns. It returns null when
        // no item has the index.
        mEditor.loadInstalledAssetList(new INexAssetDataCallback.Stub() {
            @Override
            public void onLoadAssetDatas(String data) {
                json.set(data);
            }
        });
        JSONArray items = new JSONArray(json.get());
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("index") == index) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Records each kind of event once per run of equal events, so progress shows up once. */
    private void record(String event) {
        synchronized (mEvents) {
            // An event is added only when it differs from the last one, so any number of progress
            // callbacks in a row shows as one "download progress" entry.
            if (mEvents.isEmpty() || !mEvents.get(mEvents.size() - 1).equals(event)) {
                mEvents.add(event);
            }
        }
    }

    private void recordEvents(IAssetManageService store) throws RemoteException {
        assertTrue(store.registerDownloadCallback(new IDownloadCallback.Stub() {
            @Override
            public void onDownloadStarted(DownloadInfo info) {
                record("download started " + info.getId());
            }

            @Override
            public void onDownloadProgress(DownloadInfo info, int progress, int total) {
                record("download progress " + info.getId());
                // The hook lets a test act from inside a progress callback, which the cancel test
                // uses to cancel mid-download.
                if (mOnDownloadProgress != null) {
                    mOnDownloadProgress.run();
                }
            }

            @Override
            public void onDownloadCompleted(DownloadInfo info) {
                record("download completed " + info.getId());
            }

            @Override
            public void onDownloadCanceled(DownloadInfo info) {
                record("download canceled " + info.getId());
            }

            @Override
            public void onDownloadFailed(DownloadInfo info, DownloadError error) {
                record("download failed " + info.getId() + " " + error.errorCode);
            }
        }));
        // Kept in mInstallCallback so the test can later unregister this exact object.
        mInstallCallback = new IAssetManageCallback.Stub() {
            @Override
            public void onInstallStarted(int assetIndex) {
                record("install started " + assetIndex);
            }

            @Override
            public void onInstallFinished(int assetIndex) {
                record("install finished " + assetIndex);
            }

            @Override
            public void onInstallProgress(int assetIndex, int current, int total) {
                record("install progress " + assetIndex);
            }

            @Override
            public void onInstallFailed(int assetIndex, String message) {
                record("install failed " + assetIndex);
            }
        };
        // Both registrations must report true; the installed-list test shows that unregistering
        // twice gives true and then false.
        assertTrue(store.registerAssetManageCallback(mInstallCallback));
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 or 0.
            for (int n; (n = i.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private List<String> umengEvents() {
        List<String> events = new ArrayList<>();
        // Tracker events are checked through log lines under this tag that contain "try to send";
        // Robolectric's log is kept per test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UmengTrackingUtil")) {
            if (item.msg.contains("try to send")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    // Job 1: the editor opens the store.
    @Test
    public void startApplicationLoadsTheEditorsAssetsAndOpensEnterActivity() throws Exception {
        editorHasInstalled(101, 1);
        // The AssetID extra is passed through to the activity intent unchanged, as the asserts
        // below show.
        AssetStoreService service = start(editorIntent(AssetManageService.ACTION_START_APPLICATION)
                .putExtra("AssetStore.intent.extra.AssetID", "101"));
        // The activity starts asynchronously, after the start has been handled, so the test waits
        // for it.
        waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EnterActivity.class.getName(), opened.getComponent().getClassName());
        // With no launch mode given, the protocol's default of NEW_TASK | CLEAR_TASK reaches the
        // activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
        assertEquals("101", opened.getStringExtra("AssetStore.intent.extra.AssetID"));
        assertEquals(EDITOR, opened.getPackage());
        // Binding the same started instance shows the start already loaded the editor's installed
        // list.
        IAssetManageService store = IAssetManageService.Stub.asInterface(service.onBind(new Intent(AssetManageService.ACTION_BIND)));
        assertTrue(store.isInstalledAsset(101));

        // From a notification: its own task, hidden from recents when the editor asked for single top.
        start(editorIntent(AssetManageService.ACTION_START_APPLICATION)
                .putExtra("AssetStore.intent.extra.from.notification", true)
                .putExtra("AssetStore.intent.extra.Launch.Mode", Intent.FLAG_ACTIVITY_SINGLE_TOP));
        waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                shadowOf(mApp).getNextStartedActivity().getFlags());
        // The same notification start without a launch mode still gets its own task, but stays in
        // recents.
        start(editorIntent(AssetManageService.ACTION_START_APPLICATION)
                .putExtra("AssetStore.intent.extra.from.notification", true));
        waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
                shadowOf(mApp).getNextStartedActivity().getFlags());
    }

    // Job 2: a start without the start-application action syncs the featured lists into the editor.
    @Test
    public void backgroundStartBeginsTheSessionAndHandsFeaturedListsAndThumbnailsToTheEditor() throws Exception {
        editorHasInstalled(101, 1);
        // A null action is the background start: no activity, only a session and a featured-list
        // sync.
        AssetStoreService service = start(editorIntent(null));
        File featured = new File(mApp.getFilesDir(), "editor/featured");
        List<Integer> expected = new ArrayList<>();
        // The two featured lists are written as 1.json and 2.json; every asset index in them then
        // needs a non-empty png thumbnail in the same folder.
        waitUntil(() -> new File(featured, "1.json").exists() && new File(featured, "2.json").exists());
        for (String list : new String[]{"1.json", "2.json"}) {
            StoreFeaturedAssetInfo info = new Gson().fromJson(new String(Files.readAllBytes(new File(featured, list).toPath()), "UTF-8"),
                    StoreFeaturedAssetInfo.class);
            assertFalse(info.getFeaturedAssetList().isEmpty());
            for (StoreAssetInfo asset : info.getFeaturedAssetList()) {
                expected.add(asset.getAssetIndex());
            }
        }
        waitUntil(() -> expected.stream().allMatch(index -> new File(featured, index + ".png").length() > 0));

        // Exactly one session request reached the server for the whole background start.
        assertEquals(1, mServer.getSessions().size());
        assertTrue(IAssetManageService.Stub.asInterface(service.onBind(new Intent(AssetManageService.ACTION_BIND)))
                .isInstalledAsset(101));
        // A background start never opens an activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    // Job 3: the store's screens bind the service and ask it.
    @Test
    public void theBoundServiceAnswersFromTheEditorsInstalledList() throws Exception {
        // Version 0 makes hasUpdate true for 101 below, while 102, not installed, has none.
        editorHasInstalled(101, 0);
        IAssetManageService store = bindStore();
        StoreAssetInfoImp installed = asset(101);
        StoreAssetInfoImp other = asset(102);
        // The destination path of a download that was never started; isDownloadingFile is false
        // and its percent is 0.
        String path = new DownloadInfo(mApp, other, ITrackingEvent.From.DETAIL).getDestinationPath();

        assertTrue(store.isInstalledAsset(101));
        assertFalse(store.isInstalledAsset(102));
        assertTrue(store.hasUpdate(installed));
        assertFalse(store.hasUpdate(other));
        assertFalse(store.isInstallingAsset(101));
        assertFalse(store.isDownloadingFile(path));
        assertEquals(0, store.getDownloadPercent(path));
        assertEquals(101, installedList(store).getJSONObject(0).getInt("index"));
        recordEvents(store);
        // Unregistering returns true the first time and false for a callback that is already gone.
        assertTrue(store.unregisterAssetManageCallback(mInstallCallback));
        assertFalse(store.unregisterAssetManageCallback(mInstallCallback));

        // A protocol without the editor's package cannot be served.
        assertEquals(-1, syncUp(store, SDKIntentProtocol.fromIntent(mApp, new Intent())));
    }

    // Job 4: download, then install into the editor; the install posts its notification.
    @Test
    public void downloadFetchesThePackageAndInstallsItIntoTheEditor() throws Exception {
        // Callbacks are registered before the download starts, so the first event is not missed.
        IAssetManageService store = bindStore();
        recordEvents(store);
        StoreAssetInfoImp asset = asset(102);
        DownloadInfo info = new DownloadInfo(mApp, asset, ITrackingEvent.From.DETAIL);
        long start = System.currentTimeMillis();

        store.download(info);
        waitUntil(() -> mEvents.contains("install finished 102"));

        // With repeats collapsed, download and install each report started, progress and finished
        // in that order.
        assertEquals(Arrays.asList("download started 102", "download progress 102", "download completed 102",
                "install started 102", "install progress 102", "install finished 102"), mEvents);
        assertTrue(store.isInstalledAsset(102));
        assertFalse(store.isInstallingAsset(102));
        // The downloaded file is deleted once it has been installed.
        assertFalse(info.getDestinationFile().exists());
        assertEquals(asset.getAssetVersion(), editorItem(102).getInt("assetVersion"));
        // The installed package.zip holds exactly the bytes served at the asset's package URL.
        assertArrayEquals(read(new URL(asset.getPackageUrl()).openStream()),
                Files.readAllBytes(new File(mApp.getFilesDir(), "editor/installed/102/package.zip").toPath()));
        // The store's installed list (the manage screen's) dates the new install now.
        JSONArray items = installedList(store);
        // The newest entry of the store's installed list is stamped at install time, no earlier
        // than the download start.
        assertTrue(items.getJSONObject(items.length() - 1).getLong("installedTime") >= start);

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification, under id 68, may appear after the install callbacks, so the
        // test waits for it.
        waitUntil(() -> shadowOf(notifications).getNotification(68) != null);
        Notification done = shadowOf(notifications).getNotification(68);
        assertEquals(mApp.getString(com.lanlaza.app.assetstore.tinno.china.R.string.asset_install_completed),
                shadowOf(done).getContentTitle());
        assertEquals(asset.getAssetName(mApp), shadowOf(done).getContentText());
    }

    // Job 4: an update first removes the installed asset, then installs the new version.
    @Test
    public void anUpdateReplacesTheInstalledAsset() throws Exception {
        editorHasInstalled(101, 0);
        // A marker file in the old install folder shows that the update removes the old version
        // before installing.
        new File(mApp.getFilesDir(), "editor/installed/101/old-version").createNewFile();
        IAssetManageService store = bindStore();
        recordEvents(store);
        StoreAssetInfoImp asset = asset(101);
        assertTrue(store.hasUpdate(asset));

        store.download(new DownloadInfo(mApp, asset, ITrackingEvent.From.DETAIL));
        waitUntil(() -> mEvents.contains("install finished 101"));

        assertEquals(asset.getAssetVersion(), editorItem(101).getInt("assetVersion"));
        // The marker is gone and the stored version matches the server's, so hasUpdate turns
        // false.
        assertFalse(new File(mApp.getFilesDir(), "editor/installed/101/old-version").exists());
        assertFalse(store.hasUpdate(asset));
        assertTrue(store.isInstalledAsset(101));
    }

    // Job 5: uninstall through the bound service.
    @Test
    public void uninstallRemovesTheAssetFromTheEditor() throws Exception {
        editorHasInstalled(101, 1);
        IAssetManageService store = bindStore();
        AtomicInteger uninstalled = new AtomicInteger();

        // The arguments are index, name, category and the From origin as a string. The callback
        // sets the index on success or -1 on failure; 0 means still waiting.
        store.uninstallAsset(101, "Sunset Road", "Template", ITrackingEvent.From.LIST.name(), new INexAssetUninstallCallback.Stub() {
            @Override
            public void onUninstallCompleted(int assetIndex) {
                uninstalled.set(assetIndex);
            }

            @Override
            public void onUninstallFailed(int assetIndex, String msg) {
                uninstalled.set(-1);
            }
        });
        waitUntil(() -> uninstalled.get() != 0);

        assertEquals(101, uninstalled.get());
        assertNull(editorItem(101));
        assertFalse(store.isInstalledAsset(101));

        // A manager asked twice before the editor's service connects: both callers go on once it does.
        editorHasInstalled(102, 1);
        // A separate manager is asked to load and uninstall before its editor service has
        // connected, and both requests have to finish once it does.
        AssetManager manager = new AssetManager(mApp, SDKIntentProtocol.fromIntent(mApp, editorIntent(null)));
        ResultTask<List<NexInstalledAssetItem>> load = manager.loadInstalledAsset();
        Task uninstall = manager.uninstallAsset(102);
        waitUntil(() -> load.getResult() != null && uninstall.didSignalEvent(Task.Event.COMPLETE));
        // Disposing the manager releases its binding so it does not outlive the test.
        manager.dispose();
    }

    // Job 5: a cancel stops a running download; nothing reaches the editor.
    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        IAssetManageService store = bindStore();
        recordEvents(store);
        DownloadInfo info = new DownloadInfo(mApp, asset(103), ITrackingEvent.From.LIST);
        // Cancelling from inside the first progress callback guarantees the download is in flight
        // when the cancel arrives.
        mOnDownloadProgress = () -> {
            try {
                store.cancelDownload(info);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        };
        store.download(info);
        waitUntil(() -> mEvents.contains("download canceled 103"));

        // Canceling ends the run with no completion or install events, deletes the partial file
        // and clears the downloading state.
        assertEquals(Arrays.asList("download started 103", "download progress 103", "download canceled 103"), mEvents);
        assertFalse(info.getDestinationFile().exists());
        assertFalse(store.isDownloadingFile(info.getDestinationPath()));
        assertNull(editorItem(103));
    }

    // Job 5: removing the task cancels downloads and notifications; a later start binds the editor again.
    @Test
    public void taskRemovalCancelsDownloadsAndNotifications() throws Exception {
        IAssetManageService store = bindStore();
        recordEvents(store);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        store.download(new DownloadInfo(mApp, asset(104), ITrackingEvent.From.LIST));
        // The download notification is already posted when download returns.
        assertEquals(1, shadowOf(notifications).size());
        // onTaskRemoved is what the system calls when the user removes the app's task; here it
        // cancels the download and its notification.
        mService.onTaskRemoved(null);
        waitUntil(() -> mEvents.contains("download canceled 104"));

        assertEquals(0, shadowOf(notifications).size());
        assertFalse(mEvents.contains("download completed 104"));
        // The editor's binding is released too; setUp turned off disconnect callbacks on unbind,
        // as on a device.
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        // A later background start binds the editor once more.
        start(editorIntent(null));
        waitUntil(() -> shadowOf(mApp).getBoundServiceConnections().size() == 1);
    }

    // Job 6: download, cancel and delete reach the Umeng tracker.
    @Test
    public void downloadCancelAndDeleteAreTracked() throws Exception {
        editorHasInstalled(101, 1);
        IAssetManageService store = bindStore();
        recordEvents(store);
        DownloadInfo info = new DownloadInfo(mApp, asset(102), ITrackingEvent.From.MAIN);
        store.download(info);
        waitUntil(() -> mEvents.contains("install finished 102"));
        // Cancelling a download that never started is still reported to the tracker.
        store.cancelDownload(new DownloadInfo(mApp, asset(103), ITrackingEvent.From.MORE));
        // A null callback is allowed; the uninstall is still tracked.
        store.uninstallAsset(101, "Sunset Road", "Template", ITrackingEvent.From.LIST.name(), null);
        // The three tracker lines arrive in call order: download, cancel, delete.
        waitUntil(() -> umengEvents().size() == 3);

        List<String> events = umengEvents();
        assertTrue(events.get(0), events.get(0).contains("downloadvalueMap") && events.get(0).contains("status=SUCCESS")
                && events.get(0).contains("from=MAIN") && events.get(0).contains("assetIndex=102"));
        assertTrue(events.get(1), events.get(1).contains("canceling") && events.get(1).contains("from=MORE"));
        assertTrue(events.get(2), events.get(2).contains("deleting") && events.get(2).contains("assetName=Sunset Road")
                && events.get(2).contains("status=SUCCESS"));
    }

    // A package the server cannot give fails after the retries, and nothing is installed.
    @Test
    public void aFailingDownloadIsRetriedThenReportedAsFailed() throws Exception {
        IAssetManageService store = bindStore();
        recordEvents(store);
        // The package URL points at a path the server has no file for, so every attempt fails.
        StoreAssetInfoImp missing = new Gson().fromJson("{\"assetIdx\":999,\"title\":\"Missing\",\"packageUrl\":\""
                + mServer.getUrl() + "/files/999/package\"}", StoreAssetInfoImp.class);

        store.download(new DownloadInfo(mApp, missing, ITrackingEvent.From.DETAIL));
        waitUntil(() -> mEvents.contains("download failed 999 36"));

        // With repeats collapsed, the log holds only started and the final failure with code 36:
        // no progress or install events.
        assertEquals(Arrays.asList("download started 999", "download failed 999 36"), mEvents);
        assertNull(editorItem(999));
        assertTrue(umengEvents().get(0).contains("status=FAILURE"));
    }

    // init: another editor's protocol replaces the manager, which releases the old editor and binds the new one.
    @Test
    public void anotherEditorTakesOverTheService() throws Exception {
        IAssetManageService store = bindStore();
        // A second editor's service is registered so the store can bind it when the other protocol
        // arrives.
        registerEditor("com.lanlaza.editor2");
        Intent other = editorIntent(null).setPackage("com.lanlaza.editor2");

        assertEquals(1, syncUp(store, SDKIntentProtocol.fromIntent(mApp, other)));

        assertEquals("com.lanlaza.editor2", AssetManageService.sAssetManager.getSDKIntentProtocol().vendorId);
        // Exactly one connection was unbound, the old editor's, and one stays bound, the new
        // one's.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
    }
}
