/*
 * Chooses which list fragment shows a store category and builds that fragment's arguments. A fixed
 * map ties three UISet values to fragment classes, and lookups by string go through
 * UISet.getUiSet. A category with no mapped class gets ThemeAssetListFragment.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreSubcategoryInfo;

import java.util.HashMap;
import java.util.Map;

public class FragmentStore {

    private static final String TAG = "FragmentStore";
    private static final Map<UISet, Class<? extends BaseFragment>> sFragmentMap = new HashMap<>();

    static {
        sFragmentMap.put(UISet.Template, ThemeAssetListFragment.class);
        sFragmentMap.put(UISet.TextEffect, TextEffectAssetListFragment.class);
        sFragmentMap.put(UISet.Audio, AudioAssetListFragment.class);
    }

    public static Class<? extends BaseFragment> getFragment(UISet uiSet) {
        return sFragmentMap.get(uiSet);
    }

    public static Class<? extends BaseFragment> getFragment(String key) {
        return getFragment(UISet.getUiSet(key));
    }

    /**
     * The class is looked up by the category's alias name, while makeBundle chooses by its
     * resource key. When the alias maps to no class, the theme list fragment is used.
     */
    public static Class<? extends BaseFragment> getFragmentClass(StoreCategoryInfo categoryInfo) {
        Class<? extends BaseFragment> fragmentClass = FragmentStore.getFragment(categoryInfo.getCategoryAliasName());
        if (fragmentClass == null) {
            fragmentClass = ThemeAssetListFragment.class;
        }
        return fragmentClass;
    }

    /**
     * Each UISet value calls the matching fragment's makeArguments with the same category and
     * subcategory, and any other value falls back to the theme fragment's arguments.
     * CategoryTagPagerFragment passes a null subcategory for its whole-category page.
     */
    public static Bundle makeBundle(Context context, StoreCategoryInfo categoryInfo, StoreSubcategoryInfo subcategoryInfo) {
        Bundle bundle;
        UISet uiSet = UISet.getUiSet(categoryInfo.getResourceKey());
        switch (uiSet) {
            case Template:
                bundle = ThemeAssetListFragment.makeArguments(context, categoryInfo, subcategoryInfo);
                break;
            case TextEffect:
                bundle = TextEffectAssetListFragment.makeArguments(context, categoryInfo, subcategoryInfo);
                break;
            case Audio:
                bundle = AudioAssetListFragment.makeArguments(context, categoryInfo, subcategoryInfo);
                break;
            default:
                bundle = ThemeAssetListFragment.makeArguments(context, categoryInfo, subcategoryInfo);
                break;
        }
        return bundle;
    }

}
