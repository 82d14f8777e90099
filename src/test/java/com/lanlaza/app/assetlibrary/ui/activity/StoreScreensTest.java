/*
 * Robolectric end-to-end tests of the store as the editor launches it. Each test builds its own
 * StoreHost and stops it at the end. openStore opens the store with optional extras and closes the
 * first-start terms page. It returns the main screen, which sits at activities index 1 behind the
 * entry screen. The tests cover the recommend page and the category spinner, declined terms,
 * opening an asset by index or featured list, a category's tabs with paging and refresh, an
 * offline error with retry, and an update dialog shown before the terms. The page and items
 * helpers find a live pager page by tab title and count its list, and pull fires a swipe refresh
 * through reflection.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.audio.AudioAssetItemHolder;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.AudioAssetListFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.CategoryTagPagerFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.TextEffectAssetListFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.ThemeAssetListFragment;
import com.lanlaza.app.assetstore.tinno.china.EnterActivity;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;
import com.lanlaza.app.tinnoui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's screens as the editor opens them and a user goes through them (StoreHost). */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    @Test
    public void theEditorOpensTheStoreOnItsCategoriesAndRecommendPage() throws Exception {
        StoreHost host = new StoreHost();
        MainActivity main = openStore(host);
        // Index 0 is the entry screen, which finishes once it has handed over to the main screen.
        assertTrue(host.activities.get(0).get() instanceof EnterActivity && host.activities.get(0).get().isFinishing());
        // Closing the terms page with its close button records that the terms were accepted.
        assertTrue(DefaultPreferenceManager.checkTermsOfServices(host.app));
        // Recommended assets, then the New list of each kind (New is the first tab).
        host.waitUntil(() -> StoreHost.visibleTexts(main).containsAll(Arrays.asList("Recommended", "Harbour", "Soft Rain",
                "Themes", "Birthday", "Snow Trip", "Music", "Lullaby", "Party Time", "Text effects", "Gold Title", "Chalk")));
        RecyclerView music = main.findViewById(R.id.set_featured_audio).findViewById(R.id.rv_recommend_set_list);
        assertTrue(StoreHost.showsWhole(((AudioAssetItemHolder) music.getChildViewHolder(music.getChildAt(0))).title));
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < main.mToolbarSpinnerAdapter.getCount(); i++) {
            categories.add(main.mToolbarSpinnerAdapter.getItem(i).getCategoryAliasName());
        }
        // The first spinner entry is the recommend page, followed by one entry per category alias.
        assertEquals(Arrays.asList(main.getString(R.string.recommend), "Template", "Audio", "TextEffect"), categories);

        // The user opens a recommended asset and downloads it: each live screen (the asset's and
        // the main screen under it, not the closed entry screen and terms page) reports it once.
        RecyclerView recommended = main.findViewById(R.id.set_recommend_theme).findViewById(R.id.rv_recommend_set_list);
        // Only the first asset row is clicked, so exactly one detail screen opens.
        for (int i = 0; i < recommended.getChildCount(); i++) {
            if (recommended.getChildViewHolder(recommended.getChildAt(i)) instanceof AssetItemHolder) {
                ((AssetItemHolder) recommended.getChildViewHolder(recommended.getChildAt(i))).getLayout().performClick();
                break;
            }
        }
        DefaultPreferenceManager.setDownloadViaMobileNetwork(host.app, true);
        host.waitForScreen(AssetDetailActivity.class).findViewById(R.id.layout_detail_action).performClick();
        // The test waits for two reports, sleeps and idles once more so a late extra report would
        // still arrive, then requires exactly 2, one from each live screen.
        host.waitUntil(() -> host.server.getDownloadReports().size() >= 2);
        Thread.sleep(500);
        host.waitUntil(() -> true);
        assertEquals(2, host.server.getDownloadReports().size());
        host.stop();
    }

    @Test
    public void declinedTermsCloseTheStore() throws Exception {
        StoreHost host = new StoreHost();
        host.open();
        // Back on the terms page declines them.
        host.waitForScreen(WebViewActivity.class).onBackPressed();
        // The main screen is index 1, behind the entry screen. It finishes, and acceptance stays
        // unset.
        MainActivity main = (MainActivity) host.activities.get(1).get();
        host.waitUntil(main::isFinishing);
        assertFalse(DefaultPreferenceManager.checkTermsOfServices(host.app));
        host.stop();
    }

    @Test
    public void theEditorOpensOneAssetByIndexOrFeaturedList() throws Exception {
        StoreHost host = new StoreHost();
        // A first start goes through the main screen's terms page, then on to the asset.
        openStore(host, "AssetID=101", "MultiSelect=false");
        detailShowing(host, "Sunset Road");
        // With the terms accepted, the entry screen goes to the asset itself: FL<n> above 2 is an asset.
        host.open("AssetID=FL104", "MultiSelect=false");
        detailShowing(host, "Birthday");
        // FL1 and FL2 open one asset of that featured list (1 = Hot).
        int before = host.activities.size();
        host.open("AssetID=FL1", "MultiSelect=false");
        List<String> hot = Arrays.asList("Sunset Road", "Morning Air", "Neon Title", "Picnic", "Drive", "Gold Title");
        host.waitUntil(() -> host.activities.size() == before + 2 && host.top() instanceof AssetDetailActivity
                && StoreHost.visibleTexts(host.top()).stream().anyMatch(hot::contains));
        // Every tracked activity is counted: reopening the store must not stack a second main
        // screen.
        int mains = 0;
        for (int i = 0; i < host.activities.size(); i++) {
            mains += host.activities.get(i).get() instanceof MainActivity ? 1 : 0;
        }
        assertEquals(1, mains);
        host.stop();
    }

    @Test
    public void aCategoryShowsItsSubcategoryTabsPagesByUpdateTimeAndRefreshStartsOver() throws Exception {
        StoreHost host = new StoreHost();
        // The editor asks for music: the spinner opens on Audio, after the recommend entry.
        host.startStore(host.editorIntent(AssetManageService.ACTION_START_APPLICATION)
                .putExtra("AssetStore.intent.extra.MimeType", UISet.Audio.getValue()));
        host.waitForScreen(WebViewActivity.class).findViewById(R.id.btn_webview_close).performClick();
        MainActivity main = host.waitForScreen(MainActivity.class);
        String all = main.getString(android.R.string.selectAll);
        host.waitUntil(() -> page(main, all) != null);
        assertTrue(page(main, all) instanceof AudioAssetListFragment);
        // Position 2: 0 is the recommend entry, 1 Template, 2 Audio.
        assertEquals(2, ((Spinner) main.findViewById(R.id.toolbar_spinner)).getSelectedItemPosition());

        // Templates: the hot ones first, then the new ones, each newest first, then the rest.
        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(1);
        // The exact-class check waits for the template page to replace the audio one, and 6 items
        // means the first page is in.
        host.waitUntil(() -> page(main, all) != null && page(main, all).getClass() == ThemeAssetListFragment.class && items(page(main, all)) == 6);
        List<String> titles = new ArrayList<>(StoreHost.visibleTexts(page(main, all).getView()));
        List<String> firstRows = Arrays.asList("Picnic", "Sunset Road", "Snow Trip", "Birthday");
        // retainAll keeps screen order, so the comparison checks the order and not only the
        // membership.
        titles.retainAll(firstRows);
        assertEquals(firstRows, titles);

        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(3);
        // 21 text effects: a first page of 20 (and the list's header), newest first.
        host.waitUntil(() -> page(main, all) instanceof TextEffectAssetListFragment && items(page(main, all)) == 21);
        assertTrue(StoreHost.visibleTexts(main).containsAll(Arrays.asList(all, "Titles", "Captions", "Ink", "Fire")));
        RecyclerView list = (RecyclerView) page(main, all).getView().findViewById(R.id.rv_fragment_category);
        // Scroll to the last position first so the fling starts from the end of the list, which is
        // what loads page two: the count grows by one to 22.
        list.scrollToPosition(20);
        host.waitUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 20);
        list.fling(0, 8000);
        host.waitUntil(() -> items(page(main, all)) == 22);
        list.scrollToPosition(21);
        // Neon Title is the one effect on the second page.
        host.waitUntil(() -> StoreHost.visibleTexts(list).contains("Neon Title"));

        // Tabs are found among the touchable views by their text, since a tab has no id to look it
        // up by.
        for (View tab : main.getWindow().getDecorView().getTouchables()) {
            if (StoreHost.visibleTexts(tab).contains("Titles")) {
                tab.performClick();
            }
        }
        host.waitUntil(() -> page(main, "Titles") != null && StoreHost.visibleTexts(page(main, "Titles").getView()).contains("Fire"));
        // The Titles tab filters by subcategory: Fire is listed and Ink is not.
        assertFalse(StoreHost.visibleTexts(page(main, "Titles").getView()).contains("Ink"));

        pull((SwipeRefreshLayout) page(main, "Titles").getView().findViewById(R.id.refresh_fragment_category));
        // Refreshing starts over from page one, so the All page drops back from 22 to 21 items.
        host.waitUntil(() -> items(page(main, all)) == 21);
        host.stop();
    }

    @Test
    public void anOfflineRecommendPageShowsTheErrorAndRetryLoadsIt() throws Exception {
        StoreHost host = new StoreHost();
        MainActivity main = openStore(host);
        host.waitUntil(() -> StoreHost.visibleTexts(main).contains("Harbour"));
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port nobody listens on, so
        // requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DefaultPreferenceManager.setApiServerUrl(host.app, "http://localhost:" + closedPort);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_fragment_recommend);
        pull(refresh);
        host.waitUntil(() -> main.findViewById(R.id.layout_fragment_network_error).isShown());
        // The recommend layout's only visible text is the no_available message.
        assertEquals(Arrays.asList(main.getString(R.string.no_available)),
                StoreHost.visibleTexts(main.findViewById(R.id.layout_fragment_recommend)));

        // The real server URL is restored, and a second pull has to bring the page back.
        DefaultPreferenceManager.setApiServerUrl(host.app, host.server.getUrl());
        pull(refresh);
        host.waitUntil(() -> main.findViewById(R.id.sv_fragment_recommend).isShown()
                && !main.findViewById(R.id.layout_fragment_network_error).isShown());
        assertTrue(StoreHost.visibleTexts(main).contains("Harbour"));
        host.stop();
    }

    @Test
    public void storeInfoWithAnUpdateAsksFirstThenTheTermsFollow() throws Exception {
        StoreHost host = new StoreHost();
        // Store info that reports an update makes the main screen ask before anything else.
        host.server.getStoreInfo().addProperty("update", true);
        host.open();
        MainActivity main = host.waitForScreen(MainActivity.class);
        BaseDialogFragment[] dialog = new BaseDialogFragment[1];
        // A one-element array lets the lambda hand out the dialog it found, because a lambda can't
        // assign a local variable.
        host.waitUntil(() -> (dialog[0] = updateDialog(main)) != null && dialog[0].getDialog().isShowing());
        View window = dialog[0].getDialog().getWindow().getDecorView();
        assertTrue(StoreHost.visibleTexts(window).containsAll(Arrays.asList(main.getString(R.string.version_update_available),
                main.getString(R.string.update), main.getString(android.R.string.cancel))));
        // The dialog sits over the main screen; the terms page has not opened yet.
        assertTrue(host.top() == main);
        // Cancelling the update lets the terms page follow.
        window.findViewById(R.id.btn_dialog_negative).performClick();
        host.waitForScreen(WebViewActivity.class);
        host.stop();
    }

    /** The editor opens the store; on a first start the user agrees to the terms page. */
    private static MainActivity openStore(StoreHost host, String... extras) {
        host.open(extras);
        host.waitForScreen(WebViewActivity.class).findViewById(R.id.btn_webview_close).performClick();
        // The wait is for the terms page to leave the top before the main screen is returned.
        host.waitUntil(() -> !(host.top() instanceof WebViewActivity));
        return (MainActivity) host.activities.get(1).get();
    }

    private static void detailShowing(StoreHost host, String title) {
        host.waitUntil(() -> host.top() instanceof AssetDetailActivity && StoreHost.visibleTexts(host.top()).contains(title));
    }

    private static BaseDialogFragment updateDialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the first BaseDialogFragment whose dialog exists; in the update test the
            // update dialog is the one expected.
            if (f instanceof BaseDialogFragment && ((BaseDialogFragment) f).getDialog() != null) {
                return (BaseDialogFragment) f;
            }
        }
        return null;
    }

    /** The page of the shown category pager with the given tab title. */
    private static Fragment page(MainActivity main, String title) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only pagers still added are searched. A child counts only once its view exists, and
            // every child is cast to BaseFragment to read its tab title.
            if (f instanceof CategoryTagPagerFragment && f.isAdded()) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child.getView() != null && title.equals(((BaseFragment) child).getTitle(main))) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    private static int items(Fragment page) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.rv_fragment_category);
        // Returns 0 while the list has no adapter, so a wait on a count just keeps polling.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The user pulls the list down: the layout's refresh listener runs as on a release past the threshold. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is held in a private field, so reflection reads it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a real release does, before the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
