/*
 * Builds the ongoing download-progress notification that BaseDownloadHelper asks for, titled
 * "downloading" and labelled with the download's name.
 */
package com.lanlaza.app.assetstore.tinno.china.util;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlaza.app.assetlibrary.download.BaseDownloadHelper;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetstore.tinno.china.R;

public class DownloadHelper extends BaseDownloadHelper {

    private static final String TAG = "DownloadHelper";

    public DownloadHelper(Context context) {
        super(context);
    }

    @Override
    protected NotificationCompat.Builder createNotificationBuilder(DownloadInfo downloadInfo, int progress) {
        Log.d(TAG, "createDownloadProgressNotification() called with: " + "downloadInfo = [" + downloadInfo + "], progress = [" + progress + "]");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        // The bar is determinate on a 0–100 scale, so progress 40 shows as 40 percent filled.
        // Only-alert-once keeps each rebuild from sounding again.
        builder.setContentTitle( getContext().getString( R.string.downloading ) )
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(downloadInfo.getName())
                .setOngoing(true) // Ongoing Notification
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        return builder;
    }

}
