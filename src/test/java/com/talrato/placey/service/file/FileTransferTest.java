/*
 * Moves files between the app and an in-process storage backend started for each test. Uploads go
 * through TransferManager and downloads through FileDownloader. Each transfer reports to an
 * Outcome, whose await blocks until onComplete or onFailed fills its end slot. The tests then
 * check the result, progress, HTTP status and backoff attempt counts. The access token in
 * UserConfig.INSTANCE decides whether the storage accepts an upload, so clearing and restoring it
 * drives the refusal and retry cases.
 */
package com.talrato.placey.service.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.placey.service.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files up to the storage and back: upload, download, not-modified, failures and retries. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so no stored file or session outlives one
     * test.
     */
    private Backend backend;
    private Context context;

    /** What a transfer ended with: "ok" or the failure reason, and the progress seen. */
    static final class Outcome extends FileDownloadCallback<TransferTask> {
        /**
         * Holds "ok" after completion or the boxed failure reason after onFailed; it stays null
         * while the transfer runs, which is what await polls for.
         */
        final AtomicReference<Object> end = new AtomicReference<>();
        /**
         * -1 means no progress callback has arrived yet; a finished upload is expected to have
         * reported 100.
         */
        final AtomicInteger progress = new AtomicInteger(-1);
        /**
         * Volatile so a value written by whichever thread runs the callback is seen by the test
         * thread.
         */
        volatile int status;

        @Override public void onProgressChanged(TransferTask task, int p) { progress.set(p); }
        /**
         * status is written before end is set, so once await sees end the status read afterwards
         * belongs to this completion, e.g. 304 for a not-modified download.
         */
        @Override public void onComplete(TransferTask task) { status = task.getStatusCode(); end.set("ok"); }
        /**
         * Set only by onFailed; the retry tests read its backoff after the transfer has given up.
         */
        volatile TransferTask task;

        /**
         * The int reason is boxed to an Integer, which is why assertEquals(404, await()) compares
         * equal.
         */
        @Override public void onFailed(TransferTask task, int reason) { this.task = task; end.set(reason); }

        Object await() throws InterruptedException {
            Backend.waitFor(() -> end.get() != null);
            return end.get();
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Writes the text as UTF-8 into the cache directory, creating the file or truncating an
     * existing one of the same name.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void anUploadedFileDownloadsAgainThenIsNotModified() throws Exception {
        Backend.signIn("uploader", "up.loader");
        File source = file("cover.jpg", "picture bytes");
        Outcome up = new Outcome();
        TransferManager.getInstance(context).upload("usr", "cover/u1.jpg", source, up);
        assertEquals("ok", up.await());
        assertEquals(100, up.progress.get());

        File target = new File(context.getCacheDir(), "downloaded.jpg");
        Outcome down = new Outcome();
        // Same "usr" and path as the upload, so the download must return the bytes just stored.
        FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "usr", "cover/u1.jpg", target, down);
        assertEquals("ok", down.await());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));

        // the local copy is as new as the stored one: the storage answers 304 and it is kept
        Outcome again = new Outcome();
        // The target now exists from the previous download, which is what lets the storage answer
        // not-modified.
        FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "usr", "cover/u1.jpg", target, again);
        assertEquals("ok", again.await());
        assertEquals(304, again.status);
    }

    @Test
    public void aMissingFileFailsWithItsStatus() throws Exception {
        Outcome down = new Outcome();
        File target = new File(context.getCacheDir(), "none.jpg");
        FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "usr", "cover/none.jpg", target, down);
        // Nothing was uploaded under this path, so the failure reason delivered is the HTTP status
        // itself.
        assertEquals(404, down.await());
    }

    @Test
    public void aRefusedUploadIsRetriedThenFails() throws Exception {
        // no session: the storage refuses the upload (401), which is tried again once
        File source = file("face.jpg", "face");
        Outcome up = new Outcome();
        TransferTask task = TransferManager.getInstance(context)
                .upload("usr", "face/x.jpg", source, new TransferSettings(1, 10L), up);
        assertEquals(401, up.await());
        assertEquals(1, task.backoff().attempts());
    }

    @Test
    public void aRefusedUploadSucceedsOnItsRetryOnceTheSessionIsBack() throws Exception {
        String token = backendToken();
        // backendToken signed in and captured the token; clearing it makes the first upload try
        // get 401.
        com.talrato.sdk.UserConfig.INSTANCE.setAccessToken(null);
        File source = file("head.jpg", "head shot");
        Outcome up = new Outcome();
        TransferTask task = TransferManager.getInstance(context)
                .upload("usr", "headshot/h.jpg", source, new TransferSettings(3, 300L), up);
        // The token is restored only after the first refusal, so success must come from a later
        // try allowed by TransferSettings(3, 300L).
        Backend.waitFor(() -> task.getStatusCode() == 401);
        com.talrato.sdk.UserConfig.INSTANCE.setAccessToken(token);
        assertEquals("ok", up.await());

        File target = new File(context.getCacheDir(), "head-back.jpg");
        Outcome down = new Outcome();
        FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "usr", "headshot/h.jpg", target, down);
        assertEquals("ok", down.await());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFailedDownloadIsRetriedByItsPolicyThenGivenUp() throws Exception {
        Outcome down = new Outcome();
        // The URL is resolved directly so enqueueDownload can take explicit retry and backoff
        // policies, which the bucket form used above does not.
        String url = com.talrato.sdk.StorageClient.Companion.getInstance(context).resolver().resolve("usr", "cover/gone.jpg");
        FileDownloader.getOrCreate(context).enqueueDownload("photo", url, new File(context.getCacheDir(), "gone.jpg"),
                down, new RetryPolicy(2), new BackoffPolicy(10L, 10L));
        // the retries wait on the clock, which runs only when the main looper is idled for a time
        long end = System.currentTimeMillis() + 10_000;
        // Bounded to 10 s of wall time. Each pass advances Robolectric's main-looper clock by 20
        // ms so delayed retries fall due, and sleeps 20 ms of real time so background transfer
        // work can progress.
        while (down.end.get() == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(404, down.end.get());
        // With RetryPolicy(2) the backoff shows 2 attempts before the download gives up with 404.
        assertEquals(2, down.task.backoff().attempts());
    }

    /**
     * Returns the access token that signing in leaves in UserConfig, so a test can clear it and
     * put it back later.
     */
    private static String backendToken() throws Exception {
        Backend.signIn("retrier", "re.trier");
        return com.talrato.sdk.UserConfig.INSTANCE.getAccessToken();
    }
}
