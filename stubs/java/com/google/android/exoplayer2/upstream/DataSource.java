// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a data source opens a URI as a stream.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
