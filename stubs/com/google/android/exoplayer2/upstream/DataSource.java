// Stand-in for ExoPlayer (r2.1–r2.3 API shape): a source of media bytes (opened by URI instead of a DataSpec).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** The length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    /** The count of bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
