/*
 * Describes one asset download and can be parcelled. The constructor fixes the display name and
 * the destination path once, from the asset and the context. Later getters return those stored
 * values or read the asset info directly. A retry counter, kept through the parcel, lets
 * checkFailToRetry decide when a failure is final.
 */
package com.lanlaza.app.assetlibrary.download;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;

import java.io.File;

/**
 * One asset download: the asset, where its package goes, where the request came from and how many
 * times it has been retried.
 */
public class DownloadInfo implements Parcelable {
    /** Attempts after the first before a failure is final. */
    private static final int MAX_RETRY = 2;
    /** Same folder as BaseAssetManager.getAssetDownloadPath. */
    private static final String ROOT_ASSET = "asset";

    private final StoreAssetInfoImp mAssetInfo;
    private final String mName;
    private final String mDestinationPath;
    private final ITrackingEvent.From mFrom;
    private int mRetryCount;

    public DownloadInfo(Context context, StoreAssetInfoImp assetInfo, ITrackingEvent.From from) {
        mAssetInfo = assetInfo;
        mName = assetInfo.getAssetName(context);
        // getId reads mAssetInfo, so the asset must be assigned before this line. Example: asset
        // index 101 with files dir /data/files gives /data/files/asset/101.zip.
        mDestinationPath = context.getFilesDir() + File.separator + ROOT_ASSET + File.separator + getId() + ".zip";
        mFrom = from;
    }

    protected DownloadInfo(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. mRetryCount is included,
        // so a parcelled download keeps its count of failed attempts.
        mAssetInfo = in.readParcelable(StoreAssetInfoImp.class.getClassLoader());
        mName = in.readString();
        mDestinationPath = in.readString();
        mFrom = (ITrackingEvent.From) in.readSerializable();
        mRetryCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAssetInfo, flags);
        dest.writeString(mName);
        dest.writeString(mDestinationPath);
        dest.writeSerializable(mFrom);
        dest.writeInt(mRetryCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    /**
     * @return the asset index as text
     */
    public String getId() {
        // The same index names the destination zip, so two infos for one asset share a file.
        return String.valueOf(mAssetInfo.getAssetIndex());
    }

    public String getName() {
        return mName;
    }

    public String getDownloadUrl() {
        return mAssetInfo.getPackageUrl();
    }

    /**
     * @return &lt;filesDir&gt;/asset/&lt;index&gt;.zip
     */
    public String getDestinationPath() {
        return mDestinationPath;
    }

    public File getDestinationFile() {
        return new File(mDestinationPath);
    }

    public StoreAssetInfoImp getAssetInfoImp() {
        return mAssetInfo;
    }

    public String getImageUrl() {
        return mAssetInfo.getAssetThumbnailURL_S();
    }

    public ITrackingEvent.From getFrom() {
        return mFrom;
    }

    /**
     * Counts a failed attempt.
     *
     * @return true when no retry is left
     */
    public boolean checkFailToRetry() {
        // The count is incremented before the comparison. With MAX_RETRY 2, the first and second
        // failures return false (count 1, then 2), and the third returns true (count 3).
        return ++mRetryCount > MAX_RETRY;
    }

    public int getRetryCount() {
        return mRetryCount;
    }
}
