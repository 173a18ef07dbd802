/*
 * Drives MeAvatarVideoView with GPS fixes sent to the LocationService, and checks where and how
 * the view draws after each updatePosition call. ProjectedMap supplies a map page whose projection
 * turns each fix into whole pixels. It also writes the avatar files: an 8 px idle PNG, a 3-frame
 * 16 px walk GIF and a 2-frame 24 px run GIF, so an image's intrinsic width tells which file is
 * showing. Each test builds its map, sends a fix, creates the view on an overlay, then calls
 * updatePosition after every fix, because the view stays GONE until its first updatePosition.
 */
package com.talrato.placey.map.widget.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.AvatarFiles;
import com.talrato.placey.util.DisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's own avatar over the map: it stands at the user's location, still (the idle snapshot)
 * or walking/running (the exported animations) by the speed the location service reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MeAvatarVideoViewTest {
    private Context context;
    /**
     * Timestamp of the latest fix in ms; locate adds 1000 before using it, so the first fix gets
     * 1,001,000, the next 1,002,000, and no two fixes share a time.
     */
    private long time = 1_000_000L;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears any LocationService instance left by an earlier test; tearDown clears it again.
        LocationService.Companion.setInstance(null);
        // The files are rewritten before every test because tests replace the idle snapshot or
        // delete the run file; the widths 8, 16 and 24 px are what the assertions use to tell the
        // images apart.
        ProjectedMap.snapshot(AvatarFiles.getIdleFile(), 8);
        ProjectedMap.animation(AvatarFiles.getWalkFile(), 3, 16);
        ProjectedMap.animation(AvatarFiles.getRunFile(), 2, 24);
    }

    @After
    public void tearDown() {
        LocationService.Companion.setInstance(null);
        Backend.releaseLocks();
    }

    /** A fix from the GPS, newer than the last; speed in m/s. */
    private void locate(double lat, double lng, float speed) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        // Pre-increment, so the fix carries the advanced time, not the old one.
        fix.setTime(time += 1000);
        LocationService.getService(context).onLocationChanged(fix);
    }

    private static Drawable image(MeAvatarVideoView me) {
        // Can return null: while the avatar is off the map, no image has been set.
        return me.getAvatarAnimImage().getDrawable();
    }

    private MeAvatarVideoView meOn(ProjectedMap m) {
        // The overlay is laid over the window before the view is built on it, so the view's
        // margins are in the same pixels that ProjectedMap's projection returns.
        return new MeAvatarVideoView(m.page, m.overlay(new RelativeLayout(m.activity)));
    }

    @Test
    public void theOwnAvatarFollowsTheLocationWalkingRunningAndStanding() {
        ProjectedMap m = new ProjectedMap();
        locate(25.03, 121.515, 0.5f);  // 1.8 km/h, at (150, 200)
        MeAvatarVideoView me = meOn(m);
        assertEquals(View.GONE, me.getVisibility());

        me.updatePosition();
        // The view is 56 x 86 dp and stands centred on the point with its bottom edge on it, so at
        // (150, 200) leftMargin = 150 - width/2 and topMargin = 200 - height.
        int width = DisplayUtils.dpToPx(56f);
        int height = DisplayUtils.dpToPx(86f);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) me.getLayoutParams();
        assertEquals(View.VISIBLE, me.getVisibility());
        assertEquals(150 - width / 2, params.leftMargin);
        assertEquals(200 - height, params.topMargin);
        assertEquals(16, image(me).getIntrinsicWidth());  // the walk animation
        // The walk GIF arrives as a FrameSequenceDrawable that is already playing.
        assertTrue(((FrameSequenceDrawable) image(me)).isRunning());

        locate(25.02, 121.52, 3f);  // 10.8 km/h, at (200, 300)
        // x = (121.52 - 121.50) x 10000 = 200 and y = (25.05 - 25.02) x 10000 = 300; 3 m/s picks
        // the run image.
        me.updatePosition();
        assertEquals(200 - width / 2, params.leftMargin);
        assertEquals(300 - height, params.topMargin);
        assertEquals(24, image(me).getIntrinsicWidth());  // the run animation

        locate(25.02, 121.52, 0f);
        // Speed 0 at the same place switches to the still snapshot.
        me.updatePosition();
        assertTrue(image(me) instanceof BitmapDrawable);  // the idle snapshot
        assertEquals(8, image(me).getIntrinsicWidth());
        assertEquals(1f, me.getAvatarAnimImage().getScaleX(), 0f);
    }

    @Test
    public void offTheMapOrWithTheMapHiddenItIsGone() {
        ProjectedMap m = new ProjectedMap();
        // y = (25.05 - 24.0) x 10000 = 10,500 px, past any screen height, while x stays 150.
        locate(24.0, 121.515, 0.5f);  // far below the screen
        MeAvatarVideoView me = meOn(m);
        me.updatePosition();
        assertEquals(View.GONE, me.getVisibility());
        // Off the map, the view does not load an image at all.
        assertNull(image(me));

        locate(25.03, 121.515, 0.5f);
        me.updatePosition();
        assertEquals(View.VISIBLE, me.getVisibility());

        // Hiding the map fragment hides the avatar at the next updatePosition, even though the fix
        // is still on screen.
        m.activity.getSupportFragmentManager().beginTransaction().hide(m.page).commitNow();
        me.updatePosition();
        assertEquals(View.GONE, me.getVisibility());
    }

    @Test
    public void theSameSpeedKeepsItsImageAndAProfileAvatarChangeRedrawsIt() throws Exception {
        ProjectedMap m = new ProjectedMap();
        locate(25.03, 121.515, 0.5f);
        MeAvatarVideoView me = meOn(m);
        me.updatePosition();
        // Kept to compare by identity, because a fix in the same speed band must leave the same
        // drawable object in place.
        Drawable walking = image(me);
        locate(25.031, 121.515, 1f);  // 3.6 km/h: still walking, not decoded again
        me.updatePosition();
        assertSame(walking, image(me));

        locate(25.031, 121.515, 0f);
        me.updatePosition();
        assertEquals(8, image(me).getIntrinsicWidth());

        // the avatar export made a new snapshot: redrawn though the speed is the same
        ProjectedMap.snapshot(AvatarFiles.getIdleFile(), 12);
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the new 12 px snapshot can show.
        LocalBroadcast.send(context, new Intent("ev.ProfileAvatarUpdated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, image(me).getIntrinsicWidth());
    }

    @Test
    public void aMissingAnimationLeavesThePreviousImage() {
        ProjectedMap m = new ProjectedMap();
        locate(25.03, 121.515, 0f);
        MeAvatarVideoView me = meOn(m);
        me.updatePosition();
        Drawable standing = image(me);
        assertTrue(standing instanceof BitmapDrawable);

        assertTrue(AvatarFiles.getRunFile().delete());
        locate(25.03, 121.515, 4f);  // 14.4 km/h: running, but no run animation was exported
        me.updatePosition();
        // With nothing to load for running, the still image stays and the view stays visible
        // rather than going blank.
        assertSame(standing, image(me));
        assertEquals(View.VISIBLE, me.getVisibility());
    }
}
