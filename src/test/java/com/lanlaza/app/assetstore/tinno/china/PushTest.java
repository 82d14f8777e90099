/*
 * Robolectric tests that feed JSON payloads through the push SDK's PushManager and check what the
 * store does with each one. setUp clears the SDK singleton's receiver by reflection, opens the
 * store and records the services it started. push sends a payload, asserts that the SDK started
 * PushIntentService and runs that intent service by hand. screensSince and dialogs read
 * StoreHost's activity record and the dialogs on one screen. The tests cover a notification whose
 * tap opens an asset, an update dialog on the screen in front, and messages that must produce
 * nothing.
 */
package com.lanlaza.app.assetstore.tinno.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.activity.AboutActivity;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetstore.tinno.china.service.GETUIPushService;
import com.lanlaza.app.assetstore.tinno.china.service.PushIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Push messages as the push service delivers them to the store EnterActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StoreHost mHost;
    private NotificationManager mNotifications;
    private MainActivity mMain;
    /**
     * Class names of the services started while the store opened, captured in setUp before push
     * clears the record.
     */
    private final List<String> mStartedServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh process: the push SDK knows no receiver until the store registers one.
        Field receiver = PushManager.class.getDeclaredField("mIntentService");
        receiver.setAccessible(true);
        receiver.set(PushManager.getInstance(), null);
        mHost = new StoreHost();
        StoreUser.agreedToTerms(mHost);
        mNotifications = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        mHost.open();
        mMain = mHost.waitForScreen(MainActivity.class);
        // Drains every service the opening started; getNextStartedService returns null once none
        // are left.
        for (Intent started; (started = shadowOf(mHost.app).getNextStartedService()) != null; ) {
            mStartedServices.add(started.getComponent().getClassName());
        }
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The push server sends a payload: the registered intent service gets it and handles it. */
    private void push(String payload) {
        shadowOf(mHost.app).clearStartedServices();
        // The payload travels as UTF-8 bytes, and a false return from push fails the test.
        assertTrue(PushManager.getInstance().push(mHost.app, payload.getBytes(StandardCharsets.UTF_8)));
        Intent started = shadowOf(mHost.app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run intent services itself, so one is built from the started intent
        // and its handling is driven directly.
        Robolectric.buildIntentService(PushIntentService.class, started).create().handleIntent();
        mHost.waitUntil(() -> true);
    }

    @Test
    public void aMessageBecomesANotificationWhoseTapOpensThePushedAssetThroughEnterActivity() throws Exception {
        // Opening the store must already have started GETUIPushService.
        assertTrue(mStartedServices.contains(GETUIPushService.class.getName()));
        push("{\"id\":7,\"type\":\"custom\",\"title\":\"New templates\",\"message\":\"Ten new templates\","
                + "\"sdkPackage\":\"" + StoreHost.EDITOR + "\",\"uri\":\"store://open?AssetStore.intent.extra.AssetID=101\"}");
        // A later message does not change where the earlier notification goes; its image cannot be loaded.
        push("{\"id\":8,\"type\":\"custom\",\"sdkPackage\":\"" + StoreHost.EDITOR + "\",\"uri\":\"store://open?AssetStore.intent.extra.AssetID=305\","
                + "\"imageUrl\":\"" + mHost.server.getUrl() + "/files/999/missing.png\",\"largeImage\":true}");
        // Waiting for notification 8 makes sure both payloads were handled before notification 7
        // is read.
        mHost.waitUntil(() -> shadowOf(mNotifications).getNotification(8) != null);

        Notification notification = shadowOf(mNotifications).getNotification(7);
        assertEquals("New templates", shadowOf(notification).getContentTitle());
        assertEquals("Ten new templates", shadowOf(notification).getContentText());

        int before = mHost.activities.size();
        // Sending the PendingIntent directly stands in for the user's tap on the notification.
        notification.contentIntent.send();
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);

        // The exact order is asserted: the tap passes through NotificationCheckActivity and
        // EnterActivity before MainActivity and the asset's detail screen.
        assertEquals(Arrays.asList(NotificationCheckActivity.class, EnterActivity.class, MainActivity.class, AssetDetailActivity.class),
                screensSince(before));
        // before + 1 is the EnterActivity in that sequence.
        Intent entered = mHost.activities.get(before + 1).get().getIntent();
        assertEquals(StoreHost.EDITOR, entered.getPackage());
        assertTrue(entered.getBooleanExtra("AssetStore.intent.extra.from.push", false));
        // The id 101 comes from the first message's uri, not 305 from the later one.
        assertEquals(101, detail.getIntent().getIntExtra("AssetStore.intent.extra.AssetID", -1));
    }

    private List<Class<?>> screensSince(int index) {
        List<Class<?>> screens = new ArrayList<>();
        for (int i = index; i < mHost.activities.size(); i++) {
            screens.add(mHost.activities.get(i).get().getClass());
        }
        return screens;
    }

    private static List<String> dialogs(BaseActivity screen) {
        List<String> dialogs = new ArrayList<>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
                // Only BaseDialogFragments count, each read through its message text view; other
                // fragments are skipped.
                dialogs.add(((TextView) fragment.getView().findViewById(R.id.tv_dialog_message)).getText().toString());
            }
        }
        return dialogs;
    }

    @Test
    public void anUpdateMessageShowsTheUpdateDialogOnTheScreenInFront() {
        shadowOf(mMain).clickMenuItem(R.id.action_about);
        AboutActivity about = mHost.waitForScreen(AboutActivity.class);
        push("{\"id\":8,\"type\":\"update\",\"version\":\"2.1.31\",\"sdkPackage\":\"" + StoreHost.EDITOR + "\"}");

        // Only About, the screen in front, shows the update dialog with the pushed version in its
        // text; MainActivity behind it shows none, and no notification is posted.
        assertEquals(Arrays.asList(about.getString(R.string.version_update_description, "2.1.31")), dialogs(about));
        assertEquals(Arrays.asList(), dialogs(mMain));
        assertNull(shadowOf(mNotifications).getNotification(8));
    }

    @Test
    public void stalePartialAndMalformedMessagesAreDropped() {
        // Every payload below still reaches PushIntentService, since push asserts that; only what
        // the service does with it differs.
        push("{\"id\":9,\"type\":\"update\",\"version\":\"2.1.30\",\"sdkPackage\":\"" + StoreHost.EDITOR + "\"}");
        push("{\"id\":10,\"type\":\"update\",\"version\":\"2.1.x\",\"sdkPackage\":\"" + StoreHost.EDITOR + "\"}");
        // This payload names no sdkPackage.
        push("{\"id\":11,\"type\":\"custom\",\"title\":\"No editor\"}");
        // Empty and non-JSON payloads must pass through the intent service without throwing,
        // because any exception would fail the test.
        push("");
        push("not a message");

        // Taken together, the five payloads must leave no notification of any id.
        assertEquals(0, shadowOf(mNotifications).size());
    }
}
