/*
 * Wraps a list of image URLs in a PagerAdapter for a banner row. The pager asks for a page when it
 * needs one: instantiateItem creates an ImageView, starts a Glide load into it and adds it to the
 * container. destroyItem removes that view again.
 */
package com.lanlaza.app.assetlibrary.model;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * A list row of banner images shown in a pager.
 */
public class CategoryBannerSet extends CategoryBlank {
    private final BannerPagerAdapter mAdapter;

    public CategoryBannerSet(List<String> imageUrls) {
        mAdapter = new BannerPagerAdapter(imageUrls);
    }

    public BannerPagerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * One page per image URL.
     */
    public static class BannerPagerAdapter extends PagerAdapter {
        private final List<String> mData;

        BannerPagerAdapter(List<String> data) {
            // The caller's list is kept as passed, not copied, so getCount and getItem reflect
            // later changes to it.
            mData = data;
        }

        public List<String> getData() {
            return mData;
        }

        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a page matches only
            // its own view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide loads the image asynchronously, so the page is added empty and shows the image
            // when the load completes.
            Glide.with(container.getContext()).load(getItem(position)).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
