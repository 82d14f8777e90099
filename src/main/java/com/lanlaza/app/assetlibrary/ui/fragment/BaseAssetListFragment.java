/*
 * Base for fragments that show a category's assets in a RecyclerView with swipe-to-refresh, a
 * centre loading spinner and an empty-or-error panel. Subclasses supply the layout manager, item
 * animator, adapter and the data load. The first load uses the cache and runs once the asset
 * service connects while no adapter exists; a refresh reloads without the cache. Loaded lists go
 * through showCategories, which sorts them, builds the adapter once and afterwards only swaps its
 * data. Download and install callbacks are forwarded to the adapter by asset index, and some
 * failures also post a message on the host activity.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.model.CategoryAdItem;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseAssetListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

public abstract class BaseAssetListFragment extends BaseAssetFragment {
    RecyclerView mRecyclerView;

    private static final String TAG = "BaseAssetListFragment";
    private static final String KEY_CATEGORY_OBJECT = "category_object";
    private static final String KEY_SUB_CATEGORY_OBJECT = "subcategory_object";

    /**
     * Number of items from the end of the list at which scrolling asks for more. With 20 items and
     * the value 5, a last visible position of 16 or more calls onLoadMore.
     */
    protected static int loadMoreThreshold = 5;
    private View mNetworkErrorLayout;
    private TextView mNetworkErrorMessage;
    private ProgressBar mLoadingView;

    private CoordinatorLayout mLayoutContainer;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLayoutManager;

    private BaseAssetListAdapter mAdapter;

    /**
     * Holds the host activity when it implements the interface. It is set in onAttach and cleared
     * in onDetach, so refresh() does nothing while the fragment is detached or when the host does
     * not implement the interface.
     */
    private OnRefreshActionListener mOnRefreshActionListener;

    public interface OnRefreshActionListener{
        public void doRefresh();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(getActivity() != null){
            if(getActivity() instanceof OnRefreshActionListener){
                mOnRefreshActionListener = (OnRefreshActionListener) getActivity();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnRefreshActionListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    protected void onAssetManageServiceConnected(IAssetManageService assetService) {
        super.onAssetManageServiceConnected(assetService);
        // Loads only when no adapter exists yet. A later service reconnect does not reload a list
        // that is already shown. The first load passes useCache = true.
        if (getAdapter() == null) {
            loadAssetListData(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every lookup below relies on ids in the fragment_category layout that onCreateView
        // inflates. The error and loading views found here are used later by showContentOrError
        // and the loading methods.
        mLayoutContainer = (CoordinatorLayout) view.findViewById(R.id.layout_fragment_category);
        mRefreshLayout= (SwipeRefreshLayout)view.findViewById(R.id.refresh_fragment_category);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_fragment_category);
        mNetworkErrorLayout = view.findViewById(R.id.layout_fragment_network_error);
        mNetworkErrorMessage = (TextView) view.findViewById(R.id.tv_network_error_message);
        mLoadingView = (ProgressBar) view.findViewById(R.id.loading_fragment_category);

        // The layout manager is kept in a field because the scroll listener and getLayoutManager
        // read it. The decoration is optional and is null by default.
        mLayoutManager = createLayoutManager();
        RecyclerView.ItemDecoration decoration = createItemDecoration();
        if (decoration != null) {
            mRecyclerView.addItemDecoration(decoration);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(createItemAnimator());
        // Applies the subclass padding on the left and right only, with none at the top or bottom.
        mRecyclerView.setPadding(getHorizontalPadding(), 0, getHorizontalPadding(), 0);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running sum of vertical scroll deltas since the listener was added. It grows and
            // shrinks with direction, so scrolling down and back up by the same amount returns it
            // to 0.
            int scrolledDistance = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolledDistance += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked on each scroll state change rather than on each scrolled pixel. A single
                // drag near the end can pass through dragging, settling and idle, so onLoadMore
                // may be called once for each of those states.
                if (getAdapter() != null && mLayoutManager.findLastVisibleItemPosition() >
                        getAdapter().getItemCount() - loadMoreThreshold) {
                    onLoadMore();
                }
                // Checks whether the list was never scrolled and does not show its last item; nothing is done yet.
                if(scrolledDistance == 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(mAdapter != null && mLayoutManager != null){
                        if(mLayoutManager.findLastVisibleItemPosition() < mAdapter.getItemCount()-1){
                        }
                    }
                }
            }
        });

        mRefreshLayout.setColorSchemeResources(R.color.mainColor);
        mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.FF00FFE4);
        // A swipe hands the refresh to the host activity instead of reloading here; the reload
        // itself happens in onRefresh.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Returns no decoration by default. When a subclass returns one, it is added before the layout
     * manager is set.
     */
    protected RecyclerView.ItemDecoration createItemDecoration(){
        return null;
    }

    protected abstract LinearLayoutManager createLayoutManager();

    protected abstract RecyclerView.ItemAnimator createItemAnimator();

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    /**
     * Shows the centre spinner only for the first load. It stays hidden while the swipe indicator
     * is already spinning and once an adapter exists, so reloading a list that is already shown
     * keeps the content visible.
     */
    public void showLoading() {
        if(mLoadingView != null && mRefreshLayout != null){
            if(!mRefreshLayout.isRefreshing()){
                if(mAdapter == null){
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Clears both indicators, whichever one was used.
     */
    public void hideLoading() {
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        if(mRefreshLayout != null){
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Subclasses load their list here. useCache is true for the first load after the service
     * connects and false when the load comes from onRefresh.
     */
    public abstract void loadAssetListData(boolean useCache);

    @Override
    public void updateAssets() {
        super.updateAssets();
        // Redraws every row so that asset state changes show. Nothing happens before the first
        // list is shown.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract BaseAssetListAdapter createAdapter(List<CategoryItem> data);

    /**
     * Puts hot items first, then new items; all other pairs, and two of a kind, compare as 0. Every element is cast to
     * CategoryAssetItem, so the list must hold only that type when sorted.
     */
    protected Comparator<CategoryItem> categorySorter = new Comparator<CategoryItem>() {
        @Override
        public int compare(CategoryItem lhs, CategoryItem rhs) {
            // Example: [new A, plain B, hot C] sorts to [hot C, new A, plain B]. An item that is
            // both hot and new ranks as hot.
            int result = 0;
            if (((CategoryAssetItem) lhs).isHot()) {
                result = ((CategoryAssetItem) rhs).isHot() ? 0 : -1;
            } else if (((CategoryAssetItem) rhs).isHot()) {
                result = 1;
            } else if (((CategoryAssetItem) lhs).isNew()) {
                result = ((CategoryAssetItem) rhs).isNew() ? 0 : -1;
            } else if (((CategoryAssetItem) rhs).isNew()) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    };

    protected void showCategories(List<CategoryItem> data) {
        // A null list is ignored: there is no sort, no adapter change and no ad, and the previous
        // content stays.
        if (data != null) {
            // Collections.sort is stable, so items that compare as 0 keep the order in which they
            // were loaded.
            Collections.sort(data, categorySorter);
            if (mAdapter == null) {
                // The first list creates the adapter and wraps it so rows fade in over 500 ms.
                // mAdapter is set at once, so getAdapter() is non-null even before the posted
                // setAdapter runs on the view's queue.
                mAdapter = createAdapter(data);
                AlphaInAnimationAdapter adapter = new AlphaInAnimationAdapter(mAdapter);
                adapter.setDuration(500);
                mRecyclerView.post(new Runnable(){
                    @Override
                    public void run() {
                        mRecyclerView.setAdapter(adapter);
                    }
                });
            } else {
                // Later lists only replace the adapter's data; the wrapper and its attachment to
                // the view stay as they were.
                mAdapter.setData(data);
            }

            if (isAdEnabled() && mAdapter.getItemCount() > 0) {
                // Picks a random index from 0 to count - 1, seeded by the current time. With 10
                // items and nextInt() = -23: -23 % 10 = -3, and abs gives 3. The ad therefore
                // lands before some existing item and never after the last one.
                int position = Math.abs(new Random(System.currentTimeMillis()).nextInt() % mAdapter.getItemCount());
                // Inserted after sorting, into the list the adapter returns from getData, so the
                // ad keeps its random spot.
                mAdapter.getData().add(position, new CategoryAdItem(1, getString(R.string.admob_express_advanced_ad)));
            }
        }
    }

    protected BaseAssetListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Does not reload by itself; it asks the host through OnRefreshActionListener.
     */
    public void refresh(){
        if(mOnRefreshActionListener != null){
            mOnRefreshActionListener.doRefresh();
        }
    }

    /**
     * A refresh reloads with useCache = false, unlike the first load on service
     * connection.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        loadAssetListData(false);
    }

    /**
     * Shows the empty panel, with text from getEmptyMessageResId, when there is no adapter or its
     * data is empty; otherwise shows the list. An inserted ad item counts as data here.
     */
    protected void showContentOrError() {
        if (mAdapter == null || mAdapter.getData().isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mNetworkErrorLayout.setVisibility(View.VISIBLE);
            mNetworkErrorMessage.setText(getEmptyMessageResId());
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNetworkErrorLayout.setVisibility(View.GONE);
        }
    }

    protected int getEmptyMessageResId() {
        return R.string.no_available;
    }

    protected boolean isAdEnabled() {
        return false;
    }

    protected int getHorizontalPadding() {
        return 0;
    }

    protected void onLoadMore() {
    }

    /**
     * Column count for grid layouts: 3 in landscape and 2 in every other orientation, including an
     * undefined one.
     */
    protected int getSpanCount() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? 3 : 2;
    }

    @Override
    protected void onDownloadAssetStarted(int assetIndex) {
        // Each download and install callback first lets the base class act, then asks the adapter
        // to update the rows for that asset index. Before any list is shown, the callbacks do
        // nothing more.
        super.onDownloadAssetStarted(assetIndex);
        if (mAdapter != null) {
            mAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onDownloadAssetProgress(int assetIndex, int progress, int total) {
        super.onDownloadAssetProgress(assetIndex, progress, total);
        if (mAdapter != null) {
            mAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onDownloadAssetCanceled(int assetIndex) {
        super.onDownloadAssetCanceled(assetIndex);
        if (mAdapter != null) {
            mAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onDownloadAssetFailed(int assetIndex, DownloadError error) {
        super.onDownloadAssetFailed(assetIndex, error);
        if (mAdapter != null) {
            // A message appears only when the adapter returns true for this asset index and the
            // fragment is resumed with a host activity. The message is anchored to the activity's
            // view with id activity_main.
            if (mAdapter.updatePositionByAssetIndex(assetIndex)) {
                if (isResumed() && getBaseActivity() != null && error != null && getActivity() != null) {
                    // Code 32 gets the storage message, codes 33, 34, 36 and 64 get the connection
                    // message, and any other code shows nothing.
                    switch (error.errorCode) {
                        case 32:
                            // Storage is full
                            getBaseActivity().showInstanceMessage(getActivity().findViewById(R.id.activity_main), R.string.fail_enospc);
                            break;
                        case 33:
                        case 34:
                        case 36:
                        case 64:
                            getBaseActivity().showInstanceMessage(getActivity().findViewById(R.id.activity_main), R.string.download_failed_connection_error);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    protected void onInstallAssetStarted(int assetIndex) {
        super.onInstallAssetStarted(assetIndex);
        if (mAdapter != null) {
            mAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onInstallAssetFinished(int assetIndex) {
        super.onInstallAssetFinished(assetIndex);
        if (mAdapter != null) {
            mAdapter.updatePositionByAssetIndex(assetIndex);
        }
    }

    @Override
    protected void onInstallAssetFailed(int assetIndex, Exception e) {
        super.onInstallAssetFailed(assetIndex, e);
        if (mAdapter != null) {
            if (mAdapter.updatePositionByAssetIndex(assetIndex)) {
                // An install failure shows one fixed message, under the same adapter and resumed
                // checks as a download failure.
                if (isResumed()) {
                    if (getBaseActivity() != null)
                        getBaseActivity().showInstanceMessage(getActivity().findViewById(R.id.activity_main), R.string.asset_install_failed);
                }
            }
        }
    }


    /**
     * An animator whose additions last 500 ms and whose change animations take no time.
     */
    public static class BaseItemAnimator extends DefaultItemAnimator {
        @Override
        public long getAddDuration() {
            return 500;
        }

        @Override
        public long getChangeDuration() {
            return 0;
        }
    }
}
