package com.lanlaza.app.tinnoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The other version's detail screen, started by an explicit intent as another app would, after
 * the editor's background start of the store service.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDetailActivityTest {
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        mHost.startInBackground();
        // The user allowed downloads over mobile data, whatever the network is.
        DefaultPreferenceManager.setDownloadViaMobileNetwork(mHost.app, true);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The screen for an asset named by its index, once its button shows. */
    private AssetDetailActivity open(int index) {
        mHost.app.startActivity(new Intent().setClassName(mHost.app, AssetDetailActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("AssetStore.intent.extra.AssetID", index));
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);
        mHost.waitUntil(() -> detail.findViewById(R.id.btn_detail_action).isShown());
        return detail;
    }

    @Test
    public void showsTheAssetWithItsImagesAndPreviewThenInstallsAndDeletesIt() throws Exception {
        AssetDetailActivity detail = open(101);
        Button action = (Button) detail.findViewById(R.id.btn_detail_action);
        assertEquals(detail.getString(R.string.download), action.getText().toString());

        // The video page, then the asset's three images.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_detail_main);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tab_detail_main).getVisibility());
        // The preview plays: the still image over it fades out.
        mHost.waitUntil(() -> detail.findViewById(R.id.iv_image_detail_bg).getVisibility() == View.GONE);

        // Download and install into the editor.
        action.performClick();
        mHost.waitUntil(() -> detail.getString(R.string.delete).equals(action.getText().toString()));
        assertTrue(detail.getAssetService().isInstalledAsset(101));

        // Delete, once confirmed.
        action.performClick();
        mHost.waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment") != null);
        Fragment confirm = detail.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment");
        confirm.getView().findViewById(R.id.btn_dialog_positive).performClick();
        mHost.waitUntil(() -> detail.getString(R.string.download).equals(action.getText().toString()));
        assertFalse(detail.getAssetService().isInstalledAsset(101));
    }

    @Test
    public void withTheNetworkBackATapOnPlayPlaysThePreview() {
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Opened with no network: the preview waits for a tap on play.
        shadowOf(cm).setActiveNetworkInfo(null);
        AssetDetailActivity detail = open(101);
        View play = detail.findViewById(R.id.iv_detail_play);
        assertTrue(play.isShown());

        shadowOf(cm).setActiveNetworkInfo(network);
        play.performClick();
        mHost.waitUntil(() -> detail.findViewById(R.id.iv_image_detail_bg).getVisibility() == View.GONE);
    }
}
