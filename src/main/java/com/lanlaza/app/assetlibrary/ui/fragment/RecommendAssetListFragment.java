/*
 * Shows the store's recommended and featured assets as four horizontal rows on a pull-to-refresh
 * page, and keeps those rows current as assets download and install. When the asset service
 * connects, loadData fetches the recommend list. setData then builds one RxJava stream per row and
 * hands it to showSet, together with an adapter and two tab types; showSet binds the row and fills
 * it. One row holds the recommended items, and three rows split hot and new items by UISet into
 * templates, audio and text effects. Download and install callbacks from the base class refresh
 * the matching rows by asset index, and failures are reported in Snackbars.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.db.assets.Asset;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreRecommendListEntry;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.activity.FeaturedDetailActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.FeaturedAudioAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.FeaturedTextEffectAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.FeaturedThemeAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.RecommendThemeAssetListAdapter;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.assetlibrary.view.FlingableNestedScrollView;
import com.lanlaza.app.assetlibrary.view.PagerTabContent;
import com.lanlaza.app.assetlibrary.view.RecommendAssetSet;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

/**
 * Also serves as a pager tab whose title is the recommend string, with no drawable and a text-only
 * icon state.
 */
public class RecommendAssetListFragment extends BaseAssetFragment implements PagerTabContent {
    private static final String TAG = "RecommendAssetList";

    private CoordinatorLayout mLayoutContainer;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mLoadingView;
    /**
     * The four rows are assigned only in setData, after a successful load, and stay null until
     * then; that is why the pause, update and download handlers check each one before use.
     */
    private RecommendAssetSet mRecommendThemeSet;
    private RecommendAssetSet mFeaturedThemeSet;
    private RecommendAssetSet mFeaturedAudioSet;
    private RecommendAssetSet mFeaturedTextEffectSet;
    /**
     * Visible after a successful load and hidden after a failed one, trading places with
     * mNetworkErrorLayout.
     */
    FlingableNestedScrollView mScrollView;
    View mNetworkErrorLayout;
    TextView mNetworkErrorMessage;

    public RecommendAssetListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAssetManageServiceConnected(IAssetManageService service) {
        super.onAssetManageServiceConnected(service);

        // Loading waits for the service because setData builds every adapter from
        // getAssetManageService(). This first load passes true for shouldCache.
        loadData(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses whatever the activity's audio player is playing once this page leaves the
        // foreground.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).getAudioPlayerWrapper().pause();
        }

        // Rebinds every audio row so its items are redrawn after the player has been paused.
        if (mFeaturedAudioSet!=null && mFeaturedAudioSet.getAdapter()!=null) {
            mFeaturedAudioSet.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutContainer = (CoordinatorLayout) view.findViewById(R.id.layout_fragment_recommend);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_recommend);
        mScrollView = (FlingableNestedScrollView) view.findViewById(R.id.sv_fragment_recommend);
        mNetworkErrorLayout = view.findViewById(R.id.layout_fragment_network_error);
        mNetworkErrorMessage = (TextView) view.findViewById(R.id.tv_network_error_message);

        mLoadingView = (ProgressBar) view.findViewById(R.id.loading_fragment_category);

        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads with shouldCache false, unlike the load started on
                // service connect.
                loadData(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final void loadData(boolean shouldCache) {
        // During a pull-to-refresh the layout is already refreshing, so showLoading leaves the
        // progress bar hidden and only the swipe indicator shows.
        showLoading();

        // Exactly one of the two listeners below handles the outcome, and both call hideLoading so
        // neither indicator is left spinning.
        AssetStoreSession
                .getInstance(getActivity())
                .getStoreRecommendList(null, shouldCache)
                .onResultAvailable(new ResultTask.OnResultAvailableListener<StoreRecommendListEntry>() {
                    @Override
                    public void onResultAvailable(ResultTask resultTask, Task.Event event, StoreRecommendListEntry result) {
                        // Swapping the error layout back out lets a refresh after a failed load
                        // bring the content back.
                        mScrollView.setVisibility(View.VISIBLE);
                        mNetworkErrorLayout.setVisibility(View.GONE);

                        hideLoading();
                        setData(result);
                    }
                }).onFailure(new Task.OnFailListener() {
                    @Override
                    public void onFail(Task task, Task.Event event, Task.TaskError failError) {
                        hideLoading();

                        // On failure the rows keep whatever they last showed, but the scroll view
                        // is hidden behind the error layout with the no_available message.
                        Log.e(TAG, "data loading failed: ", failError.getException());
                        mScrollView.setVisibility(View.GONE);
                        mNetworkErrorLayout.setVisibility(View.VISIBLE);
                        mNetworkErrorMessage.setText(R.string.no_available);
                    }
                });
    }

    final void setData(final StoreRecommendListEntry entry) {
        // The page may have been left while the list was loading.
        if (getView() == null) {
            return;
        }
        // This language is passed to every CategoryAssetItem built below.
        String language = CommonUtils.getLanguage(getActivity());
        // The recommend row passes Normal as both types; showSet checks for a Normal first type to
        // send its "more" action to goRecommendDetail.
        mRecommendThemeSet = showSet(R.id.set_recommend_theme, new RecommendThemeAssetListAdapter(getFragmentManager(), getAssetManageService()),
                makeRecommendThemeObservable(entry, language), CategoryAssetItem.Type.Normal, CategoryAssetItem.Type.Normal);
        mFeaturedThemeSet = showSet(R.id.set_featured_theme, new FeaturedThemeAssetListAdapter(getFragmentManager(), getAssetManageService()),
                makeFeaturedObservable(entry, language, UISet.Template), CategoryAssetItem.Type.New, CategoryAssetItem.Type.Hot);
        // The audio adapter is the only one that receives an audio player wrapper.
        mFeaturedAudioSet = showSet(R.id.set_featured_audio, new FeaturedAudioAssetListAdapter(getBaseActivity().getAudioPlayerWrapper(),
                getFragmentManager(), getAssetManageService()), makeFeaturedObservable(entry, language, UISet.Audio), CategoryAssetItem.Type.New, CategoryAssetItem.Type.Hot);
        mFeaturedTextEffectSet = showSet(R.id.set_featured_text_effect, new FeaturedTextEffectAssetListAdapter(getFragmentManager(), getAssetManageService()),
                makeFeaturedObservable(entry, language, UISet.TextEffect), CategoryAssetItem.Type.New, CategoryAssetItem.Type.Hot);
    }

    /**
     * Fills one set as a horizontal row. The tabbed (New/Hot) sets open the chosen featured list on
     * "more"; the recommend list has no featured index of its own, so its "more" opens the Hot list.
     */
    private RecommendAssetSet showSet(int id, BaseAssetListAdapter adapter, Observable<CategoryAssetItem> items,
                                      CategoryAssetItem.Type first, CategoryAssetItem.Type second) {
        // getView() is non-null here because setData returns early without a view. The id must
        // name a RecommendAssetSet in fragment_recommend.
        RecommendAssetSet set = (RecommendAssetSet) getView().findViewById(id);
        set.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        set.setAdapter(adapter);
        // The client gives the row its stream and its two tab types. onFilter accepts every item,
        // so the stream alone decides what is shown.
        set.setRecommendAssetClient(new RecommendAssetSet.RecommendAssetClient() {
            @Override
            public void onMoveToMore(RecommendAssetSet view) {
                if (first == CategoryAssetItem.Type.Normal) {
                    goRecommendDetail(view, 1);
                } else {
                    goFeaturedDetail(view);
                }
            }

            @Override
            public boolean onFilter(CategoryAssetItem item) {
                return true;
            }

            @Override
            public Observable<CategoryAssetItem> getObservable() {
                return items;
            }

            @Override
            public CategoryAssetItem.Type getFirstType() {
                return first;
            }

            @Override
            public CategoryAssetItem.Type getSecondType() {
                return second;
            }
        });
        // Runs after the adapter and client are attached, since those supply the row's adapter and
        // its stream.
        set.updateData();
        return set;
    }

    /**
     * Keeps only items flagged as recommended and tags each one as Type.Normal, titled in language. An
     * empty featured list gives an empty stream.
     */
    private Observable<CategoryAssetItem> makeRecommendThemeObservable(StoreFeaturedAssetInfo entry, final String language) {
        Observable<StoreAssetInfo> storeAssetInfoObservable = Observable.fromIterable(entry.getFeaturedAssetList())
                .filter(new Predicate<StoreAssetInfo>() {
                    @Override
                    public boolean test(StoreAssetInfo item) throws Exception {
                        return item.isRecommend();
                    }
                });

        // Example: from featured list [A recommended, B not], this emits only A, tagged Normal.
        return storeAssetInfoObservable.map(new Function<StoreAssetInfo, CategoryAssetItem>() {
            @Override
            public CategoryAssetItem apply(StoreAssetInfo item) throws Exception {
                return new CategoryAssetItem(item, language, CategoryAssetItem.Type.Normal);
            }
        });
    }

    /**
     * Builds a stream for one UISet by walking the featured list twice, once for hot items and
     * once for new items. An item that is both hot and new is emitted twice, first tagged Hot and
     * then tagged New.
     */
    private Observable<CategoryAssetItem> makeFeaturedObservable(StoreFeaturedAssetInfo entry, final String language, final UISet uiSet) {
        Observable<StoreAssetInfo> storeAssetInfoObservable = Observable.fromIterable(entry.getFeaturedAssetList())
                .filter(new Predicate<StoreAssetInfo>() {
                    @Override
                    public boolean test(StoreAssetInfo item) throws Exception {
                        // The item's category alias is mapped through UISet, and any item that
                        // maps to a different set is dropped.
                        return item.isHot() && (UISet.getUiSet(item.getCategoryAliasName()) == uiSet);
                    }
                });
        Observable<CategoryAssetItem> hotObservable = storeAssetInfoObservable.map(new Function<StoreAssetInfo, CategoryAssetItem>() {
            @Override
            public CategoryAssetItem apply(StoreAssetInfo item) throws Exception {
                return new CategoryAssetItem(item, language, CategoryAssetItem.Type.Hot);
            }
        });

        // A fresh stream over the same list is used, because storeAssetInfoObservable has already
        // been consumed into hotObservable.
        storeAssetInfoObservable = Observable.fromIterable(entry.getFeaturedAssetList())
                .filter(new Predicate<StoreAssetInfo>() {
                    @Override
                    public boolean test(StoreAssetInfo item) throws Exception {
                        return item.isNew() && (UISet.getUiSet(item.getCategoryAliasName()) == uiSet);
                    }
                });
        Observable<CategoryAssetItem> newObservable = storeAssetInfoObservable.map(new Function<StoreAssetInfo, CategoryAssetItem>() {
            @Override
            public CategoryAssetItem apply(StoreAssetInfo item) throws Exception {
                return new CategoryAssetItem(item, language, CategoryAssetItem.Type.New);
            }
        });

        // Both sources emit synchronously, so the merge gives all hot items before all new ones.
        // Example: [A hot template, B new template, C hot+new audio] with uiSet Audio yields C as
        // Hot, then C as New.
        return hotObservable.mergeWith(newObservable);
    }

    /**
     * categoryIndex is the featured type sent to the detail screen; the only caller passes 1, the
     * same type goFeaturedDetail uses for Hot.
     */
    private void goRecommendDetail(RecommendAssetSet sender, int categoryIndex) {
        String title = sender.getTitle();
        // The category index in the intent comes from the first item in the row's adapter.
        CategoryItem categoryAssetItem = sender.getAdapter().getItem(0);
        startActivity(FeaturedDetailActivity.makeIntent(getActivity(), sender.getTitle(),
                categoryIndex, categoryAssetItem.getCategoryIndex()));

        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // Tracking receives the row title as its label and null for the category name.
            baseActivity.getTrackingEvent().sendClickFeaturedMore(categoryIndex, title, null);
        }
    }

    private void goFeaturedDetail(RecommendAssetSet sender) {
        String label;
        int type;
        // Tab 0 maps to New with type 2, and any other tab maps to Hot with type 1.
        if (sender.getSelectedIndex() == 0) {
            label = getString(R.string.New);
            type = 2;
        } else {
            label = getString(R.string.Hot);
            type = 1;
        }

        CategoryItem categoryAssetItem = sender.getAdapter().getItem(0);
        String categoryName = categoryAssetItem.getCategoryName();
        // Example: a row titled "Audio" with tab 0 opens a screen titled "Audio New" using type 2.
        startActivity(FeaturedDetailActivity.makeIntent(getActivity(), sender.getTitle() + " " + label,
                type, categoryAssetItem.getCategoryIndex()));

        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // Unlike goRecommendDetail, this sends the tab label and the first item's category
            // name.
            baseActivity.getTrackingEvent().sendClickFeaturedMore(type, label, categoryName);
        }
    }

    public void showLoading() {
        // Both views are null before onViewCreated, and the check on isRefreshing keeps two
        // spinners from showing at once.
        if (mLoadingView != null && mRefreshLayout != null && !mRefreshLayout.isRefreshing())
            mLoadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);

        // Clears the pull-to-refresh indicator too, so a single call ends either kind of loading.
        if (mRefreshLayout != null)
            mRefreshLayout.setRefreshing(false);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.recommend);
    }

    @Override
    public int getImageResource() {
        return R.mipmap.ic_launcher;
    }

    public static Bundle makeArguments(Context context, List<StoreCategoryInfo> categoryInfoList) {
        Bundle args = new Bundle();
        return args;
    }

    @Override
    public String getTabTitle(Context context) {
        return getTitle(context);
    }

    @Override
    public Drawable getTabDrawable(Context context) {
        return null;
    }

    @Override
    public PagerTabContent.TabIcon getIconState() {
        return TabIcon.Text;
    }

    /**
     * Passes one asset index to each row that has been built, so only that asset's entry is
     * refreshed; rows still null before the first load are skipped.
     */
    private void updateAdapters(final int assetIndex) {
        if (mRecommendThemeSet != null) {
            mRecommendThemeSet.updateAdapterByAssetIndex(assetIndex);
        }

        if (mFeaturedThemeSet != null) {
            mFeaturedThemeSet.updateAdapterByAssetIndex(assetIndex);
        }

        if (mFeaturedAudioSet != null) {
            mFeaturedAudioSet.updateAdapterByAssetIndex(assetIndex);
        }

        if (mFeaturedTextEffectSet != null) {
            mFeaturedTextEffectSet.updateAdapterByAssetIndex(assetIndex);
        }
    }

    @Override
    public void updateAssets() {
        // Rebinds every built row in full, as opposed to the per-asset refresh done by
        // updateAdapters.
        super.updateAssets();

        if (mRecommendThemeSet != null) {
            mRecommendThemeSet.notifyDataSetChanged();
        }

        if (mFeaturedThemeSet != null) {
            mFeaturedThemeSet.notifyDataSetChanged();
        }

        if (mFeaturedAudioSet != null) {
            mFeaturedAudioSet.notifyDataSetChanged();
        }

        if (mFeaturedTextEffectSet != null) {
            mFeaturedTextEffectSet.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDownloadAssetStarted(int assetIndex) {
        super.onDownloadAssetStarted(assetIndex);
        updateAdapters(assetIndex);
    }

    @Override
    protected void onDownloadAssetProgress(int assetIndex, int progress, int totalSize) {
        super.onDownloadAssetProgress(assetIndex, progress, totalSize);
        // Runs for every progress report, so each report refreshes the asset's entry in all four
        // rows.
        updateAdapters(assetIndex);
    }

    @Override
    protected void onDownloadAssetCompleted(int assetIndex) {
        super.onDownloadAssetCompleted(assetIndex);
    }

    @Override
    protected void onDownloadAssetCanceled(int assetIndex) {
        super.onDownloadAssetCanceled(assetIndex);

        updateAdapters(assetIndex);
    }

    @Override
    protected void onDownloadAssetFailed(int assetIndex, DownloadError downloadError) {
        super.onDownloadAssetFailed(assetIndex, downloadError);

        // The rows are refreshed before the early return, so the failed entry is redrawn even when
        // there is no error detail or no activity.
        updateAdapters(assetIndex);

        if (downloadError == null || getActivity() == null) {
            return;
        }

        // Code 32 shows the fail_enospc message; codes 33, 34, 36 and 64 share the
        // connection-error message; any other code shows no Snackbar.
        switch (downloadError.errorCode) {
            case 32:
                // The Snackbar is anchored to the activity_main view in the host activity, not to
                // this fragment's layout.
                Snackbar.make(getActivity().findViewById(R.id.activity_main),
                        R.string.fail_enospc,
                        Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(android.R.color.white)).show();
                break;
            case 33:
            case 34:
            case 36:
            case 64:
                Snackbar.make(getActivity().findViewById(R.id.activity_main),
                        R.string.download_failed_connection_error,
                        Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(android.R.color.white)).show();
                break;
        }
    }

    @Override
    protected void onInstallAssetFinished(int assetIndex) {
        super.onInstallAssetFinished(assetIndex);
        updateAdapters(assetIndex);
    }

    @Override
    protected void onInstallAssetFailed(int assetIndex, Exception e) {
        super.onInstallAssetFailed(assetIndex, e);

        // The message is shown only while this page is resumed, so getActivity() is attached when
        // the Snackbar is built.
        if (isResumed()) {
            Snackbar.make(getActivity().findViewById(R.id.activity_main), R.string.asset_install_failed,
                    Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(android.R.color.white)).show();
        }
    }

    /**
     * Refreshes a single asset's position in one adapter, and does nothing if either argument is
     * null.
     */
    private void unlockAdapterItem(BaseAssetListAdapter adapter, Asset storeAssetInfo) {
        if (null == adapter || null == storeAssetInfo) {
            return;
        }

        // Stops unless the adapter actually holds an item for this asset index, so an adapter for
        // another row is left untouched.
        if (null == adapter.getCategoryAssetItemByAssetId(storeAssetInfo.getAssetIndex())) {
            return;
        }
        Log.i(TAG, "try to download asset after finish reward ad");

        adapter.updatePositionByAssetIndex(storeAssetInfo.getAssetIndex());
    }
}
