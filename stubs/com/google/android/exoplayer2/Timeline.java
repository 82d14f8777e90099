// Stand-in for ExoPlayer (r2.1–r2.3 API shape): type only, as the listeners name it.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
