/*
 * Robolectric tests for AvatarVideoView on a ProjectedMap overlay. The friend who signs in during
 * setUp uploads an animated webp to the "avr" store at usr/<friend>/pst/<post>.webp. play()
 * fetches that file, keeps it through FileSystem, and shows it as a FrameSequenceDrawable with a
 * caption. refreshPosition() places the view bottom-centre on the marker and sizes it by zoom.
 * When the view is fully off the map, it is released and taken out of the layout. Backend.waitFor
 * and main-looper idling give the background download and the UI work time to finish.
 */
package com.talrato.placey.map.widget.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.model.user.UserGeo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.file.FileDownloadCallback;
import com.talrato.placey.service.file.TransferManager;
import com.talrato.placey.service.file.TransferTask;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.util.DisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A user's avatar over the map: the animation the user exported for a post, fetched from the
 * storage, plays at the post's marker with the post's caption above it.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarVideoViewTest {
    /**
     * Each test's avatar is anchored to a marker at this point.
     */
    private static final LatLng PIER = new LatLng(25.03, 121.515);  // (150, 200) on screen

    /**
     * Started before each test and stopped in tearDown.
     */
    private Backend backend;
    private Context context;
    /**
     * The account from setUp that uploads every avatar. Later sign-ins do not change this id.
     */
    private String friendId;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // The LocationService singleton is cleared both before and after each test, so no test
        // uses another test's instance.
        LocationService.Companion.setInstance(null);
        friendId = Backend.signIn("avatar-friend", "friend");
    }

    @After
    public void tearDown() {
        LocationService.Companion.setInstance(null);
        backend.stop();
    }

    /** The friend's device uploads the avatar animation made for the post, as the avatar export does. */
    private void uploadAvatar(String postId, int frames) throws Exception {
        // ProjectedMap.animation writes a webp with the given number of frames into the cache
        // directory.
        File gif = ProjectedMap.animation(new File(context.getCacheDir(), "export-" + postId + ".webp"), frames);
        AtomicReference<Object> end = new AtomicReference<>();
        TransferManager.getInstance(context).upload("avr", "usr/" + friendId + "/pst/" + postId + ".webp", gif,
                new FileDownloadCallback<TransferTask>() {
                    @Override public void onComplete(TransferTask task) { end.set("ok"); }
                    @Override public void onFailed(TransferTask task, int reason) { end.set(reason); }
                });
        // The upload reports back on a callback. end holds "ok" or the failure reason, and the
        // test waits until it is set.
        Backend.waitFor(() -> end.get() != null);
        assertEquals("ok", end.get());
    }

    private UserGeo post(String postId, String caption) {
        UserGeo geo = new UserGeo();
        geo.user.id = friendId;
        geo.postMin.id = postId;
        geo.postMin.description = caption;
        geo.place.name = "The pier";
        return geo;
    }

    /**
     * The marker and the geo are set after the view joins the overlay. The true passed to
     * setAvatarGeo is used in every test.
     */
    private AvatarVideoView avatarAt(ProjectedMap m, FrameLayout overlay, UserGeo geo) {
        AvatarVideoView view = new AvatarVideoView(new AvatarManager2(m.page, overlay));
        overlay.addView(view);
        view.setMarker(ProjectedMap.marker(PIER));
        view.setAvatarGeo(geo, true);
        return view;
    }

    @Test
    public void theUsersAvatarFramesPlayAtThePostsMarker() throws Exception {
        uploadAvatar("p1", 3);
        // Signs in as a different account, so the avatar is fetched from the friend's path and not
        // the viewer's own.
        Backend.signIn("avatar-viewer", "viewer");
        ProjectedMap m = new ProjectedMap();
        FrameLayout overlay = m.overlay(new FrameLayout(m.activity));
        AvatarVideoView view = avatarAt(m, overlay, post("p1", "Sunset at the pier"));

        view.play(false);
        // The drawable changes type only after the download finishes and the file is decoded.
        Backend.waitFor(() -> view.getAvatarAnimImage().getDrawable() instanceof FrameSequenceDrawable);

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Sunset at the pier", view.getCaptionText().getText().toString());
        // bottom centre on the marker: 56 dp wide, 30 dp of caption over the image
        int width = DisplayUtils.dpToPx(56f);
        // 86 dp is the 56 dp image plus the 30 dp caption above it.
        int height = DisplayUtils.dpToPx(86f);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The left margin is 150 minus half the width, and the top margin is 200 minus the full
        // height, so the view's bottom centre sits on the marker.
        assertEquals(150 - width / 2, params.leftMargin);
        assertEquals(200 - height, params.topMargin);
        assertEquals(width, view.getAvatarLayout().getLayoutParams().width);
        assertEquals(height, view.getAvatarLayout().getLayoutParams().height);

        // the friend's frames, kept for next time, run one after another
        assertTrue(FileSystem.getAvatarWebp(friendId, "p1").length() > 0);
        FrameSequenceDrawable frames = (FrameSequenceDrawable) view.getAvatarAnimImage().getDrawable();
        assertTrue(frames.isRunning());
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            seen[i] = frames.getCurrentFrame();
        }
        // Each 100 ms step advances one frame. With 3 frames it shows 1, then 2, then wraps to 0.
        assertArrayEquals(new int[]{1, 2, 0}, seen);

        // closer in, the avatar grows toward its largest size (112 dp at the map's max zoom 21)
        m.zoom = 16.5f;
        view.refreshPosition();
        // At zoom 16.5 the avatar is 84 dp wide, and it stays centred on the marker.
        assertEquals(DisplayUtils.dpToPx(84f), view.getAvatarWidth());
        assertEquals(150 - view.getAvatarWidth() / 2, params.leftMargin);
    }

    @Test
    public void anAvatarOffTheMapIsReleasedAndALateFileIsDropped() throws Exception {
        uploadAvatar("p2", 2);
        ProjectedMap m = new ProjectedMap();
        FrameLayout overlay = m.overlay(new FrameLayout(m.activity));
        AvatarVideoView view = avatarAt(m, overlay, post("p2", ""));
        view.play(false);
        Backend.waitFor(() -> view.getAvatarAnimImage().getDrawable() instanceof FrameSequenceDrawable);
        // an empty post description shows the place's name
        assertEquals("The pier", view.getCaptionText().getText().toString());

        // panned so the avatar only partly leaves the map: it stays, moved with the marker
        m.west += 0.0140;  // the marker at x = 10
        view.refreshPosition();
        assertSame(overlay, view.getParent());
        // The margin goes negative here, yet the view stays attached because part of it is still
        // on the map.
        assertEquals(10 - view.getAvatarWidth() / 2, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);

        // panned so all of it is off the map: released, out of the layout
        m.west += 0.0100;
        view.refreshPosition();
        assertNull(view.getParent());
        assertEquals(View.GONE, view.getVisibility());
        // Releasing the view also stops the animation.
        assertFalse(((FrameSequenceDrawable) view.getAvatarAnimImage().getDrawable()).isRunning());

        // one released while its file is still coming does not show it when it arrives
        ProjectedMap m2 = new ProjectedMap();
        FrameLayout overlay2 = m2.overlay(new FrameLayout(m2.activity));
        uploadAvatar("p3", 2);
        AvatarVideoView late = avatarAt(m2, overlay2, post("p3", "late"));
        late.play(false);
        // Released before the download finishes.
        late.release();
        Backend.waitFor(() -> FileSystem.getAvatarWebp(friendId, "p3").length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the file lands and the main looper runs, the released view still shows no drawable
        // and stays detached.
        assertNull(late.getAvatarAnimImage().getDrawable());
        assertNull(late.getParent());
    }

    @Test
    public void aMissingAvatarKeepsTheViewHiddenUntilAFollowingRefreshFindsIt() throws Exception {
        ProjectedMap m = new ProjectedMap();
        FrameLayout overlay = m.overlay(new FrameLayout(m.activity));
        AvatarVideoView view = avatarAt(m, overlay, post("p4", "Not exported yet"));
        File local = FileSystem.getAvatarWebp(friendId, "p4");
        view.play(false);
        // Gives the failed fetch time to come back on the main looper.
        for (int i = 0; i < 20; i++) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle(); }  // the storage answers 404
        assertFalse(local.length() > 0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertNull(view.getAvatarAnimImage().getDrawable());
        // After the failure the view stays attached but invisible, with no drawable.
        assertSame(overlay, view.getParent());

        // the export arrives; the next camera stop plays it
        uploadAvatar("p4", 2);
        // The next refresh tries the fetch again and now finds the uploaded export.
        view.refreshPosition();
        Backend.waitFor(() -> view.getAvatarAnimImage().getDrawable() instanceof FrameSequenceDrawable);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void tapsHitTheImageAndCaptionUntilTheCaptionIsHidden() throws Exception {
        uploadAvatar("p5", 2);
        ProjectedMap m = new ProjectedMap();
        FrameLayout overlay = m.overlay(new FrameLayout(m.activity));
        AvatarVideoView view = avatarAt(m, overlay, post("p5", "A caption to tap"));
        view.play(false);
        Backend.waitFor(() -> view.getAvatarAnimImage().getDrawable() instanceof FrameSequenceDrawable);
        // Fifty ms of idling lets layout give the image and caption their sizes, which the hit
        // tests below use.
        PageHost.idle(50);  // laid out

        // the image's middle half, counted up from the marker point (150, 200)
        int w = view.getAvatarAnimImage().getWidth();
        int h = view.getAvatarAnimImage().getHeight();
        assertTrue(view.hitTestAvatar(150, 200 - h / 2));
        assertTrue(view.hitTestAvatar(150 - w / 4, 200 - h * 3 / 4));
        // The right edge of the middle half, at x = 150 + w/4, lies outside it.
        assertFalse(view.hitTestAvatar(150 + w / 4, 200 - h / 2));
        // h/8 above the marker is below the middle half of the image, so the tap misses.
        assertFalse(view.hitTestAvatar(150, 200 - h / 8));
        // the caption strip: from the top of the view down by the caption's height
        int top = 200 - view.getHeight();
        assertTrue(view.hitTestCaption(150, top + 1));
        assertFalse(view.hitTestCaption(150, top + view.getCaptionLayout().getHeight() + 1));

        view.hideCaption();
        assertEquals(View.INVISIBLE, view.getCaptionLayout().getVisibility());
        // Once the caption is hidden, neither the image area nor the caption strip takes taps.
        assertFalse(view.hitTestAvatar(150, 200 - h / 2));
        assertFalse(view.hitTestCaption(150, top + 1));
    }
}
