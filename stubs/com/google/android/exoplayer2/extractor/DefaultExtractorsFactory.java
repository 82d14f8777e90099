// Stand-in for ExoPlayer (r2.1–r2.3 API shape): the default extractors (nothing to set here).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
