// Stand-in for ExoPlayer (r2.1–r2.3 API shape): data sources that really read the URI: HTTP(S) through
// HttpURLConnection, app assets (asset:/// or file:///android_asset/) and local files.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private static final String ASSET_PREFIX = "/android_asset/";
    private static final int TIMEOUT_MILLIS = 8000;

    private final Context mContext;
    private final String mUserAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection mConnection;
            private InputStream mStream;

            @Override
            public long open(Uri uri) throws IOException {
                String scheme = uri.getScheme(), path = uri.getPath();
                boolean local = TextUtils.isEmpty(scheme) || "file".equals(scheme);
                if ("asset".equals(scheme) || local && path != null && path.startsWith(ASSET_PREFIX)) {
                    mStream = mContext.getAssets().open(path.substring(path.startsWith(ASSET_PREFIX) ? ASSET_PREFIX.length() : 1));
                    return -1;
                }
                if (local) {
                    File file = new File(path);
                    mStream = new FileInputStream(file);
                    return file.length();
                }
                mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                mConnection.setConnectTimeout(TIMEOUT_MILLIS);
                mConnection.setReadTimeout(TIMEOUT_MILLIS);
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                int code = mConnection.getResponseCode();
                // A plain IOException here, where the real HTTP source throws its
                // InvalidResponseCodeException subclass.
                if (code < 200 || code > 299)
                    throw new IOException("Response code: " + code + " for " + uri);
                mStream = mConnection.getInputStream();
                return mConnection.getContentLengthLong();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return mStream.read(buffer, offset, readLength);
            }

            @Override
            public void close() throws IOException {
                try {
                    if (mStream != null)
                        mStream.close();
                } finally {
                    if (mConnection != null)
                        mConnection.disconnect();
                    mStream = null;
                    mConnection = null;
                }
            }
        };
    }
}
