/*
 * Runs FFmpegWrapper's media queries, editing jobs and cancel against a two-second 320x240 clip at
 * 30 fps with a sine tone. The clip is made once per class by the ffmpeg command line, so ffmpeg,
 * ffprobe and mkfifo must be on the PATH. The jobs are called on the test thread, and their
 * callbacks are checked as soon as the call returns. The cancel tests instead start a job on a
 * worker thread whose input is a FIFO with no writer, so the job blocks until cancel is called.
 * probe opens each output file without decoding, reads its width, height, angle, duration and
 * rounded frame rate, and always closes it again.
 */
package com.talrato.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The /ffmpeg channel's jobs, run through FFmpegWrapper on a 2 s, 320x240 clip made here. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegWrapperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static File source;

    @BeforeClass
    public static void makeClip() throws Exception {
        source = File.createTempFile("clip", ".mp4");
        source.deleteOnExit();
        // lavfi generates a 320x240 test pattern at 30 fps and a 440 Hz tone. With -t 2 and
        // -shortest the file lasts two seconds, and libx264 with yuv420p gives a stream the
        // wrapper can read.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", "-y", source.getPath()).inheritIO().start();
        // A nonzero exit means no clip was made, and every test would then fail for an unrelated
        // reason.
        assertEquals(0, p.waitFor());
    }

    /** Records what the wrapper reports. */
    static class Recorder extends FFmpegWrapper.FFmpegCallback<Object> {
        /**
         * success stays null until onFinish is called, so a test can tell "finished false" apart
         * from "never finished".
         */
        final List<Integer> progress = new ArrayList<>();
        Boolean success;
        boolean cancelled;

        @Override public void onProgress(int p) { progress.add(p); }
        @Override public void onCancelled() { cancelled = true; }
        @Override public void onFinish(boolean s, Object result) { success = s; }
    }

    /**
     * The result holds, in order, width, height, rotation angle, duration in ms and frame rate
     * rounded to an int. For the source clip that is {320, 240, 0, about 2000, 30}.
     */
    private static int[] probe(File f) {
        int id = FFmpegWrapper.openVideoWithoutDecode(f.getPath());
        try {
            return new int[]{FFmpegWrapper.getVideoWidth(id), FFmpegWrapper.getVideoHeight(id),
                    FFmpegWrapper.getVideoAngle(id), FFmpegWrapper.getVideoDuractionMS(id),
                    Math.round(FFmpegWrapper.getVideoFrameRate(id))};
        } finally {
            // Closed in finally so the handle is released even if a query throws.
            FFmpegWrapper.closeVideo(id);
        }
    }

    @Test
    public void mediaQueriesDescribeTheClip() {
        int[] info = probe(source);
        assertEquals(320, info[0]);
        assertEquals(240, info[1]);
        assertEquals(0, info[2]);
        // The 100 ms delta allows for encoder padding, so any duration from 1900 to 2100 ms
        // passes.
        assertEquals(2000, info[3], 100);
        assertEquals(30, info[4]);
    }

    @Test
    public void trimKeepsTheRangeAndReportsProgress() {
        File out = new File(tmp.getRoot(), "trim.mp4");
        Recorder r = new Recorder();
        // The range is 500 to 1500 ms, so an exact cut would last 1000 ms. The check below accepts
        // 950 up to, but not including, 1500.
        FFmpegWrapper.getInstance().trimVideo(source.getPath(), out.getPath(), 500L, 1500L, r);
        assertEquals(Boolean.TRUE, r.success);
        // Stream copy cuts at packets, so the length is about, not exactly, the range.
        int duration = probe(out)[3];
        assertTrue(duration >= 950 && duration < 1500);
        assertFalse(r.progress.isEmpty());
    }

    @Test
    public void rotateSetsTheAngle() {
        File out = new File(tmp.getRoot(), "rotate.mp4");
        Recorder r = new Recorder();
        FFmpegWrapper.getInstance().rotateVideo(source.getPath(), out.getPath(), 180, r);
        assertEquals(Boolean.TRUE, r.success);
        // The angle is read back from the output's metadata, so 180 shows that the rotation was
        // written into the file.
        assertEquals(180, probe(out)[2]);
    }

    @Test
    public void convertReencodesAndCropMakesA320Square() {
        File converted = new File(tmp.getRoot(), "convert.mp4");
        Recorder r = new Recorder();
        FFmpegWrapper.getInstance().convertVideo(source.getPath(), converted.getPath(), 1_000_000, r);
        assertEquals(Boolean.TRUE, r.success);
        assertEquals(320, probe(converted)[0]);
        // After a finished job the wrapper must no longer report itself busy, or the crop that
        // follows could be refused.
        assertFalse(FFmpegWrapper.getInstance().isProcessing());

        File cropped = new File(tmp.getRoot(), "crop.mp4");
        Recorder c = new Recorder();
        // The 240x240 square starts at x=40, y=0, which centres it in the 320-wide frame (40 + 240
        // + 40 = 320). With the true flag the test expects the result to come out at 320x320.
        FFmpegWrapper.getInstance().cropVideoImmediately(source.getPath(), cropped.getPath(), 40, 0, 240, 240, true, c);
        assertEquals(Boolean.TRUE, c.success);
        int[] info = probe(cropped);
        assertEquals(320, info[0]);
        assertEquals(320, info[1]);
    }

    @Test
    public void frameIsReadAtTheSeekedIndex() {
        // Index 30 at 30 fps is the frame at about one second. updateOneFrame returning 0 is what
        // this test takes as a frame being decoded.
        int id = FFmpegWrapper.openVideo(0, source.getPath(), false);
        FFmpegWrapper.seekVideo(id, 30);
        assertEquals(0, FFmpegWrapper.updateOneFrame(id, false, false));
        Bitmap frame = FFmpegWrapper.captureVideoToBitmap(id);
        FFmpegWrapper.closeVideo(id);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
    }

    @Test
    public void extractFrameWritesTheImage() {
        File image = new File(tmp.getRoot(), "cover.jpg");
        String[] result = new String[1];
        // The frame at 1000 ms is written as a 160x120 image, and the callback is expected to
        // return the image's path.
        FFmpegWrapper.getInstance().extractFrame(source.getPath(), image.getPath(), 1000L, 160, 120,
                new FFmpegWrapper.FFmpegCallback<String>() {
                    @Override public void onCancelled() { }
                    @Override public void onFinish(boolean success, String path) { result[0] = path; }
                });
        assertEquals(image.getPath(), result[0]);
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertEquals(160, bitmap.getWidth());
    }

    @Test
    public void missingSourceFails() {
        Recorder r = new Recorder();
        FFmpegWrapper.getInstance().trimVideo(new File(tmp.getRoot(), "none.mp4").getPath(),
                new File(tmp.getRoot(), "out.mp4").getPath(), 0L, 1000L, r);
        assertEquals(Boolean.FALSE, r.success);
        // -1 is the handle returned for a file that cannot be opened.
        assertEquals(-1, FFmpegWrapper.openVideoWithoutDecode(new File(tmp.getRoot(), "none.mp4").getPath()));
    }

    @Test
    public void cancelStopsARunningConversion() throws Exception {
        // A FIFO with no writer keeps ffmpeg waiting on its input until the cancel arrives.
        File fifo = new File(tmp.getRoot(), "in.mp4");
        // mkfifo creates a named pipe. Opening it for reading blocks until a writer appears, which
        // keeps the conversion running.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Recorder r = new Recorder();
        Thread worker = new Thread(() -> FFmpegWrapper.getInstance().convertVideo(fifo.getPath(),
                new File(tmp.getRoot(), "out.mp4").getPath(), 1_000_000, r));
        worker.start();
        while (!FFmpegWrapper.getInstance().isProcessing()) Thread.sleep(10);
        Thread.sleep(300);
        AtomicBoolean called = new AtomicBoolean();
        // Both the wrapper's onCancelled and the Runnable passed to cancel must have run. After
        // that the wrapper must be idle.
        FFmpegWrapper.getInstance().cancel(true, () -> called.set(true));
        // The join is bounded so that a cancel that does not work fails the test instead of
        // hanging it.
        worker.join(20_000);
        assertTrue(r.cancelled);
        assertTrue(called.get());
        assertFalse(FFmpegWrapper.getInstance().isProcessing());
    }

    @Test
    public void cancelStopsARunningTrim() throws Exception {
        File fifo = new File(tmp.getRoot(), "in.mp4");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Recorder r = new Recorder();
        Thread worker = new Thread(() -> FFmpegWrapper.getInstance().trimVideo(fifo.getPath(),
                new File(tmp.getRoot(), "out.mp4").getPath(), 0L, 1000L, r));
        worker.start();
        // This test sleeps a fixed second instead of polling isProcessing, then cancels the trim.
        Thread.sleep(1000);
        FFmpegWrapper.getInstance().cancel(true, () -> { });
        worker.join(10_000);
        try {
            assertTrue(r.cancelled);
        } finally {
            // ffmpeg still waiting for its input: an empty one ends it.
            if (worker.isAlive()) new FileOutputStream(fifo).close();
        }
    }

    @Test
    public void mergeWithMusicTakesTheMusicsSound() throws Exception {
        File music = new File(tmp.getRoot(), "music.m4a");
        // The music uses 22050 Hz, a different sample rate from the clip's own tone, so that rate
        // in the output can only come from the music.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=880:sample_rate=22050",
                "-t", "2", "-c:a", "aac", "-y", music.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        File out = new File(tmp.getRoot(), "merged.mp4");
        Recorder r = new Recorder();
        FFmpegWrapper.getInstance().mergeWithMusic(source.getPath(), music.getPath(), out.getPath(), r);
        assertEquals(Boolean.TRUE, r.success);

        // csv=p=0 prints just the value, one line per audio stream, so a single track gives
        // exactly 22050.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=sample_rate",
                "-of", "csv=p=0", out.getPath()).start();
        assertEquals("22050", new String(probe.getInputStream().readAllBytes()).trim());
    }
}
