/*
 * Builds NotificationCheckActivity directly with Robolectric from a NotificationMessage that Gson
 * parses out of JSON, and checks what the activity starts for each message type. An update message
 * must open the decoded url from its URI query as an ACTION_VIEW intent. Custom, open and launch
 * messages must each start AssetStoreService in the message's sdkPackage, with the store's start
 * action, the push URI as data and the asset id copied from the query as an extra.
 */
package com.lanlaza.app.tinnoui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetstore.tinno.china.AssetStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The other version's push-tap screen, started by an explicit intent (as the notification's
 * intent starts it) with each kind of message.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCheckActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void tap(String messageJson) {
        NotificationMessage message = new Gson().fromJson(messageJson, NotificationMessage.class);
        // The message goes in as an extra keyed by its class name, as the activity is expected to
        // read it.
        Intent intent = new Intent().setClassName(mApp, NotificationCheckActivity.class.getName())
                .putExtra(NotificationMessage.class.getName(), message);
        // setup() takes the activity through create, start and resume, so anything it starts in
        // those steps is recorded before tap returns.
        Robolectric.buildActivity(NotificationCheckActivity.class, intent).setup();
    }

    @Test
    public void updateOpensTheMarketLinkAndStartOpenLaunchStartTheStoreForTheEditor() {
        tap("{\"id\":1,\"type\":\"update\",\"sdkPackage\":\"com.lanlaza.editor\",\"version\":\"2.2.0\","
                + "\"uri\":\"push://update?url=market%3A%2F%2Fdetails%3Fid%3Dstore\"}");
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=store", view.getDataString());

        for (String type : new String[]{"custom", "open", "launch"}) {
            tap("{\"id\":2,\"type\":\"" + type + "\",\"sdkPackage\":\"com.lanlaza.editor\","
                    + "\"uri\":\"push://open?AssetStore.intent.extra.AssetID=101\"}");
            Intent start = shadowOf(mApp).getNextStartedService();
            // The type is the assertion message, so a failure names the message type that broke.
            assertEquals(type, AssetStoreService.class.getName(), start.getComponent().getClassName());
            assertEquals(type, "com.lanlaza.app.assetstore.start.application", start.getAction());
            assertEquals(type, "com.lanlaza.editor", start.getPackage());
            assertEquals(type, "push://open?AssetStore.intent.extra.AssetID=101", start.getDataString());
            // The asset id is read out of the URI query and passed on as the string "101", not as
            // an int.
            assertEquals(type, "101", start.getStringExtra("AssetStore.intent.extra.AssetID"));
        }
    }
}
