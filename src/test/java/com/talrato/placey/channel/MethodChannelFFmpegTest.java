/*
 * Drives the /ffmpeg channel through DartSide against MethodChannelFFmpeg, which is registered on
 * a fresh FlutterEngine for each test. The input is a 2 s, 320 x 240 test clip made once with the
 * host's ffmpeg, and outputs are read back through FFmpegWrapper. A successful job answers the map
 * result true, status 0, and a missing source answers error code NULL. The cancel test uses
 * MainActivity's engine and a FIFO so that a job is still running when the cancel arrives. ffmpeg,
 * and for that test mkfifo, have to be on the PATH.
 */
package com.talrato.placey.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrato.ffmpeg.FFmpegWrapper;
import com.talrato.placey.DartSide;
import com.talrato.placey.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The /ffmpeg channel's video jobs on a 2 s clip, run by the host's ffmpeg through FFmpegWrapper. */
@RunWith(RobolectricTestRunner.class)
public class MethodChannelFFmpegTest {
    private static final String CHANNEL = "com.talrato.placey/ffmpeg";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static File clip;
    private DartSide dart;

    @BeforeClass
    public static void makeClip() throws Exception {
        // A single clip is shared by every test and deleted when the JVM exits; testsrc at 30 fps
        // for 2 s gives 60 frames of 320 x 240.
        clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", clip.getPath()).inheritIO().start();
        // If ffmpeg exits with anything but 0, the class setup fails before any test runs.
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        MethodChannelFFmpeg.INSTANCE.initMethod(activity, engine.getDartExecutor().getBinaryMessenger());
        dart = new DartSide(engine.getDartExecutor());
    }

    private Map<String, Object> args(File target) {
        Map<String, Object> args = new HashMap<>();
        args.put("source_path", clip.getPath());
        args.put("target_path", target.getPath());
        return args;
    }

    /**
     * Returns {width, angle, duration in ms}; the finally block closes the id even if one of the
     * getters throws.
     */
    private static int[] probe(File f) {
        int id = FFmpegWrapper.openVideoWithoutDecode(f.getPath());
        try {
            return new int[]{FFmpegWrapper.getVideoWidth(id), FFmpegWrapper.getVideoAngle(id), FFmpegWrapper.getVideoDuractionMS(id)};
        } finally {
            FFmpegWrapper.closeVideo(id);
        }
    }

    @Test
    public void trimRotateAndConvertAnswerSuccess() {
        File trimmed = new File(tmp.getRoot(), "t.mp4");
        Map<String, Object> trim = args(trimmed);
        trim.put("start_trim_pos", 0);
        trim.put("end_trim_pos", 1000);
        // The trim runs from 0 to 1000 ms, and the duration check allows up to 1500 ms of slack
        // over that.
        assertEquals(Map.of("result", true, "status", 0), dart.call(CHANNEL, "trimVideo", trim).value);
        assertTrue(probe(trimmed)[2] < 1500);

        File rotated = new File(tmp.getRoot(), "r.mp4");
        Map<String, Object> rotate = args(rotated);
        rotate.put("rotation", 180);
        assertEquals(Map.of("result", true, "status", 0), dart.call(CHANNEL, "rotateVideo", rotate).value);
        assertEquals(180, probe(rotated)[1]);

        File converted = new File(tmp.getRoot(), "c.mp4");
        assertEquals(Map.of("result", true, "status", 0), dart.call(CHANNEL, "convertMp4", args(converted)).value);
        // Conversion keeps the source's width of 320.
        assertEquals(320, probe(converted)[0]);
    }

    @Test
    public void missingSourceIsAnError() {
        Map<String, Object> args = args(new File(tmp.getRoot(), "o.mp4"));
        args.put("source_path", new File(tmp.getRoot(), "none.mp4").getPath());
        // A source that does not exist is answered with the error code NULL, not with a status
        // map.
        assertEquals("NULL", dart.call(CHANNEL, "convertMp4", args).errorCode);
    }

    @Test
    public void flipOfAMissingSourceIsAnError() {
        Map<String, Object> args = args(new File(tmp.getRoot(), "o.mp4"));
        args.put("source_path", new File(tmp.getRoot(), "none.mp4").getPath());
        assertEquals("NULL", dart.call(CHANNEL, "flipHorizontalVideo", args).errorCode);
    }

    @Test
    public void cancelAnswersAndTheNextCommandRuns() throws Exception {
        // Uses the channel as MainActivity's engine serves it, not the one registered in setUp.
        DartExecutor executor = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        DartSide main = new DartSide(executor);
        // A live feed through a FIFO keeps ffmpeg converting (and printing) until the cancel arrives.
        File fifo = new File(tmp.getRoot(), "in.ts");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // -re feeds input at its native rate, so the 30 s stream keeps the FIFO open long after
        // the cancel; this process is never waited for.
        new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-t", "30", "-f", "mpegts", "-y", fifo.getPath()).start();
        Map<String, Object> convert = args(new File(tmp.getRoot(), "f.mp4"));
        convert.put("source_path", fifo.getPath());
        // The Reply is passed as the result callback so the answer to this call can be read after
        // the cancel.
        DartSide.Reply converting = new DartSide.Reply();
        new MethodChannel(executor.getDartMessenger(), CHANNEL).invokeMethod("convertMp4", convert, converting);
        while (!FFmpegWrapper.getInstance().isProcessing()) Thread.sleep(10);
        Thread.sleep(1000);

        assertEquals(Map.of("result", true, "status", 0), main.call(CHANNEL, "cancel", null).value);
        // The cancelled conversion answers result false with status 2.
        assertEquals(Map.of("result", false, "status", 2), converting.value);
        // A new conversion on the same channel succeeds after the cancel.
        assertEquals(Map.of("result", true, "status", 0), main.call(CHANNEL, "convertMp4", args(new File(tmp.getRoot(), "n.mp4"))).value);
    }
}
