// Stand-in for ExoPlayer (r2.1–r2.3 API shape): the media a player is prepared with.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Stand-in only: reads the whole media (on the player's loader thread); the duration in ms, or -1 when unknown. */
    long load() throws IOException;
}
