/*
 * Runs file downloads one at a time on a shared single-thread executor and turns the download
 * task's callbacks into per-id result tasks, progress notifications and listener events, with
 * subclasses supplying the notification builder. Static maps shared by every helper instance link
 * a download id to its pending result task and notification builder, and a destination path to its
 * download task. A download call returns the existing result task for an id already in progress.
 * Otherwise it deletes any old file, starts a new task and records it in both maps. The finish,
 * cancel and error callbacks later complete the result task and drop the entries, and an error
 * restarts the download until checkFailToRetry returns true.
 */
package com.lanlaza.app.assetlibrary.download;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlaza.app.assetlibrary.download.FileDownloadTask.DownloadProgress;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class will be controlled FileDownloadTask.
 */
public abstract class BaseDownloadHelper implements FileDownloadTask.OnFileDownloadListener {
    private final static String TAG = "BaseDownloadHelper";

    // All download task will be run by single thread. FIFO
    private final static ExecutorService sDownloadExecutor;

    // This map use check can duplicate download task run.
    private final static Map<String, FileDownloadTask> sActiveFileDownloads;
    /**
     * Maps a download id to the result task returned by download. The entry stays until finish,
     * cancel or final failure, so isDownloading() reports true while any entry remains.
     */
    private final static Map<String, ResultTask<DownloadInfo>> sDownloadingTaskMap;
    /**
     * Keyed by download id; keeps the builder so later progress updates change the same
     * notification instead of building a new one.
     */
    private final static Map<String, NotificationCompat.Builder> sNotificationMap;

    static {
        sDownloadExecutor = Executors.newSingleThreadExecutor();
        sActiveFileDownloads = new HashMap<>();
        sDownloadingTaskMap = new HashMap<>();
        sNotificationMap = new HashMap<>();
    }

    private Context mContext;
    private NotificationManager mNotificationManager;
    private OnDownloadStateChangeListener mListener;

    protected BaseDownloadHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cleared map is static, so constructing any helper drops builders kept for downloads
        // started by other instances; the next progress update for such an id creates a fresh
        // builder.
        init();
    }

    public void init() {
        sNotificationMap.clear();
    }

    /**
     * Returns null when no download for the id is pending.
     */
    public ResultTask<DownloadInfo> getDownloadingTask(String id) {
        return sDownloadingTaskMap.get(id);
    }

    public ResultTask<DownloadInfo> download(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            throw new IllegalArgumentException("downloadInfo must be not null");
        }

        ResultTask<DownloadInfo> task;

        // An id that is already downloading gets the same result task back, so repeat calls share
        // one download instead of starting a second.
        if (sDownloadingTaskMap.get(downloadInfo.getId()) != null) {
            task = sDownloadingTaskMap.get(downloadInfo.getId());
        } else {
            // Delete already exist asset
            if (downloadInfo.getDestinationFile().exists()) {
                downloadInfo.getDestinationFile().delete();
            }

            task = new ResultTask<>();
            FileDownloadTask fileDownloadTask = sActiveFileDownloads.get(downloadInfo.getDestinationPath());

            if (fileDownloadTask != null && fileDownloadTask.getDownloadProgress().state == DownloadProgress.FAILED) {
                // Remove failed task
                sActiveFileDownloads.remove(downloadInfo.getDestinationPath());
            }

            // Passing this makes the helper receive the task's start, progress, finish, cancel and
            // error callbacks.
            fileDownloadTask = new FileDownloadTask(downloadInfo, this);
            // The single-thread executor puts this task behind any earlier download, so it starts
            // only when those end.
            fileDownloadTask.executeOnExecutor(sDownloadExecutor);

            // The id key serves repeat download calls and the callbacks. The path key serves the
            // cancel, percent and isDownloading(path) queries.
            sDownloadingTaskMap.put(downloadInfo.getId(), task);
            sActiveFileDownloads.put(downloadInfo.getDestinationPath(), fileDownloadTask);
        }

        return task;
    }

    /**
     * The map is static, so this is true while a download started by any helper instance is
     * pending.
     */
    public boolean isDownloading() {
        return (sDownloadingTaskMap != null && sDownloadingTaskMap.size() > 0);
    }

    /**
     * Uses the download id parsed as an int as the notification id. For example, id "42" posts
     * notification 42, while "a1" logs a warning and shows nothing.
     */
    private void showDownloadNotification(DownloadInfo downloadInfo, int percent) {
        if (downloadInfo == null || !canNotify()) {
            return;
        }

        final int id;

        try {
            id = Integer.parseInt(downloadInfo.getId());
        } catch (NumberFormatException e) {
            Log.w(TAG, "showDownloadStartNotification: id parse error", e);
            return;
        }

        NotificationCompat.Builder builder;

        // The first call for an id builds and stores the builder through the subclass; later calls
        // only update its progress. Percent 0 makes the bar indeterminate, and 35 shows 35 of 100.
        if ((builder = sNotificationMap.get(downloadInfo.getId())) == null) {
            builder = createNotificationBuilder(downloadInfo, percent);
            sNotificationMap.put(downloadInfo.getId(), builder);
        } else {
            builder.setProgress(100, percent, (percent == 0));
        }

        // Posting again under the same id replaces the notification already shown instead of
        // adding another.
        mNotificationManager.notify(id, builder.build());
    }

    /**
     * Parses the id the same way as showDownloadNotification so it cancels the matching
     * notification. An unparsable id returns before any builder entry is removed.
     */
    private void cancelDownloadNotification(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }

        final int id;

        try {
            id = Integer.parseInt(downloadInfo.getId());
        } catch (NumberFormatException e) {
            Log.w(TAG, "removeDownloadNotification: id parse error", e);
            return;
        }

        mNotificationManager.cancel(id);
        sNotificationMap.remove(downloadInfo.getId());
    }

    /**
     * Called by showDownloadNotification only when no builder is stored for the id. The result is
     * stored, and later calls only change its progress.
     */
    protected abstract NotificationCompat.Builder createNotificationBuilder(DownloadInfo downloadInfo, int percent);

    protected Context getContext() {
        return mContext;
    }

    /**
     * Each notify method forwards to the listener given to setListener and does nothing when none
     * is set.
     */
    protected synchronized void notifyDownloadFailed(DownloadInfo downloadInfo, DownloadError downloadError) {
        if (mListener != null) {
            mListener.onDownloadFailed(downloadInfo, downloadError);
        }
    }

    protected synchronized void notifyDownloadStarted(DownloadInfo downloadInfo) {
        if (mListener != null) {
            mListener.onDownloadStarted(downloadInfo);
        }
    }

    protected synchronized void notifyDownloadProgress(DownloadInfo downloadInfo, int downloadPercent, int maxPercent) {
        if (mListener != null) {
            mListener.onDownloadProgress(downloadInfo, downloadPercent, maxPercent);
        }
    }

    protected void notifyDownloadCanceled(DownloadInfo downloadInfo) {
        if (mListener != null) {
            mListener.onDownloadCanceled(downloadInfo);
        }
    }

    protected void notifyDownloadCompleted(DownloadInfo downloadInfo) {
        if (mListener != null) {
            mListener.onDownloadCompleted(downloadInfo);
        }
    }

    /**
     * This method to check can show notification.
     *
     * @return  if is true, this helper will show notification progress status.
     */
    public boolean canNotify() {
        // A subclass can override this to return false, which makes showDownloadNotification
        // return before building or posting anything.
        return true;
    }

    /**
     * Cancel all download.
     */
    public void cancelAllDownload() {
        // Cancels every task in the path map without removing any entry, unlike cancelDownload.
        for (String key : sActiveFileDownloads.keySet()) {
            sActiveFileDownloads.get(key).cancel(true);
        }
    }

    /**
     * Cancel single download by destination path.
     *
     * @param downloadInfo will be using destinationPath of FileDownloadTask instance.
     */
    public void cancelDownload(DownloadInfo downloadInfo) {
        // Looks the task up by destination path, so it cancels whichever download writes that
        // file. The id's entry in the result-task map is not touched here.
        FileDownloadTask task = sActiveFileDownloads.get(downloadInfo.getDestinationPath());
        if (task != null) {
            task.cancel(true);
            sActiveFileDownloads.remove(downloadInfo.getDestinationPath());
        }
    }

    /**
     * This method will return download percent using the path.
     *
     * @param destinationPath path is destination file path.
     * @return return download percent (0 .. 100)
     */
    public int getDownloadPercent(String destinationPath) {
        // Returns 0 both for an unknown path and for a download that has not progressed. Once
        // onFinish removes the path entry, a completed download also reads 0.
        if (destinationPath != null && sActiveFileDownloads != null) {
            FileDownloadTask task = sActiveFileDownloads.get(destinationPath);
            if (task != null && task.getDownloadProgress() != null) {
                return task.getDownloadProgress().getPercents();
            }
        }

        return 0;
    }

    /**
     * This method is return is download now? using a destination file path.
     *
     * @param destinationPath path is destination file path.
     * @return is true => download is progressing, false => failed or complete download.
     */
    public boolean isDownloading(String destinationPath) {
        boolean isDownloading = false;

        if (destinationPath != null && sActiveFileDownloads != null) {
            FileDownloadTask task = sActiveFileDownloads.get(destinationPath);
            if (task != null && task.getDownloadProgress() != null) {
                // Only a queued or running download counts as in progress. A failed or ended one,
                // or no task for the path, gives false.
                isDownloading = (task.getDownloadProgress().state == DownloadProgress.RUNNING || task.getDownloadProgress().state == DownloadProgress.QUEUED);
            }
        }

        return isDownloading;
    }

    @Override
    public void onStart(FileDownloadTask task, DownloadInfo downloadInfo) {
        // Call custom listener
        notifyDownloadStarted(downloadInfo);
        // The listener hears of the start before the notification is posted with percent 0. That
        // percent gives an indeterminate bar only when an existing builder is reused.
        showDownloadNotification(downloadInfo, 0);
    }

    @Override
    public void onProgress(DownloadInfo downloadInfo, long total, long current, int percent) {
        // The total and current byte counts are not read. Only the task's percent is passed on,
        // always against a maximum of 100.
        if (sDownloadingTaskMap.get(downloadInfo.getId()) != null) {
            sDownloadingTaskMap.get(downloadInfo.getId()).setProgress(percent, 100);
        }

        // Call custom listener
        showDownloadNotification(downloadInfo, percent);
        notifyDownloadProgress(downloadInfo, percent, 100);
    }

    @Override
    public void onFinish(DownloadInfo downloadInfo) {
        // Both map entries are removed only when a result task exists for the id; otherwise the
        // path entry stays.
        if (sDownloadingTaskMap.get(downloadInfo.getId()) != null) {
            sDownloadingTaskMap.get(downloadInfo.getId()).sendResult(downloadInfo);
            sDownloadingTaskMap.remove(downloadInfo.getId());
            sActiveFileDownloads.remove(downloadInfo.getDestinationPath());
        }

        // Call custom listener
        cancelDownloadNotification(downloadInfo);
        notifyDownloadCompleted(downloadInfo);
    }

    @Override
    public void onCancel(DownloadInfo downloadInfo) {
        // A cancel reaches the result task as a CANCEL event rather than a failure. Both entries
        // are then freed, so a later download call for the same id starts again.
        if (sDownloadingTaskMap.get(downloadInfo.getId()) != null) {
            sDownloadingTaskMap.get(downloadInfo.getId()).signalEvent(Task.Event.CANCEL);
            sDownloadingTaskMap.remove(downloadInfo.getId());
            sActiveFileDownloads.remove(downloadInfo.getDestinationPath());
        }

        // Call custom listener
        cancelDownloadNotification(downloadInfo);
        notifyDownloadCanceled(downloadInfo);
    }

    @Override
    public void onError(DownloadInfo downloadInfo, DownloadError downloadError) {
        Log.e(TAG, "onError: ", downloadError.getException());

        // When checkFailToRetry is true the error is final. The result task gets the failure and
        // the id entry is removed, but the path entry stays, so getDownloadPercent and
        // isDownloading(path) still consult that task.
        if (downloadInfo.checkFailToRetry()) {
            Log.e(TAG, "onError: download failure");

            if (sDownloadingTaskMap.get(downloadInfo.getId()) != null) {
                sDownloadingTaskMap.get(downloadInfo.getId()).sendFailure(downloadError);
                sDownloadingTaskMap.remove(downloadInfo.getId());
            }

            // Call custom listener
            cancelDownloadNotification(downloadInfo);
            notifyDownloadFailed(downloadInfo, downloadError);

        } else {
            Log.e(TAG, "onError: retry to download failure reason : " + downloadError.getMessage());
            Log.e(TAG, "onError: retry count " + downloadInfo.getRetryCount());

            // A retry starts a new task for the same info on the shared executor, behind any
            // downloads queued since. The id keeps its original result task, which is completed by
            // whichever attempt ends the download.
            FileDownloadTask fileDownloadTask = sActiveFileDownloads.get(downloadInfo.getDestinationPath());

            if (fileDownloadTask != null && fileDownloadTask.getDownloadProgress().state == DownloadProgress.FAILED) {
                // Remove failed task
                sActiveFileDownloads.remove(downloadInfo.getDestinationPath());
            }

            fileDownloadTask = new FileDownloadTask(downloadInfo, this);
            fileDownloadTask.executeOnExecutor(sDownloadExecutor);

            sActiveFileDownloads.put(downloadInfo.getDestinationPath(), fileDownloadTask);
        }
    }

    /**
     * Only a final error reaches onDownloadFailed; errors that lead to a retry are only logged.
     */
    public interface OnDownloadStateChangeListener {
        void onDownloadStarted(DownloadInfo downloadInfo);
        void onDownloadProgress(DownloadInfo downloadInfo, int downloadPercent, int maxPercent);
        void onDownloadCompleted(DownloadInfo downloadInfo);
        void onDownloadCanceled(DownloadInfo downloadInfo);
        void onDownloadFailed(DownloadInfo downloadInfo, DownloadError downloadError);
    }

    /**
     * Keeps one listener per helper. A new call replaces the previous listener, and null stops the
     * events.
     */
    public void setListener(OnDownloadStateChangeListener listener) {
        mListener = listener;
    }
}
