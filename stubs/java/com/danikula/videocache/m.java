// Stand-in for the patched video cache library's helper class com.danikula.videocache.m (obfuscated in the
// fork, not served): c(url) starts caching a URL, d(id) gives the cache file name of an
// id, i() tells whether the last download was fast, all over the proxy built last.
package com.danikula.videocache;

import java.net.URL;

import videocache.HttpProxyCacheServer;
import videocache.ProxyCacheUtils;

public final class m {
    /** 1 MB/s: the download speed from which high-resolution video is asked for. */
    private static final long FAST_BYTES_PER_SECOND = 1_000_000;

    private m() { }

    public static void c(URL url) {
        HttpProxyCacheServer server = HttpProxyCacheServer.current();
        if (server != null) server.preload(url.toString());
    }

    public static String d(String id) {
        return ProxyCacheUtils.computeMD5(id);
    }

    public static boolean i() {
        HttpProxyCacheServer server = HttpProxyCacheServer.current();
        return server != null && server.isFastNetwork(FAST_BYTES_PER_SECOND);
    }
}
