/*
 * Starts MainActivity under Robolectric and drives its platform channels through DartSide, which
 * calls them the way Flutter's Dart side would. Most tests start the activity, call a method on a
 * channel under the com.talrato.placey/ prefix, and check the reply's value, error code or
 * not-implemented flag. Some tests also register handlers on Dart channels to record the calls the
 * activity makes back. Others check files, preferences, dialogs or the package manager for the
 * side effects. Tests that depend on posted work idle the main looper before asserting.
 */
package com.talrato.placey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import androidx.fragment.app.DialogFragment;
import com.flutter.stripe.StripeAndroidPlugin;
import com.talrato.placey.ui.PageHost;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The channels that MainActivity registers, called as Flutter's Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each channel the activity registers is this prefix plus a name, such as fileUtil, share or
     * secureStorage.
     */
    private static final String CHANNEL = "com.talrato.placey/";

    /**
     * setup() takes the activity through create, start, resume and visible. By the time it
     * returns, its Flutter engine and channels are registered.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static DartSide dart(MainActivity activity) {
        return new DartSide(activity.getFlutterEngine().getDartExecutor());
    }

    /**
     * The arguments alternate key and value, so args("a", 1) gives {a=1}. An odd count throws an
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws a ClassCastException.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A 400x200 PNG in the activity's cache. */
    private static File sourceImage(MainActivity activity) throws Exception {
        File source = new File(activity.getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return source;
    }

    @Test
    public void fileUtilScalesAnImageDownByPowersOfTwo() throws Exception {
        MainActivity activity = start(null);
        File source = sourceImage(activity);
        File target = new File(activity.getCacheDir(), "target.png");

        // The target is 100x100 and the source is 400x200.
        DartSide.Reply reply = dart(activity).call(CHANNEL + "fileUtil", "imageScaledDown", args(
                "source_path", source.getPath(), "target_path", target.getPath(),
                "target_width", 100, "target_height", 100));

        assertEquals(true, ((Map<?, ?>) reply.value).get("result"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), bounds);
        // 200x100 is the source halved once. Halving again would give 100x50, and that height is
        // below the 100 asked for.
        assertEquals(200, bounds.outWidth);
        assertEquals(100, bounds.outHeight);
    }

    @Test
    public void fileUtilAnswersFailureForAScaleWithoutTargetSize() throws Exception {
        MainActivity activity = start(null);
        File source = sourceImage(activity);

        DartSide.Reply reply = dart(activity).call(CHANNEL + "fileUtil", "imageScaledDown", args(
                "source_path", source.getPath(), "target_path", new File(activity.getCacheDir(), "target.png").getPath()));

        // A scale with no target size is answered with a result of false inside the reply map, not
        // with a channel error.
        assertEquals(false, ((Map<?, ?>) reply.value).get("result"));
    }

    @Test
    public void admobCtaClickIsAnswered() {
        DartSide.Reply reply = dart(start(null)).call(CHANNEL + "admob", "click_cta", args("nativeAdId", 7));

        assertEquals(true, ((Map<?, ?>) reply.value).get("result"));
    }

    @Test
    public void badArgumentsAreAnsweredAsFailures() {
        DartSide dart = dart(start(null));

        // The three calls cover three ways a bad call is answered. A bad mediaScan gets a result
        // of false in the reply map. A write with no value gets an "Arguments" error code. An
        // unknown method on sdk gets notImplemented.
        assertEquals(false, ((Map<?, ?>) dart.call(CHANNEL + "fileUtil", "mediaScan", args()).value).get("result"));
        assertEquals("Arguments", dart.call(CHANNEL + "secureStorage", "write", args("key", "k")).errorCode);
        assertTrue(dart.call(CHANNEL + "sdk", "anything", null).notImplemented);
    }

    @Test
    public void shareListNamesOtherAppsShareTargets() throws Exception {
        MainActivity activity = start(null);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);

        DartSide.Reply reply = dart(activity).call(CHANNEL + "share", "getShareList", null);

        assertEquals(Arrays.asList("com.example.chat.ShareActivity"), reply.value);
    }

    @Test
    public void secureStorageKeepsValuesEncrypted() {
        MainActivity activity = start(null);
        DartSide dart = dart(activity);

        dart.call(CHANNEL + "secureStorage", "write", args("key", "token", "value", "s3cret"));

        assertEquals("s3cret", dart.call(CHANNEL + "secureStorage", "read", args("key", "token")).value);
        assertEquals(true, dart.call(CHANNEL + "secureStorage", "containsKey", args("key", "token")).value);
        assertEquals(args("token", "s3cret"), dart.call(CHANNEL + "secureStorage", "readAll", null).value);
        // Reads the raw preference that the channel wrote. The stored string must not contain the
        // plain value, although read returns the value.
        String stored = activity.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).getString("token", null);
        assertFalse(stored.contains("s3cret"));
        dart.call(CHANNEL + "secureStorage", "delete", args("key", "token"));
        // After delete, read answers null, not an error.
        assertEquals(null, dart.call(CHANNEL + "secureStorage", "read", args("key", "token")).value);
    }

    @Test
    public void sharedPreferencesKeepEachFlutterType() {
        DartSide dart = dart(start(null));
        String channel = "plugins.flutter.io/shared_preferences_mine";

        dart.call(channel, "setString", args("key", "flutter.name", "value", "Ann"));
        dart.call(channel, "setInt", args("key", "flutter.count", "value", 3));
        dart.call(channel, "setDouble", args("key", "flutter.ratio", "value", 1.5));
        dart.call(channel, "setStringList", args("key", "flutter.tags", "value", Arrays.asList("a", "b")));

        Map<?, ?> all = (Map<?, ?>) dart.call(channel, "getAll", null).value;
        // setInt's 3 comes back as a Long, so the expected map holds 3L. The double and the string
        // list come back with their own types.
        assertEquals(args("flutter.name", "Ann", "flutter.count", 3L, "flutter.ratio", 1.5,
                "flutter.tags", Arrays.asList("a", "b")), all);
        // A string value starting with "list:" is expected to be refused with a StorageError code.
        assertEquals("StorageError", dart.call(channel, "setString", args("key", "flutter.x", "value", "list:x")).errorCode);
        dart.call(channel, "clear", null);
        // clear empties the preferences set on this channel.
        assertTrue(((Map<?, ?>) dart.call(channel, "getAll", null).value).isEmpty());
    }

    @Test
    public void volumeKeysReachTheVolumeStream() {
        MainActivity activity = start(null);
        List<Object> events = dart(activity).listen(CHANNEL + "volume");

        // 24 and 25 are KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. onKeyDown returning false
        // leaves the key unconsumed while its code is still sent to the stream.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

        // Events arrive in the order the keys were pressed.
        assertEquals(Arrays.asList(24, 25), events);
    }

    @Test
    public void sharedVideoIsKeptForGalleryShare() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/clip.mp4"));
        MainActivity activity = start(send);

        DartSide.Reply reply = dart(activity).call(CHANNEL + "share", "initGalleryShare", null);

        // The shared file URI reaches Dart as a JSON array holding one object with its path. The
        // slashes come escaped as \/ in the string.
        assertEquals("[{\"path\":\"\\/sdcard\\/clip.mp4\"}]", reply.value);
    }

    private static Intent sharedVideo(String name) {
        return new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/" + name + ".mp4"));
    }

    @Test
    public void aShareWhileRunningSendsItsOwnListToGalleryShare() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sharedVideo("first")).setup();
        // listen is called after the first share, so only the list from the later intent can
        // appear among the events.
        List<Object> events = dart(controller.get()).listen(CHANNEL + "gallery_share");

        // newIntent delivers a share to the running activity. It must send a list of just that one
        // video, not one that also holds "first".
        controller.newIntent(sharedVideo("second"));

        assertEquals(Arrays.asList("[{\"path\":\"\\/sdcard\\/second.mp4\"}]"), events);
    }

    @Test
    public void sharedVideosAndLinksResolveToMainActivity() {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        for (Intent intent : Arrays.asList(sharedVideo("clip"), new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sharehost.example/p/42")))) {
            // resolveActivity with MATCH_DEFAULT_ONLY checks the manifest's filters. A single
            // video share, a multiple video share and a link must each resolve to MainActivity.
            assertEquals(MainActivity.class.getName(), pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void shareDialogOpensAndShareToAppAsksDartForThePicture() {
        MainActivity activity = start(null);
        DartSide dart = dart(activity);
        List<MethodCall> calls = dart.handle(CHANNEL + "share");

        assertEquals(true, dart.call(CHANNEL + "share", "showShareDialog", args("shareTitle", "Share")).value);
        // Idling lets the fragment transaction commit, so the sheet can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareBottomSheetDialogFragment");
        assertTrue(sheet.getDialog().isShowing());

        // Instagram's feed takes a picture that Dart makes; the app isn't installed, so the dialog closes.
        dart.call(CHANNEL + "share", "shareToApp", args("shareAppName", "com.instagram.share.handleractivity.ShareHandlerActivity", "type", "post"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Order matters: Dart is first asked for the picture with makePic. The close of the dialog
        // is reported after that.
        assertEquals("makePic", calls.get(0).method);
        assertEquals("didClosed", calls.get(1).method);
    }

    @Test
    public void aSpotVideoWithoutItsSizeClosesTheShareAndItsProgressDialog() throws Exception {
        MainActivity activity = start(null);
        android.app.AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();  // no Play services on the test device
        if (playServices != null) playServices.dismiss();
        DartSide dart = dart(activity);
        // A handler on the share channel records what the activity calls back on Dart.
        List<MethodCall> calls = dart.handle(CHANNEL + "share");
        File video = new File(activity.getCacheDir(), "spot.mp4");  // no width or height to read
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("not a video".getBytes());
        }

        dart.call(CHANNEL + "share", "shareToApp", args("shareAppName", "com.instagram.share.handleractivity.ShareHandlerActivity",
                "type", "spot", "id", "42", "ownerUid", "ann", "videoUrl", video.getPath()));
        // The lambda returns null until a call has been recorded, so it serves as the wait
        // condition.
        PageHost.waitFor(() -> calls.isEmpty() ? null : calls.get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("didClosed", calls.get(0).method);
        // get() throws if no shown dialog holds R.id.loader, so the test also requires that the
        // progress dialog was shown before it was closed.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.loader) != null).findFirst().get();
        assertFalse(progress.isShowing());
    }

    @Test
    public void deepLinkAndLaunchTimeReachOthers() {
        // The activity is launched by a link intent, the way a tapped deep link starts it.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/pst/42")));

        List<MethodCall> calls = dart(activity).handle(CHANNEL + "others");
        // Both calls to Dart are posted, so the looper is idled before the recorded calls are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("sendDeepLinkTracker", calls.get(0).method);
        assertEquals("https://example.com/pst/42", calls.get(0).arguments);
        assertEquals("setLaunchStartTime", calls.get(1).method);
        // The launch time is expected to be set to a nonzero value.
        assertNotEquals(0L, calls.get(1).arguments);
    }

    @Test
    public void registrantAttachesTheVideoPlayerToTheEngine() {
        MainActivity activity = start(null);
        List<Object> replies = new java.util.ArrayList<>();

        // The message is sent straight to the video player's pigeon channel with id 99, which
        // names no player the test created. Any List reply, even one that reports an error, shows
        // that a handler is registered there.
        activity.getFlutterEngine().getDartExecutor().getDartMessenger().send(
                "dev.flutter.pigeon.VideoPlayerHostApi.isPlaying", new java.util.ArrayList<>(Arrays.asList(99L)), replies::add);

        assertTrue(replies.get(0) instanceof List);
    }

    @Test
    public void pluginsChannelAddsAPluginOnce() {
        MainActivity activity = start(null);
        DartSide dart = dart(activity);

        dart.call(CHANNEL + "plugins", "addStripePlugin", null);
        DartSide.Reply again = dart.call(CHANNEL + "plugins", "addStripePlugin", null);

        // A second add is still answered true, and the engine holds the plugin class afterwards.
        assertEquals(true, again.value);
        assertTrue(activity.getFlutterEngine().getPlugins().has(StripeAndroidPlugin.class));
    }
}
