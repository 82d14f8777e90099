/*
 * Immutable pairing of a media Uri with a playback position, set once in the constructor and only
 * read afterward.
 */
package com.lanlaza.app.assetlibrary.player;

import android.net.Uri;

@SuppressWarnings("unused")
public final class PreviewItem {

    private final Uri uri;
    private final long position;

    public PreviewItem(Uri uri, long position) {
        this.uri = uri;
        this.position = position;
    }

    public Uri getUri() {
        return uri;
    }

    public long getPosition() {
        return position;
    }
}
