/*
 * Robolectric tests that check the tracking calls the store makes as the user moves through its
 * screens, read back from the log lines the tracking utility writes. tracked turns three log
 * shapes into short event strings in log order. shownList finds the asset list visible on screen
 * by walking the view tree depth-first. One test picks a category, a subcategory and an asset, and
 * the other picks a featured tab and then its full list. Both compare the last events with the
 * expected clicks, followed by the pause of the screen left and the resume of the screen opened.
 */
package com.lanlaza.app.assetstore.tinno.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.ui.activity.AssetDetailActivity;
import com.lanlaza.app.assetlibrary.ui.activity.FeaturedDetailActivity;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.view.RecommendAssetSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the user does on the store's screens reaches the Umeng tracker (UmengTrackingUtil's log of its calls). */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        StoreUser.agreedToTerms(mHost);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** What UmengTrackingUtil handed to the SDK, e.g. "sendClickTabEvent: {tabTap=Template}", and the sessions. */
    private List<String> tracked() {
        List<String> events = new ArrayList<>();
        // ShadowLog keeps every log call made during the test, and only this tag is read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UmengTrackingUtil")) {
            // Three message shapes are kept, each rewritten into a "name: args" form; every other
            // line under the tag is dropped.
            if (item.msg.contains(": try to send : ")) {
                events.add(item.msg.replace(": try to send : ", ": "));
            } else if (item.msg.startsWith("sendClickFeaturedMore()")) {
                events.add(item.msg.replace("() called with: ", ": "));
            } else if (item.msg.startsWith("resumeSession") || item.msg.startsWith("pauseSession")) {
                // Session lines become "resumeSession [activity]" with the activity's toString,
                // which the tests rebuild from the activity objects.
                events.add(item.msg.replace("() called with: activity = ", " "));
            }
        }
        return events;
    }

    /** The asset list the user sees (pages beside it are off screen). */
    private static RecyclerView shownList(View view) {
        // A match must be the category list, have a visible global rect so that off-screen
        // ViewPager pages fail, and hold more than one child.
        if (view instanceof RecyclerView && view.getId() == R.id.rv_fragment_category && view.getGlobalVisibleRect(new Rect())
                && ((RecyclerView) view).getChildCount() > 1) {
            return (RecyclerView) view;
        }
        // Depth-first over the children; for a view that is not a ViewGroup the loop never runs
        // and the result is null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = shownList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void screenSessionsTabSubTabAndDetailClicksAreTracked() {
        mHost.open();
        MainActivity main = mHost.waitForScreen(MainActivity.class);
        // Opening MainActivity must already have resumed its tracking session.
        assertTrue(tracked().contains("resumeSession [" + main + "]"));

        // The user picks the templates category, swipes to its first subcategory and taps an asset.
        Spinner categories = main.findViewById(R.id.toolbar_spinner);
        mHost.waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
        // Selecting spinner position 1 must log the Template tab tap.
        categories.setSelection(1);
        mHost.waitUntil(() -> tracked().contains("sendClickTabEvent: {tabTap=Template}"));
        mHost.waitUntil(() -> main.findViewById(R.id.vp_fragment_tag_pager) != null
                && ((ViewPager) main.findViewById(R.id.vp_fragment_tag_pager)).getAdapter().getCount() > 1);
        ((ViewPager) main.findViewById(R.id.vp_fragment_tag_pager)).setCurrentItem(1, false);
        // Page 1, set without smooth scrolling, must log subcategory 11, travel, under Template.
        mHost.waitUntil(() -> tracked().contains("sendClickSubTabEvent: {subcategoryMenuId=11, subcategoryMenuName=travel, assetType=Template}"));
        // The list is fetched only once it is laid out, with more than one child.
        mHost.waitUntil(() -> shownList(main.getWindow().getDecorView()) != null);
        RecyclerView list = shownList(main.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first row whose holder is an AssetItemHolder is clicked, and other holder types
            // are skipped.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof AssetItemHolder) {
                ((AssetItemHolder) list.getChildViewHolder(list.getChildAt(i))).getLayout().performClick();
                break;
            }
        }
        AssetDetailActivity detail = mHost.waitForScreen(AssetDetailActivity.class);

        StoreAssetInfo asset = detail.getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
        List<String> events = tracked();
        // The last three events must be the detail click, with the index read back from the detail
        // screen's intent, then the main screen's pause and the detail screen's resume, in that
        // order.
        assertEquals(Arrays.asList("sendClickAssetDetailEvent: {assetIndex=" + asset.getAssetIndex() + ", assetType=Template}",
                "pauseSession [" + main + "]", "resumeSession [" + detail + "]"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void featuredTabAndMoreClicksAreTracked() {
        mHost.open();
        MainActivity main = mHost.waitForScreen(MainActivity.class);
        mHost.waitUntil(() -> main.findViewById(R.id.set_featured_theme) != null
                && ((RecommendAssetSet) main.findViewById(R.id.set_featured_theme)).getAdapter() != null
                && ((RecommendAssetSet) main.findViewById(R.id.set_featured_theme)).getAdapter().getItemCount() > 0);
        RecommendAssetSet themes = main.findViewById(R.id.set_featured_theme);

        // On the recommend page the user picks the Hot themes, then their full list.
        themes.findViewById(R.id.tv_recommend_set_second_tab).performClick();
        themes.findViewById(R.id.tv_recommend_set_more).performClick();
        FeaturedDetailActivity more = mHost.waitForScreen(FeaturedDetailActivity.class);

        List<String> events = tracked();
        // The more click logs featured id 1 together with the tab name and category, followed by
        // the session switch to the full list.
        assertEquals(Arrays.asList("sendClickFeaturedTab: {featuredName=Hot, assetType=Template}",
                "sendClickFeaturedMore: featuredId = [1], featuredName = [Hot], categoryName = [Template]",
                "pauseSession [" + main + "]", "resumeSession [" + more + "]"), events.subList(events.size() - 4, events.size()));
    }
}
