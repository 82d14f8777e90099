package com.lanlaza.app.assetlibrary.ui.fragment;

/**
 * Text effect list of a category; shown as the theme grid.
 */
public class TextEffectAssetListFragment extends ThemeAssetListFragment {
}
