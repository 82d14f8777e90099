/*
 * Supplies the app's own pieces for asset install notifications to BaseAssetManager: an
 * indeterminate progress builder, the small icon, the completion title, a cached launcher bitmap
 * and the intents that target AssetStoreService. How and when these hooks are called is decided by
 * the base class.
 */
package com.lanlaza.app.assetstore.tinno.china.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.lanlaza.app.assetlibrary.asset.BaseAssetManager;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetstore.tinno.china.AssetStoreService;
import com.lanlaza.app.assetstore.tinno.china.R;

import java.util.List;

public class AssetManager extends BaseAssetManager {

    private static final String TAG = "AssetManager";
    /**
     * Cached bitmap, decoded lazily; it is decoded again if it has been recycled.
     */
    private Bitmap mLargeIcon;

    public AssetManager(Context context, SDKIntentProtocol sdkIntentProtocol) {
        super(context, sdkIntentProtocol);
    }

    /**
     * 다운로드/설치 진행중 상태의 Notification
     */
    @Override
    protected NotificationCompat.Builder createProgressNotificationBuilder(StoreAssetInfo assetInfo, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder( getContext() );
        builder.setContentTitle(getContext().getString(R.string.installing))
                .setColor(getContext().getResources().getColor(R.color.colorPrimary))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(assetInfo.getAssetTitle())
                .setOngoing(true) // Ongoing Notification
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, true) // indeterminate 표기
                .setSmallIcon(android.R.drawable.stat_sys_download);
        return builder;
    }

    @Override
    protected int getSmallIconResId() {
        return R.drawable.ic_push;
    }

    @Override
    protected int getTitleResId() {
        return R.string.asset_install_completed;
    }

    @Override
    protected Bitmap getLargeIcon() {
        // A recycled bitmap cannot be drawn, so it is decoded again from the launcher icon
        // resource rather than returned.
        if ( mLargeIcon == null || mLargeIcon.isRecycled() ) {
            mLargeIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
        }
        return mLargeIcon;
    }

    @Override
    protected Intent createStartAppIntent(StoreAssetInfo assetInfo) {
        // The intent targets a service, not an activity. The asset index goes in as a string, next
        // to the full asset object and a flag that marks the start as coming from a notification.
        Intent intent = new Intent(getContext(), AssetStoreService.class);
        intent.putExtra("AssetStore.intent.extra.AssetID", String.valueOf(assetInfo.getAssetIndex()));
        intent.putExtra("AssetStore.intent.extra.AssetObject", assetInfo);
        intent.putExtra("AssetStore.intent.extra.from.notification", true);
        return intent;
    }

    @Override
    protected Intent createDeleteInstalledIntent(List<StoreAssetInfo> assetInfoList) {
        // The asset list is not attached; the intent only names AssetStoreService.
        return new Intent(getContext(), AssetStoreService.class);
    }
}
