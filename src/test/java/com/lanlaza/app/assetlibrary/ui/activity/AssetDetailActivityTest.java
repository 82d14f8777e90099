/*
 * Robolectric tests that drive the asset detail screen through a StoreHost, which opens screens,
 * polls conditions, and owns the app, a server and the list of started activities. Each test
 * begins with the terms-of-service flag set and a connected Wi-Fi network, and the host is stopped
 * afterwards. The helpers open a detail screen for one asset index and wait for its description,
 * read the action button's label, and find views inside the dialog tagged "BaseDialogFragment".
 * The tests click through download, cancel, mobile-data confirmation, update, failure and
 * load-error paths, and check the files left under editor/installed/<index> in the app's files
 * directory.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** The asset detail screen as the editor opens it for one asset (AssetID, MultiSelect=false). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetDetailActivityTest {
    /**
     * Created fresh for every test in setUp and stopped in tearDown, so no screens or files are
     * shared between tests.
     */
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        // Stored before any screen opens, so the value is already in place when the host opens the
        // first screen.
        DefaultPreferenceManager.setCheckTermsOfServices(mHost.app, true);
        // Wi-Fi is the default; the mobile-data test calls network again before it opens its
        // screen.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Replaces the active network that the shadowed ConnectivityManager reports with a connected
     * network of the given type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns only once the description view holds text, which the tests take as the sign that the
     * asset's details have loaded.
     */
    private AssetDetailActivity open(int index) {
        mHost.open("AssetID=" + index, "MultiSelect=false");
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);
        mHost.waitUntil(() -> ((TextView) detail.findViewById(R.id.tv_detail_description)).length() > 0);
        return detail;
    }

    /**
     * Looks up the dialog fragment by its tag and searches its dialog; if no such fragment is
     * shown, the lookup returns null and the call throws NullPointerException.
     */
    private static View dialogView(AssetDetailActivity detail, int id) {
        return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment")).getDialog().findViewById(id);
    }

    /**
     * Gives the action label while its layout is shown and the literal "progress" while it is
     * hidden, so a single string comparison covers both states.
     */
    private static String action(AssetDetailActivity detail) {
        return detail.findViewById(R.id.layout_detail_action).isShown()
                ? ((TextView) detail.findViewById(R.id.tv_detail_action)).getText().toString() : "progress";
    }

    @Test
    public void downloadInstallsIntoTheEditorAndTheScreenRemembersIt() {
        AssetDetailActivity detail = open(102);
        assertTrue(StoreHost.visibleTexts(detail).toString(), StoreHost.visibleTexts(detail).contains("Harbour"));
        RecyclerView images = detail.findViewById(R.id.rv_detail_images);
        // The adapter counts a header row, so three items here mean two images.
        assertEquals(2, images.getAdapter().getItemCount() - 1);
        // Each image takes the list's width (the first row is the header).
        assertEquals(images.getWidth(), images.getChildAt(1).findViewById(R.id.iv_item_asset_image_list).getWidth());
        assertEquals("Download", action(detail));
        // The preview plays over the thumbnail; a tap on the button pauses it.
        mHost.waitUntil(() -> !detail.findViewById(R.id.iv_detail_main).isShown());
        assertTrue(detail.mExoPlayerWrapper.isPlay());
        detail.findViewById(R.id.btn_detail_play_pause).performClick();
        assertFalse(detail.mExoPlayerWrapper.isPlay());
        assertTrue(detail.findViewById(R.id.btn_detail_play_pause).isShown());
        // A second tap plays on from where it paused.
        long pausedAt = detail.mExoPlayerWrapper.getPlayer().getCurrentPosition();
        detail.findViewById(R.id.btn_detail_play_pause).performClick();
        assertTrue(detail.mExoPlayerWrapper.isPlay());
        assertEquals(pausedAt, detail.mExoPlayerWrapper.getPlayer().getCurrentPosition());

        // The first tap starts a download and shows the cancel button; cancelling must bring the
        // label back to "Download".
        detail.findViewById(R.id.layout_detail_action).performClick();
        assertTrue(detail.findViewById(R.id.btn_detail_cancel).isShown());
        detail.findViewById(R.id.btn_detail_cancel).performClick();
        mHost.waitUntil(() -> "Download".equals(action(detail)));

        detail.findViewById(R.id.layout_detail_action).performClick();
        // A one-element array because the lambda can only capture effectively final locals; the
        // installing label may show only between polls of a short install, and |= keeps true once
        // any poll has seen it.
        boolean[] installing = {false};
        mHost.waitUntil(() -> (installing[0] |= detail.findViewById(R.id.tv_detail_installing).isShown()) && detail.isFinishing());
        assertTrue(installing[0]);
        // The installed package ends up under the asset's index, here 102.
        assertTrue(new File(mHost.app.getFilesDir(), "editor/installed/102/package.zip").exists());

        // A fresh screen for the same index reads the earlier install and shows "Installed"
        // instead of "Download".
        AssetDetailActivity again = open(102);
        assertEquals("Installed", action(again));
    }

    /** Download over mobile data: the question comes up. */
    private void askToDownload(AssetDetailActivity detail) {
        // On mobile data the tap brings up the confirmation dialog instead of starting the
        // download.
        detail.findViewById(R.id.layout_detail_action).performClick();
        mHost.waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
    }

    @Test
    public void overMobileDataTheDownloadIsAskedForFirstUnlessTheUserSaidDontAskMe() {
        network(ConnectivityManager.TYPE_MOBILE);
        AssetDetailActivity detail = open(103);

        // Cancel stores nothing: the next Download asks again.
        askToDownload(detail);
        dialogView(detail, R.id.btn_dialog_negative).performClick();
        assertFalse(DefaultPreferenceManager.canDownloadViaMobileNetwork(mHost.app));
        askToDownload(detail);
        assertEquals(detail.getString(R.string.use_mobile_network_download),
                ((TextView) dialogView(detail, R.id.tv_dialog_message)).getText().toString());
        assertEquals("Download", action(detail));
        // The "don't ask me" box starts checked, so a plain confirm would store the choice.
        assertTrue(((CheckBox) dialogView(detail, R.id.cb_dialog)).isChecked());
        assertTrue(StoreHost.showsWhole((TextView) dialogView(detail, R.id.btn_dialog_positive)));
        // Download with the box unchecked: this download only.
        dialogView(detail, R.id.cb_dialog).performClick();
        dialogView(detail, R.id.btn_dialog_positive).performClick();
        mHost.waitUntil(detail::isFinishing);
        assertTrue(new File(mHost.app.getFilesDir(), "editor/installed/103/package.zip").exists());
        assertFalse(DefaultPreferenceManager.canDownloadViaMobileNetwork(mHost.app));

        // Download with the box checked: not asked again.
        AssetDetailActivity other = open(104);
        askToDownload(other);
        dialogView(other, R.id.btn_dialog_positive).performClick();
        mHost.waitUntil(other::isFinishing);
        AssetDetailActivity third = open(105);
        third.findViewById(R.id.layout_detail_action).performClick();
        assertEquals("progress", action(third));
        mHost.waitUntil(third::isFinishing);
    }

    @Test
    public void aNewerVersionOnTheServerIsOfferedAsUpdateAndReplacesTheInstalledOne() throws Exception {
        // The editor has version 1 of asset 101; the server now has version 2.
        File installed = new File(mHost.app.getFilesDir(), "editor/installed/101");
        installed.mkdirs();
        // Writes an item.json that records version 1 of asset 101, while the server entry is
        // raised to version 2, so the screen offers "Update".
        Files.write(new File(installed, "item.json").toPath(), new JSONObject().put("index", 101).put("assetVersion", 1)
                .put("assetName", "Sunset Road").put("categoryName", "Template").put("expireTime", 0).toString().getBytes("UTF-8"));
        mHost.server.getAsset(101).addProperty("version", 2);
        AssetDetailActivity detail = open(101);
        assertEquals("Update", action(detail));

        detail.findViewById(R.id.layout_detail_action).performClick();
        mHost.waitUntil(detail::isFinishing);
        // The update rewrites the same item.json, whose assetVersion must now read 2.
        String item = new String(Files.readAllBytes(new File(installed, "item.json").toPath()), "UTF-8");
        assertEquals(2, new JSONObject(item).getInt("assetVersion"));
    }

    @Test
    public void failuresAreShownAndTheDownloadIsOfferedAgain() throws Exception {
        // The editor cannot store the asset: the install fails.
        File installed = new File(mHost.app.getFilesDir(), "editor/installed");
        for (File f : installed.listFiles()) {
            f.delete();
        }
        installed.delete();
        installed.createNewFile();
        AssetDetailActivity detail = open(105);
        detail.findViewById(R.id.layout_detail_action).performClick();
        mHost.waitForMessage(detail, R.string.asset_install_failed);
        assertEquals("Download", action(detail));

        // The connection is lost: the download fails, and the screen says the server cannot be reached.
        mHost.server.stop();
        detail.findViewById(R.id.layout_detail_action).performClick();
        mHost.waitForMessage(detail, R.string.download_failed_connection_error);
        assertEquals("Download", action(detail));
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting the connectivity change makes the screen
        // show the server-connection message instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.waitForMessage(detail, R.string.theme_download_server_connection_error);
    }

    @Test
    public void anAssetThatCannotBeLoadedShowsTheErrorLayout() {
        // Opened without the open helper, because that helper would wait for a description that an
        // unloadable asset never fills in.
        mHost.open("AssetID=999", "MultiSelect=false");
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);
        mHost.waitUntil(() -> detail.findViewById(R.id.layout_detail_error).isShown());
        assertTrue(StoreHost.visibleTexts(detail).contains(detail.getString(R.string.theme_download_server_connection_error)));
    }

    @Test
    public void anAssetWithoutAnIndexClosesTheScreen() {
        mHost.open();
        // The intent is built from an empty StoreAssetInfoImp; setup runs the activity through
        // creation, and the screen must already be finishing by then.
        ActivityController<AssetDetailActivity> controller = Robolectric.buildActivity(AssetDetailActivity.class,
                AssetDetailActivity.makeIntent(mHost.app, new StoreAssetInfoImp()));
        mHost.activities.add(controller.setup());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void inMultiWindowTheDetailUsesItsOwnLayout() {
        mHost.open();
        ActivityController<AssetDetailActivity> controller = Robolectric.buildActivity(AssetDetailActivity.class,
                AssetDetailActivity.makeIntent(mHost.app, 104, null));
        // Set before setup so that the activity sees multi-window mode while it creates its
        // layout.
        shadowOf(controller.get()).setInMultiWindowMode(true);
        mHost.activities.add(controller.setup());
        AssetDetailActivity detail = controller.get();
        mHost.waitUntil(() -> ((TextView) detail.findViewById(R.id.tv_detail_description)).length() > 0);

        // The multi-window layout's shorter preview (120dp).
        assertEquals(120 * detail.getResources().getDisplayMetrics().density,
                detail.findViewById(R.id.layout_detail_video).getLayoutParams().height, 1);
        assertTrue(StoreHost.visibleTexts(detail).contains("Birthday"));
        assertEquals("Download", action(detail));
    }
}
