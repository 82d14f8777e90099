/*
 * Checks the retry budget of a DownloadInfo built from a Gson-parsed asset: checkFailToRetry
 * reports whether a failure is final.
 */
package com.lanlaza.app.assetlibrary.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTest {

    @Test
    public void aFailedDownloadIsRetriedTwiceBeforeTheFailureIsFinal() {
        StoreAssetInfoImp asset = new Gson().fromJson("{\"assetIdx\":5,\"title\":\"Five\"}", StoreAssetInfoImp.class);
        DownloadInfo info = new DownloadInfo(RuntimeEnvironment.getApplication(), asset, ITrackingEvent.From.LIST);

        // Each call counts one failure. The first two return false, meaning retry again; the third
        // returns true and leaves getRetryCount at 3.
        assertFalse(info.checkFailToRetry());
        assertFalse(info.checkFailToRetry());
        assertTrue(info.checkFailToRetry());
        assertEquals(3, info.getRetryCount());
    }
}
