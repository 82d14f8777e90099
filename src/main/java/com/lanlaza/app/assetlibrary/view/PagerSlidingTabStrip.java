/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager sends page changes to selectTab
 * and adapter swaps to observe, which moves the one DataSetObserver onto the new adapter and
 * rebuilds the tabs. buildTabs creates one TextView per page, whose click sets the pager's current
 * item, then reselects the current page. onDraw paints the underline under the child at the
 * pager's current item. setViewPager must run before any tab is built or clicked, since both read
 * mViewPager.
 */
package com.lanlaza.app.assetlibrary.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.adapter.pager.MainPagerAdapter;

/**
 * A scrolling row of text tabs, one per page of a ViewPager, with a line under the current tab.
 * The tabs are rebuilt when the pager's adapter or its data changes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The child index equals the page position; selectTab, onDraw and the click listeners rely on
     * that.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;

    /**
     * Fires on the adapter's notifyDataSetChanged, so a new page count or new titles replace every
     * tab at once.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildTabs();
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fill viewport stretches the container when the tabs are narrower than the strip.
        // setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and the
        // underline is drawn there.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                observe(newAdapter);
            }
        });
        observe(viewPager.getAdapter());
    }

    /**
     * The observer is unregistered from the previous adapter first, so the strip never listens to
     * two adapters. A null adapter leaves the strip empty.
     */
    private void observe(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        buildTabs();
    }

    private void buildTabs() {
        mTabsContainer.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // 16 dp of side padding per tab; at density 2.0 that is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(getTabTitle(position));
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The new views carry no selected state, so reselecting restores it and the underline.
        selectTab(mViewPager.getCurrentItem());
    }

    /**
     * A MainPagerAdapter page whose tab content is Text takes its title from PagerTabContent. Any
     * other page, or one with null content, falls back to getPageTitle.
     */
    private CharSequence getTabTitle(int position) {
        if (mAdapter instanceof MainPagerAdapter) {
            PagerTabContent content = ((MainPagerAdapter) mAdapter).getTabContent(position);
            if (content != null && content.getIconState() == PagerTabContent.TabIcon.Text) {
                return content.getTabTitle(getContext());
            }
        }
        return mAdapter.getPageTitle(position);
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        // A position with no child gives null, and the scroll is then skipped. The target centres
        // the tab: a 200 px tab at left 500 in a 400 px strip scrolls to 500 - (400 - 200) / 2 =
        // 400.
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = mViewPager != null ? mTabsContainer.getChildAt(mViewPager.getCurrentItem()) : null;
        if (tab != null) {
            // The line is 3 dp thick along the bottom edge, spanning the tab's left to right.
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
