// Stand-in for ExoPlayer (r2.1–r2.3 API shape): media read through a data source. It reads the whole
// stream and takes the length from a WAV header; other media keep an unknown length. Decodes nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;
    private final Handler mEventHandler;
    private final EventListener mEventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public long load() throws IOException {
        DataSource dataSource = mDataSourceFactory.createDataSource();
        try {
            dataSource.open(mUri);
            byte[] buffer = new byte[8192], head = new byte[4096];
            int headLength = 0, count;
            long total = 0;
            while ((count = dataSource.read(buffer, 0, buffer.length)) != -1) {
                int copy = Math.min(count, head.length - headLength);
                System.arraycopy(buffer, 0, head, headLength, copy);
                headLength += copy;
                total += count;
            }
            return wavDurationMs(head, headLength, total);
        } catch (final IOException e) {
            // Told on the given handler, as the real source does for each failed load.
            if (mEventHandler != null && mEventListener != null)
                mEventHandler.post(() -> mEventListener.onLoadError(e));
            throw e;
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** From the "fmt " byte rate and the "data" bytes received; -1 when the stream is no RIFF/WAVE. */
    private static long wavDurationMs(byte[] head, int length, long total) {
        if (length < 12 || !isChunk(head, 0, "RIFF") || !isChunk(head, 8, "WAVE"))
            return -1;
        ByteBuffer bytes = ByteBuffer.wrap(head, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        for (int p = 12; p + 8 <= length; ) {
            long size = bytes.getInt(p + 4) & 0xFFFFFFFFL;
            if (isChunk(head, p, "fmt ") && p + 20 <= length)
                byteRate = bytes.getInt(p + 16) & 0xFFFFFFFFL;
            if (isChunk(head, p, "data"))
                return byteRate > 0 ? Math.min(size, total - p - 8) * 1000 / byteRate : -1;
            p = (int) Math.min(length, p + 8 + size + (size & 1));
        }
        return -1;
    }

    private static boolean isChunk(byte[] head, int offset, String id) {
        return new String(head, offset, 4, StandardCharsets.US_ASCII).equals(id);
    }
}
