/*
 * Checks how SDKIntentProtocol.fromIntent turns an Intent's extras into a protocol object, under
 * Robolectric so Intent and Parcel behave as on a device. One test fills every extra, one passes
 * an empty Intent, and one passes an already parcelled protocol under KEY_PROTOCOL next to a
 * conflicting loose extra. The last test sets the UI mask by hand to check getUiSets on an empty
 * mask.
 */
package com.lanlaza.app.assetlibrary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKIntentProtocolTest {

    /**
     * Builds the intent an editor sends. Its package becomes vendorId, and the UiSet extra ORs two
     * UISet bits, so getUiSets has to list both names.
     */
    private static Intent editorIntent() {
        return new Intent("com.lanlaza.app.assetstore.start.application")
                .setPackage("com.lanlaza.editor")
                .putExtra("AssetStore.intent.extra.SDKLevel", 5)
                .putExtra("AssetStore.intent.extra.MarketId", "TINNO")
                .putExtra("AssetStore.intent.extra.UiSet.Categorys", UISet.Audio.getValue() | UISet.TextEffect.getValue())
                .putExtra("AssetStore.intent.extra.MimeTypeExtra", "{\"UserSources\":3}");
    }

    @Test
    public void editorExtrasFillTheProtocolAndLaunchModeDefaultsToANewClearedTask() {
        // The two-argument form gives no launch mode, and the assert below shows it then falls
        // back to FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK.
        SDKIntentProtocol protocol = SDKIntentProtocol.fromIntent(RuntimeEnvironment.getApplication(), editorIntent());

        assertEquals(5, protocol.sdkLevel);
        assertEquals("TINNO", protocol.marketId);
        assertEquals("com.lanlaza.editor", protocol.vendorId);
        // The MimeTypeExtra JSON carries UserSources of 3, and both the user source count and
        // assetEnv read 3 here.
        assertEquals(3, protocol.getUserSourceCount());
        assertEquals(3, protocol.assetEnv);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, protocol.launchMode);
        // The mask of Audio and TextEffect joins to "bgm,text_style": names are comma-separated
        // with no spaces.
        assertEquals("bgm,text_style", protocol.getUiSets());
    }

    @Test
    public void missingExtrasGiveTheDefaultsAndTheCallersLaunchMode() {
        // With no extras, the three-argument form puts the caller's flag straight into launchMode,
        // and the level falls back to DEFAULT_SDK_LEVEL.
        SDKIntentProtocol protocol = SDKIntentProtocol.fromIntent(RuntimeEnvironment.getApplication(),
                new Intent(), Intent.FLAG_ACTIVITY_SINGLE_TOP);

        assertEquals(SDKIntentProtocol.DEFAULT_SDK_LEVEL, protocol.sdkLevel);
        assertEquals(0, protocol.getUserSourceCount());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, protocol.launchMode);
        // A missing UI set extra means the full default list, template, bgm and text_style, not an
        // empty one.
        assertEquals("template,bgm,text_style", protocol.getUiSets());
    }

    @Test
    public void aParcelledProtocolWinsOverTheExtrasAndSurvivesTheParcel() {
        SDKIntentProtocol sent = SDKIntentProtocol.fromIntent(RuntimeEnvironment.getApplication(), editorIntent());
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel with the class's own loader shows the protocol
        // survives parcelling; recycle hands the Parcel back once it has been read.
        parcel.writeParcelable(sent, 0);
        parcel.setDataPosition(0);
        SDKIntentProtocol received = parcel.readParcelable(SDKIntentProtocol.class.getClassLoader());
        parcel.recycle();

        Intent intent = new Intent().putExtra(SDKIntentProtocol.KEY_PROTOCOL, received)
                .putExtra("AssetStore.intent.extra.SDKLevel", 9);
        SDKIntentProtocol protocol = SDKIntentProtocol.fromIntent(RuntimeEnvironment.getApplication(), intent, 0);

        assertEquals(sent.toString(), protocol.toString());
        // fromIntent hands back the very object stored under KEY_PROTOCOL, not a copy.
        assertSame(protocol, intent.getParcelableExtra(SDKIntentProtocol.KEY_PROTOCOL));
    }

    @Test
    public void uiSetsOfAnUnknownMaskAreEmpty() {
        SDKIntentProtocol protocol = new SDKIntentProtocol();
        // A zero mask names no UI set, so getUiSets joins nothing and gives an empty string rather
        // than the default list.
        protocol.uiSet = 0;
        assertEquals("", protocol.getUiSets());
    }
}
