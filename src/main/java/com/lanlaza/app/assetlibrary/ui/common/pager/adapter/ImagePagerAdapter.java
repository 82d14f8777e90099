/*
 * Builds pager pages on demand from a list of image URLs. instantiateItem makes a center-cropped
 * ImageView that Glide fills, showing the placeholder until the image loads, or a plain View for a
 * null URL. It adds the page to the container and returns the view itself as the page key, and
 * destroyItem removes that same view. Each page's tap is forwarded with its URL and position.
 */
package com.lanlaza.app.assetlibrary.ui.common.pager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanlaza.app.assetlibrary.ui.common.pager.listener.OnItemSelectedListener;

import java.util.List;

/**
 * One page per image URL. A null URL is a blank page that lets what lies under the pager (the
 * video) show through. A tap on a page goes to the OnItemSelectedListener.
 */
public class ImagePagerAdapter extends PagerAdapter {
    /**
     * The list is held, not copied, and getCount reads its size each time.
     */
    private final List<String> mItems;
    private final int mPlaceholderRes;
    private OnItemSelectedListener<String> mListener;

    public ImagePagerAdapter(List<String> items, int placeholderRes) {
        mItems = items;
        mPlaceholderRes = placeholderRes;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<String> listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view as its key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final String url = mItems.get(position);
        View page;
        if (url == null) {
            page = new View(container.getContext());
        } else {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(container.getContext()).load(url).placeholder(mPlaceholderRes).into(imageView);
            page = imageView;
        }
        // The URL and position are captured when the page is made. The listener is read only at
        // tap time, so a listener set after the pages exist still gets taps.
        page.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemSelected(v, url, position);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
