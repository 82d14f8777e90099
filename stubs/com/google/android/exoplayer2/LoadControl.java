// Stand-in for ExoPlayer (r2.1–r2.3 API shape): buffering policy type; the stand-in buffers the whole stream.
package com.google.android.exoplayer2;

public interface LoadControl {
}
