package com.lanlaza.app.assetlibrary.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * Vertical scroller of the recommend page. Its rows are horizontal lists, so a vertical fling is
 * left to NestedScrollView itself.
 */
public class FlingableNestedScrollView extends NestedScrollView {

    public FlingableNestedScrollView(Context context) {
        super(context);
    }

    public FlingableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
