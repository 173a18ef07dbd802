/*
 * Serves 200,000 seeded random bytes from a NanoHTTPD origin on loopback and counts each request.
 * Before caching, getCachedUrl answers a proxied loopback URL whose download equals the origin's
 * bytes. After that download it answers a local file path holding the same bytes. cacheUrl fetches
 * another URL in the background, and a call with no original_url answers result false. The hit
 * count shows the origin is asked once for each video.
 */
package com.talrato.placey.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrato.placey.DartSide;

import fi.iki.elonen.NanoHTTPD;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** The /video channel caches a URL through the loopback video cache proxy. */
@RunWith(RobolectricTestRunner.class)
public class MethodChannelVideoUtilTest {
    private static final String CHANNEL = "com.talrato.placey/video";
    private NanoHTTPD origin;

    @After
    public void tearDown() {
        // The origin is stopped even when an assertion failed.
        if (origin != null) origin.stop();
    }

    @Test
    public void cacheUrlStoresTheVideoAndGetCachedUrlGivesTheFile() throws Exception {
        byte[] video = new byte[200_000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(video);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back with getListeningPort.
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                hits.incrementAndGet();
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new java.io.ByteArrayInputStream(video), video.length);
            }
        };
        origin.start();
        // The origin ignores the path and serves the same bytes for any URL, so only the path
        // makes abc and def different videos.
        String url = "http://127.0.0.1:" + origin.getListeningPort() + "/feed/abc.mp4";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        MethodChannelVideoUtil.initMethod(activity, engine.getDartExecutor().getBinaryMessenger());
        DartSide dart = new DartSide(engine.getDartExecutor());

        // Before caching, the answer is the URL through the proxy, which fetches and keeps it.
        engine.getDartExecutor().getDartMessenger().send(CHANNEL, new MethodCall("initProxy", null), null);
        Map<?, ?> before = (Map<?, ?>) dart.call(CHANNEL, "getCachedUrl", Map.of("original_url", url)).value;
        String proxied = (String) before.get("argument");
        assertTrue(proxied.startsWith("http://127.0.0.1:"));
        try (java.io.InputStream in = new java.net.URL(proxied).openStream()) {
            // Reading the proxied stream to its end is what fills the cache used by the next call.
            assertArrayEquals(video, in.readAllBytes());
        }
        Map<?, ?> after = (Map<?, ?>) dart.call(CHANNEL, "getCachedUrl", Map.of("original_url", url)).value;
        assertEquals(true, after.get("result"));
        File cached = new File((String) after.get("argument"));
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        // A count of 1 shows the second getCachedUrl was served from the cache without asking the
        // origin.
        assertEquals(1, hits.get());

        // cacheUrl fetches another video ahead of play.
        String next = url.replace("abc", "def");
        engine.getDartExecutor().getDartMessenger().send(CHANNEL, new MethodCall("cacheUrl", Map.of("original_url", next)), null);
        File nextFile = MethodChannelVideoUtil.getProxy(activity).getCacheFile(next);
        // Polls for up to 500 x 10 ms = 5 s while the background fetch writes the file.
        for (int i = 0; i < 500 && !nextFile.exists(); i++) Thread.sleep(10);
        assertTrue(nextFile.exists());
        assertEquals(2, hits.get());

        Map<?, ?> missing = (Map<?, ?>) dart.call(CHANNEL, "getCachedUrl", Map.of()).value;
        // With no original_url given, the answer is a map with result false, not an error.
        assertEquals(false, missing.get("result"));
    }
}
