// Stand-in for ExoPlayer (r2.1–r2.3 API shape): type only; the stand-in selects no tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
