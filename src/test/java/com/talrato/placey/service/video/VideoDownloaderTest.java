/*
 * Checks that a video stored under vdo/p-1.mp4 in the "pst" bucket is fetched by post id "p-1"
 * through VideoDownloader and arrives byte for byte, and that an id with nothing stored reports
 * failure. A fresh Backend runs for each test and is stopped after it. The upload and the
 * downloads report through callbacks into AtomicReferences, which await polls while running the
 * main looper so that callbacks posted there get delivered.
 */
package com.talrato.placey.service.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talrato.placey.service.Backend;
import com.talrato.placey.service.file.FileDownloadCallback;
import com.talrato.placey.service.file.TransferManager;
import com.talrato.placey.service.file.TransferTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A post's video fetched by its id from the storage, as the feed's players ask for it. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {
    /**
     * Created in setUp and stopped in tearDown, so each test runs against its own Backend
     * instance.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main looper (and the clock) until the answer comes, 10 s at most. */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // The 10 s deadline is wall time. Each pass moves the looper clock 20 ms and also sleeps
        // 20 ms of real time, so work on other threads can progress. On timeout it returns null,
        // which then fails the caller's assertEquals.
        long end = System.currentTimeMillis() + 10_000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return ref.get();
    }

    @Test
    public void aPostsVideoIsFetchedByItsIdAndAMissingOneFails() throws Exception {
        Backend.signIn("filmer", "film.er");
        File clip = new File(context.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));
        AtomicReference<Object> uploaded = new AtomicReference<>();
        // Completion stores "ok" and failure stores the Integer reason, so a failed upload shows
        // its reason in the assertion message instead of timing out.
        TransferManager.getInstance(context).upload("pst", "vdo/p-1.mp4", clip, new FileDownloadCallback<TransferTask>() {
            @Override public void onComplete(TransferTask task) { uploaded.set("ok"); }
            @Override public void onFailed(TransferTask task, int reason) { uploaded.set(reason); }
        });
        assertEquals("ok", await(uploaded));

        File target = new File(context.getCacheDir(), "p-1.mp4");
        AtomicReference<String> result = new AtomicReference<>();
        // The test relies on the id "p-1" resolving to the object uploaded as vdo/p-1.mp4; the
        // callback joins id and flag, so "p-1:true" also checks that the id is echoed back.
        VideoDownloader.Companion.getInstance().downloadVideoById(context, "p-1", target,
                (id, success) -> result.set(id + ":" + success));
        assertEquals("p-1:true", await(result));
        // Comparing the whole byte arrays proves the downloaded file equals the uploaded one, not
        // just that a file exists.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(target.toPath()));

        AtomicReference<String> missing = new AtomicReference<>();
        // Nothing was uploaded for "p-none", so the callback must get false rather than never
        // being called; a missing call would time out and return null.
        VideoDownloader.Companion.getInstance().downloadVideoById(context, "p-none",
                new File(context.getCacheDir(), "p-none.mp4"), (id, success) -> missing.set(id + ":" + success));
        assertEquals("p-none:false", await(missing));
    }
}
