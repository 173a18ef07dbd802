/*
 * Exercises the place card that GeoinfoView.showInFragment adds over a page. The test hosts a
 * HostPage in a bare HostActivity, shows places over it, and reads the card back through
 * GeoinfoView.findView, isShown and hide. Each show is followed by idling the main looper so
 * posted work runs before the card is read. The last test goes through GeoInfoUtils.toggleCollect
 * against a local Backend while listening for the "ev.GeoinfoCollected" local broadcast. It checks
 * that a follow the server refuses is taken back on the GeoInfo.
 */
package com.talrato.placey.ui.geoinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.util.GeoInfoUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The place card (GeoinfoView.showInFragment, as the map and the post page open it) over a page. */
@RunWith(RobolectricTestRunner.class)
public class GeoinfoViewTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * commitNow attaches the page before returning, and the idle then runs any work it posted, so
     * the host is ready for a card.
     */
    private static HostPage openHost() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * Only the id and name are set; place must come from GeoInfo's constructor, since its fields
     * are written at once.
     */
    private static GeoInfo place(String id, String name) {
        GeoInfo geo = new GeoInfo();
        geo.place.id = id;
        geo.place.name = name;
        return geo;
    }

    @Test
    public void aPlaceShownOverAPageGetsOneCardWithItsNameAndHideTakesItAway() throws Exception {
        HostPage host = openHost();
        GeoInfo deli = place("p-7", "Harbour Deli");
        // A post with only an id and a description is enough for the card to count it.
        Post post = Post.parse(new JSONObject().put("post_id", "post-1").put("desc", "lunch"));

        GeoinfoView.showInFragment(host, deli, post, false, true, null);
        shadowOf(Looper.getMainLooper()).idle();

        GeoinfoView card = GeoinfoView.findView(host);
        assertNotNull(card);
        assertTrue(GeoinfoView.isShown(host));
        assertEquals("Harbour Deli", ((TextView) card.findViewById(R.id.text_location_name)).getText().toString());
        // a place opened from a post it had no count for counts that post
        assertEquals(1, deli.count.postCount);
        assertEquals("post-1", deli.postMin.id);

        // the next place reuses the same card
        GeoinfoView.showInFragment(host, place("p-8", "Pier Books"), null, false, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Same object, not just a card with the same content.
        assertSame(card, GeoinfoView.findView(host));
        assertEquals("Pier Books", ((TextView) card.findViewById(R.id.text_location_name)).getText().toString());

        // hide returns true here, while a card is showing; afterwards isShown is false.
        assertTrue(GeoinfoView.hide(host));
        assertFalse(GeoinfoView.isShown(host));
    }

    @Test
    public void theSamePlaceShownAgainAfterHideShowsTheCardAgain() throws Exception {
        HostPage host = openHost();
        GeoinfoView.showInFragment(host, place("p-7", "Harbour Deli"), null, false, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GeoinfoView.hide(host));  // as the map pages hide it

        // Showing the id that was just hidden must show it again, not be skipped as the place
        // already shown.
        GeoinfoView.showInFragment(host, place("p-7", "Harbour Deli"), null, false, true, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GeoinfoView.isShown(host));
        assertEquals("Harbour Deli", ((TextView) GeoinfoView.findView(host).findViewById(R.id.text_location_name)).getText().toString());
    }

    @Test
    public void followingAPlaceIsToldToThePagesAndAFollowTheServerRefusesIsTakenBack() throws Exception {
        PageHost.logIn("geo-fan", "geo.fan");
        // The server learns of p-7 first, so following it can succeed; p-404 is never sent.
        Backend.send("geo/add_poi", new JSONObject().put("poi", new JSONObject().put("place_id", "p-7").put("name", "Harbour Deli")));
        HostPage host = openHost();
        List<Intent> heard = new ArrayList<>();
        // The receiver is registered before the toggle so the broadcast cannot be missed.
        LocalBroadcast.register(host.requireContext(), new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
        }, "ev.GeoinfoCollected");

        GeoInfo deli = place("p-7", "Harbour Deli");
        GeoInfoUtils.toggleCollect(host, deli, null, null);
        // waitUntil polls until the condition holds.
        PageHost.waitUntil(() -> !heard.isEmpty());
        assertTrue(heard.get(0).getBooleanExtra("result", false));
        // Count 1: this user is the place's first follower.
        assertEquals(1, heard.get(0).getIntExtra("count", 0));

        // a place the server doesn't know: the follow shown at once is undone
        GeoInfo unknown = place("p-404", "Closed Cafe");
        GeoInfoUtils.toggleCollect(host, unknown, null, null);
        // Following p-404 is shown at once; the test waits until isFollowing is false again, and
        // the follower count must be back to 0.
        PageHost.waitUntil(() -> !unknown.relation.isFollowing);
        assertEquals(0, unknown.count.followerCount);
    }
}
