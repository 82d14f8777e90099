/*
 * Checks two preference flows in DefaultPreferenceManager under Robolectric's shared preferences,
 * which start empty in each test. One flow is terms-of-service acceptance, tied to the terms
 * version a StoreInfo carries. The other is the switch that allows downloads over the mobile
 * network.
 */
package com.lanlaza.app.assetlibrary.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.model.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultPreferenceManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static StoreInfo storeInfo(int termsVersion) {
        // Builds a StoreInfo from JSON that sets only termsVersion, enough for hasNewTerms to
        // compare against the stored version.
        return new Gson().fromJson("{\"termsVersion\":" + termsVersion + "}", StoreInfo.class);
    }

    @Test
    public void termsAreUnacceptedUntilAcceptedAndNewTermsMustBeAcceptedAgain() {
        assertFalse(DefaultPreferenceManager.checkTermsOfServices(mContext));
        StoreInfo terms1 = storeInfo(1);
        assertTrue(terms1.hasNewTerms(mContext));

        // Storing version 1 makes hasNewTerms false for it, but acceptance is a separate flag, set
        // on the next line.
        DefaultPreferenceManager.setNewTermsOfService(mContext, terms1);
        DefaultPreferenceManager.setCheckTermsOfServices(mContext, true);
        assertTrue(DefaultPreferenceManager.checkTermsOfServices(mContext));
        assertFalse(terms1.hasNewTerms(mContext));

        StoreInfo terms2 = storeInfo(2);
        assertTrue(terms2.hasNewTerms(mContext));
        // Storing a newer version, 2, clears the accepted flag, so each new terms version has to
        // be accepted again.
        DefaultPreferenceManager.setNewTermsOfService(mContext, terms2);
        assertFalse(DefaultPreferenceManager.checkTermsOfServices(mContext));
        assertFalse(terms2.hasNewTerms(mContext));
    }

    @Test
    public void mobileDownloadsAskUntilTheUserSaysNotTo() {
        // With nothing stored the answer is false; only an explicit true allows mobile downloads.
        assertFalse(DefaultPreferenceManager.canDownloadViaMobileNetwork(mContext));

        DefaultPreferenceManager.setDownloadViaMobileNetwork(mContext, true);
        assertTrue(DefaultPreferenceManager.canDownloadViaMobileNetwork(mContext));

        DefaultPreferenceManager.setDownloadViaMobileNetwork(mContext, false);
        assertFalse(DefaultPreferenceManager.canDownloadViaMobileNetwork(mContext));
    }
}
