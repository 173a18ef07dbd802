/*
 * Builds a set of places in a local Backend, sets a device location and sets permissions and the
 * camera feature through Robolectric. It then opens CheckInRecordPage in a PageHost and works its
 * CheckInPlaceView: the place rows, the search box, the check-in button and the hint and info
 * dialogs. The map handed to the page is assembled by map() from dynamic proxies with a linear
 * projection. Studio launches are caught by a receiver on the ev.launchStudio local broadcast and
 * collected in a list that tests poll or expect to stay empty. After each test the LocationService
 * instance is cleared, so location fixes do not carry over.
 */
package com.talrato.placey.ui.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.widget.DistanceProgressBar;
import com.talrato.placey.widget.SearchEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The check-in page (CheckInRecordPage.launch, as a place panel's pop-in card opens it): the
 * running pop-ins near the user are listed from the backend, a search lists any matching place, and
 * checking in at a pop-in within its area opens the studio (ev.launchStudio) once the camera is
 * allowed. The map is the maps library's GoogleMap over a delegate answering the page's calls (the
 * library can't draw under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInRecordPageTest {

    private Backend backend;
    /**
     * Every ev.launchStudio intent received while a test runs; an empty list means the studio
     * never opened.
     */
    private final List<Intent> studio = new ArrayList<>();
    private final BroadcastReceiver studioReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { studio.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        ServiceRegistry.Companion.shutdown();  // the services start afresh: no nearby places cached from another test
        // Registered before any page opens, so a launch sent right after a check-in is not missed.
        LocalBroadcast.register(RuntimeEnvironment.getApplication(), studioReceiver, "ev.launchStudio");
    }

    @After
    public void tearDown() {
        LocalBroadcast.unregister(RuntimeEnvironment.getApplication(), studioReceiver);
        PageHost.close();
        backend.stop();
        // Drops the LocationService instance that standAt fed, so the next test's location starts
        // with no fix.
        LocationService.Companion.setInstance(null);
    }

    /**
     * A null popInType adds a plain place, which the nearby list leaves out. Otherwise the pop-in
     * gets a 100 m area and runs from one hour (3600_000 ms) before now to one hour after, so it
     * is running whenever the test reads it.
     */
    private static void addPlace(String id, String name, double lat, double lng, String popInType) throws Exception {
        JSONObject poi = new JSONObject().put("place_id", id).put("name", name).put("y", lat).put("x", lng);
        if (popInType != null) {
            long now = System.currentTimeMillis();
            poi.put("pop_in", new JSONObject().put("id", "pop-" + id).put("type", popInType)
                    .put("area", new JSONObject().put("radius", 100))
                    .put("will_start_at", now - 3600_000L).put("will_end_at", now + 3600_000L));
        }
        Backend.send("geo/add_poi", new JSONObject().put("poi", poi));
    }

    /** The device's location fix. */
    private static void standAt(double lat, double lng) {
        // The fix goes straight to the service's onLocationChanged, with an accuracy of 5 m and
        // the current time.
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        LocationService.getService(RuntimeEnvironment.getApplication()).onLocationChanged(fix);
    }

    /**
     * Every call on the proxy reaches the handler, including hashCode, equals and toString, so a
     * handler must answer those as well; map() does so for the map delegate.
     */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, java.lang.reflect.InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, answers);
    }

    /**
     * A handler that returns null for a primitive return type makes the call throw on unboxing.
     * Boolean, int and float calls therefore get false, 0 and 0f, and every other type gets null.
     */
    private static Object plain(Class<?> returnType) {
        return returnType == boolean.class ? (Object) false : returnType == int.class ? (Object) 0 : returnType == float.class ? (Object) 0f : null;
    }

    /** The map: a screen point and a position map onto each other linearly around 25.03,121.56. */
    private static GoogleMap map() {
        // CameraUpdateFactory.zza receives a delegate that answers every call with the called
        // method's name wrapped in an ObjectWrapper, so the page can build camera updates.
        CameraUpdateFactory.zza(answering(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(m.getName())));
        // fromScreenLocation turns pixels into degrees at 1e-5 per pixel, with y growing
        // southward: the point (100, 200) gives 25.028, 121.561.
        IProjectionDelegate projection = answering(IProjectionDelegate.class, (p, m, a) -> {
            if (m.getName().equals("fromScreenLocation")) {
                Point pt = (Point) ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) a[0]);
                return new LatLng(25.03 - pt.y * 1e-5, 121.56 + pt.x * 1e-5);
            }
            // toScreenLocation applies the same scale in reverse and truncates to whole pixels, so
            // 25.028, 121.561 lands at or next to (100, 200).
            if (m.getName().equals("toScreenLocation")) {
                LatLng l = (LatLng) a[0];
                return ObjectWrapper.wrap(new Point((int) ((l.longitude - 121.56) * 1e5), (int) ((25.03 - l.latitude) * 1e5)));
            }
            return plain(m.getReturnType());
        });
        // The UI settings accept every call and return plain defaults.
        IUiSettingsDelegate ui = answering(IUiSettingsDelegate.class, (p, m, a) -> plain(m.getReturnType()));
        // The map delegate hands back the projection and UI settings above and a camera fixed at
        // 25.03, 121.56 at zoom 15. hashCode and equals are identity-based, so the map compares
        // only equal to itself.
        return new GoogleMap(answering(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getProjection": return projection;
                case "getUiSettings": return ui;
                case "getCameraPosition": return new CameraPosition(new LatLng(25.03, 121.56), 15f, 0f, 0f);
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "test map";
                default: return plain(m.getReturnType());
            }
        }));
    }

    /** The page opened its own way, its map ready, once its place list is attached. */
    private static CheckInPlaceView open(PageHost h) throws InterruptedException {
        // Launched through the companion. The wait is for the CheckInPlaceView whose listView is
        // set, because rows, tapRow and the tests all read that field.
        CheckInRecordPage.Companion.launch(h.host);
        CheckInRecordPage page = h.page(CheckInRecordPage.class);
        CheckInPlaceView list = PageHost.waitFor(() -> PageHost.findView(page.requireView(), CheckInPlaceView.class, v -> v.listView != null));
        // The test calls onMapReady itself with the proxied map, after the list exists.
        page.onMapReady(map());
        return list;
    }

    /** The place rows' names, in order. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(CheckInPlaceView list) {
        List<String> names = new ArrayList<>();
        // Items are pairs of an Integer and a GeoInfo. Only pairs whose first value is 4098
        // contribute a name; the others are skipped.
        for (Object item : ((CheckInPlaceAdapter) list.listView.getAdapter()).getItems()) {
            Pair<Integer, GeoInfo> row = (Pair<Integer, GeoInfo>) item;
            if (row.first == 4098) names.add(row.second.place.name);
        }
        return names;
    }

    private static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow, so the page's checks for these permissions pass
        // without any request.
        shadowOf(app).grantPermissions(permissions);
    }

    private static void hasCamera(boolean camera) {
        // Sets FEATURE_CAMERA_ANY on the shadow package manager. The camera test changes it
        // between clicks, so the page must read it again on each click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
    }

    private static void tapRow(CheckInPlaceView list, String name) throws InterruptedException {
        // When several rows share the name, the last one is kept.
        int index = -1;
        List<?> items = ((CheckInPlaceAdapter) list.listView.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            GeoInfo g = ((Pair<Integer, GeoInfo>) items.get(i)).second;
            if (g != null && name.equals(g.place.name)) index = i;
        }
        // Copied into a variable that is assigned once, because the lambda below may capture only
        // effectively final locals and index is reassigned in the loop.
        int position = index;
        // Scrolling brings the row into view, and the wait then polls until its holder is bound.
        list.listView.scrollToPosition(position);
        RecyclerView.ViewHolder row = PageHost.waitFor(() -> list.listView.findViewHolderForAdapterPosition(position));
        row.itemView.performClick();
    }

    @Test
    public void theRunningPopInsNearbyAreListedAndCheckingInAtThePickedOneOpensTheStudio() throws Exception {
        Backend.signIn("ann", "ann.uid");
        addPlace("cafe", "Harbour Cafe", 25.0330, 121.5650, "g");
        addPlace("gallery", "Pier Gallery", 25.0334, 121.5650, "b");  // about 45 m north
        addPlace("park", "Riverside Park", 25.0331, 121.5651, null);    // no pop-in: not a check-in place
        // Standing on the cafe puts the gallery 0.0004 degrees of latitude away, inside its 100 m
        // area.
        standAt(25.0330, 121.5650);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        hasCamera(true);

        PageHost h = PageHost.open();
        CheckInPlaceView list = open(h);
        PageHost.waitUntil(() -> rows(list).size() == 2);
        // Compared as sets, so only which places are listed is checked, not their order.
        assertEquals(new java.util.HashSet<>(Arrays.asList("Harbour Cafe", "Pier Gallery")), new java.util.HashSet<>(rows(list)));

        tapRow(list, "Pier Gallery");
        assertEquals("gallery", list.selectedGeo.place.id);
        assertTrue(list.checkInButton.isSelected());  // within the pop-in's 100 m
        list.checkInButton.performClick();

        Intent launch = PageHost.waitFor(() -> studio.isEmpty() ? null : studio.get(0));
        // The launch marks a check-in at a pop-in and carries the picked place as a
        // Parceler-wrapped GeoInfo, which is unwrapped to check both the place id and the pop-in
        // id.
        assertEquals("checkin", launch.getStringExtra("publish_from"));
        assertTrue(launch.getBooleanExtra("attend_popin", false));
        GeoInfo at = Parcels.unwrap(launch.getParcelableExtra("location"));
        assertEquals("gallery", at.place.id);
        assertEquals("pop-gallery", at.popIn.id);
        // After the launch the check-in page closes itself; the wait ends once it has left the
        // fragment manager.
        PageHost.waitUntil(() -> PageHost.find(h.activity.getSupportFragmentManager(), CheckInRecordPage.class) == null);
    }

    @Test
    public void aSearchListsTheMatchingPlacesAndClearingItBringsBackTheNearbyPopIns() throws Exception {
        Backend.signIn("ann", "ann.uid");
        addPlace("cafe", "Harbour Cafe", 25.0330, 121.5650, "g");
        addPlace("park", "Riverside Park", 25.0331, 121.5651, null);
        addPlace("parkway", "Parkway Diner", 25.0500, 121.5800, null);
        standAt(25.0330, 121.5650);

        CheckInPlaceView list = open(PageHost.open());
        // Only the cafe has a pop-in, so before the search the nearby list is that one row.
        PageHost.waitUntil(() -> rows(list).equals(Arrays.asList("Harbour Cafe")));

        SearchEditText box = PageHost.waitFor(() -> PageHost.findView(list, SearchEditText.class, v -> true));
        // Setting the text does not search; the IME search action does. Both park places match,
        // although Parkway Diner is more than 2 km from the device.
        box.setText("park");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PageHost.waitUntil(() -> rows(list).size() == 2);
        assertEquals(new java.util.HashSet<>(Arrays.asList("Riverside Park", "Parkway Diner")), new java.util.HashSet<>(rows(list)));

        // the search's answer did not replace the nearby list: clearing the box shows it again at once
        SearchEditText cleared = PageHost.waitFor(() -> PageHost.findView(list, SearchEditText.class, v -> true));
        ((android.view.View) cleared.getParent()).findViewById(com.talrato.placey.R.id.iv_clear).performClick();
        PageHost.idle(50);
        assertEquals(Arrays.asList("Harbour Cafe"), rows(list));
    }

    @Test
    public void withoutACameraOrWithTheCameraRefusedTheStudioStaysClosed() throws Exception {
        Backend.signIn("ann", "ann.uid");
        addPlace("cafe", "Harbour Cafe", 25.0330, 121.5650, "g");
        standAt(25.0330, 121.5650);
        // CAMERA is left ungranted, so the click below has to ask for it.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);

        PageHost h = PageHost.open();
        CheckInPlaceView list = open(h);
        PageHost.waitUntil(() -> rows(list).size() == 1);
        // The device stands on the cafe, so the button is selected before any camera check runs.
        assertTrue(list.checkInButton.isSelected());

        // a device without a camera can't record: nothing is asked, nothing opens
        hasCamera(false);
        list.checkInButton.performClick();
        PageHost.idle(500);
        ShadowActivity activity = shadowOf(h.activity);
        assertEquals(null, activity.getLastRequestedPermission());

        // with a camera, the camera permission is asked for; refused, the studio stays closed
        hasCamera(true);
        list.checkInButton.performClick();
        ShadowActivity.PermissionsRequest asked = PageHost.waitFor(activity::getLastRequestedPermission);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Every requested permission is answered DENIED, and the result goes back under the
        // request's own code.
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        PageHost.idle(500);
        assertTrue(studio.isEmpty());
        // After the refusal the check-in page is still open.
        assertNotNull(PageHost.find(h.activity.getSupportFragmentManager(), CheckInRecordPage.class));
    }

    @Test
    public void awayFromThePopInsAreaTheButtonShowsHowCloseTheUserIsAndChecksNothingIn() throws Exception {
        Backend.signIn("ann", "ann.uid");
        addPlace("cafe", "Harbour Cafe", 25.0330, 121.5650, "g");
        standAt(25.0357, 121.5650);  // about 300 m north
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        hasCamera(true);

        CheckInPlaceView list = open(PageHost.open());
        // 300 m is outside the 100 m area, so the row is listed but check-in is not enabled.
        PageHost.waitUntil(() -> rows(list).size() == 1);
        assertFalse(list.checkInButton.isSelected());
        assertTrue(list.checkInButton.textView.getText().toString().startsWith("Walk closer"));

        // A click from outside the area must not launch the studio; the idle gives any broadcast
        // time to arrive.
        list.checkInButton.performClick();
        PageHost.idle(500);
        assertTrue(studio.isEmpty());

        // walking into the area (the location update reaches the page) makes check-in possible
        standAt(25.0331, 121.5650);
        PageHost.idle(50);
        assertTrue(list.checkInButton.isSelected());
    }

    @Test
    public void theFirstVisitShowsTheHintOnceAndTheInfoIconExplainsTheRewards() throws Exception {
        Backend.signIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        CheckInPlaceView list = open(h);
        PageHost.idle(1100);  // the hint comes a second after the page opened
        android.app.Dialog hint = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof CheckInHintDialog);
        assertTrue(hint.isShowing());
        // While the hint is showing, the tutorial is not yet marked as seen, so shouldShowTutorial
        // still answers true.
        assertTrue(com.talrato.placey.base.prefs.UserPrefs.getInstance(h.activity).shouldShowTutorial("tutorial_checkin"));
        hint.dismiss();  // closed: seen, not shown again
        PageHost.idle(50);
        assertFalse(com.talrato.placey.base.prefs.UserPrefs.getInstance(h.activity).shouldShowTutorial("tutorial_checkin"));

        // The info icon opens an alert whose message must equal the rewards string.
        list.qaIcon.performClick();
        PageHost.idle(50);
        android.app.AlertDialog info = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals(h.activity.getString(com.talrato.placey.R.string.checkin_rewards_info),
                shadowOf(info).getMessage().toString());
    }

    @Test
    public void aDistanceSetOnTheHiddenCheckInButtonDoesNotStopTheApp() throws Exception {
        PageHost h = PageHost.open();
        // Built directly rather than through the page, so only the bar's own progress handling is
        // tested.
        DistanceProgressBar button = new DistanceProgressBar(h.activity);
        button.setVisibility(android.view.View.GONE);  // as the check-in view keeps it while collapsed: never laid out
        h.activity.addContentView(button, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 100));
        // setProgress on a bar that was never measured must return without throwing. The idle lets
        // any follow-up work on the main looper run before the visibility check.
        button.setProgress(50);
        PageHost.idle(50);
        assertEquals(android.view.View.GONE, button.getVisibility());
    }
}
