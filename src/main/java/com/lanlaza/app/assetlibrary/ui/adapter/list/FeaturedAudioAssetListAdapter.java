/*
 * Sets up AudioAssetListAdapter for the main screen. Both constructors pass
 * ITrackingEvent.From.MAIN as the tracking source, and the shorter one starts from an empty
 * ArrayList of CategoryItem. Header and footer are both off, and row binding is left wholly to the
 * parent.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.support.v4.app.FragmentManager;

import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.model.CategoryItem;
import com.lanlaza.app.assetlibrary.player.AudioPlayerWrapper;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

import java.util.ArrayList;
import java.util.List;

public class FeaturedAudioAssetListAdapter extends AudioAssetListAdapter implements AudioPlayerWrapper.AudioPlayerEventListener {
    private static final String TAG = "FAudioAssetListAdapter";

    public FeaturedAudioAssetListAdapter(AudioPlayerWrapper playerWrapper, FragmentManager fragmentManager, IAssetManageService assetMan, List<CategoryItem> items) {
        super(playerWrapper, fragmentManager, assetMan, items, ITrackingEvent.From.MAIN);
    }

    public FeaturedAudioAssetListAdapter(AudioPlayerWrapper playerWrapper, FragmentManager fragmentManager, IAssetManageService assetMan) {
        // A fresh empty ArrayList hands the parent a non-null list when no categories are
        // supplied.
        super(playerWrapper, fragmentManager, assetMan, new ArrayList<>(), ITrackingEvent.From.MAIN);
    }

    @Override
    protected void bindAssetItemHolder(AssetItemHolder holder, int position, CategoryAssetItem item) {
        super.bindAssetItemHolder(holder, position, item);
    }

    /**
     * Neither a header nor a footer slot is requested for the featured audio list.
     */
    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }


}
