// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): the content type is told by the URI's file name, as the real one does.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class Util {
    private Util() { }

    public static int inferContentType(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.endsWith(".m3u8")) return C.CONTENT_TYPE_HLS;
        if (path.endsWith(".mpd")) return C.CONTENT_TYPE_DASH;
        if (path.endsWith(".ism") || path.endsWith(".isml")) return C.CONTENT_TYPE_SS;
        return C.CONTENT_TYPE_OTHER;
    }
}
