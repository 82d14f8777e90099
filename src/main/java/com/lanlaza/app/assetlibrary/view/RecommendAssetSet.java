/*
 * A custom LinearLayout that inflates a header (icon, title, two tabs, a "more" button and
 * dividers) above a RecyclerView of assets, configured from XML attributes. The caller sets a
 * layout manager, an adapter and a RecommendAssetClient before calling updateData, because
 * updateData uses the adapter without a null check. updateData pulls items from the client's
 * observable, filters them, groups them by type into mItemMap for the client's first and second
 * types, then shows tabs and fills the adapter. Tab clicks swap the adapter data from mItemMap and
 * send a tracking event, and the more button hands this view to the client.
 */
package com.lanlaza.app.assetlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseAssetListAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observables.GroupedObservable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

/**
 * 추천 에셋 영역
 */

public class RecommendAssetSet extends LinearLayout {

    private static final String TAG = RecommendAssetSet.class.getSimpleName();

    private RecyclerView mAssetList;

    private ImageView mIcon;
    private TextView mTitle;
    TextView mFirstTab;
    TextView mSecondTab;
    TextView mMore;

    private View mTab;
    private View mDivider;
    View mTabDivider;

    BaseAssetListAdapter mAdapter;

    /**
     * Filled by updateData only for the client's first and second types. It is never cleared, so a
     * type missing from a later update keeps its earlier list.
     */
    Map<CategoryAssetItem.Type, List<CategoryItem>> mItemMap = new HashMap<>();
    /**
     * Starts at 0 and changes only in selectedFirstTab and selectedSecondTab, so getSelectedIndex
     * reports 0 before any selection.
     */
    int mSelectedIndex; // first = 0, second = 1

    /**
     * Add-animation duration in milliseconds, returned by BaseItemAnimator.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * The more button shows when the adapter holds at least this many items: 4 items hide it, 5 or
     * more show it.
     */
    private static final int SHOW_MORE_BUTTON_COUNT = 5;

    private LinearLayoutManager mLayoutManager;

    RecommendAssetClient mAssetClient;

    public RecommendAssetSet(@NonNull Context context) {
        super(context);
        initView(context, null);
    }

    public RecommendAssetSet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RecommendAssetSet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Click listeners are attached only when attrs is non-null, so a view built with the
     * one-argument constructor has no tab or more click handling.
     */
    private void initView(@NonNull Context context, @Nullable AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root makes the layout's views children of this LinearLayout,
        // which the findViewById calls below rely on.
        inflater.inflate(R.layout.recommend_asset_set, this);

        mTab = findViewById(R.id.layout_recommend_set_tab);
        mTabDivider = findViewById(R.id.divider_recommend_set_tab);
        mAssetList = (RecyclerView) findViewById(R.id.rv_recommend_set_list);
        mIcon = (ImageView) findViewById(R.id.iv_recommend_set_icon);
        mTitle = (TextView) findViewById(R.id.tv_iv_recommend_set_title);
        mFirstTab = (TextView) findViewById(R.id.tv_recommend_set_first_tab);
        mSecondTab = (TextView) findViewById(R.id.tv_recommend_set_second_tab);
        mMore = (TextView) findViewById(R.id.tv_recommend_set_more);
        mDivider = findViewById(R.id.divider_recommend_set);

        mAssetList.setItemAnimator(new BaseItemAnimator());

        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecommendAssetSet);

            Drawable icon = a.getDrawable(R.styleable.RecommendAssetSet_icon);
            String title = a.getString(R.styleable.RecommendAssetSet_title);

            String firstTabName = a.getString(R.styleable.RecommendAssetSet_firstTabName);
            String secondTabName = a.getString(R.styleable.RecommendAssetSet_secondTabName);
            String moreName = a.getString(R.styleable.RecommendAssetSet_moreName);

            // Defaults: the tab row is hidden unless showTab is true, and the divider is shown
            // unless rectDivider is false.
            boolean showTab = a.getBoolean(R.styleable.RecommendAssetSet_showTab, false);
            boolean rectDivider = a.getBoolean(R.styleable.RecommendAssetSet_rectDivider, true);

            // Recycled only after every attribute has been read into locals, since a TypedArray
            // must not be read after recycle.
            a.recycle();

            if (null != icon) {
                mIcon.setImageDrawable(icon);
            }
            // Set even when the attribute is missing; a null title leaves the TextView empty.
            mTitle.setText(title);

            if (!TextUtils.isEmpty(firstTabName)) {
                mFirstTab.setText(firstTabName);
            }

            if (!TextUtils.isEmpty(secondTabName)) {
                mSecondTab.setText(secondTabName);
            }

            if (!TextUtils.isEmpty(moreName)) {
                mMore.setText(moreName);
            }

            mTab.setVisibility(showTab ? VISIBLE : GONE);
            mDivider.setVisibility(rectDivider ? VISIBLE : GONE);

            // The click does nothing unless a client is set and the first type has a non-empty
            // list, so the current selection and data stay as they are. The more-button rule is
            // applied twice with the same result.
            mFirstTab.setOnClickListener(v -> {

                if (null != mAssetClient && null != mItemMap.get(mAssetClient.getFirstType()) && mItemMap.get(mAssetClient.getFirstType()).size() > 0) {
                    selectedFirstTab();
                    mAdapter.setData(mItemMap.get(mAssetClient.getFirstType()));
                    mMore.setVisibility(mAdapter.getItemCount() >= SHOW_MORE_BUTTON_COUNT ? VISIBLE : GONE);

                    if (getContext() instanceof BaseActivity) {

                        // selectedFirstTab has just set the index to 0, so this resolves to
                        // R.string.New. The category comes from the first item now in the adapter.
                        String tabName = mSelectedIndex == 0 ? getResources().getString(R.string.New) : getResources().getString(R.string.Hot);
                        String category = mAdapter.getData().get(0).getCategoryName();

                        ((BaseActivity) getContext()).getTrackingEvent().sendClickFeaturedTab(tabName, category);
                    }

                    mMore.setVisibility(mAdapter.getItemCount() < SHOW_MORE_BUTTON_COUNT ? GONE : VISIBLE);
                }
            });

            // Same as the first tab, but for the client's second type. It also does nothing when
            // that list is missing or empty.
            mSecondTab.setOnClickListener(v -> {

                if (null != mAssetClient && null != mItemMap.get(mAssetClient.getSecondType()) && mItemMap.get(mAssetClient.getSecondType()).size() > 0) {
                    selectedSecondTab();
                    mAdapter.setData(mItemMap.get(mAssetClient.getSecondType()));
                    mMore.setVisibility(mAdapter.getItemCount() >= SHOW_MORE_BUTTON_COUNT ? VISIBLE : GONE);

                    if (getContext() instanceof BaseActivity) {

                        // selectedSecondTab has just set the index to 1, so this resolves to
                        // R.string.Hot.
                        String tabName = mSelectedIndex == 0 ? getResources().getString(R.string.New) : getResources().getString(R.string.Hot);
                        String category = mAdapter.getData().get(0).getCategoryName();

                        ((BaseActivity) getContext()).getTrackingEvent().sendClickFeaturedTab(tabName, category);
                    }
                    mMore.setVisibility(mAdapter.getItemCount() < SHOW_MORE_BUTTON_COUNT ? GONE : VISIBLE);
                }
            });


            // Passes this view so the client can read getTitle and getSelectedIndex to decide
            // where to go.
            mMore.setOnClickListener(v -> {

                if (null != mAssetClient) {
                    mAssetClient.onMoveToMore(this);
                }
            });
        }
    }

    /**
     * Changes only the index and the tab styles. Callers load the matching list into the adapter
     * themselves.
     */
    final void selectedFirstTab() {
        mSelectedIndex = 0;

        mFirstTab.setTypeface(null, Typeface.BOLD);
        mFirstTab.setTextColor(getResources().getColor(R.color.assetTextColor));

        mSecondTab.setTypeface(null, Typeface.NORMAL);
        mSecondTab.setTextColor(getResources().getColor(R.color.assetSubTextColor));
    }

    final void selectedSecondTab() {
        mSelectedIndex = 1;

        mSecondTab.setTypeface(null, Typeface.BOLD);
        mSecondTab.setTextColor(getResources().getColor(R.color.assetTextColor));

        mFirstTab.setTypeface(null, Typeface.NORMAL);
        mFirstTab.setTextColor(getResources().getColor(R.color.assetSubTextColor));
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public String getTitle() {
        return null != mTitle ? mTitle.getText().toString() : "";
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mAssetList.setLayoutManager(mLayoutManager);
    }

    /**
     * The RecyclerView gets a wrapping AlphaInAnimationAdapter, while mAdapter keeps the inner
     * adapter. setData, getData and the notify calls therefore go to the inner one.
     */
    public void setAdapter(BaseAssetListAdapter adapter) {
        mAdapter = adapter;
        mAssetList.setAdapter(new AlphaInAnimationAdapter(mAdapter));
    }

    public BaseAssetListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * post defers the notify to the view's UI-thread queue. Nothing happens if no adapter has been
     * set.
     */
    public void notifyDataSetChanged() {
        if (null != mAdapter) {
            post(() -> mAdapter.notifyDataSetChanged());
        }
    }

    /**
     * Deferred through post like notifyDataSetChanged, and skipped when no adapter is set.
     */
    public void updateAdapterByAssetIndex(int assetIndex) {
        if (null != mAdapter) {
            post(() -> mAdapter.updatePositionByAssetIndex(assetIndex));
        }
    }

    /**
     * The source is subscribed on a new thread, and filtering, grouping and the subscriber run on
     * the main thread. The items are grouped by type and collected into one list of groups before
     * the view is updated.
     */
    public void updateData() {
        if (null != mAssetClient) {
            mAssetClient.getObservable()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(item -> mAssetClient.onFilter(item))
                    .groupBy(item -> item.getType())
                    .toList()
                    .subscribe(list -> {
                        for (GroupedObservable<CategoryAssetItem.Type, CategoryAssetItem> item : list) {
                            // Groups for any type other than the client's first and second are
                            // skipped. Each kept group's items are cast to CategoryItem and stored
                            // under their type.
                            if (item.getKey() != mAssetClient.getFirstType() && item.getKey() != mAssetClient.getSecondType()) continue;
                            mItemMap.put(item.getKey(), Observable.fromIterable(item.toList().blockingGet()).map(i -> (CategoryItem)i).toList().blockingGet());
                        }

                        // Each tab is visible only when its type has a non-empty list.
                        if (null != mItemMap.get(mAssetClient.getFirstType()) && mItemMap.get(mAssetClient.getFirstType()).size() > 0) {
                            mFirstTab.setVisibility(View.VISIBLE);
                        } else {
                            mFirstTab.setVisibility(View.GONE);
                        }

                        if (null != mItemMap.get(mAssetClient.getSecondType()) && mItemMap.get(mAssetClient.getSecondType()).size() > 0) {
                            mSecondTab.setVisibility(View.VISIBLE);
                        } else {
                            mSecondTab.setVisibility(View.GONE);
                        }

                        // The first type wins when both have data and the second is the fallback.
                        // When neither has data the whole view is hidden and the adapter keeps its
                        // old data.
                        if (null != mItemMap.get(mAssetClient.getFirstType()) && mItemMap.get(mAssetClient.getFirstType()).size() > 0) {
                            setVisibility(View.VISIBLE);
                            selectedFirstTab();
                            mAdapter.setData(mItemMap.get(mAssetClient.getFirstType()));
                        } else if (null != mItemMap.get(mAssetClient.getSecondType()) && mItemMap.get(mAssetClient.getSecondType()).size() > 0) {
                            setVisibility(View.VISIBLE);
                            selectedSecondTab();
                            mAdapter.setData(mItemMap.get(mAssetClient.getSecondType()));
                        } else {
                            setVisibility(View.GONE); // data 없을 경우
                        }

                        // isShown also requires every ancestor to be visible, so the divider is
                        // hidden whenever this whole view was just set to GONE or only one tab is
                        // visible.
                        if (mFirstTab.isShown() && mSecondTab.isShown()) {
                            mTabDivider.setVisibility(View.VISIBLE);
                        } else {
                            mTabDivider.setVisibility(View.GONE);
                        }

                        // Applies the SHOW_MORE_BUTTON_COUNT threshold to whichever list was just
                        // loaded.
                        mMore.setVisibility(mAdapter.getItemCount() >= SHOW_MORE_BUTTON_COUNT ? VISIBLE : GONE);
                    }, throwable -> Log.e(TAG, "updateData: ", throwable));
        }
    }

    /**
     * Tab clicks, the more button and updateData all do nothing until a client is set.
     */
    public void setRecommendAssetClient(RecommendAssetClient client) {
        mAssetClient = client;
    }

    /**
     * Supplies the asset stream, the per-item filter, the two types shown as tabs and the action
     * for the more button.
     */
    public interface RecommendAssetClient {

        void onMoveToMore(RecommendAssetSet view);

        boolean onFilter(CategoryAssetItem item);

        Observable<CategoryAssetItem> getObservable();

        CategoryAssetItem.Type getFirstType();

        CategoryAssetItem.Type getSecondType();
    }

    /**
     * Fades added items in over ANIMATION_DURATION. Change animations take 0 ms, so updated items
     * redraw without a crossfade.
     */
    public static class BaseItemAnimator extends DefaultItemAnimator {
        @Override
        public long getAddDuration() {
            return ANIMATION_DURATION;
        }

        @Override
        public long getChangeDuration() {
            return 0;
        }
    }
}
