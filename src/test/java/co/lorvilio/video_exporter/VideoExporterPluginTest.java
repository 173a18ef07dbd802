/*
 * Drives VideoExporterPlugin through a FlutterEngine's Dart messenger. Calls go out as pigeon
 * messages on dev.flutter.pigeon.VideoExporterApi.*, and progress comes back as maps on the events
 * channel, where they are collected into a synchronized list. setUp registers one AVC encoder with
 * Robolectric's codec list, adds the plugin and installs the events handler. The tests send calls,
 * then awaitStatus pumps the main looper until the wanted status shows up. The cases are a failed
 * export whose event waits for a listener, a failed merge followed by cancel, and an error reply
 * for empty options.
 */
package co.lorvilio.video_exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The exporter plug-in driven from the Dart side of the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoExporterPluginTest {
    /**
     * setUp's handler receives on this channel, and a "listen" MethodCall sent to it subscribes to
     * events.
     */
    private static final String EVENTS = "co.lorvilio/video_exporter/events";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private BinaryMessenger dart;
    /**
     * Synchronized because the handler adds while awaitStatus reads, and awaitStatus also locks
     * the list while it iterates, as synchronizedList needs.
     */
    private final List<Map<?, ?>> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // One H.264 encoder, so the exporter finds a codec to ask for.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new VideoExporterPlugin());
        dart = engine.getDartExecutor().getDartMessenger();
        // Each message is a list whose first element is the event map. The handler keeps that map
        // and sends no reply.
        dart.setMessageHandler(EVENTS, (message, reply) -> events.add((Map<?, ?>) ((List<?>) message).get(0)));
    }

    /**
     * The options the export methods read: source and destination paths, a 720x1280 size, and a
     * rotationCount of 1.
     */
    private Map<String, Object> options(File source, File destination) {
        Map<String, Object> size = new HashMap<>();
        size.put("width", 720L);
        size.put("height", 1280L);
        Map<String, Object> options = new HashMap<>();
        options.put("source", source.getPath());
        options.put("destination", destination.getPath());
        options.put("size", size);
        options.put("rotationCount", 1L);
        return options;
    }

    private List<?> call(String method, Object... args) {
        List<Object> reply = new ArrayList<>();
        // reply.get(0) expects the reply before send returns. A success reply is a one-element
        // list (null for a void method), and an error reply has three elements.
        dart.send("dev.flutter.pigeon.VideoExporterApi." + method, new ArrayList<>(List.of(args)), reply::add);
        return (List<?>) reply.get(0);
    }

    /**
     * Polls for up to 30 s. Each round idles the main looper so posted events get delivered, then
     * scans the list under its lock. The status is compared by equals with a boxed Integer, so it
     * has to decode as Integer to match.
     */
    private void awaitStatus(int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (Map<?, ?> e : events) if (e.get("status").equals(status)) return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no status " + status + " in " + events);
    }

    @Test
    public void exportOfAMissingFileFailsAndTheLastEventWaitsForAListener() throws Exception {
        File destination = new File(tmp.getRoot(), "out.mp4");
        List<?> reply = call("exportVideo", options(new File(tmp.getRoot(), "missing.mp4"), destination));
        // exportVideo answers at once with [null]; its outcome arrives later as an event.
        assertEquals(Collections.singletonList(null), reply);

        // Nobody listens yet: the failure is kept and handed to the first listener.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            // About 1 s of looper idling with no listener must still leave events empty.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(events.isEmpty());
        // Subscribing now must deliver the held event with status 3.
        dart.send(EVENTS, new MethodCall("listen", null), r -> { });
        awaitStatus(3);
        // The failed export leaves no output file behind.
        assertFalse(destination.exists());
    }

    @Test
    public void mergeOfMissingFilesFailsAndCancelAfterwardsIsHarmless() throws Exception {
        // The listener is attached before the call, so events flow directly.
        dart.send(EVENTS, new MethodCall("listen", null), r -> { });
        List<Object> clips = List.of(options(new File(tmp.getRoot(), "a.mp4"), new File(tmp.getRoot(), "m.mp4")),
                options(new File(tmp.getRoot(), "b.mp4"), new File(tmp.getRoot(), "m.mp4")));
        // Two clips with missing sources and the same destination, merged as video/avc.
        call("exportAndMergeVideos", new ArrayList<>(clips), "video/avc");
        awaitStatus(3);
        // Cancel after the failure still gets a void success reply.
        assertEquals(Collections.singletonList(null), call("cancelExport"));
    }

    @Test
    public void badOptionsComeBackAsAnError() {
        // An empty options map comes back as the three-element error reply, and its message
        // mentions an exception.
        List<?> reply = call("trimAndExportVideo", new HashMap<String, Object>());
        assertEquals(3, reply.size());
        assertTrue(((String) reply.get(1)).contains("Exception"));
    }
}
