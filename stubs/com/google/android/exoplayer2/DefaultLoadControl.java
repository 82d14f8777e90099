// Stand-in for ExoPlayer (r2.1–r2.3 API shape): the default buffering policy (nothing to set here).
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
