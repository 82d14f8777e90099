/*
 * Robolectric tests of the screen that manages installed assets. setUp writes two installed
 * assets, 101 and 202, each as a folder holding an item.json under editor/installed in the app's
 * files directory. openFromMenu opens the main screen, picks the manage-assets menu item and waits
 * for the installed list to finish loading. The tests select rows, confirm through the positive
 * button of the dialog tagged BaseDialogFragment, and then check three things: the folders left on
 * disk, the removal reports the host's server received, and the message or error layout shown when
 * an uninstall fails, the connection drops or the store service is gone.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Managing the installed assets, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageAssetActivityTest {
    /**
     * Created per test in setUp and stopped in tearDown.
     */
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        // The editor has these assets installed.
        for (int index : new int[]{101, 202}) {
            File dir = new File(mHost.app.getFilesDir(), "editor/installed/" + index);
            dir.mkdirs();
            // Each record's assetName gives "Asset 101" or "Asset 202", the texts the first test
            // looks for. thumbUrl points at the host's own server, so thumbnails come from it.
            Files.write(new File(dir, "item.json").toPath(), new JSONObject().put("index", index).put("assetVersion", 1)
                    .put("assetName", "Asset " + index).put("categoryName", "Template").put("installedTime", 1)
                    .put("thumbUrl", mHost.server.getUrl() + "/files/" + index + "/thumb_s").put("expireTime", 0)
                    .toString().getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        mHost.stop();
    }


    private ManageAssetActivity openFromMenu() {
        MainActivity main = mHost.openAgreeingToTerms();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_manage_assets));
        ManageAssetActivity manage = mHost.waitForScreen(ManageAssetActivity.class);
        // Rows are read only after the installed loading view hides, once the list has been
        // filled.
        mHost.waitUntil(() -> !manage.findViewById(R.id.loading_fragment_installed).isShown());
        return manage;
    }

    private static View row(ManageAssetActivity manage, int position) {
        RecyclerView list = manage.findViewById(R.id.rv_manage_asset);
        // Position 0 is the header.
        return list.findViewHolderForAdapterPosition(position + 1).itemView.findViewById(R.id.layout_item_manage_asset_list);
    }

    @Test
    public void selectedAssetsAreDeletedFromTheEditorAndReportedToTheServer() {
        ManageAssetActivity manage = openFromMenu();
        assertTrue(StoreHost.visibleTexts(manage).containsAll(Arrays.asList("Asset 101", "Asset 202")));
        // The delete button stays hidden until at least one row is selected.
        assertFalse(manage.findViewById(R.id.btn_manage_asset_delete).isShown());

        row(manage, 0).performClick();
        assertTrue(manage.findViewById(R.id.btn_manage_asset_delete).isShown());
        ((View) manage.findViewById(R.id.view_manage_asset_select_all).getParent()).performClick();
        assertTrue(manage.findViewById(R.id.view_manage_asset_select_all).isSelected());
        manage.findViewById(R.id.btn_manage_asset_delete).performClick();
        // The confirmation dialog is not there right after the click, so the test waits for the
        // fragment before pressing its positive button.
        mHost.waitUntil(() -> manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
        ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment")).getDialog()
                .findViewById(R.id.btn_dialog_positive).performClick();

        // no_available appears once deleting both assets leaves the list empty.
        mHost.waitForMessage(manage, R.string.no_available);
        assertFalse(new File(mHost.app.getFilesDir(), "editor/installed/101").exists());
        assertFalse(new File(mHost.app.getFilesDir(), "editor/installed/202").exists());
        mHost.waitUntil(() -> mHost.server.getRemovalReports().size() == 2);
        // Reports read "index:2", one per removed asset. The wait comes first because the reports
        // can arrive after the message.
        assertTrue(mHost.server.getRemovalReports().containsAll(Arrays.asList("101:2", "202:2")));
    }

    @Test
    public void aFailedUninstallIsNotReportedAndALostConnectionIsShown() throws Exception {
        ManageAssetActivity manage = openFromMenu();
        // The editor no longer has 202 when the store asks to remove it.
        for (File f : new File(mHost.app.getFilesDir(), "editor/installed/202").listFiles()) {
            f.delete();
        }
        new File(mHost.app.getFilesDir(), "editor/installed/202").delete();

        ((View) manage.findViewById(R.id.view_manage_asset_select_all).getParent()).performClick();
        manage.findViewById(R.id.btn_manage_asset_delete).performClick();
        mHost.waitUntil(() -> manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
        ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment")).getDialog()
                .findViewById(R.id.btn_dialog_positive).performClick();
        mHost.waitForMessage(manage, R.string.no_available);
        mHost.waitUntil(() -> mHost.server.getRemovalReports().size() == 1);
        // Only 101 appears: a failed uninstall sends no removal report.
        assertEquals(Arrays.asList("101:2"), mHost.server.getRemovalReports());

        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the CONNECTIVITY_ACTION broadcast lets the open screen see the
        // loss and show the connection error.
        shadowOf(cm).setActiveNetworkInfo(null);
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.waitForMessage(manage, R.string.theme_download_server_connection_error);
    }

    @Test
    public void aDeleteWithTheStoreServiceGoneEndsItsLoading() {
        ManageAssetActivity manage = openFromMenu();
        // The store's service process dies before the user deletes.
        for (ServiceConnection connection : shadowOf(mHost.app).getBoundServiceConnections()) {
            // Each bound connection is told its service disconnected, without unbinding, as when
            // the service's process dies.
            connection.onServiceDisconnected(null);
        }
        ((View) manage.findViewById(R.id.view_manage_asset_select_all).getParent()).performClick();
        manage.findViewById(R.id.btn_manage_asset_delete).performClick();
        mHost.waitUntil(() -> manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
        ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment")).getDialog()
                .findViewById(R.id.btn_dialog_positive).performClick();
        // Without the service the delete must not stay loading: the error layout shows, the
        // loading view hides, and 101's folder is left on disk.
        mHost.waitUntil(() -> manage.findViewById(R.id.layout_manage_error).isShown()
                && !manage.findViewById(R.id.loading_fragment_installed).isShown());
        assertTrue(new File(mHost.app.getFilesDir(), "editor/installed/101").exists());
    }
}
