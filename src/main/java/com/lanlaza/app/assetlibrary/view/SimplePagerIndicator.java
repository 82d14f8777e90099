/*
 * Draws the dots from the pager's state at each onDraw and keeps no count or position of its own.
 * The page and adapter listeners only invalidate, so every redraw reads the current adapter count
 * and current item.
 */
package com.lanlaza.app.assetlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled. The pager may get its adapter
 * after setViewPager; the dots follow adapter changes and page changes.
 */
public class SimplePagerIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;

    public SimplePagerIndicator(Context context) {
        super(context);
    }

    public SimplePagerIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePagerIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or no adapter nothing is drawn, which covers the time before the adapter
        // is set.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // Size comes from the view's height: the radius is a quarter of it, centres are two
        // diameters apart, and the row is centred. A 20 px high, 200 px wide view with 3 pages
        // gives radius 5, step 20 and a first centre at (200 - 40) / 2 = 80, so the dots sit at
        // 80, 100 and 120.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            mPaint.setStyle(i == mViewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, getHeight() / 2f, radius, mPaint);
        }
    }
}
