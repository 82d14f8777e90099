// Stand-in for ExoPlayer (r2.1–r2.3 API shape): the track selector the player is built with (selects nothing).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
