/*
 * Carries a download failure's numeric code and its cause, as a Task.TaskError for callers and as
 * a Parcelable so it can be written into and rebuilt from a Parcel. getMessage joins the code and
 * the cause's message, and getLocalizedMessage prefers the cause's own text.
 */
package com.lanlaza.app.assetlibrary.download;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlaza.app.general.task.Task;

/**
 * Why a download failed: an error code (32 no space left, 33/34/35/36/64 connection or I/O
 * failures) and the exception behind it.
 */
public class DownloadError implements Parcelable, Task.TaskError {
    public int errorCode;
    private final Exception mException;

    public DownloadError(int errorCode, Exception exception) {
        this.errorCode = errorCode;
        mException = exception;
    }

    /**
     * Reads in the order writeToParcel writes: the int code first, then the exception as a
     * Serializable. Changing one order without the other misreads both fields.
     */
    protected DownloadError(Parcel in) {
        errorCode = in.readInt();
        mException = (Exception) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeSerializable(mException);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadError> CREATOR = new Creator<DownloadError>() {
        @Override
        public DownloadError createFromParcel(Parcel in) {
            return new DownloadError(in);
        }

        @Override
        public DownloadError[] newArray(int size) {
            return new DownloadError[size];
        }
    };

    @Override
    public String getMessage() {
        // Example: code 33 with an exception whose message is "refused" gives "download error 33:
        // refused"; with no exception it gives just "download error 33".
        return "download error " + errorCode + (mException != null ? ": " + mException.getMessage() : "");
    }

    @Override
    public String getLocalizedMessage(Context context) {
        // Without an exception this falls back to getMessage. The context argument is not used.
        return mException != null ? mException.getLocalizedMessage() : getMessage();
    }

    @Override
    public Exception getException() {
        return mException;
    }
}
