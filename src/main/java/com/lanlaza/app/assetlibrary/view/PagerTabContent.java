package com.lanlaza.app.assetlibrary.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * What one page of a tabbed pager shows on its tab.
 */
public interface PagerTabContent {

    /**
     * How the tab is drawn; Text tabs show getTabTitle only.
     */
    enum TabIcon {
        Text
    }

    String getTabTitle(Context context);

    Drawable getTabDrawable(Context context);

    TabIcon getIconState();
}
