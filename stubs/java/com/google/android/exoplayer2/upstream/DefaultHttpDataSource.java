// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): fetches http(s) URIs with HttpURLConnection, sending the set user agent and headers.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private final boolean crossProtocolRedirects;
    private final Map<String, String> headers;

    DefaultHttpDataSource(String userAgent, boolean crossProtocolRedirects, Map<String, String> headers) {
        this.userAgent = userAgent;
        this.crossProtocolRedirects = crossProtocolRedirects;
        this.headers = headers;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        // No timeouts are set here, whereas the real class defaults to 8 seconds each.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // HttpURLConnection never follows a switch between http and https. So here true allows
        // only same-protocol redirects and false follows none, whereas the real class always
        // follows same-protocol ones.
        connection.setInstanceFollowRedirects(crossProtocolRedirects);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("Response code: " + code + " for " + uri);
        }
        return connection.getInputStream();
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private boolean crossProtocolRedirects;
        private final Map<String, String> headers = new HashMap<>();

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            crossProtocolRedirects = allow;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            headers.clear();
            headers.putAll(properties);
            return this;
        }

        @Override
        public DataSource createDataSource() { return new DefaultHttpDataSource(userAgent, crossProtocolRedirects, headers); }
    }
}
