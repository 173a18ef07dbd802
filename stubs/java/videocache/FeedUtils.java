// Stand-in for the app's patched video cache library (package videocache, not served): the fork's helpers
// that cache a feed video and give where it can be played from, over the proxy built last.
package videocache;

import android.content.Context;

public final class FeedUtils {
    private FeedUtils() { }

    /** Starts caching url. cacheMode and routeIndex pick the fork's CDN route; the stand-in has one route. */
    public static void newCacheUrl(Context context, String url, String cacheMode, String routeIndex) {
        server().preload(url);
    }

    /** The cached file's path when url is cached, else its URL through the proxy. */
    public static String getVideoPathByUrl(Context context, String url) {
        HttpProxyCacheServer server = server();
        return server.isCached(url) ? server.getCacheFile(url).getPath() : server.getProxyUrl(url, false);
    }

    private static HttpProxyCacheServer server() {
        HttpProxyCacheServer server = HttpProxyCacheServer.current();
        if (server == null) throw new IllegalStateException("no video cache proxy built yet");
        return server;
    }
}
