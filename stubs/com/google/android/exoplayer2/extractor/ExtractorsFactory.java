// Stand-in for ExoPlayer (r2.1–r2.3 API shape): type only; the stand-in extracts nothing but a WAV length.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
