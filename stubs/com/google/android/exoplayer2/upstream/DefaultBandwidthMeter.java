// Stand-in for ExoPlayer (r2.1–r2.3 API shape): the bandwidth meter the track selections are built with (measures nothing).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
