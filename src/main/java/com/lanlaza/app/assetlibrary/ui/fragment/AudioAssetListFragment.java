package com.lanlaza.app.assetlibrary.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;

import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.AudioAssetListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.BaseAssetListAdapter;

import java.util.List;

/**
 * Background music list of a category: one row per asset, edge to edge, each with a preview
 * play button on the activity's shared audio player.
 */
public class AudioAssetListFragment extends ThemeAssetListFragment {

    @Override
    protected BaseAssetListAdapter createAdapter(List<CategoryItem> data) {
        AudioAssetListAdapter adapter = new AudioAssetListAdapter(getBaseActivity().getAudioPlayerWrapper(),
                getFragmentManager(), getAssetManageService(), data, ITrackingEvent.From.LIST);
        adapter.setOnClickUnlockListener((holder, item, position) -> unlockAsset(holder, item));
        return adapter;
    }

    @Override
    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected int getHorizontalPadding() {
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A preview stops when its list leaves the screen.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getAudioPlayerWrapper().pause();
        }
    }
}
