package com.lanlaza.app.assetlibrary.ui.adapter.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseFragment;
import com.lanlaza.app.assetlibrary.view.PagerTabContent;

import java.util.List;

/**
 * Pages of fragments, one per FragmentSet, created in the given (child) fragment manager.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "MainPagerAdapter";

    /**
     * The fragment class of one page, its arguments and the category it shows.
     */
    public static class FragmentSet {
        public final Class<? extends BaseFragment> fragmentClass;
        public final Bundle arguments;
        public final StoreCategoryInfo category;

        public FragmentSet(Class<? extends BaseFragment> fragmentClass, Bundle arguments, StoreCategoryInfo category) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
            this.category = category;
        }
    }

    private final List<FragmentSet> mFragmentSets;
    private final String mTagPrefix;

    public MainPagerAdapter(FragmentManager fm, List<FragmentSet> fragmentSets, String tagPrefix) {
        super(fm);
        mFragmentSets = fragmentSets;
        mTagPrefix = tagPrefix;
    }

    @Override
    public Fragment getItem(int position) {
        return newFragment(position);
    }

    @Override
    public int getCount() {
        return mFragmentSets.size();
    }

    /**
     * The page's tab description: a new, unattached instance of the page's fragment with the page's
     * arguments (titles are read from the arguments), or null when it is no PagerTabContent.
     */
    public PagerTabContent getTabContent(int position) {
        Fragment fragment = newFragment(position);
        return fragment instanceof PagerTabContent ? (PagerTabContent) fragment : null;
    }

    private BaseFragment newFragment(int position) {
        FragmentSet set = mFragmentSets.get(position);
        try {
            BaseFragment fragment = set.fragmentClass.newInstance();
            fragment.setArguments(set.arguments);
            return fragment;
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "newFragment: " + mTagPrefix + position, e);
            return null;
        }
    }
}
