package com.lanlaza.app.assetlibrary.model;

import android.content.Context;

import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;

/**
 * Store-wide settings the server sends: app update, terms version and which pages to show.
 */
public class StoreInfo {
    private boolean update;
    private boolean force;
    private int termsVersion;
    private boolean recommendPage;
    private boolean subCategory;

    public boolean hasUpdate() {
        return update;
    }

    /**
     * @return true when the update must be installed to go on
     */
    public boolean isForce() {
        return force;
    }

    public int getTermsVersion() {
        return termsVersion;
    }

    /**
     * @return true when the terms differ from the version last recorded on this device
     */
    public boolean hasNewTerms(Context context) {
        return termsVersion != DefaultPreferenceManager.getTermsOfServiceVersion(context);
    }

    public boolean isShowingRecommendPage() {
        return recommendPage;
    }

    public boolean isShowingSubCategory() {
        return subCategory;
    }
}
