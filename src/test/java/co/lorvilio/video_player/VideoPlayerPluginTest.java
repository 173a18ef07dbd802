/*
 * Drives VideoPlayerPlugin through a FlutterEngine's Dart messenger. Calls go as pigeon messages
 * on VideoPlayerHostApi, and events for each player arrive on "co.lorvilio/video_player/<id>". One
 * 2-second 320x240 clip with audio is made by ffmpeg for the whole class. Origin servers are
 * NanoHTTPD instances on loopback. The Dart-side getFileFromCache answer comes from cachedFile, so
 * proxy tests can move between fetching from the origin and using a local file. Player events are
 * posted to the main looper, so every wait idles it.
 */
package co.lorvilio.video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;

import fi.iki.elonen.NanoHTTPD;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** The video_player plug-in driven from the Dart side of the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    /**
     * Shared by all tests and deleted when the JVM exits.
     */
    private static File clip;

    private FlutterEngine engine;
    private BinaryMessenger dart;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the proxy tests set this; tearDown stops it when present.
     */
    private NanoHTTPD origin;
    /**
     * Counts requests that reach the origin; the cache test expects it to stay at 1.
     */
    private final AtomicInteger originHits = new AtomicInteger();
    /** What the Dart side answers to getFileFromCache. */
    private String cachedFile;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // testsrc at 320x240 and 30 fps plus a 440 Hz sine for 2 s, encoded as H.264 yuv420p with
        // AAC. The later asserts on width 320, height 240, about 2000 ms and hasAudio all depend
        // on these arguments.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", "-movflags", "faststart", "-y", clip.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new VideoPlayerPlugin());
        dart = engine.getDartExecutor().getDartMessenger();
        // Answers with cachedFile, which stays null until a test sets it.
        dart.setMessageHandler("dev.flutter.pigeon.VideoPlayerFlutterApi.getFileFromCache", (message, reply) -> reply.reply(cachedFile));
    }

    @After
    public void tearDown() {
        // Detaches the plugin from the engine and stops any origin the test started.
        engine.getPlugins().removeAll();
        if (origin != null) origin.stop();
    }

    private Object call(String method, Object... args) {
        List<Object> reply = new ArrayList<>();
        dart.send("dev.flutter.pigeon.VideoPlayerHostApi." + method, new ArrayList<>(Arrays.asList(args)), reply::add);
        List<?> wrapped = (List<?>) reply.get(0);
        // A three-element error reply fails right here, and the message includes the reply;
        // otherwise the single wrapped value is returned.
        assertEquals("error reply: " + wrapped, 1, wrapped.size());
        return wrapped.get(0);
    }

    private long create(String uri, boolean platformView) {
        // The uri goes as a one-element list with empty headers and the platformView flag; the
        // remaining positional arguments are null or false.
        Object id = call("create", null, new ArrayList<>(List.of(uri)), null, new HashMap<String, String>(), platformView,
                false, false, null, false, false);
        assertNotNull(id);
        String channel = "co.lorvilio/video_player/" + id;
        // The handler is registered before "listen" is sent, so no early event, such as
        // initialized, is missed.
        dart.setMessageHandler(channel, (message, reply) -> events.add(message));
        dart.send(channel, new MethodCall("listen", null), r -> { });
        return (Long) id;
    }

    /** Runs the main looper until an event (or error list) matches. */
    @SuppressWarnings("unchecked")
    private Object await(Predicate<Object> match) throws InterruptedException {
        // Waits up to 20 s, idling the main looper between scans of the events list, which is
        // locked while it is read.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (Object e : events) {
                    // One-element lists are unwrapped to their event map. Longer lists, such as
                    // ["VideoError", message, …], are kept whole so error predicates can match
                    // them.
                    Object event = ((List<Object>) e).size() == 1 ? ((List<Object>) e).get(0) : e;
                    if (match.test(event)) return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no matching event in " + events);
    }

    private static Predicate<Object> event(String name) {
        // Matches an event map whose "event" key equals the name.
        return e -> e instanceof Map && name.equals(((Map<?, ?>) e).get("event"));
    }

    @Test
    public void localFilePlaysPausesSeeksLoopsAndDisposes() throws Exception {
        long id = create("file://" + clip.getPath(), false);
        Map<?, ?> init = (Map<?, ?>) await(event("initialized"));
        assertEquals(320, init.get("width"));
        assertEquals(240, init.get("height"));
        // The duration may differ from 2000 ms by up to 50 ms.
        assertEquals(2000L, ((Number) init.get("duration")).longValue(), 50);
        assertEquals(true, call("hasAudio", id));

        assertEquals(true, call("play", id));
        assertEquals(true, call("isPlaying", id));
        // Advances the looper clock by 500 ms, and position then answers [0, 500].
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(true, call("pause", id));
        assertEquals(Arrays.asList(0L, 500L), call("position", id));

        // The sync event that follows reports this 1500 as its position.
        call("seekTo", id, 0L, 1500L);
        // Sync reports 1.5 as 1.0.
        call("setVolume", id, 1.5);
        call("setLooping", id, true);
        // Cleared so await sees only the sync event that answers the next request.
        events.clear();
        call("requestSyncValue", id);
        Map<?, ?> sync = (Map<?, ?>) await(event("sync"));
        assertEquals(1500L, sync.get("position"));
        assertEquals(1.0f, sync.get("volume")); // clamped
        assertEquals(true, sync.get("is_looping"));
        assertEquals(false, sync.get("is_playing"));

        call("play", id);
        // From 1500 ms of a 2000 ms clip, 600 ms goes past the end, so a loop event is expected
        // and the player is still playing afterwards.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // past the end: loops
        await(event("loop"));
        assertEquals(true, call("isPlaying", id));

        // After dispose, isPlaying answers false and position and takeSnapshot answer null.
        call("dispose", id);
        assertEquals(false, call("isPlaying", id));
        assertNull(call("position", id));
        // A snapshot of a player that is gone answers null (the texture snapshot itself needs a
        // window's PixelCopy, which the test runtime lacks).
        assertNull(call("takeSnapshot", id));
    }

    @Test
    public void muteSilencesThePlayerAndUnmuteRestoresItsVolume() throws Exception {
        long id = create("file://" + clip.getPath(), false);
        await(event("initialized"));
        call("setVolume", id, 0.5);

        // Muting reports volume 0, and unmuting brings back the 0.5 set just before.
        assertEquals(true, call("setMute", id, true));
        events.clear();
        call("requestSyncValue", id);
        assertEquals(0f, ((Map<?, ?>) await(event("sync"))).get("volume"));

        call("setMute", id, false);
        events.clear();
        call("requestSyncValue", id);
        assertEquals(0.5f, ((Map<?, ?>) await(event("sync"))).get("volume"));
        call("dispose", id);
    }

    @Test
    public void urlIsPlayedThroughTheLoopbackProxyAndItsCache() throws Exception {
        // Serves the whole clip for any path and counts each request.
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                originHits.incrementAndGet();
                try {
                    return newFixedLengthResponse(Response.Status.OK, "video/mp4", new FileInputStream(clip), clip.length());
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
                }
            }
        };
        origin.start();
        // The port is free at this point, and the proxy is started on it.
        int port = freePort();
        assertEquals(true, call("startServer", (long) port));
        String originUrl = "http://127.0.0.1:" + origin.getListeningPort() + "/v/clip.mp4";
        // The origin address rides in the origin_url query parameter, not URL-encoded.
        String proxied = "http://127.0.0.1:" + port + "/v/clip.mp4?origin_url=" + originUrl;

        long id = create(proxied, false);
        Map<?, ?> init = (Map<?, ?>) await(event("initialized"));
        assertEquals(320, init.get("width"));
        // The first player pulls the clip from the origin exactly once.
        assertEquals(1, originHits.get());

        // Dart has the file cached now: the proxy serves it without the origin.
        cachedFile = clip.getPath();
        // Cleared so await waits for the second player's initialized event and not the first one.
        events.clear();
        long second = create(proxied, false);
        await(event("initialized"));
        // Still one hit: with getFileFromCache now returning the clip's path, the second player
        // never reaches the origin.
        assertEquals(1, originHits.get());
        call("dispose", id);
        call("dispose", second);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a port, and the socket is closed before returning so the port
        // can be bound again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A GET on another thread while the main looper runs (the proxy asks Dart through it). */
    private String fetch(String url) throws Exception {
        // The GET runs on another thread, because the main thread has to keep idling the looper
        // while the proxy asks Dart.
        FutureTask<String> get = new FutureTask<>(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        new Thread(get).start();
        long end = System.currentTimeMillis() + 20_000;
        while (!get.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // If the GET is still not done after the 20 s loop, the one-second get throws a
        // TimeoutException.
        return get.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void hlsSegmentsOfAnOriginOnItsOwnPortComeThroughTheProxy() throws Exception {
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Playlist requests get a one-segment playlist naming seg0.ts; every other path
                // gets the body "segment 0".
                if (session.getUri().endsWith(".m3u8")) {
                    return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl",
                            "#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST");
                }
                return newFixedLengthResponse(Response.Status.OK, "video/mp2t", "segment 0");
            }
        };
        origin.start();
        int port = freePort();
        assertEquals(true, call("startServer", (long) port));
        String originUrl = "http://127.0.0.1:" + origin.getListeningPort() + "/v/list.m3u8";

        String playlist = fetch("http://127.0.0.1:" + port + "/v/list.m3u8?origin_url=" + originUrl);
        // Line index 2 of the playlist served by the proxy holds the segment entry. Fetching it
        // must return the origin's segment body.
        assertEquals("segment 0", fetch(playlist.split("\n")[2]));
    }

    @Test
    public void trimmingRangesStayWithTheirUrisWhenAnInvalidOneIsLeftOut() throws Exception {
        List<Map<String, Long>> ranges = List.of(Map.of("start_pos", 0L, "end_pos", 300L),
                Map.of("start_pos", 500L, "end_pos", 1500L));
        // "not a url" is paired with the first range and the clip with the second.
        Object id = call("create", null, new ArrayList<>(List.of("not a url", "file://" + clip.getPath())), null,
                new HashMap<String, String>(), false, false, false, new ArrayList<>(ranges), false, false);
        String channel = "co.lorvilio/video_player/" + id;
        dart.setMessageHandler(channel, (message, reply) -> events.add(message));
        dart.send(channel, new MethodCall("listen", null), r -> { });

        Map<?, ?> init = (Map<?, ?>) await(event("initialized"));
        // 1000 ms is 1500 − 500, the second range. The range stayed with the clip after the
        // invalid uri was dropped.
        assertEquals(1000L, ((Number) init.get("duration")).longValue());
        call("dispose", id);
    }

    @Test
    public void platformViewShowsThePlayersTexture() throws Exception {
        long id = create("file://" + clip.getPath(), true);
        // Players made for a platform view get negative ids.
        assertTrue(id < 0);
        await(event("initialized"));
        // The registered factory builds a view for that player id cast to int, and the view must
        // be a TextureView.
        PlatformView view = engine.getPlatformViewRegistry().getFactory("co.lorvilio/video_player/platform_view")
                .create(RuntimeEnvironment.getApplication(), 1, (int) id);
        assertTrue(view.getView() instanceof TextureView);
        call("dispose", id);
    }

    @Test
    public void badUrlGivesAnErrorEvent() throws Exception {
        int port = freePort();
        // Nothing listens on the free port, so loading fails with a "VideoError" event list.
        long id = create("http://127.0.0.1:" + port + "/none.mp4", false);
        Object error = await(e -> e instanceof List && "VideoError".equals(((List<?>) e).get(0)));
        assertTrue(((List<?>) error).get(1).toString().contains("Video player had error"));
        assertFalse((Boolean) call("isPlaying", id));
        // Not a URL at all: no player.
        assertNull(call("create", null, new ArrayList<>(List.of("not a url")), null, new HashMap<String, String>(), false,
                false, false, null, false, false));
    }
}
