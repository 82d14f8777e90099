/*
 * Shows a paged list of featured store assets for one featured slot and category, with a toolbar
 * title, pull-to-refresh and live download and install status. makeIntent packs the title and both
 * indices; onCreate reads them back, builds the views and calls onSessionReady, and the first
 * fetch starts only when the base class calls observeInstalledAssets. Each fetch goes through
 * AssetStoreSession into setData, which builds the audio or theme adapter and its layout manager
 * on the first non-empty result and only swaps items on later ones. Download and install callbacks
 * from the base class refresh the matching row and show a Snackbar for some failures.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.adapter.list.AssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.AudioAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.ThemeAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseAssetFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

import io.reactivex.Observable;

import java.util.List;

public class FeaturedDetailActivity extends BaseActivity {
    private static final String TAG = "FeaturedDetailActivity";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CATEGORY_INDEX = "category_index";
    private static final String KEY_FEATURED_INDEX = "featured_index";
    /**
     * Page size passed to getFeaturedAssets on every load.
     */
    private static final int LIST_PAGE_COUNT = 20;
    private String mTitle;
    private int mCategoryIndex;
    /**
     * Starts at 1, and nothing here changes it, so every load, including pull-to-refresh, asks for
     * the same page.
     */
    private int mPageId = 1;
    private int mFeaturedIndex;
    /**
     * Stays null until the first non-empty result reaches setData, which is why every download and
     * install callback below checks it first.
     */
    AssetListAdapter mAssetListAdapter;
    RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mLoadingView;
    private View mNetworkErrorLayout;
    private TextView mNetworkErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_detail);
        initData();
        initView();
        // Paired with onSessionLost in onDestroy.
        onSessionReady();
    }

    @Override
    protected void observeInstalledAssets(IAssetManageService service) {
        super.observeInstalledAssets(service);
        // The first fetch runs here rather than in onCreate, with isFirst true, so the list is
        // requested only once the asset service is being observed.
        loadData(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onSessionLost();
    }

    private void initData() {
        mTitle = getIntent().getStringExtra(KEY_TITLE);
        mCategoryIndex = getIntent().getIntExtra(KEY_CATEGORY_INDEX, 0);
        mFeaturedIndex = getIntent().getIntExtra(KEY_FEATURED_INDEX, 0);
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        TextView title = (TextView) findViewById(R.id.tv_featured_detail_title);
        title.setText(mTitle);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_featured);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_featured_list);
        mLoadingView = (ProgressBar) findViewById(R.id.pb_featured);

        // A zero change duration makes the repeated item-changed updates from download progress
        // redraw rows in place instead of cross-fading on every tick.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public long getChangeDuration() {
                return 0;
            }
        });

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Converts 10 dp to pixels for the gap under each row, for example 20 px at
                // density 2.0.
                outRect.bottom = (int) (10 * getResources().getDisplayMetrics().density);
            }
        });

        mNetworkErrorLayout = findViewById(R.id.layout_main_network_error);
        mNetworkErrorMessage = (TextView) findViewById(R.id.tv_network_error_message);

        // A swipe reload passes isFirst false, and because the layout is already refreshing,
        // showLoading keeps the centre progress bar hidden.
        mRefreshLayout.setOnRefreshListener(() -> loadData(false));
    }

    final void loadData(boolean isFirst) {
        showLoading();
        AssetStoreSession assetStoreSession = AssetStoreSession.getInstance(this);
        // On success the result goes to setData and both indicators are cleared. On failure only
        // the indicators are cleared, so whatever list is already shown stays as it was.
        assetStoreSession.getFeaturedAssets(mPageId, LIST_PAGE_COUNT, mFeaturedIndex, mCategoryIndex, null, isFirst)
                .onResultAvailable((task, event, result) -> {
                    setData(result);
                    hideLoading();
                })
                .onFailure((task, event, error) -> {
                    hideLoading();
                });
    }

    final void setData(StoreFeaturedAssetInfo info) {
        // A null or empty result returns before any adapter work, so the first load leaves the
        // screen blank and later loads keep the previous items.
        if (info == null) return;
        if (info.getFeaturedAssetList() == null || info.getFeaturedAssetList().size() <= 0) return;

        // Wraps each featured asset as a CategoryAssetItem in the current language. With no
        // scheduler given, toList emits one list synchronously, so the subscriber runs on the
        // calling thread before setData returns.
        Observable.fromIterable(info.getFeaturedAssetList())
                .map(item -> (CategoryItem) new CategoryAssetItem(item, CommonUtils.getLanguage(this), CategoryAssetItem.Type.Normal))
                .toList()
                .subscribe(itemList -> {
                    // The whole list takes its UI set from the first item's category alias, which
                    // decides the adapter, the padding and the layout manager.
                    UISet set = UISet.getUiSet(info.getFeaturedAssetList().get(0).getCategoryAliasName());
                    // Horizontal padding is applied for every result, and the audio branch below
                    // resets it to zero when it builds its adapter.
                    int paddingLeftRight = (int) getResources().getDimension(R.dimen.asset_list_horizontal_padding);
                    mRecyclerView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
                    // The adapter, its total count and the layout manager are set only once. Later
                    // results only replace the items through setData.
                    if (mAssetListAdapter == null) {
                        switch (set) {
                            case Audio:
                                mAssetListAdapter = new AudioAssetListAdapter(getAudioPlayerWrapper(),
                                        getSupportFragmentManager(), getAssetService(), itemList, ITrackingEvent.From.MORE);
                                mRecyclerView.setPadding(0, 0, 0, 0);
                                break;
                            default:
                                mAssetListAdapter = new ThemeAssetListAdapter(getSupportFragmentManager(),
                                        getAssetService(), itemList, ITrackingEvent.From.MORE);
                                break;
                        }
                        // Unlock taps on any row are passed to doUnlock with that row's asset
                        // info.
                        mAssetListAdapter.setOnClickUnlockListener((holder, item, position) -> doUnlock(item.getAssetInfo()));
                        mAssetListAdapter.setTotalCount(info.getTotalCount());
                        mRecyclerView.setAdapter(mAssetListAdapter);
                        // Installed after the adapter because the grid's span lookup reads
                        // mAssetListAdapter.
                        mRecyclerView.setLayoutManager(makeLayoutManager(set));
                    } else {
                        mAssetListAdapter.setData(itemList);
                    }
                });
    }

    public void showLoading() {
        // The centre progress bar is shown only when the swipe spinner is not already running, so
        // the two indicators never appear together.
        if (mLoadingView != null && mRefreshLayout != null) {
            if (!mRefreshLayout.isRefreshing()) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears both indicators whichever one was showing, and is null-safe in case it runs before
     * the views are bound.
     */
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    final LinearLayoutManager makeLayoutManager(UISet uiSet) {
        LinearLayoutManager lm;

        switch (uiSet) {
            case Audio:
                // Audio assets use a single vertical column.
                lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                break;
            default:
                // Every other UI set uses a two-column grid.
                GridLayoutManager gm = new GridLayoutManager(this, 2);
                gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int spanSize;
                        // Banner, header, footer and express ad rows span both grid columns;
                        // every other type takes one of the two. This reads mAssetListAdapter,
                        // which setData assigns before it installs this layout manager.
                        if (mAssetListAdapter.getItemViewType(position) != AssetListAdapter.TYPE_BANNER
                                && mAssetListAdapter.getItemViewType(position) != AssetListAdapter.TYPE_HEADER
                                && mAssetListAdapter.getItemViewType(position) != AssetListAdapter.TYPE_FOOTER
                                && mAssetListAdapter.getItemViewType(position) != AssetListAdapter.TYPE_EXPRESS_AD) {
                            spanSize = 1;
                        } else {
                            spanSize = 2;
                        }
                        return spanSize;
                    }
                });
                lm = gm;
                break;
        }
        return lm;
    }

    @Override
    protected void onAssetListUpdated() {
        super.onAssetListUpdated();
        // When the base class reports an asset list change, each added BaseAssetFragment held by
        // the fragment manager is told to refresh its assets.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment f : fragmentList) {
                if (f.isAdded() && (f instanceof BaseAssetFragment) && f.isAdded())
                    ((BaseAssetFragment) f).updateAssets();
            }
        }
    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();
    }

    public static Intent makeIntent(Context context, String title, int featuredIndex, int categoryIndex) {
        Intent intent = new Intent(context, FeaturedDetailActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_CATEGORY_INDEX, categoryIndex);
        intent.putExtra(KEY_FEATURED_INDEX, featuredIndex);
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // closed instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onAssetDownloadStarted(DownloadInfo downloadInfo) {
        super.onAssetDownloadStarted(downloadInfo);
        if (mAssetListAdapter != null) {
            try {
                // The download id is parsed as the integer asset index. A non-numeric id or any
                // adapter exception is swallowed, and then no row is refreshed.
                mAssetListAdapter.updatePositionByAssetIndex(Integer.parseInt(downloadInfo.getId()));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onAssetDownloadProgress(DownloadInfo downloadInfo, int progress, int total) {
        super.onAssetDownloadProgress(downloadInfo, progress, total);
        if (mAssetListAdapter != null) {
            try {
                // Same refresh as a download start, run on every progress tick. The zero change
                // animation set in initView keeps these redraws from flickering.
                mAssetListAdapter.updatePositionByAssetIndex(Integer.parseInt(downloadInfo.getId()));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onAssetDownloadCanceled(DownloadInfo downloadInfo) {
        super.onAssetDownloadCanceled(downloadInfo);
        if (mAssetListAdapter != null) {
            try {
                // Refreshes the row so it no longer shows download progress after a cancel.
                mAssetListAdapter.updatePositionByAssetIndex(Integer.parseInt(downloadInfo.getId()));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onAssetDownloadFailed(DownloadInfo downloadInfo, DownloadError err) {
        super.onAssetDownloadFailed(downloadInfo, err);
        if (mAssetListAdapter != null) {
            try {
                // A Snackbar appears only when the adapter returns true for this asset index, so
                // failures for assets it does not report on show nothing.
                if (mAssetListAdapter.updatePositionByAssetIndex(Integer.parseInt(downloadInfo.getId()))) {
                    if (err != null) {
                        // Code 32 shows the fail_enospc message, codes 33, 34, 36 and 64 share the
                        // connection error message, and any other code shows nothing.
                        switch (err.errorCode) {
                            case 32:
                                Snackbar.make(findViewById(R.id.activity_main), R.string.fail_enospc, Snackbar.LENGTH_LONG)
                                        .setActionTextColor(getResources().getColor(android.R.color.white))
                                        .show();
                                break;
                            case 33:
                            case 34:
                            case 36:
                            case 64:
                                Snackbar.make(findViewById(R.id.activity_main), R.string.download_failed_connection_error, Snackbar.LENGTH_LONG)
                                        .setActionTextColor(getResources().getColor(android.R.color.white))
                                        .show();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onAssetInstallProgress(int assetIndex, int progress, int total) {
        super.onAssetInstallProgress(assetIndex, progress, total);
        if (mAssetListAdapter != null) {
            // Install callbacks already carry an int asset index, so unlike the download callbacks
            // no parsing or exception guard is needed.
            mAssetListAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onAssetInstallFinished(int assetIndex) {
        super.onAssetInstallFinished(assetIndex);
        if (mAssetListAdapter != null) {
            mAssetListAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onAssetInstallFailed(int assetIndex, String message) {
        super.onAssetInstallFailed(assetIndex, message);
        if (mAssetListAdapter != null) {
            // As with download failures, the message appears only when the adapter returns true
            // for the index.
            if (mAssetListAdapter.updatePositionByAssetIndex(assetIndex)) {
                Snackbar.make(findViewById(R.id.activity_main), R.string.asset_install_failed, Snackbar.LENGTH_LONG)
                        .setActionTextColor(getResources().getColor(android.R.color.white))
                        .show();
            }
        }
    }
}
