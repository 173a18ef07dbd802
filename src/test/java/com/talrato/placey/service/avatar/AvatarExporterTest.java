/*
 * Runs AvatarExporter against the loopback backend, with a signed-in user, a face file on disk and
 * a Unity scene installed through UnityPlayer.setScene. When the exporter sends ExportAvatar, the
 * scene writes numbered PNG frames for each requested item into the config's exportPath and
 * reports the frame counts through FromUnity.onAvatarExported. The tests pump the main looper
 * until the export callback arrives. They then check the local walk, run and idle files, the
 * uploads in the avatar bucket, the cached copies and the last message sent to Unity. A second
 * test checks that an export with no frames fails and that the same exporter then succeeds.
 */
package com.talrato.placey.service.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.io.Files;
import com.talrato.app.util.StringUtils;
import com.talrato.placey.AppNativeLib;
import com.talrato.placey.ShadowAppNativeLib;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.Backend;
import com.talrato.placey.unity.applinks.FromUnity;
import com.talrato.placey.util.AvatarFiles;
import com.talrato.sdk.StorageClient;
import com.talrato.sdk.UserConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** AvatarExporter exports the user's avatar after a save: Unity renders the frames, the WebPs and snapshots are cached and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvatarExporterTest.ShadowNativeKeys.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class AvatarExporterTest {

    /** ShadowAppNativeLib's database password, and a cipher key of the test's own for the export config. */
    @Implements(AppNativeLib.class)
    public static class ShadowNativeKeys {
        @Implementation
        public static String getAppDatabasePassword() {
            return ShadowAppNativeLib.getAppDatabasePassword();
        }

        /**
         * Fixed UTF-8 bytes, the same on every call.
         */
        @Implementation
        public static byte[] getAppCipherKey() {
            return "test-cipher-key".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Frames the scene renders for each item, and so the number of animation frames each exported
     * WebP must hold.
     */
    public static final int FRAMES = 3;

    private Backend backend;
    private Context context;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // Must run first: Backend sets the API system properties and starts the server that signIn
        // below talks to.
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // Both singletons are reset before signing in, so neither still holds an earlier test's
        // application.
        AvatarManagerTest.resetManager();
        resetExporter();
        userId = Backend.signIn("export-user", "exportuser");
        User me = new User();
        me.id = userId;
        me.uid = "exportuser";
        // The exporter's user: the id comes from the account just signed in, and the uid is the
        // one it signed up with.
        UserConfig.INSTANCE.setUser(me);
        // the face the user took for the avatar
        Files.write(new byte[]{1, 2, 3}, AvatarManager.Companion.getInstance(context).getFaceFile());
        // Installed last, once the user and the face file exist.
        playExportScene();
    }

    @After
    public void tearDown() {
        // Removes the scene so no callback outlives the test.
        UnityPlayer.setScene(null);
        AvatarManagerTest.resetManager();
        resetExporter();
        backend.stop();
    }

    /** AvatarExporter is a singleton holding the application of the test that made it. */
    public static void resetExporter() {
        try {
            // The singleton lives in a static field named instance; setting it to null drops it.
            Field f = AvatarExporter.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The bytes the avatar bucket holds at path, or null when it holds none. */
    private byte[] stored(String path) throws Exception {
        // Resolves the path in the avatar bucket "avr" and opens a new connection on each call, so
        // polling sees uploads as they land.
        HttpURLConnection c = (HttpURLConnection) new URL(StorageClient.getInstance(context).resolver().resolve("avr", path)).openConnection();
        // Any status other than 200, such as not-found before an upload finishes, counts as no
        // file.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The Unity export scene: renders FRAMES numbered PNG frames of each item into the export folder and answers their count. */
    public static void playExportScene() {
        UnityPlayer.setScene((object, method, argument) -> {
            // Every other message sent to Unity is ignored here.
            if (!"ExportAvatar".equals(method)) return;
            try {
                JSONObject config = new JSONObject(argument);
                JSONArray items = config.getJSONArray("items");
                JSONObject reply = new JSONObject();
                for (int i = 0; i < items.length(); i++) {
                    // The item name prefixes its frame files: an item named <userId>_idle gives
                    // <userId>_idle001.png through <userId>_idle003.png.
                    String name = items.getJSONObject(i).getString("name");
                    for (int f = 1; f <= FRAMES; f++) {
                        BufferedImage frame = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                        // One red pixel at (f, f) makes each frame's bytes differ, so the idle
                        // snapshot matches exactly one frame.
                        frame.setRGB(f, f, Color.RED.getRGB());
                        ImageIO.write(frame, "png", new File(config.getString("exportPath"), String.format(Locale.ENGLISH, "%s%03d.png", name, f)));
                    }
                    reply.put(name, FRAMES);
                }
                // Hands the counts to the app's Unity entry point as one JSON object mapping each
                // item name to its frame count.
                FromUnity.onAvatarExported(reply.toString());
            } catch (Exception e) {
                // Any failure, including an I/O error while writing a frame, fails the test.
                throw new AssertionError(e);
            }
        });
    }

    /** Whether b is an animated WebP of this many frames. */
    public static boolean isAnimatedWebp(byte[] b, int frames) {
        // ISO-8859-1 turns each byte into one char, so string offsets equal byte offsets.
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Limit -1 keeps trailing empty pieces, so an ANMF at the very end still counts; n
        // occurrences give n + 1 pieces.
        int count = s.split("ANMF", -1).length - 1;
        // Bytes 0-3 must be RIFF and bytes 8-11 must be WEBP, with exactly the given number of
        // ANMF animation-frame chunks.
        return s.startsWith("RIFF") && s.startsWith("WEBP", 8) && count == frames;
    }

    @Test
    public void exportsTheSavedAvatarIntoTheCacheAndUploadsIt() throws Exception {
        AtomicReference<AvatarManager.UploadResult> result = new AtomicReference<>();
        // The callback is a Kotlin function, so it must return Unit.
        AvatarExporter.Companion.obtain(context).exportSelfAvatar(true, r -> { result.set(r); return kotlin.Unit.INSTANCE; });
        // Pumps the main looper until the result arrives, and fails after 10 s.
        Backend.waitFor(() -> result.get() != null);

        assertTrue(result.get().getSuccess());
        // the walk and run animations are kept on the device, made of every frame Unity rendered
        assertTrue(isAnimatedWebp(Files.toByteArray(AvatarFiles.getWalkFile()), FRAMES));
        assertTrue(isAnimatedWebp(Files.toByteArray(AvatarFiles.getRunFile()), FRAMES));
        // the idle snapshot is one of the rendered frames
        byte[] idle = Files.toByteArray(AvatarFiles.getIdleFile());
        boolean oneOfTheFrames = false;
        // |= keeps the flag true once any frame matches; the frames are read back from the temp
        // folder under the idle item's name.
        for (int f = 1; f <= FRAMES; f++)
            oneOfTheFrames |= Arrays.equals(idle, Files.toByteArray(new File(FileSystem.getTempDir(), String.format(Locale.ENGLISH, "%s_idle%03d.png", userId, f))));
        assertTrue(oneOfTheFrames);

        // the profile avatar and the two snapshots go to the user's folder of the avatar bucket, and into the cache
        String profile = "usr/" + userId + "/" + userId + ".webp";
        // Polled on its own because the uploads can still be running when the export callback
        // fires.
        Backend.waitFor(() -> {
            try {
                return stored(profile) != null && stored("usr/" + userId + "/" + userId + "_r.png") != null
                        && stored("usr/" + userId + "/" + userId + "_u.png") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        byte[] uploaded = stored(profile);
        assertTrue(isAnimatedWebp(uploaded, FRAMES));
        // The cached profile WebP must match the bucket's copy byte for byte.
        assertArrayEquals(uploaded, Files.toByteArray(FileSystem.getAvatarWebp(userId)));
        String snapshot = "usr/" + userId + "/" + userId + "_u.png";
        // The snapshot's cache file is named by the MD5 of its bucket path.
        assertArrayEquals(stored(snapshot), Files.toByteArray(FileSystem.getSnapshotCacheFile(StringUtils.toMD5(snapshot))));
        // Unity was told the export session ended
        String[] last = UnityPlayer.sentMessages().get(UnityPlayer.sentMessages().size() - 1);
        assertNotNull(last);
        assertEquals("FinishExport", last[1]);
    }

    @Test
    public void anExportUnityRenderedNothingForEndsUnsuccessfulAndFreesTheExporterForTheNext() throws Exception {
        // Unity answers frame counts but no frame file was written
        UnityPlayer.setScene((object, method, argument) -> {
            if (!"ExportAvatar".equals(method)) return;
            try {
                JSONArray items = new JSONObject(argument).getJSONArray("items");
                JSONObject reply = new JSONObject();
                for (int i = 0; i < items.length(); i++) reply.put(items.getJSONObject(i).getString("name"), FRAMES);
                FromUnity.onAvatarExported(reply.toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AvatarExporter exporter = AvatarExporter.Companion.obtain(context);
        AtomicReference<AvatarManager.UploadResult> failed = new AtomicReference<>();
        exporter.exportSelfAvatar(false, r -> { failed.set(r); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> failed.get() != null);
        assertEquals(false, failed.get().getSuccess());
        // A failed result carries an empty path.
        assertEquals("", failed.get().getPath());

        // The normal scene again, on the same exporter object, so a success here shows the failed
        // export did not leave the exporter stuck.
        playExportScene();
        AtomicReference<AvatarManager.UploadResult> next = new AtomicReference<>();
        exporter.exportSelfAvatar(false, r -> { next.set(r); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> next.get() != null);
        assertTrue(next.get().getSuccess());
        assertTrue(isAnimatedWebp(Files.toByteArray(AvatarFiles.getWalkFile()), FRAMES));
    }
}
