// Stand-in for the app's patched video cache library (package videocache, a Cronet-based fork of danikula's
// AndroidVideoCache, not served): a proxy on 127.0.0.1 that fetches each requested URL once (plain
// HttpURLConnection here, not Cronet), keeps it in the cache folder under the generated file name (at most
// maxCacheFilesCount files, oldest dropped) and serves it from there, with Range support.
package videocache;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpProxyCacheServer {

    public interface FileNameGenerator {
        String generate(String url);
    }

    public static final class Builder {
        private final Context context;
        private int maxCacheFilesCount = 100;
        private FileNameGenerator generator = ProxyCacheUtils::computeMD5;
        private File cacheRoot;

        /** cronetEngine and executor are the fork's Cronet transport; the stand-in fetches with HttpURLConnection. */
        public Builder(Context context, Object cronetEngine, Object executor) {
            this.context = context.getApplicationContext();
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            this.generator = generator;
            return this;
        }

        public Builder cacheDirectory(File directory) {
            cacheRoot = directory;
            return this;
        }

        public HttpProxyCacheServer build() {
            File dir = cacheRoot != null ? cacheRoot : new File(context.getCacheDir(), "video-cache");
            return new HttpProxyCacheServer(dir, maxCacheFilesCount, generator);
        }
    }

    private static volatile HttpProxyCacheServer last;

    private final File cacheDir;
    private final int maxFiles;
    private final FileNameGenerator generator;
    private final Map<String, Future<?>> caching = new ConcurrentHashMap<>();
    private final ExecutorService loader = Executors.newCachedThreadPool();
    private final NanoHTTPD server;
    /** Bytes per second of the last finished download, or -1. */
    private volatile long lastSpeed = -1;

    private HttpProxyCacheServer(File cacheDir, int maxFiles, FileNameGenerator generator) {
        this.cacheDir = cacheDir;
        this.maxFiles = maxFiles;
        this.generator = generator;
        cacheDir.mkdirs();
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String url = URLDecoder.decode(session.getUri().substring(1), StandardCharsets.UTF_8);
                try {
                    // The whole file is downloaded before any byte is answered, so an uncached
                    // video starts only once it is fully fetched. AndroidVideoCache, by contrast,
                    // serves data while it is still caching it.
                    File file = fetch(url);
                    return fileResponse(file, session.getHeaders().get("range"));
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", e.toString());
                }
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException("proxy cannot start", e);
        }
        last = this;
    }

    /** The server built last (the fork's static helpers use it). */
    public static HttpProxyCacheServer current() { return last; }

    public File getCacheFile(String url) { return new File(cacheDir, generator.generate(url)); }

    public boolean isCached(String url) { return url != null && getCacheFile(url).exists(); }

    public boolean isCaching(String url) { return url != null && caching.containsKey(url); }

    /** The cached file's URI when whole, else the URL through the proxy. */
    public String getProxyUrl(String url) { return getProxyUrl(url, true); }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (allowCachedFileUri && isCached(url)) return getCacheFile(url).toURI().toString();
        return "http://127.0.0.1:" + server.getListeningPort() + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /** Starts caching url in the background, unless it is cached or being cached. */
    public void preload(String url) {
        if (isCached(url)) return;
        caching.computeIfAbsent(url, u -> loader.submit(() -> {
            try {
                fetch(u);
            } catch (IOException ignored) {
                // a failed preload leaves nothing in the cache
            }
        }));
    }

    public void stopCaching(String url) {
        Future<?> running = caching.remove(url);
        if (running != null) running.cancel(true);
    }

    public boolean isFastNetwork(long minBytesPerSecond) { return lastSpeed >= minBytesPerSecond; }

    public void shutdown() {
        server.stop();
        loader.shutdownNow();
    }

    private File fetch(String url) throws IOException {
        File file = getCacheFile(url);
        if (file.exists()) return file;
        File part = new File(cacheDir, file.getName() + ".download");
        long started = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("caching stopped: " + url);
                out.write(buf, 0, n);
            }
        } finally {
            connection.disconnect();
            caching.remove(url);
        }
        long nanos = Math.max(1, System.nanoTime() - started);
        lastSpeed = part.length() * 1_000_000_000L / nanos;
        if (!part.renameTo(file)) throw new IOException("cannot store " + file);
        trim();
        return file;
    }

    private void trim() {
        File[] files = cacheDir.listFiles(f -> !f.getName().endsWith(".download"));
        if (files == null || files.length <= maxFiles) return;
        // Files are ranked by write time alone, because serving a cached file never touches it.
        // AndroidVideoCache's LRU usage, by contrast, refreshes a file's time on each use.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - maxFiles; i++) files[i].delete();
    }

    private static NanoHTTPD.Response fileResponse(File file, String range) throws IOException {
        long length = file.length();
        InputStream in = new FileInputStream(file);
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            long start = bounds[0].isEmpty() ? 0 : Long.parseLong(bounds[0]);
            long end = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Long.parseLong(bounds[1]), length - 1) : length - 1;
            in.skip(start);
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, "video/mp4", in, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            return response;
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "video/mp4", in, length);
    }
}
