/*
 * Exercises AssetStoreSession over real HTTP through Volley against a StoreApiServer on a free
 * local port, under Robolectric. setUp clears the session singleton, points the API URL preference
 * at the server, and gives the session server settings and an SDK protocol with a vendor package,
 * level 5 and the Template and Audio UI sets. Each session call returns a Task. The helpers
 * result, failure and waitFor pump the main looper, where Volley delivers, until that task
 * settles. Tests then check the parsed results, and what the server recorded for sessions, reports
 * and failures.
 */
package com.lanlaza.app.assetlibrary.network.assetstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.model.StoreInfo;
import com.lanlaza.app.assetlibrary.network.KMVolley;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetstore.tinno.china.ApiConfig;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;
import com.lanlaza.stub.api.StoreApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AssetStoreSessionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StoreApiServer mServer;
    private AssetStoreSession mSession;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh process: the session singleton must not keep an earlier test's application.
        Field instance = AssetStoreSession.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting a static field with a null receiver clears it, so getInstance below builds a
        // session for this test's application.
        instance.set(null, null);
        // Port 0 lets the server take any free port. Its URL goes into the preference that the
        // session's requests are sent to; the failure test later repoints it.
        mServer = StoreApiServer.start(0);
        DefaultPreferenceManager.setApiServerUrl(mContext, mServer.getUrl());
        mSession = AssetStoreSession.getInstance(mContext);
        mSession.setServerConfig(ApiConfig.API_SERVER_URL, ApiConfig.MARKET_ID, ApiConfig.EDITION, ApiConfig.SCOPE);
        // The package, level and UI mask set here are what beginSession sends, checked as vendor,
        // sdk and uiset in the first test.
        mSession.setSdkIntentProtocol(SDKIntentProtocol.fromIntent(mContext, new Intent()
                .setPackage("com.lanlaza.editor")
                .putExtra("AssetStore.intent.extra.SDKLevel", 5)
                .putExtra("AssetStore.intent.extra.UiSet.Categorys", UISet.Template.getValue() | UISet.Audio.getValue())));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sessionCarriesTheAppAndEditorSettingsAndStoreInfoIsOneTaskOnTheMainThread() {
        AtomicBoolean onMainThread = new AtomicBoolean();
        // The listener records whether it ran on the main looper; waitFor then pumps until the
        // session task completes or fails.
        waitFor(mSession.beginSession().onComplete((task, event) -> onMainThread.set(Looper.myLooper() == Looper.getMainLooper())));
        assertTrue(onMainThread.get());
        // getSessions keeps one parameter map per session request. The uiset value lists the two
        // mask bits as "template,bgm".
        Map<String, String> sent = mServer.getSessions().get(0);
        assertEquals(ApiConfig.MARKET_ID, sent.get("market"));
        assertEquals(ApiConfig.EDITION, sent.get("edition"));
        assertEquals("com.lanlaza.editor", sent.get("vendor"));
        assertEquals("5", sent.get("sdk"));
        assertEquals("template,bgm", sent.get("uiset"));

        // Setting update on the served store info before the request makes hasUpdate true. Two
        // getStoreInfo calls returning the same object show that the store info is fetched as one
        // shared task.
        mServer.getStoreInfo().addProperty("update", true);
        StoreInfo info = result(mSession.getStoreInfo());
        assertTrue(info.hasUpdate() && !info.isForce() && info.isShowingRecommendPage());
        assertSame(mSession.getStoreInfo(), mSession.getStoreInfo());
    }

    @Test
    public void categoriesAreTheEditorsUiSetsWithTheirSubcategories() {
        // The categories follow the editor's two UI sets, Template then bgm, and each carries its
        // subcategories; the second subcategory of bgm has index 22.
        ResultTask<List<StoreCategoryInfo>> task = mSession.getCategoryList(null, true);
        List<StoreCategoryInfo> categories = result(task);
        assertEquals(2, categories.size());
        assertEquals("Template", categories.get(0).getCategoryAliasName());
        assertEquals("bgm", categories.get(1).getResourceKey());
        assertEquals(22, categories.get(1).getSubCategories().get(1).getSubcategoryIdx());
        // A later call with true hands back the same task, while a call with false builds a new
        // one.
        assertSame(task, mSession.getCategoryList(true));
        assertNotSame(task, mSession.getCategoryList(null, false));
    }

    @Test
    public void assetsInCategoryPageByUpdateTimeAndFilterBySubcategory() {
        List<Integer> seen = new ArrayList<>();
        long cursor = 0;
        // Pages two at a time. Each page's last update time becomes the cursor for the next
        // request, and an empty page ends the loop. The five indexes arrive newest first, 105 down
        // to 101, so pages 105,104 then 103,102 then 101.
        for (List<StoreAssetInfo> page; !(page = result(mSession.getAssetsInCategory(cursor, 2, null, true, 1, null))
                .getAssetList()).isEmpty(); cursor = page.get(page.size() - 1).getUpdateTime()) {
            for (StoreAssetInfo asset : page) seen.add(asset.getAssetIndex());
        }
        assertEquals(Arrays.asList(105, 104, 103, 102, 101), seen);

        // Category 2 filtered to subcategory 21 gives a total of 3, and the third entry names its
        // subcategory alias as calm.
        StoreAssetListEntry calm = result(mSession.getAssetsInCategory(0, 20, null, true, 2, 21));
        assertEquals(3, calm.getTotalCount());
        assertEquals("calm", calm.getAssetList().get(2).getSubCategoryAliasName());
    }

    @Test
    public void featuredListsAssetInfoAndRecommendList() {
        // The featured list mixes template and audio assets in the order the server gives them,
        // 101, 201, 103, 203; the short form below returns 105 then 104 and marks the first as
        // new.
        StoreFeaturedAssetInfo hot = result(mSession.getFeaturedAssets(0, 100, 1, 0, null, true));
        assertEquals(Arrays.asList(101, 201, 103, 203), indexes(hot.getFeaturedAssetList()));
        StoreFeaturedAssetInfo newTemplates = result(mSession.getFeaturedAssets(2, 1, true));
        assertEquals(Arrays.asList(105, 104), indexes(newTemplates.getFeaturedAssetList()));
        assertTrue(newTemplates.getFeaturedAssetList().get(0).isNew());

        // Index 201 is an Audio asset. The two-argument getAssetInfo with true returns the task
        // this call made.
        ResultTask<StoreAssetInfo> task = mSession.getAssetInfo(201, null, true);
        StoreAssetInfoImp asset = (StoreAssetInfoImp) result(task);
        assertEquals("Morning Air", asset.getAssetTitle());
        assertEquals("Audio", asset.getCategoryAliasName());
        assertSame(task, mSession.getAssetInfo(201, true));

        assertNotNull(result(mSession.getStoreRecommendList(null, true)));
    }

    @Test
    public void downloadAndRemovalReportsReachTheServer() {
        mSession.sendDownloadAsset(101, 2);
        mSession.sendRemovedAsset(203, 1);
        // Neither report call returns a task to wait on, so the test pumps until the server has
        // recorded two reports. Each is recorded as the two arguments joined by a colon.
        waitFor(() -> mServer.getDownloadReports().size() + mServer.getRemovalReports().size() == 2);
        assertEquals(Arrays.asList("101:2"), mServer.getDownloadReports());
        assertEquals(Arrays.asList("203:1"), mServer.getRemovalReports());
    }

    @Test
    public void failuresCarryTheVolleyErrorAUserMessageAndReachTheTracker() throws Exception {
        List<Task.TaskError> reported = new ArrayList<>();
        // A dynamic proxy stands in for ITrackingEvent. It keeps the TaskError passed as the third
        // argument of each reportNetworkError, and answers true for boolean methods and null for
        // the rest.
        KMVolley.getInstance(mContext).setITrackingEvent((ITrackingEvent) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ITrackingEvent.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportNetworkError")) reported.add((Task.TaskError) args[2]);
                    return method.getReturnType() == boolean.class ? true : null;
                }));

        // Index 9999 is not on the server, whose error reply Volley surfaces as a ServerError with
        // the store_error_server message.
        Task.TaskError unknownAsset = failure(mSession.getAssetInfo(9999, null, true));
        assertTrue(unknownAsset.getException() instanceof ServerError);
        assertEquals(mContext.getString(R.string.store_error_server), unknownAsset.getLocalizedMessage(mContext));

        int closedPort;
        // Binding a ServerSocket to port 0 and closing it yields a port with nothing listening, so
        // the next request fails with NoConnectionError.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DefaultPreferenceManager.setApiServerUrl(mContext, "http://localhost:" + closedPort);
        Task.TaskError offline = failure(mSession.getCategoryList(null, false));
        assertTrue(offline.getException() instanceof NoConnectionError);
        assertEquals(mContext.getString(R.string.theme_download_server_connection_error), offline.getLocalizedMessage(mContext));
        // The tracker saw both failures in the order they happened, equal to the errors passed to
        // onFailure.
        assertEquals(Arrays.asList(unknownAsset, offline), reported);
        // KMVolley is a singleton, so the proxy is cleared before the next test.
        KMVolley.getInstance(mContext).setITrackingEvent(null);
    }

    private static List<Integer> indexes(List<StoreAssetInfo> assets) {
        List<Integer> indexes = new ArrayList<>();
        for (StoreAssetInfo asset : assets) indexes.add(asset.getAssetIndex());
        return indexes;
    }

    private static <T> T result(ResultTask<T> task) {
        // Asserting RESULT_AVAILABLE after the wait makes a failed or timed-out task fail the test
        // instead of handing back a result.
        waitFor(task);
        assertTrue(task.didSignalEvent(Task.Event.RESULT_AVAILABLE));
        return task.getResult();
    }

    private static Task.TaskError failure(Task task) {
        AtomicReference<Task.TaskError> error = new AtomicReference<>();
        // The onFailure listener is added before waiting; assertNotNull rejects a task that
        // completed without failing.
        waitFor(task.onFailure((t, event, e) -> error.set(e)));
        assertNotNull(error.get());
        return error.get();
    }

    private static void waitFor(Task task) {
        // A task counts as settled once it has signalled COMPLETE or FAIL, whichever comes first.
        waitFor(() -> task.didSignalEvent(Task.Event.COMPLETE) || task.didSignalEvent(Task.Event.FAIL));
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // When the 10 s run out, the loop just stops without failing; the caller's own assertions
        // catch the timeout. Each pass idles the main looper and sleeps 5 ms so Volley's threads
        // can post responses.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
