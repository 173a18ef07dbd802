// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): opens file:// (or plain path) and content:// URIs, and http(s) through DefaultHttpDataSource.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSource implements DataSource {
    private final Context context;

    DefaultDataSource(Context context) { this.context = context; }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return new FileInputStream(uri.getPath());
        if ("http".equals(scheme) || "https".equals(scheme)) return new DefaultHttpDataSource.Factory().createDataSource().open(uri);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;

        public Factory(Context context) { this.context = context.getApplicationContext(); }

        /**
         * The upstream factory is ignored, though the real class uses it for http(s); here http(s)
         * always gets a new DefaultHttpDataSource.
         */
        public Factory(Context context, DataSource.Factory upstream) { this(context); }

        @Override
        public DataSource createDataSource() { return new DefaultDataSource(context); }
    }
}
