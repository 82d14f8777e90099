/*
 * Robolectric tests drive the featured "more" list screen end to end. Each test gets a new
 * StoreHost that reports a connected Wi-Fi network. It opens the main screen, waits for the
 * recommend page's Themes set to load and starts FeaturedDetailActivity from that set. The set and
 * rows helpers reach the loaded set and the attached theme rows through the view tree. The tests
 * then click a row's action and check either the installed package in the app's files directory or
 * the failure message.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.theme.ThemeAssetItemHolder;
import com.lanlaza.app.assetlibrary.view.RecommendAssetSet;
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
    /**
     * Created in setUp and stopped in tearDown, so no test sees another's server, files or
     * screens.
     */
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as active before any screen opens, so every test starts
        // with the app online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        mHost.stop();
    }


    /** The recommend page's set of the given title, once its items are in. */
    private static RecommendAssetSet set(View view, String title) {
        // Only a set that already holds data counts, so a laid-out but still empty set returns
        // null and a caller polling with waitUntil keeps waiting until the items arrive.
        if (view instanceof RecommendAssetSet && title.equals(((RecommendAssetSet) view).getTitle())
                && ((RecommendAssetSet) view).getAdapter() != null && ((RecommendAssetSet) view).getAdapter().getData().size() > 0) {
            return (RecommendAssetSet) view;
        }
        // Depth-first search in child order. The loop condition itself rejects non-ViewGroups, so
        // a leaf that doesn't match falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecommendAssetSet set = set(((ViewGroup) view).getChildAt(i), title);
            if (set != null) {
                return set;
            }
        }
        return null;
    }

    /**
     * "More" of the recommend page's Themes set on its first tab (New), as
     * RecommendAssetListFragment.goFeaturedDetail builds it from the set. (A set offers "more"
     * from 5 items; the stand-in's catalog has 2 a set.)
     */
    private FeaturedDetailActivity openMore() {
        MainActivity main = mHost.openAgreeingToTerms();
        // The lambda's result is not kept, so the set is looked up again once the wait succeeds.
        mHost.waitUntil(() -> set(main.getWindow().getDecorView(), "Themes") != null);
        RecommendAssetSet themes = set(main.getWindow().getDecorView(), "Themes");
        // The title becomes "Themes New", which the first test looks for. The category index comes
        // from the set's first item, so the list shows that set's category, and the 2 goes with
        // the New title.
        main.startActivity(FeaturedDetailActivity.makeIntent(main, themes.getTitle() + " " + main.getString(R.string.New),
                2, themes.getAdapter().getItem(0).getCategoryIndex()));
        FeaturedDetailActivity more = mHost.waitForScreen(FeaturedDetailActivity.class);
        // Both conditions are needed: the progress bar hiding alone doesn't mean the adapter has
        // bound any rows yet.
        mHost.waitUntil(() -> !more.findViewById(R.id.pb_featured).isShown() && rows(more).size() > 0);
        return more;
    }

    private static List<ThemeAssetItemHolder> rows(FeaturedDetailActivity more) {
        RecyclerView list = more.findViewById(R.id.rv_featured_list);
        List<ThemeAssetItemHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only theme rows are collected, and any other view holder is skipped, so index 0 is
            // always the first theme on screen.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof ThemeAssetItemHolder) {
                rows.add((ThemeAssetItemHolder) list.getChildViewHolder(list.getChildAt(i)));
            }
        }
        return rows;
    }

    @Test
    public void theFeaturedListIsShownAndARowDownloadsItsAsset() {
        FeaturedDetailActivity more = openMore();
        // The New themes in the server's order, all on the first page.
        assertTrue(StoreHost.visibleTexts(more).containsAll(Arrays.asList("Themes New", "Snow Trip", "Birthday")));
        // The adapter holds one item besides the themes, so a count of 3 means 2 New themes.
        assertEquals(2, ((RecyclerView) more.findViewById(R.id.rv_featured_list)).getAdapter().getItemCount() - 1);

        // Row 1 is Birthday, asset 104, so its package is expected under installed/104.
        rows(more).get(1).action.performClick();
        mHost.waitUntil(() -> "Installed".contentEquals(rows(more).get(1).status.getText()));
        assertTrue(new File(mHost.app.getFilesDir(), "editor/installed/104/package.zip").exists());
        // Installing doesn't reorder the list: Snow Trip is still the first row.
        assertEquals("Snow Trip", rows(more).get(0).title.getText().toString());
    }

    @Test
    public void aFailedInstallOrDownloadIsShownAndTheRowOffersTheDownloadAgain() throws Exception {
        FeaturedDetailActivity more = openMore();
        // The editor cannot store the asset: the install fails.
        File installed = new File(mHost.app.getFilesDir(), "editor/installed");
        // A plain file takes the place of the installed directory. The editor then can't create
        // asset folders under it, so the download succeeds but the install fails. The delete works
        // because nothing has been installed yet in this test.
        installed.delete();
        installed.createNewFile();
        rows(more).get(0).action.performClick();
        mHost.waitForMessage(more, R.string.asset_install_failed);
        // After the failure the action must be visible and enabled again, which is how the row
        // offers the download a second time.
        mHost.waitUntil(() -> rows(more).get(0).action.isShown() && rows(more).get(0).action.isEnabled());

        // No connection: the download fails.
        mHost.server.stop();
        // With the server stopped, the second row fails while downloading instead of installing,
        // which shows a different message.
        rows(more).get(1).action.performClick();
        mHost.waitForMessage(more, R.string.download_failed_connection_error);
        mHost.waitUntil(() -> rows(more).get(1).action.isShown());
    }
}
