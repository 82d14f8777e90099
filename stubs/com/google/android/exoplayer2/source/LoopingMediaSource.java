// Stand-in for ExoPlayer (r2.1–r2.3 API shape): repeats the wrapped source without end.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource mChildSource;

    public LoopingMediaSource(MediaSource childSource) {
        mChildSource = childSource;
    }

    @Override
    public long load() throws IOException {
        return mChildSource.load();
    }
}
