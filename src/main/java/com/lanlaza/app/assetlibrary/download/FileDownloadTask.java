/*
 * Runs as an AsyncTask. onPreExecute reports the start, and doInBackground opens the connection,
 * requires status 200 and streams the body into the destination file, publishing each change of
 * whole percent. It returns null on success or a DownloadError. onPostExecute or onCancelled then
 * routes the outcome to the listener. The DownloadProgress object is shared and is written from
 * both the worker and main threads, which getDownloadProgress callers can poll.
 */
package com.lanlaza.app.assetlibrary.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads one asset package over HTTP to the destination file of its DownloadInfo. The listener
 * hears of the start on the calling thread and of progress, finish, cancel and errors on the main
 * thread. A cancelled or failed download leaves no file behind.
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, DownloadError> {
    private static final String TAG = "FileDownloadTask";
    private static final int TIMEOUT_MS = 15000;

    /** DownloadError codes: no space left, no connection, timeout, HTTP error status, other I/O error. */
    static final int ERROR_NO_SPACE = 32;
    static final int ERROR_CONNECT = 33;
    static final int ERROR_TIMEOUT = 34;
    static final int ERROR_HTTP_STATUS = 36;
    static final int ERROR_IO = 64;

    private final DownloadInfo mDownloadInfo;
    private final OnFileDownloadListener mListener;
    private final DownloadProgress mProgress = new DownloadProgress();

    public FileDownloadTask(DownloadInfo downloadInfo, OnFileDownloadListener listener) {
        mDownloadInfo = downloadInfo;
        mListener = listener;
    }

    public DownloadProgress getDownloadProgress() {
        return mProgress;
    }

    @Override
    protected void onPreExecute() {
        mListener.onStart(this, mDownloadInfo);
    }

    @Override
    protected DownloadError doInBackground(Void... params) {
        File file = mDownloadInfo.getDestinationFile();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mDownloadInfo.getDownloadUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode performs the request. Any status other than 200, such as 404 or 206,
            // becomes ERROR_HTTP_STATUS before any file is opened.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_HTTP_STATUS, new IOException("HTTP " + status + " for " + connection.getURL()));
            }
            mProgress.state = DownloadProgress.RUNNING;
            // getContentLength returns -1 when the server sends no length. Total then stays
            // non-positive, and getPercents reports 0 throughout.
            mProgress.total = connection.getContentLength();
            file.getParentFile().mkdirs();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Cancellation is checked before every read, so a cancel stops the copy within one
                // 8 KB buffer. The loop also ends at end of stream, when read returns -1.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    mProgress.current += n;
                    int percent = mProgress.getPercents();
                    // Only a change of whole percent is published. A 10 MB body read in 8 KB
                    // chunks takes 1280 reads but posts at most 101 updates (0 through 100).
                    if (percent != mProgress.reported) {
                        mProgress.reported = percent;
                        publishProgress(percent);
                    }
                }
            }
            // A cancel leaves a partial file once the streams have closed, so it is removed here.
            // onCancelled deletes it again on the main thread.
            if (isCancelled()) {
                file.delete();
            }
            // null is returned even after a cancel. AsyncTask then calls onCancelled instead of
            // onPostExecute, so no error is reported for it.
            return null;
        } catch (IOException e) {
            file.delete();
            String message = String.valueOf(e.getMessage());
            // String.valueOf turns a null message into "null", so this check cannot throw.
            // Out-of-space is checked first, by the errno name in the message, before the
            // exception's type is tested.
            if (message.contains("ENOSPC")) {
                return fail(ERROR_NO_SPACE, e);
            } else if (e instanceof SocketTimeoutException) {
                return fail(ERROR_TIMEOUT, e);
            } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
                return fail(ERROR_CONNECT, e);
            }
            return fail(ERROR_IO, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private DownloadError fail(int code, Exception e) {
        Log.w(TAG, "download failed [" + code + "] " + mDownloadInfo.getId(), e);
        // Marks FAILED on the worker thread, before the error reaches onPostExecute, so a poll of
        // getDownloadProgress sees the failure early.
        mProgress.state = DownloadProgress.FAILED;
        return new DownloadError(code, e);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percent that was published. total and current are read at delivery
        // time, so current may already be ahead of that percent.
        mListener.onProgress(mDownloadInfo, mProgress.total, mProgress.current, values[0]);
    }

    @Override
    protected void onPostExecute(DownloadError error) {
        if (error != null) {
            mListener.onError(mDownloadInfo, error);
        } else {
            mProgress.state = DownloadProgress.ENDED;
            mListener.onFinish(mDownloadInfo);
        }
    }

    @Override
    protected void onCancelled(DownloadError error) {
        mProgress.state = DownloadProgress.ENDED;
        mDownloadInfo.getDestinationFile().delete();
        mListener.onCancel(mDownloadInfo);
    }

    /**
     * State of one download: QUEUED or RUNNING while it runs, FAILED after an error and
     * ENDED once finished or cancelled.
     */
    public static class DownloadProgress {
        public static final int QUEUED = 0;
        public static final int FAILED = 1;
        public static final int ENDED = 2;
        public static final int RUNNING = 16;

        /**
         * state, total and current are written on the worker thread and read from the main thread.
         * reported is used only inside doInBackground.
         */
        public volatile int state = QUEUED;
        volatile long total = -1;
        volatile long current;
        int reported = -1;

        public int getPercents() {
            // Example: total 2000 and current 500 give 25. The multiply is done in long, so
            // current*100 cannot overflow for large files.
            return total > 0 ? (int) (current * 100 / total) : 0;
        }
    }

    public interface OnFileDownloadListener {
        void onStart(FileDownloadTask task, DownloadInfo downloadInfo);

        void onProgress(DownloadInfo downloadInfo, long total, long current, int percent);

        void onFinish(DownloadInfo downloadInfo);

        void onCancel(DownloadInfo downloadInfo);

        void onError(DownloadInfo downloadInfo, DownloadError downloadError);
    }
}
