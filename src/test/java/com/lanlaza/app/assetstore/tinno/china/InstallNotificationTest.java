/*
 * Robolectric tests of the notification that the store posts after it installs an asset into the
 * editor. install fetches an asset by index through AssetStoreSession, downloads it through
 * MainActivity's asset service and waits until notification 68 names that asset. fire sends one of
 * the notification's PendingIntents, checks that it starts AssetStoreService and hands the started
 * intent to StoreHost.startStore. Every install reuses that one notification, whose text lines
 * list the earlier installs until its delete intent resets them.
 */
package com.lanlaza.app.assetstore.tinno.china;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.general.task.ResultTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification a finished install posts: swiping it away and tapping it. */
@RunWith(RobolectricTestRunner.class)
public class InstallNotificationTest {
    private StoreHost mHost;
    private MainActivity mMain;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        StoreUser.agreedToTerms(mHost);
        mNotifications = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        mHost.open();
        mMain = mHost.waitForScreen(MainActivity.class);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** A screen downloads the asset; the store installs it into the editor and posts the notification. */
    private Notification install(int index) throws Exception {
        // getAssetInfo answers asynchronously, so the result is polled through waitUntil instead
        // of waiting on a listener.
        ResultTask<StoreAssetInfo> task = AssetStoreSession.getInstance(mHost.app).getAssetInfo(index, false);
        mHost.waitUntil(() -> task.getResult() != null);
        StoreAssetInfoImp asset = (StoreAssetInfoImp) task.getResult();
        mMain.getAssetService().download(new DownloadInfo(mHost.app, asset, ITrackingEvent.From.DETAIL));
        // The wait needs the content text to equal this asset's name, not just a posted
        // notification, because every install reuses id 68 and an earlier one may still be
        // showing.
        mHost.waitUntil(() -> shadowOf(mNotifications).getNotification(68) != null
                && asset.getAssetName(mHost.app).equals(shadowOf(shadowOf(mNotifications).getNotification(68)).getContentText()));
        return shadowOf(mNotifications).getNotification(68);
    }

    /** Android fires the notification's intent at the store service. */
    private void fire(PendingIntent intent) throws Exception {
        // Cleared first, so getNextStartedService returns the intent this send starts and not one
        // left over from opening the store.
        shadowOf(mHost.app).clearStartedServices();
        intent.send();
        Intent started = shadowOf(mHost.app).getNextStartedService();
        assertEquals(AssetStoreService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so StoreHost.startStore
        // delivers the intent to the store.
        mHost.startStore(started);
    }

    private static CharSequence[] lines(Notification notification) {
        // Null when the notification carries no line list, as after a single install.
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void deletingTheNotificationClearsItsListAndTappingItOpensTheStoreOnTheAsset() throws Exception {
        // Swiped away: the next install starts a new list (else it would list Harbour too).
        fire(install(102).deleteIntent);
        // After the delete, install 103 stands alone and gets no line list.
        assertNull(lines(install(103)));
        Notification both = install(104);
        // Install 104 joins 103, so the notification now lists both asset names in order.
        assertArrayEquals(new String[]{"Birthday", "Picnic"}, lines(both));

        // Position in StoreHost.activities where the screens started by the tap begin.
        int before = mHost.activities.size();
        fire(both.contentIntent);
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);
        mHost.waitUntil(() -> StoreHost.visibleTexts(detail).contains("Birthday"));

        // The tap goes through EnterActivity first, with an intent aimed at the editor's package
        // and flagged as coming from a notification.
        assertEquals(EnterActivity.class, mHost.activities.get(before).get().getClass());
        Intent entered = mHost.activities.get(before).get().getIntent();
        assertEquals(StoreHost.EDITOR, entered.getPackage());
        assertTrue(entered.getBooleanExtra("AssetStore.intent.extra.from.notification", false));
        // The detail screen receives the parcelled asset of the newest install, 104.
        assertEquals(104, ((StoreAssetInfo) detail.getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject")).getAssetIndex());
    }
}
