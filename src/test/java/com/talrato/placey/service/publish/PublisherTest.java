/*
 * Runs the Publisher pipeline on a real one-second H.264 clip made with ffmpeg, so ffmpeg must be
 * on the PATH. A task built from the clip is bound to a post id from the backend and published.
 * The pipeline scales the video, makes covers, uploads them under pst/ and creates the post once
 * canUpload allows. Progress is observed by idling the main looper until the task reaches a state.
 * Publisher is a singleton whose saved tasks live on disk, so tearDown clears them, quits the
 * instance and resets it.
 */
package com.talrato.placey.service.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.capture.MediaMetadata;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Publishing a recorded clip: covers made, files uploaded to the storage, the post created; a saved task resumes. */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest {
    private static File clip;
    private Backend backend;
    private Context context;

    @BeforeClass
    public static void makeClip() throws Exception {
        // One clip is shared by all tests in the class and deleted when the JVM exits.
        clip = File.createTempFile("publish", ".mp4");
        clip.deleteOnExit();
        // A 320x240, 30 fps test pattern for 1 s, encoded as libx264 yuv420p. -nostdin keeps
        // ffmpeg from reading the test's input, and -y overwrites the empty file createTempFile
        // made. Any nonzero exit fails setup.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", clip.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Saved tasks are cleared first, so a restarted Publisher in a later test finds none of
        // them.
        Publisher.clear();
        Publisher old = Publisher.Companion.getInstance();
        if (old != null) old.quit();
        Publisher.Companion.setInstance(null);
        ServiceRegistry.shutdown();
        backend.stop();
    }

    /** A task for the clip with a post id from the server, as the publish page prepares it. */
    private PublishTask prepare(String caption) throws Exception {
        // Both the original and the pre-publish video are filled with the clip, so every stage
        // starts from the same file.
        PublishTask task = Publisher.createTask(new MediaMetadata("camera", clip.getPath()));
        Files.copy(clip.toPath(), task.getOriginalVideo().toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(clip.toPath(), task.getPrePublishVideo().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The post id comes from the server; the uploaded file names below are built from it.
        Post post = new Post(Backend.send("post/get_id", new JSONObject()).getString("post_id"));
        post.description = caption;
        Publisher.getInstance(context).bindTask(task, post);
        return task;
    }

    /** Runs the main looper until the condition holds; the task's state tells where it stopped (30 s at most: the clip is transcoded). */
    private static void waitFor(PublishTask task, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue("stopped at " + task, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The bytes the storage holds at pst/<path>, or null. */
    private byte[] stored(String path) throws Exception {
        // Reads straight from the server's file endpoint, so it shows what the storage holds
        // without going through the app's client.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.server.baseUrl() + "files/pst/" + path).openConnection();
        try {
            // Any status other than 200 yields null, so a non-null result means the file is
            // stored.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void aClipIsUploadedThenPublishedWhenTheUserConfirms() throws Exception {
        Backend.signIn("poster", "pos.ter");
        PublishTask task = prepare("evening at the pier");
        Publisher publisher = Publisher.getInstance(context);
        // the page starts uploading while the user still writes the caption
        task.setCanUpload(false);
        publisher.publish(task);
        waitFor(task, () -> task.getState() == Publisher.State.CHECK_UPLOAD_BUTTON);
        String id = task.post.id;
        // The video plus four covers: the plain one and those with _c, _m and _n suffixes.
        for (String path : new String[] {"vdo/" + id + ".mp4", "stk/" + id + ".jpg", "stk/" + id + "_c.jpg",
                "stk/" + id + "_m.jpg", "stk/" + id + "_n.jpg"}) {
            byte[] bytes = stored(path);
            assertNotNull(path, bytes);
            assertTrue(path, bytes.length > 0);
        }
        // The stored video matches the scaled file's size, showing the transcoded output is what
        // went up rather than the original clip.
        assertEquals(Files.size(task.getScaledVideo().toPath()), stored("vdo/" + id + ".mp4").length);

        // the user taps publish
        task.setCanUpload(true);
        // The changed flag is saved before the pipeline resumes from its checkpoint.
        publisher.saveTask(task);
        publisher.taskNextProcess(task);
        waitFor(task, () -> publisher.listCompletedTasks().contains(task));
        JSONObject post = Backend.send("post/get_post", new JSONObject().put("post_id", id));
        assertEquals("evening at the pier", post.getString("desc"));
        // A completed task is no longer returned by id.
        assertEquals(null, publisher.getTask(id));
    }

    @Test
    public void aPostWhoseUploadFailedDoesNotHoldBackTheNextOne() throws Exception {
        Backend.signIn("poster", "pos.ter");
        String token = com.talrato.sdk.UserConfig.INSTANCE.getAccessToken();
        Publisher publisher = Publisher.getInstance(context);
        PublishTask failed = prepare("lost on the way");
        failed.setCanUpload(true);
        // the session is gone while the files go up: the storage refuses them
        com.talrato.sdk.UserConfig.INSTANCE.setAccessToken(null);
        publisher.publish(failed);
        waitFor(failed, failed::isFailed);

        // With the session back, the next task must complete although the failed one is still
        // known to the publisher.
        com.talrato.sdk.UserConfig.INSTANCE.setAccessToken(token);
        PublishTask next = prepare("the next one");
        next.setCanUpload(true);
        publisher.publish(next);
        waitFor(next, () -> publisher.listCompletedTasks().contains(next));
        assertEquals("the next one", Backend.send("post/get_post", new JSONObject().put("post_id", next.post.id)).getString("desc"));
    }

    @Test
    public void aSavedTaskIsPublishedAfterARestart() throws Exception {
        Backend.signIn("restarter", "re.starter");
        PublishTask task = prepare("before the restart");
        task.setCanUpload(true);
        // Saved only, never published, so the task exists solely in the publish folder.
        Publisher.getInstance(context).saveTask(task);
        String id = task.post.id;

        // the process ends before the task ran; the next one finds it in the publish folder
        Publisher.Companion.getInstance().quit();
        Publisher.Companion.setInstance(null);
        Publisher publisher = Publisher.getInstance(context);
        // Loads the saved tasks from the publish folder; the loaded task reports a retry count of
        // 1.
        publisher.initialize();
        PublishTask loaded = publisher.getTask(id);
        assertNotNull(loaded);
        assertEquals(1, loaded.getRetry());

        // No publish call is made here, yet the loaded task must run to completion.
        waitFor(loaded, () -> publisher.listCompletedTasks().contains(loaded));
        assertEquals("before the restart", Backend.send("post/get_post", new JSONObject().put("post_id", id)).getString("desc"));
        assertNotNull(stored("vdo/" + id + ".mp4"));
    }
}
