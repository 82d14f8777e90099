/*
 * Runs ManageAssetActivity under Robolectric with native graphics, against a StoreHost whose files
 * directory holds two installed items before the host starts. Each item is a JSON file at
 * editor/installed/<index>/item.json. One test deletes Sunset Road through the confirm dialog and
 * checks that Morning Air stays and the 101 folder is gone. The other test deletes both items and
 * checks that the empty view shows. It then downloads asset 102 through the activity's asset
 * service and expects a new row and the empty view to hide.
 */
package com.lanlaza.app.tinnoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;
import com.lanlaza.app.general.task.ResultTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The other version's manage screen, started by an explicit intent as another app would, over an
 * editor that already has two assets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageAssetActivityTest {
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        // Written before startInBackground, so both items are on disk when the host starts.
        editorHasInstalled(101, "Sunset Road");
        editorHasInstalled(201, "Morning Air");
        mHost.startInBackground();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The installed item as the editor keeps it. */
    private void editorHasInstalled(int index, String name) throws Exception {
        // One folder per index; the delete test later checks that editor/installed/101 no longer
        // exists.
        File dir = new File(mHost.app.getFilesDir(), "editor/installed/" + index);
        // Also creates the editor and installed folders on the first call.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "item.json"))) {
            // Only index and assetName vary between the two items, and the tests look for those
            // names on screen.
            out.write(new JSONObject().put("index", index).put("assetName", name).put("categoryName", "Template")
                    .put("thumbUrl", "t_s").put("assetVersion", 1).put("installedTime", 1).put("expireTime", 0)
                    .toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void listsTheInstalledAssetsAndDeletesOne() {
        mHost.app.startActivity(new Intent().setClassName(mHost.app, ManageAssetActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ManageAssetActivity manage = mHost.waitForScreen(ManageAssetActivity.class);
        mHost.waitUntil(() -> StoreHost.visibleTexts(manage).containsAll(Arrays.asList("Sunset Road", "Morning Air")));

        // A tap on an asset's row (the rows follow the header) asks, then deletes it.
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.rv_manage_asset);
        // Position 0 is the header, so the items are at 1 and 2; their order isn't assumed, which
        // is why position 2 is taken when position 1 isn't Sunset Road.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        if (!"Sunset Road".equals(((TextView) row.findViewById(R.id.tv_item_manage_asset_list_title)).getText().toString())) {
            row = list.findViewHolderForAdapterPosition(2).itemView;
        }
        assertTrue(StoreHost.showsWhole((TextView) row.findViewById(R.id.tv_item_manage_asset_list_title)));
        delete(manage, row);

        // The delete runs after the confirm click, so the test waits for the title to disappear
        // before it counts rows.
        mHost.waitUntil(() -> !StoreHost.visibleTexts(manage).contains("Sunset Road"));
        assertTrue(StoreHost.visibleTexts(manage).contains("Morning Air"));
        // 1 + 1 is the header plus the one remaining item.
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        assertFalse(new File(mHost.app.getFilesDir(), "editor/installed/101").exists());
    }

    /** A tap on the row asks; the user confirms the delete. */
    private void delete(ManageAssetActivity manage, View row) {
        row.findViewById(R.id.layout_item_manage_asset_list).performClick();
        // The confirm dialog is looked up by the tag "BaseDialogFragment" after the tap; the wait
        // covers it appearing later.
        mHost.waitUntil(() -> manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
        Fragment confirm = manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment");
        confirm.getView().findViewById(R.id.btn_dialog_positive).performClick();
    }

    @Test
    public void anInstallAfterTheLastDeleteIsListedWithoutTheEmptyMessage() throws Exception {
        mHost.app.startActivity(new Intent().setClassName(mHost.app, ManageAssetActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ManageAssetActivity manage = mHost.waitForScreen(ManageAssetActivity.class);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.rv_manage_asset);
        // 1 + 2 is the header plus the two items written in setUp.
        mHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + 2);
        // Both deleted: the empty message shows. Then an install reloads the list.
        delete(manage, list.findViewHolderForAdapterPosition(1).itemView);
        mHost.waitUntil(() -> list.getAdapter().getItemCount() == 1 + 1);
        delete(manage, list.findViewHolderForAdapterPosition(1).itemView);
        // Only the header is left, so the count is 1 and the empty layout should be shown.
        mHost.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View empty = manage.findViewById(R.id.layout_manage_error);
        assertTrue(empty.isShown());
        // Fetches store asset 102 through the session instance and waits for the task's result
        // before it is used.
        ResultTask<StoreAssetInfo> asset = AssetStoreSession.getInstance(mHost.app).getAssetInfo(102, false);
        mHost.waitUntil(() -> asset.getResult() != null);
        // The list is expected to grow again from this download alone, with no further action on
        // the screen.
        manage.getAssetService().download(new DownloadInfo(mHost.app, (StoreAssetInfoImp) asset.getResult(), ITrackingEvent.From.DETAIL));
        mHost.waitUntil(() -> list.getAdapter().getItemCount() == 1 + 1);
        assertFalse(empty.isShown());
    }
}
