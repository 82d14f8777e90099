package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the store's fragments: a title for the back stack and tabs, an image and a refresh hook.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Names the back stack entry (BaseAssetActivity.addFragment) and the tab.
     */
    public String getTitle(Context context) {
        return "";
    }

    public int getImageResource() {
        return 0;
    }

    /**
     * Reloads the fragment's content; nothing by default.
     */
    public void onRefresh() {
    }
}
