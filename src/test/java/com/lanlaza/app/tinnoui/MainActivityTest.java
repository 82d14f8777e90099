/*
 * Runs MainActivity under Robolectric against a StoreHost that is built and started in the
 * background before each test and stopped after it. setUp sets "update" in the host server's store
 * info before any screen opens. The single test opens the screen with an explicit intent whose
 * asset id is the string "102". It then checks the category pager and tabs, follows the update
 * dialog through the terms page to the asset detail screen, and clicks three menu items to read
 * the intent each one started.
 */
package com.lanlaza.app.tinnoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The other version's front screen, started by an explicit intent as another app would, after the
 * editor's background start of the store service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        mHost.startInBackground();
        // The test starts no screen before this flag is set, and the update dialog asserted below
        // depends on it.
        mHost.server.getStoreInfo().addProperty("update", true);
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, and setUp builds a new host, so each test starts from its
        // own host.
        mHost.stop();
    }

    @Test
    public void showsCategoryPagesWithTabsTheUpdateDialogTheAssetFromTheIntentAndItsMenu() {
        // The start comes from mHost.app rather than from an activity, hence
        // FLAG_ACTIVITY_NEW_TASK.
        mHost.app.startActivity(new Intent().setClassName(mHost.app, MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("AssetStore.intent.extra.AssetID", "102"));
        MainActivity main = mHost.waitForScreen(MainActivity.class);

        // One pager page per category, with a tab each.
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
        // Waits for both the adapter and the last category's title, because the pages arrive after
        // the screen is up and an immediate check could see an empty pager.
        mHost.waitUntil(() -> pager.getAdapter() != null && StoreHost.visibleTexts(main).contains("Text effects"));
        assertEquals(3, pager.getAdapter().getCount());
        List<String> texts = StoreHost.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Templates", "Music", "Text effects")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_main).getVisibility());

        // The store offers a (not forced) update; declining it goes on to the new terms, and
        // accepting them to the asset the intent names (opened once).
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment");
        assertEquals(main.getString(R.string.version_update_available),
                ((TextView) dialog.getView().findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.btn_dialog_negative).performClick();
        // The negative button declines the update, and the wait lasts until another screen is on
        // top.
        mHost.waitUntil(() -> mHost.top() != main);
        assertTrue(mHost.top() instanceof WebViewActivity && mHost.top().getIntent().getBooleanExtra("terms_of_service", false));
        mHost.top().findViewById(R.id.btn_webview_close).performClick();
        mHost.waitUntil(() -> mHost.top() instanceof AssetDetailActivity);
        // The id goes in as the string "102" and must arrive at the detail screen as the int 102;
        // -1 would mean the extra is missing.
        assertEquals(102, mHost.top().getIntent().getIntExtra("AssetStore.intent.extra.AssetID", -1));
        // Counts the entries in mHost.activities whose get() is a detail screen, so a second start
        // of it for the same intent fails here.
        assertEquals(1, mHost.activities.stream().filter(c -> c.get() instanceof AssetDetailActivity).count());

        // The menu: manage, terms page, open-source list.
        shadowOf(main).clickMenuItem(R.id.action_manage_assets);
        // Robolectric records the intent of each menu click's start, and each assertion reads the
        // next one, in click order.
        assertEquals(ManageAssetActivity.class.getName(), shadowOf(mHost.app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_terms);
        Intent terms = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("terms_of_service", false));
        shadowOf(main).clickMenuItem(R.id.action_open_source);
        assertEquals(OpenSourceListActivity.class.getName(), shadowOf(mHost.app).getNextStartedActivity().getComponent().getClassName());
    }
}
