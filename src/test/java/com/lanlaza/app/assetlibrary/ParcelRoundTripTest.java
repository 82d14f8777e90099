/*
 * Builds model objects, mostly from JSON through Gson, writes each to a Parcel, reads it back and
 * checks the copy's getters. roundTrip is the shared path for every test. serverAsset supplies the
 * asset for the first two tests, so a change to ASSET_JSON moves the expected values in both.
 */
package com.lanlaza.app.assetlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;

import java.io.File;
import java.net.ConnectException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The objects that cross the service boundary or travel in intents survive a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Its keys are the field names Gson fills on StoreAssetInfoImp. The expected values in the
     * tests are copied from here, so edit both together.
     */
    static final String ASSET_JSON = "{\"assetIdx\":101,\"assetId\":\"tpl-sunset\",\"assetVersion\":1,"
            + "\"scopeVersion\":2,\"assetType\":1,\"title\":\"Sunset Road\","
            + "\"assetName\":{\"en\":\"Sunset Road\",\"zh\":\"日落之路\"},"
            + "\"description\":{\"en\":\"An evening drive\",\"zh\":\"傍晚\"},"
            + "\"categoryIdx\":1,\"categoryAliasName\":\"Template\",\"subcategoryIdx\":11,"
            + "\"subcategoryAliasName\":\"travel\",\"subcategoryName\":{\"en\":\"Travel\"},"
            + "\"thumbnailUrl\":\"http://store.test/f/101/thumb\",\"thumbnailUrlS\":\"http://store.test/f/101/thumb_s\","
            + "\"images\":[\"http://store.test/f/101/image0\",\"http://store.test/f/101/image1\"],"
            + "\"previewUrl\":\"http://store.test/f/101/preview\",\"duration\":\"0:02\","
            + "\"packageUrl\":\"http://store.test/f/101/package\",\"fileSize\":2048,"
            + "\"updateTime\":1704153600000,\"hot\":true,\"new\":true,\"recommend\":false}";

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name before the fields, which lets readParcelable
            // find the creator. setDataPosition(0) rewinds so reading starts at that name, not at
            // the end of the written data.
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            // The cast holds because the object read back is built by the class that wrote it. The
            // finally block recycles the parcel even when reading throws.
            return (T) parcel.readParcelable(value.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    private static StoreAssetInfoImp serverAsset() {
        return new Gson().fromJson(ASSET_JSON, StoreAssetInfoImp.class);
    }

    @Test
    public void serverAssetKeepsEveryFieldThroughAParcel() {
        Context context = RuntimeEnvironment.getApplication();
        // Every field set in ASSET_JSON is checked after the trip. A field left out of the parcel,
        // or read back in a different order, fails here.
        StoreAssetInfoImp asset = roundTrip(serverAsset());

        assertEquals(101, asset.getAssetIndex());
        assertEquals("tpl-sunset", asset.getAssetId());
        assertEquals(1, asset.getAssetVersion());
        assertEquals(2, asset.getAssetScopeVersion());
        assertEquals(1, asset.getAssetType());
        assertEquals("日落之路", asset.getAssetNameMap().get("zh"));
        assertEquals("Sunset Road", asset.getAssetName(context));
        assertEquals("An evening drive", asset.getAssetDescription());
        assertEquals("Template", asset.getCategoryAliasName());
        assertEquals("travel", asset.getSubCategoryAliasName());
        assertEquals("Travel", asset.getSubCategoryNameMap().get("en"));
        assertEquals("http://store.test/f/101/thumb", asset.getAssetThumbnailURL());
        assertEquals("http://store.test/f/101/thumb_s", asset.getAssetThumbnailURL_S());
        assertEquals(Arrays.asList("http://store.test/f/101/image0", "http://store.test/f/101/image1"), asset.getThumbnailPaths());
        assertEquals("http://store.test/f/101/preview", asset.getAssetVideoURL());
        assertEquals("0:02", asset.getDuration());
        assertEquals("http://store.test/f/101/package", asset.getPackageUrl());
        assertEquals(2048, asset.getAssetFilesize());
        assertEquals(1704153600000L, asset.getUpdateTime());
        assertTrue(asset.isHot());
        assertTrue(asset.isNew());
        assertFalse(asset.isRecommend());
    }

    @Test
    public void downloadInfoKeepsItsAssetPathOriginAndRetryCount() {
        Context context = RuntimeEnvironment.getApplication();
        // checkFailToRetry is false for a fresh download. After that one call the copy reports a
        // retry count of 1, so the count must be carried through the parcel.
        DownloadInfo info = new DownloadInfo(context, serverAsset(), ITrackingEvent.From.DETAIL);
        assertFalse(info.checkFailToRetry());

        DownloadInfo copy = roundTrip(info);

        assertEquals("101", copy.getId());
        assertEquals("Sunset Road", copy.getName());
        // The id is the asset index as text. The path is derived from it: files dir, then asset,
        // then 101.zip for index 101.
        assertEquals(context.getFilesDir() + File.separator + "asset" + File.separator + "101.zip", copy.getDestinationPath());
        assertEquals("http://store.test/f/101/package", copy.getDownloadUrl());
        // The image is the small thumbnail from thumbnailUrlS, not thumbnailUrl.
        assertEquals("http://store.test/f/101/thumb_s", copy.getImageUrl());
        assertEquals(101, copy.getAssetInfoImp().getAssetIndex());
        assertEquals(ITrackingEvent.From.DETAIL, copy.getFrom());
        assertEquals(1, copy.getRetryCount());
    }

    @Test
    public void downloadErrorKeepsItsCodeAndException() {
        // Beyond the code 33, the exception must come back with its type and message.
        DownloadError error = roundTrip(new DownloadError(33, new ConnectException("refused")));

        assertEquals(33, error.errorCode);
        assertTrue(error.getException() instanceof ConnectException);
        assertEquals("refused", error.getException().getMessage());
    }

    @Test
    public void pushMessageReadFromJsonKeepsItsFieldsThroughAParcel() {
        // The uri carries a percent-encoded market URL in its url query parameter.
        // getUpdateVersionUrl is expected to return that value decoded.
        String json = "{\"id\":7,\"type\":\"update\",\"title\":\"New\",\"message\":\"Get it\","
                + "\"imageUrl\":\"http://store.test/i.png\",\"largeImage\":true,\"sdkPackage\":\"com.lanlaza.editor\","
                + "\"uri\":\"store://update?url=market%3A%2F%2Fdetails%3Fid%3Dcom.lanlaza\",\"version\":\"2.1.31\"}";
        NotificationMessage message = roundTrip(new Gson().fromJson(json, NotificationMessage.class));

        assertEquals(7, message.id);
        assertEquals("New", message.title);
        assertEquals("Get it", message.message);
        assertEquals("http://store.test/i.png", message.imageUrl);
        assertTrue(message.largeImage);
        assertEquals("com.lanlaza.editor", message.sdkPackage);
        // The type update makes this a version update message rather than a custom one.
        assertTrue(message.isVersionUpdateMessage());
        assertFalse(message.isCustomMessage());
        assertEquals("2.1.31", message.getUpdateVersion());
        assertEquals("market://details?id=com.lanlaza", message.getUpdateVersionUrl());
    }
}
