/*
 * Drives the claimed-place management page against a local backend. Each test logs in, registers
 * places and claims on the server, fetches the account's claimed list through the showroom API and
 * opens the page from a root host page inside a toolbar activity. Helpers lay the list out so its
 * rows exist, then read row names, type into the search field, open the unclaim form for a named
 * row and confirm its dialog. Assertions read the page's views, the claims and unclaim edits the
 * server stores, and the local broadcasts caught by the receiver registered in openHost.
 */
package com.talrato.placey.ui.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonObject;
import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.map.LocationProvider;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.biz.payment.PaymentMethodsPage;
import com.talrato.sdk.api.CardApi;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.profile.showroom.view.UnclaimCheckView;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ShowroomApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The business account's claimed places (the biz page, opened through its own
 * startClaimedPlaceManagement): the list of the account's claims on the backend replacement, its
 * search, the "show on map" row, and the unclaim form whose request the backend stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimedPlaceManagementPageTest {

    /**
     * The pages' activity with its toolbar as the action bar, as the app's activity layouts with a
     * toolbar give it (LayerFragmentActivity.setContentView): the pages' options menus are made.
     */
    public static class ToolbarActivity extends PageHost.HostActivity {
        /**
         * Stacks a toolbar above a frame that fills the rest, then makes the toolbar the support
         * action bar so pages' options menus are inflated. The frame must carry R.id.contentFrame,
         * because openHost adds the host page into that id.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            root.addView(toolbar);
            FrameLayout layers = new FrameLayout(this);
            layers.setId(R.id.contentFrame);
            root.addView(layers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            setContentView(root);
            setSupportActionBar(toolbar);
        }
    }

    /** The same with the toolbar of an activity layout, which the activity sets up as the app's toolbar. */
    public static class LayoutToolbarActivity extends ToolbarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The base layout is built first and then replaced by activity_biz_web, so the frame
            // made there is gone; a new frame with R.id.contentFrame is added next to the layout's
            // toolbar, in the toolbar's own parent, so the host page still has a container.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_biz_web);
            FrameLayout layers = new FrameLayout(this);
            layers.setId(R.id.contentFrame);
            ((android.view.ViewGroup) findViewById(R.id.toolbar).getParent()).addView(layers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private Backend backend;
    private String amyId;
    /**
     * Stays null until openHost runs, which is why tearDown checks it before tearing the activity
     * down.
     */
    private org.robolectric.android.controller.ActivityController<? extends ToolbarActivity> controller;
    private ToolbarActivity activity;
    private PageHost.HostPage host;
    private ClaimedPlaceManagementPage page;
    /**
     * Broadcasts received, in arrival order; the tests read index 0 as the per-place unclaim event
     * and index 1 as the all-unclaimed one.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { events.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the lifecycle order; the looper is then drained so work
        // posted during destruction runs before the backend stops.
        if (controller != null) controller.pause().stop().destroy();
        PageHost.idle(0);
        backend.stop();
    }

    private static void place(String id, String name, String address, String lat, String lng) throws Exception {
        // Registers a point of interest on the server, with latitude under "y" and longitude under
        // "x", both sent as strings.
        Backend.send("geo/add_poi", new JSONObject().put("poi", new JSONObject().put("place_id", id)
                .put("name", name).put("address", address).put("y", lat).put("x", lng)));
    }

    /** amy holds the claims of the given places; the page opens on what the backend lists for her, as her profile opens it. */
    private void openOnClaims(String... placeIds) throws Exception {
        // The returned id is what claims are made for and what Seed.claimant is later compared
        // with.
        amyId = PageHost.logIn("amy", "amy.uid");
        // Both places exist in every test, so a place left unclaimed must stay out of the list.
        place("p-cafe", "Blue Cafe", "1 Harbour Rd", "25.03", "121.56");
        place("p-books", "Corner Books", "9 Main St", "25.04", "121.57");
        for (String id : placeIds) Seed.claim(backend.server, id, amyId);
        // The claims are fetched before any activity exists and handed to the page, so it opens on
        // exactly what the server listed.
        List<GeoInfo> claimed = Backend.await(ShowroomApi.getClaimedPlaces(amyId));
        openHost(ToolbarActivity.class);
        ClaimedPlaceManagementPage.startClaimedPlaceManagement(host, UserConfig.getUser(), claimed);
        page = shown(ClaimedPlaceManagementPage.class);
    }

    private void openHost(Class<? extends ToolbarActivity> type) {
        PageHost.newProcess();
        PageHost.framesFollowTheClock();
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        host = new PageHost.HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        PageHost.idle(301);  // past the 300 ms in which a second page start is refused
        // Registered only after the host is in place, for the two unclaim actions the assertions
        // look for.
        LocalBroadcast.register(activity, eventReceiver, "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll");
    }

    private <T extends androidx.fragment.app.Fragment> T shown(Class<T> type) throws InterruptedException {
        // Waits until a fragment of that type is added and has a view, then advances the clock 301
        // ms so a page the test starts next isn't refused.
        T found = PageHost.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), type));
        PageHost.idle(301);
        return found;
    }

    private RecyclerView list() {
        return page.requireView().findViewById(R.id.claimed_place_listview);
    }

    /** The names the list shows, in order. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // The list has no window to size it, so it is measured at exactly 1000 by 4000 and laid
        // out by hand; this makes it bind a view holder for each position, which the loop below
        // needs to be non-null, as long as every row fits in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Goes by the adapter's count, so the "Show on map" row and the "No results" row are read
        // like place rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) row.itemView.findViewById(R.id.place_name_text)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // Called for its layout pass, so the rows exist before they are searched.
        rows();
        return PageHost.findView(list(), View.class, v -> {
            TextView t = v.findViewById(R.id.place_name_text);
            // Only direct children of the list count, so the match is a row's root and not a view
            // nested inside it; the name must match exactly, case included.
            return v.getParent() == list() && t != null && name.contentEquals(t.getText());
        });
    }

    private String text(int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    private void search(String query) {
        ((EditText) page.requireView().findViewById(R.id.searchFieldEditText)).setText(query);
        PageHost.idle(0);
    }

    /** The place's unclaim action: the form for it replaces the list. */
    private void openForm(String name) {
        row(name).findViewById(R.id.place_unclaim_text).performClick();
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.unclaim_place_layout).getVisibility());
        assertEquals(name, text(R.id.business_name_text));
    }

    /** Sends the form with the message, through its confirm dialog. */
    private void send(String message) {
        ((EditText) page.requireView().findViewById(R.id.msg_edit)).setText(message);
        page.requireView().findViewById(R.id.unclaim_button).performClick();
        // The latest dialog is the confirm dialog; resetting the shadow's record right away means
        // a later getLatestAlertDialog returns only a dialog shown after this point, or null if
        // none shows.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private UnclaimCheckView box(int id) {
        return page.requireView().findViewById(id);
    }

    private JsonObject lastUnclaimReason() {
        // Edits are taken in the order the server stored them, so the last is the newest; null
        // when none was stored.
        List<JsonObject> edits = Seed.edits(backend.server);
        return edits.isEmpty() ? null : edits.get(edits.size() - 1);
    }

    @Test
    public void opensOnTheAccountsClaimedPlacesUnderTheMapRow() throws Exception {
        openOnClaims("p-cafe", "p-books");

        // The map row comes first; the two places follow in no set order, so they are compared
        // sorted, and a size of 3 rules out any other row.
        List<String> names = rows();
        assertEquals("Show on map", names.get(0));
        assertEquals(List.of("Blue Cafe", "Corner Books"), names.subList(1, 3).stream().sorted().toList());
        assertEquals(3, names.size());
    }

    @Test
    public void searchFiltersByNameOrAddressAndClearingRestoresTheList() throws Exception {
        openOnClaims("p-cafe", "p-books");

        // "books" finds "Corner Books", so name matching ignores case.
        search("books");
        assertEquals(List.of("Corner Books"), rows());
        search("HARBOUR");  // the address, in any case
        assertEquals(List.of("Blue Cafe"), rows());
        search("zoo");
        // A query matching nothing gives one "No results" row instead of an empty list.
        assertEquals(List.of("No results"), rows());
        search("");
        // The empty query brings back the map row and both places.
        assertEquals(3, rows().size());
        assertEquals("Show on map", rows().get(0));
    }

    @Test
    public void theMapRowOpensTheMapOfTheClaimedPlaces() throws Exception {
        openOnClaims("p-cafe", "p-books");

        row("Show on map").performClick();
        ClaimedPlacesMapPage map = shown(ClaimedPlacesMapPage.class);

        LocationProvider.LocationResult[] result = new LocationProvider.LocationResult[1];
        // The bounds, 25.0 to 25.1 by 121.5 to 121.6, hold both places (25.03, 121.56 and 25.04,
        // 121.57); the answer comes through the callback, so the test waits until it is set.
        map.createLocationProvider().query(new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)), r -> result[0] = r);
        PageHost.waitFor(() -> result[0]);
        List<String> shown = new ArrayList<>();
        for (PointOfInterest p : result[0].getMajors()) shown.add(p.place.id);
        shown.sort(null);
        assertEquals(List.of("p-books", "p-cafe"), shown);
    }

    @Test
    public void unclaimingSendsTheReasonAndTheBackendDropsTheClaim() throws Exception {
        openOnClaims("p-cafe", "p-books");

        // box 1 then box 2: the boxes act as one choice, box 2 is reason "1"; the message stops at 240
        openForm("Corner Books");
        box(R.id.check_view_1).performClick();
        box(R.id.check_view_2).performClick();
        // Checking box 2 unchecks box 1: only one box is checked at a time.
        assertFalse(box(R.id.check_view_1).isChecked());
        // 250 characters are typed; the counter reads 240 / 240 and the stored message is 240
        // long, so the field keeps only 240.
        send("x".repeat(250));
        assertEquals("240 / 240", text(R.id.remain_msg_text));

        // The unclaim goes out after the dialog, so the test waits for the server to drop the
        // claim.
        PageHost.waitUntil(() -> Seed.claimant(backend.server, "p-books") == null);
        JsonObject reason = lastUnclaimReason();
        assertEquals("p-books", reason.get("place_id").getAsString());
        assertEquals("1", reason.get("reason").getAsString());
        assertEquals(240, reason.get("message").getAsString().length());
        // Only the chosen claim goes; the other place is still held by the account.
        assertEquals(amyId, Seed.claimant(backend.server, "p-cafe"));

        // the list comes again from the backend, and a thank-you says the unclaim went through
        PageHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the reload with one claim left, the list holds only that place and no map row.
        assertEquals(List.of("Blue Cafe"), rows());
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.claimed_place_layout).getVisibility());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.unclaim_place_layout).getVisibility());
        assertEquals(page.getString(R.string.unclaimed_geoinfos_thank_you, "amy.uid"),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The per-place event carries the unclaimed place's id under "data".
        assertEquals("p-books", events.get(0).getStringExtra("data"));
    }

    @Test
    public void unclaimingTheLastPlaceWithNoReasonClearsTheClaimedFlag() throws Exception {
        openOnClaims("p-cafe");
        // Set first so that its clearing can be seen.
        UserPrefs.getInstance(activity).putBoolean("has_claimed_geoinfo", true);

        openForm("Blue Cafe");
        // No box checked and no message: the stored reason is "-1".
        send("");

        // Waits for both broadcasts: the per-place one, then the all-unclaimed one.
        PageHost.waitUntil(() -> events.size() == 2);
        assertNull(Seed.claimant(backend.server, "p-cafe"));
        assertEquals("-1", lastUnclaimReason().get("reason").getAsString());
        assertFalse(UserPrefs.getInstance(activity).getBoolean("has_claimed_geoinfo"));
        Intent all = events.get(1);
        assertEquals("ev.GeoinfoUnclaimedAll", all.getAction());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, all.getIntExtra("BUNDLE_KEY_CAMPAIGN_RESULT", -1));
        assertTrue(rows().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());  // no thank-you: nothing is left to manage
    }

    @Test
    public void aRefusedUnclaimLeavesTheListAsItWas() throws Exception {
        openOnClaims("p-cafe", "p-books");
        // The claim passes to another account after the page has its list, so the server refuses
        // the unclaim.
        Seed.claim(backend.server, "p-books", "someone-else");  // the claim moved on meanwhile

        openForm("Corner Books");
        box(R.id.check_view_3).performClick();
        send("closing");

        // The form closes even though the unclaim was refused.
        PageHost.waitUntil(() -> page.requireView().findViewById(R.id.unclaim_place_layout).getVisibility() == View.GONE);
        assertEquals("someone-else", Seed.claimant(backend.server, "p-books"));
        assertEquals("2", lastUnclaimReason().get("reason").getAsString());  // the reason goes out whatever the answer
        // Map row and both places remain, and no broadcast went out.
        assertEquals(3, rows().size());
        assertTrue(events.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Answers yes to the dialog showing that message. */
    private void answer(int message) throws InterruptedException {
        // Matches the showing latest dialog by its message, so successive dialogs, each replacing
        // the last, can be answered in turn; until it shows, the lambda returns null and waitFor
        // keeps running the looper.
        AlertDialog shown = PageHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && activity.getString(message).equals(String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage())) ? d : null;
        });
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theProfilesClaimedPlacesAskToPayFirstAndAFailedPaymentLeadsToTheAccountsCards() throws Exception {
        PageHost.logIn("zoe", "zoe.uid");
        // The empty card list is saved while the other account is signed in; the three rows
        // counted at the end show that the cards page still lists the current account's card.
        com.talrato.placey.ui.biz.PaymentCardStore.save(java.util.Collections.emptyList());  // the ads builder's list for the account used before
        amyId = PageHost.logIn("amy", "amy.uid");
        place("p-cafe", "Blue Cafe", "1 Harbour Rd", "25.03", "121.56");
        Seed.claim(backend.server, "p-cafe", amyId);
        Backend.await(CardApi.createCard("tok_amy"));
        Backend.send("campaign/create", new JSONObject().put("campaign", new JSONObject().put("name", "spring")));  // runs now
        List<GeoInfo> claimed = Backend.await(ShowroomApi.getClaimedPlaces(amyId));
        openHost(LayoutToolbarActivity.class);
        // A page class of the same simple name from the profile showroom package, opened through
        // its own start method.
        com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage.start(host, UserConfig.getUser(), claimed);
        View twin = shown(com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage.class).requireView();
        RecyclerView list = twin.findViewById(R.id.claimed_place_listview);
        // Same manual layout as rows(), so the row views exist before one is searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Clicks the first visible unclaim action in the list.
        PageHost.findView(list, View.class, v -> v.getId() == R.id.place_unclaim_text && v.getVisibility() == View.VISIBLE).performClick();
        twin.findViewById(R.id.unclaim_button).performClick();

        answer(R.string.unclaim_geoinfo_confirm);
        answer(R.string.pay_and_unclaim_now);  // the running campaign is settled first
        answer(R.string.solve_payment_failure);  // nothing is paid from here
        PaymentMethodsPage cards = shown(PaymentMethodsPage.class);
        RecyclerView rows = cards.requireView().findViewById(R.id.listView);
        PageHost.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);  // the hint, amy's card, the add row
        // Nothing was paid, so the claim is still held.
        assertEquals(amyId, Seed.claimant(backend.server, "p-cafe"));
    }
}
