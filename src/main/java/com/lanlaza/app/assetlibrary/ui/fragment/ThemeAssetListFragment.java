/*
 * Shows the assets of one store category, optionally narrowed to a subcategory, as a paged grid
 * loaded from AssetStoreSession. loadAssetListData fetches the first page, and setAssetList turns
 * each StoreAssetInfo into a CategoryAssetItem and hands the rows to the base list. onLoadMore
 * fetches later pages, using the update time of the last shown item as the cursor (mCurrentTime)
 * and mPageCount as the page size. The mTryLoadExtra flag lets only one extra-page request run at
 * a time. On a state save, the cursor, the flags and the shown assets go into the bundle; initData
 * puts them back, and the next loadAssetListData shows them without a network call.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreSubcategoryInfo;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.ThemeAssetListAdapter;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.assetlibrary.view.PagerTabContent;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as a pager tab, taking its text title from the subcategory it was given.
 */
public class ThemeAssetListFragment extends BaseAssetListFragment implements PagerTabContent {

    private static final String TAG = "ThemeAssetListFragment";

    /**
     * The first two keys belong to the arguments bundle built by makeArguments; the rest are used
     * only for saved instance state.
     */
    private static final String KEY_CATEGORY_OBJECT = "category_object";
    private static final String KEY_SUB_CATEGORY_OBJECT = "subcategory_object";
    private static final String KEY_CURRENT_TIME = "current_time";
    private static final String KEY_TRY_LOAD_EXTRA = "try_load_extra";
    private static final String KEY_TOTAL_ASSET_COUNT = "total_asset_count";
    private static final String KEY_ASSET_LIST = "asset_list";

    private StoreCategoryInfo mCategoryInfo;
    private StoreSubcategoryInfo mSubcategoryInfo;
    /**
     * Paging cursor sent with every request: 0 for the first page and after a refresh, otherwise
     * the update time of the last loaded asset.
     */
    private long mCurrentTime = 0L;
    private int mPageCount = 20;

    /**
     * Taken from the first-page result and carried across state saves.
     */
    int mTotalAssetCount;
    /**
     * True when another page may be requested. onLoadMore clears it when it starts and sets it
     * again on failure, on an empty list, or when the page has items. After an empty page it stays
     * false, so scrolling stops asking for more.
     */
    boolean mTryLoadExtra = false;


    /**
     * Assets restored from saved state. The next loadAssetListData shows them once and then sets
     * this back to null.
     */
    private List<StoreAssetInfo> mTempList;
    /**
     * Passed to load-more requests; a refresh turns it off so later pages skip the cache.
     */
    private boolean mUseCache = true;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills mCategoryInfo, which both requests dereference, so it has to be set before any
        // load runs.
        initData(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Span counts apply only to a grid manager.
        if (getLayoutManager() instanceof GridLayoutManager) {
            Configuration configuration = getResources().getConfiguration();
            int gridCount = 2;
            // Landscape gets 3 columns, anything else 2, matching the count set when the manager
            // is created.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridCount = 3;
            }
            ((GridLayoutManager) getLayoutManager()).setSpanCount(gridCount);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scalar fields are saved even when the list is empty; initData then treats a missing
        // list as a reason to reset them.
        outState.putLong(KEY_CURRENT_TIME, mCurrentTime);
        outState.putBoolean(KEY_TRY_LOAD_EXTRA, mTryLoadExtra);
        outState.putInt(KEY_TOTAL_ASSET_COUNT, mTotalAssetCount);
        if (getAdapter() == null || getAdapter().getData().isEmpty()) {
            return;
        }
        // Casts every adapter item to CategoryAssetItem, so any other CategoryItem subtype in the
        // data would throw ClassCastException here.
        ArrayList<StoreAssetInfo> assetList = new ArrayList<>(Observable
                .fromIterable(getAdapter().getData())
                .map(item -> ((CategoryAssetItem) item).getAssetInfo())
                .toList()
                .blockingGet());
        outState.putParcelableArrayList(KEY_ASSET_LIST, assetList);
    }

    @Override
    public void onRefresh() {
        // Starting the cursor again at 0 makes the next request return the first page.
        mCurrentTime = 0L;
        mUseCache = false;
        super.onRefresh();
    }

    @Override
    public void loadAssetListData(boolean useCache) {
        // Restored path: the saved assets are shown without a request, and clearing mTempList
        // sends later calls to the network.
        if (mTempList != null) {
            Log.e(TAG, "loadAssetListData: ");
            setAssetList(mTempList);
            showContentOrError();
            mTempList = null;
        } else {
            showLoading();
            if (getActivity() != null) {
                // A null subcategory index asks for the whole category.
                AssetStoreSession.getInstance(getActivity()).getAssetsInCategory(
                        mCurrentTime, mPageCount, null, useCache, mCategoryInfo.getCategoryIdx(), mSubcategoryInfo != null ? mSubcategoryInfo.getSubcategoryIdx() : null)
                        .onResultAvailable((task, event, storeAssetListEntry) -> {
                            hideLoading();
                            // The total count is kept only for saving.
                            mTotalAssetCount = storeAssetListEntry.getTotalCount();
                            setAssetList(storeAssetListEntry.getAssetList());
                            showContentOrError();
                        })
                        .onFailure((task, event, error) -> {
                            hideLoading();
                            showContentOrError();
                        });
            }
        }
    }


    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        if (getActivity() == null || !mTryLoadExtra) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        getAdapter().setShowFooterProgress(true);
        mTryLoadExtra = false;
        //get asset updateTime
        int lastAssetIndex = getAdapter().getData().size() - 1;
        if (getAdapter().getData().size() > lastAssetIndex && lastAssetIndex >= 0) {
            CategoryItem lastAsset = getAdapter().getData().get(lastAssetIndex);
            if (lastAsset == null) {
            } else {
                CategoryAssetItem lastItem = (CategoryAssetItem) lastAsset;
                // Example: if the last item has update time 1700, the next request passes 1700 as
                // its cursor and receives the page that follows.
                mCurrentTime = lastItem.getAssetInfo().getUpdateTime();
                AssetStoreSession.getInstance(getActivity())
                        .getAssetsInCategory(mCurrentTime, mPageCount, null, mUseCache, mCategoryInfo.getCategoryIdx(), mSubcategoryInfo != null ? mSubcategoryInfo.getSubcategoryIdx() : null)
                        .onResultAvailable((task, event, result) -> {
                            //remove footer loading tag
                            getAdapter().setShowFooterProgress(false);
                            // An empty or missing page leaves mTryLoadExtra false, so no further
                            // pages are requested.
                            if (result == null || result.getAssetList() == null || result.getAssetList().size() <= 0) {
                                //如果返回的数据为空，则不能再添加更多
                                if (getActivity() == null) {
                                    return;
                                }
                            } else {
                                //add more media content
                                if (getActivity() != null) {
                                    String language = CommonUtils.getLanguage(getActivity());
                                    // New items get the current language, are appended to the
                                    // adapter's data list, and the whole list is redrawn.
                                    Observable.fromIterable(result.getAssetList())
                                            .map(item -> new CategoryAssetItem(item, language, CategoryAssetItem.Type.Normal))
                                            .map(item -> (CategoryItem) item)
                                            .toList().subscribe(items -> {
                                        getAdapter().getData().addAll(items);
                                        getAdapter().notifyDataSetChanged();
                                    });
                                }

                                // Paging is allowed again even if the activity is gone, because
                                // the page did have items.
                                mTryLoadExtra = true;
                            }
                        }).onFailure((task, event, error) -> {
                    //loading more failed, allow another try
                    mTryLoadExtra = true;
                    //remove footer loading tag
                    getAdapter().setShowFooterProgress(false);
                });
            }
        } else {
            //remove footer loading tag
            Log.i(TAG, "onScrollToPreLoading: list empty ");
            // With nothing to page from, the footer is hidden and paging stays enabled so a later
            // scroll can try again.
            getAdapter().setShowFooterProgress(false);
            mTryLoadExtra = true;
        }
    }


    @Override
    protected LinearLayoutManager createLayoutManager() {
        // Starts with the span count from the base class; onConfigurationChanged changes it when
        // the orientation changes.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), getSpanCount());
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // these view types take the whole row
                if (getAdapter().getItemViewType(position) == BaseAssetListAdapter.TYPE_BANNER ||
                        getAdapter().getItemViewType(position) == BaseAssetListAdapter.TYPE_HEADER ||
                        getAdapter().getItemViewType(position) == BaseAssetListAdapter.TYPE_FOOTER ||
                        getAdapter().getItemViewType(position) == BaseAssetListAdapter.TYPE_EXPRESS_AD) {
                    // Banners, headers, footers and ads fill the whole row, while asset cells take
                    // one span. In landscape, for example, a footer takes 3 spans and an asset
                    // takes 1.
                    return manager.getSpanCount();
                }
                return 1;
            }
        });
        return manager;
    }

    private void initData(Bundle savedInstanceState) {
        // Expects the arguments built by makeArguments; without arguments this throws a
        // NullPointerException.
        mCategoryInfo = getArguments().getParcelable(KEY_CATEGORY_OBJECT);
        mSubcategoryInfo = getArguments().getParcelable(KEY_SUB_CATEGORY_OBJECT);
        if (savedInstanceState != null) {
            Log.i(TAG, "initData: has savedInstance");
            mCurrentTime = savedInstanceState.getLong(KEY_CURRENT_TIME);
            mTryLoadExtra = savedInstanceState.getBoolean(KEY_TRY_LOAD_EXTRA);
            mTotalAssetCount = savedInstanceState.getInt(KEY_TOTAL_ASSET_COUNT);
            mTempList = savedInstanceState.getParcelableArrayList(KEY_ASSET_LIST);
            Log.i(TAG, "current time [" + mCurrentTime + "]");
            Log.i(TAG, "try load extra [" + mTryLoadExtra + "]");
            Log.i(TAG, "total count [" + mTotalAssetCount + "]");
            Log.i(TAG, "temp list [" + (mTempList != null ? mTempList.size() : null) + "]");
            // A missing or empty saved list puts all paging state back to its first-page defaults,
            // so the next load goes to the network.
            if (mTempList == null || mTempList.isEmpty()) {
                //something wrong, reset data
                Log.i(TAG, "saved data is null, try to reset data");
                mTempList = null;
                mCurrentTime = 0L;
                mTotalAssetCount = 0;
                mTryLoadExtra = false;
                mUseCache = true;
            }
        }
    }

    /**
     * Replaces the shown rows with the given assets and turns load-more back on. Nothing happens
     * if the fragment is detached.
     */
    final void setAssetList(List<StoreAssetInfo> assetList) {
        if (getActivity() == null) {
            return;
        }
        String language = CommonUtils.getLanguage(getActivity());
        // blockingGet returns at once because the source is an in-memory list.
        List<CategoryItem> list = Observable.fromIterable(assetList)
                .map(storeAssetInfo -> new CategoryAssetItem(storeAssetInfo, language, CategoryAssetItem.Type.Normal))
                .map(item -> (CategoryItem) item).toList().blockingGet();
        showCategories(list);
        mTryLoadExtra = true;

    }


    public static Bundle makeArguments(Context context, StoreCategoryInfo categoryInfo, StoreSubcategoryInfo subCategoryInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CATEGORY_OBJECT, categoryInfo);
        bundle.putParcelable(KEY_SUB_CATEGORY_OBJECT, subCategoryInfo);
        return bundle;
    }

    @Override
    public String getTabTitle(Context context) {
        return getTitle(context);
    }

    @Override
    public Drawable getTabDrawable(Context context) {
        return context.getResources().getDrawable(getImageResource());
    }

    @Override
    public TabIcon getIconState() {
        // The tab shows text only.
        return TabIcon.Text;
    }



    @Override
    protected BaseAssetListAdapter createAdapter(List<CategoryItem> data) {
        // Unlock clicks on any row go to the base unlockAsset.
        final ThemeAssetListAdapter adapter = new ThemeAssetListAdapter(getFragmentManager(), getAssetManageService(), data, ITrackingEvent.From.LIST);
        adapter.setOnClickUnlockListener((holder, item, position) -> {
            unlockAsset(holder, item);
        });
        return adapter;
    }

    @Override
    protected RecyclerView.ItemAnimator createItemAnimator() {

        return new BaseItemAnimator();
    }

    @Override
    public String getTitle(Context context) {
        String title = "";
        if (context != null) {
            // Reads the subcategory straight from the arguments, so the tab title does not depend
            // on initData having run.
            mSubcategoryInfo = getArguments().getParcelable(KEY_SUB_CATEGORY_OBJECT);
            // Without a subcategory the title is the platform "select all" string. With one, it
            // uses the subcategory name for the current language and falls back to the alias name
            // when that is empty.
            title = context.getString(android.R.string.selectAll);
            if (mSubcategoryInfo != null) {
                title = mSubcategoryInfo.getSubcategoryName().get(CommonUtils.getLanguage(context));
                if (TextUtils.isEmpty(title)) {
                    title = mSubcategoryInfo.getSubcategoryAliasName();
                }
            }
        }
        return title;
    }

    @Override
    public int getImageResource() {
        return 0;
    }

    @Override
    protected int getHorizontalPadding() {
        if (getActivity() != null) {
            // The dimension is read only while attached to an activity; otherwise the base padding
            // is used.
            return (int) getResources().getDimension(R.dimen.asset_list_horizontal_padding);
        }
        return super.getHorizontalPadding();
    }


    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a 10 dp gap under every item, converted to pixels by density; at density 3
                // that is 30 px.
                outRect.bottom = (int) (10 * getResources().getDisplayMetrics().density);
            }
        };
    }
}
