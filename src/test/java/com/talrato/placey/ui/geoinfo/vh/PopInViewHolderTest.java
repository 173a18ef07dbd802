/*
 * Robolectric tests for the pop-in card on a place's panel, each driven by a faked location fix
 * and a GeoInfo whose pop-in starts a chosen time from now. Each test shows the panel over a
 * PageHost, then binds a fresh PopInViewHolder to the panel's adapter and checks the card's title,
 * label and visibility and what a tap on it does. Record launches are seen through a local
 * broadcast receiver that stores every "ev.launchStudio" intent in a list. tearDown unregisters
 * that receiver, closes the host, stops the backend and clears the location service instance, so
 * no test sees another's state.
 */
package com.talrato.placey.ui.geoinfo.vh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.checkin.CheckInRecordPage;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.ui.geoinfo.GeoinfoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The pop-in card of a place's panel (a PopInViewHolder bound with the panel's place): while the
 * pop-in runs and the user is within its area its button records there (ev.launchStudio), its info
 * icon opens the check-in page; before the start, outside the area and once attended it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PopInViewHolderTest {

    /**
     * Every "ev.launchStudio" intent received. The first test polls it for its first entry, and
     * the second test requires it to stay empty.
     */
    private final List<Intent> studio = new ArrayList<>();
    private final BroadcastReceiver studioReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { studio.add(intent); }
    };
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // The receiver is registered before any card is built, so a broadcast sent by the first
        // tap cannot be missed.
        LocalBroadcast.register(RuntimeEnvironment.getApplication(), studioReceiver, "ev.launchStudio");
    }

    @After
    public void tearDown() {
        LocalBroadcast.unregister(RuntimeEnvironment.getApplication(), studioReceiver);
        PageHost.close();
        backend.stop();
        // Clears the service instance that standAt feeds, so the next test does not start with
        // this test's last fix.
        LocationService.Companion.setInstance(null);
    }

    /**
     * Hands a fix straight to the location service's onLocationChanged, so the card sees this
     * position without any real provider. The fix has 5 m accuracy and the current time.
     */
    private static void standAt(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        LocationService.getService(RuntimeEnvironment.getApplication()).onLocationChanged(fix);
    }

    /**
     * startsIn is an offset in ms from now: -60_000 makes a pop-in that started a minute ago, and
     * 24 * 3600_000 makes one that starts a day ahead. The end is always 48 h (172,800,000 ms)
     * after the start, so a running pop-in is never over during a test. The area radius is 100.
     * The fix at 25.0331 lies about 11 m from the place, and the one at 25.0357 lies about 300 m
     * away.
     */
    private static GeoInfo place(long startsIn) {
        GeoInfo geo = new GeoInfo();
        geo.place.id = "cafe";
        geo.place.name = "Harbour Cafe";
        geo.place.setPosition(new com.google.android.gms.maps.model.LatLng(25.0330, 121.5650));
        geo.popIn.id = "pop-cafe";
        geo.popIn.type = "g";
        geo.popIn.area.radius = 100;
        geo.popIn.willStartAt = System.currentTimeMillis() + startsIn;
        geo.popIn.willEndAt = System.currentTimeMillis() + startsIn + 48 * 3600_000L;
        return geo;
    }

    /** The place's panel shown over the host, and a pop-in card of it bound with the place. */
    private static PopInViewHolder card(PageHost h, GeoInfo geo) {
        // Opens the place's panel over the host page. idle(50) then lets it attach before its list
        // is searched.
        GeoinfoView.showInFragment(h.host, geo, null, false, true, null);
        PageHost.idle(50);
        GeoinfoView panel = GeoinfoView.findView(h.host);
        // The panel may hold several RecyclerViews, so the search takes the one whose adapter is a
        // GeoinfoAdapter.
        RecyclerView list = PageHost.findView(panel, RecyclerView.class, v -> v.getAdapter() instanceof GeoinfoAdapter);
        GeoinfoAdapter adapter = (GeoinfoAdapter) list.getAdapter();
        // The layout is inflated with the list as its parent for layout params but is not attached
        // (false). The holder is therefore built and bound by hand, outside the list's own
        // recycling.
        PopInViewHolder holder = new PopInViewHolder(adapter, list, android.view.LayoutInflater.from(h.activity).inflate(R.layout.geoinfo_popin, list, false));
        // Binds position 0 with the same GeoInfo that the panel shows.
        holder.bind(adapter, 0, geo);
        return holder;
    }

    private static String label(PopInViewHolder holder) {
        // The action button's text is read from the first TextView found under it, because the
        // predicate accepts any TextView.
        return PageHost.findView(holder.actionButton, TextView.class, v -> true).getText().toString();
    }

    @Test
    public void aRunningPopInWithinItsAreaRecordsThereAndItsInfoOpensTheCheckInPage() throws Exception {
        // A signed-in user is needed for the tap to reach the record launch.
        Backend.signIn("ann", "ann.uid");
        // About 11 m north of the place, inside the 100 radius.
        standAt(25.0331, 121.5650);
        PageHost h = PageHost.open();
        GeoInfo cafe = place(-60_000L);
        PopInViewHolder holder = card(h, cafe);

        assertEquals("Popin", holder.cardTitleTextView.getText().toString());
        assertEquals(View.VISIBLE, holder.actionButton.getVisibility());
        holder.actionButton.performClick();
        // Polls until the receiver has stored the broadcast, then takes the first launch.
        Intent launch = PageHost.waitFor(() -> studio.isEmpty() ? null : studio.get(0));
        assertTrue(launch.getBooleanExtra("attend_popin", false));
        assertEquals("geoinfo", launch.getStringExtra("publish_from"));
        // The "location" extra carries the place as a Parceler-wrapped GeoInfo, and its pop-in id
        // must match the bound card.
        assertEquals("pop-cafe", ((GeoInfo) Parcels.unwrap(launch.getParcelableExtra("location"))).popIn.id);

        holder.qaIconImageView.performClick();
        // The info icon's result is a CheckInRecordPage that appears in the activity's fragment
        // manager.
        assertNotNull(PageHost.waitFor(() -> PageHost.find(h.activity.getSupportFragmentManager(), CheckInRecordPage.class)));
    }

    @Test
    public void beforeItStartsOutsideItsAreaOrOnceAttendedTheCardRecordsNothing() throws Exception {
        PageHost h = PageHost.open();

        // not started (a day ahead, whatever the place's time zone): the start time is shown, a tap says so
        standAt(25.0331, 121.5650);
        // Same spot as the first test, so the card refuses the tap only because of the start time.
        PopInViewHolder early = card(h, place(24 * 3600_000L));
        assertTrue(label(early).startsWith("Starts at "));
        early.actionButton.performClick();
        assertEquals(h.activity.getString(R.string.popin_not_started), ShadowToast.getTextOfLatestToast());

        // started, but about 300 m away: the end time is shown, a tap asks to come closer
        standAt(25.0357, 121.5650);
        PopInViewHolder far = card(h, place(-60_000L));
        assertTrue(label(far).startsWith("Ends at "));
        PageHost.idle(700);  // past the previous tap's click lock
        far.actionButton.performClick();
        assertEquals(h.activity.getString(R.string.popin_not_in_area), ShadowToast.getTextOfLatestToast());

        // attended: no button, the attended text
        GeoInfo done = place(-60_000L);
        done.popIn.attended = true;
        PopInViewHolder attended = card(h, done);
        assertEquals(View.GONE, attended.actionButton.getVisibility());
        assertEquals(h.activity.getString(R.string.geoinfo_popin_attended), attended.descriptionTextView.getText().toString());

        // Gives any broadcast from the taps above time to arrive before checking that none of the
        // three cards launched a record.
        PageHost.idle(500);
        assertTrue(studio.isEmpty());
    }
}
