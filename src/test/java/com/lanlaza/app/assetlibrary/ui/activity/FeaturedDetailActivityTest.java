package com.lanlaza.app.assetlibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme.ThemeAssetItemHolder;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** "More" of a featured set: the whole Hot or New list of a category. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedDetailActivityTest {
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        DefaultPreferenceManager.setCheckTermsOfServices(mHost.app, true);
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The recommend page's "more" of the Themes set with Hot selected (RecommendAssetListFragment.goFeaturedDetail). */
    private FeaturedDetailActivity openMore() {
        MainActivity main = (MainActivity) mHost.open();
        main.startActivity(FeaturedDetailActivity.makeIntent(main, "Themes Hot", 1, 1));
        FeaturedDetailActivity more = mHost.waitForScreen(FeaturedDetailActivity.class);
        mHost.waitUntil(() -> rows(more).size() == 2);
        return more;
    }

    private static List<ThemeAssetItemHolder> rows(FeaturedDetailActivity more) {
        RecyclerView list = more.findViewById(R.id.rv_featured_list);
        List<ThemeAssetItemHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof ThemeAssetItemHolder) {
                rows.add((ThemeAssetItemHolder) list.getChildViewHolder(list.getChildAt(i)));
            }
        }
        return rows;
    }

    @Test
    public void theFeaturedListIsShownAndARowDownloadsItsAsset() {
        FeaturedDetailActivity more = openMore();
        assertTrue(StoreHost.visibleTexts(more).containsAll(Arrays.asList("Themes Hot", "Sunset Road", "Picnic")));

        rows(more).get(1).action.performClick();
        mHost.waitUntil(() -> "Installed".contentEquals(rows(more).get(1).status.getText()));
        assertTrue(new File(mHost.app.getFilesDir(), "editor/installed/103/package.zip").exists());
        assertEquals("Sunset Road", rows(more).get(0).title.getText().toString());
    }

    @Test
    public void aFailedInstallOrDownloadIsShownAndTheRowOffersTheDownloadAgain() throws Exception {
        FeaturedDetailActivity more = openMore();
        // The editor cannot store the asset: the install fails.
        File installed = new File(mHost.app.getFilesDir(), "editor/installed");
        installed.delete();
        installed.createNewFile();
        rows(more).get(0).action.performClick();
        mHost.waitUntil(() -> StoreHost.visibleTexts(more).contains(more.getString(R.string.asset_install_failed)));
        mHost.waitUntil(() -> rows(more).get(0).action.isShown() && rows(more).get(0).action.isEnabled());

        // No connection: the download fails.
        mHost.server.stop();
        rows(more).get(1).action.performClick();
        mHost.waitUntil(() -> StoreHost.visibleTexts(more).contains(more.getString(R.string.download_failed_connection_error)));
        mHost.waitUntil(() -> rows(more).get(1).action.isShown());
    }
}
