/*
 * Tests the place-edit flow against the in-process Backend. addPlace signs up a user and adds a
 * place, open hosts a HostPage in a contentFrame container and launches EditPoiPage with the place
 * parcelled under geo_info, and rename fills in the name field and submits. The launch callback
 * stores the result code in the shared resultCode array, which tests poll to see whether the page
 * finished with OK or stayed open. Other tests reach the sub-pages the edit page opens, such as
 * the hours editor, the location picker fed a MapFake, and the category search, and check what
 * each hands back.
 */
package com.talrato.placey.ui.poieditor;

import org.json.JSONObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poieditor.PoiInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.Geo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** "Suggest an edit" on a place: the edit page opened as the place panel opens it (EditPoiPage.launch), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class EditPoiPageTest {

    private Backend backend;
    /**
     * A one-element array so the result lambda can store the code; JUnit makes a new instance per
     * test, so it starts null, and a null left after a submit is how a test sees that no result
     * came.
     */
    private final Integer[] resultCode = new Integer[1];

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private EditPoiPage open(HostActivity activity, GeoInfo place) throws InterruptedException {
        HostPage host = new HostPage();
        // The app's layer container (contentFrame), where pages opened from a page go.
        android.widget.FrameLayout layers = new android.widget.FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        // The place travels as a Parceler-wrapped Parcelable under the geo_info key of the page's
        // arguments.
        args.putParcelable("geo_info", Parcels.wrap(place));
        // 4711 is only the request code handed back to the callback, which keeps just the result
        // code.
        EditPoiPage.launch(host, 4711, args, (requestCode, code, data) -> resultCode[0] = code);
        return waitFor(() -> find(activity.getSupportFragmentManager(), EditPoiPage.class));
    }

    private static GeoInfo addPlace() throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid",
                "ann@example.test", "pw-ann-1")));
        // The GeoInfo returned for the added place is what the tests open the page with.
        return await(Geo.addPoi(new PoiInfo("25.0330", "121.5654", "Pier Cafe", "1 Harbour Road", null, null, null, null, null)));
    }

    private static void rename(EditPoiPage page, String name) {
        // The name field is looked up inside nameLayout, so the valueEditText of that row is the
        // one changed before submit is clicked.
        EditText field = page.requireView().findViewById(R.id.nameLayout).findViewById(R.id.valueEditText);
        field.setText(name);
        page.requireView().findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void aSuggestedEditIsAcceptedAndThePageClosesWithOk() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);
        // The location text is filled in before submitting so the edit carries an address along
        // with the new name.
        page.getLocationEditText().setText("1 Harbour Road");

        rename(page, "Pier Cafe & Bar");

        // Polls until the callback has stored a code and expects RESULT_OK, then waits for the
        // page to leave the fragment manager.
        assertEquals(Integer.valueOf(Activity.RESULT_OK), waitFor(() -> resultCode[0]));
        waitFor(() -> find(activity.getSupportFragmentManager(), EditPoiPage.class) == null ? Boolean.TRUE : null);
    }

    @Test
    public void thePageStartsFromTheNameAndAddressThePlaceWasAddedWith() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);

        EditText name = page.requireView().findViewById(R.id.nameLayout).findViewById(R.id.valueEditText);
        assertEquals("Pier Cafe", String.valueOf(name.getText()));
        assertEquals("1 Harbour Road", String.valueOf(page.getLocationEditText().getText()));
    }

    @Test
    public void aPhoneWrittenWithDashesOpensThePageAndShowsUnchanged() throws Exception {
        GeoInfo place = addPlace();
        // The phone is set on the GeoInfo before opening, so it reaches the page only through the
        // arguments, and the field must show it with its dashes kept.
        place.detail.phone = "02-2345-6789";
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);

        assertEquals("02-2345-6789", String.valueOf(page.getPhoneEditText().getText()));
    }

    @Test
    public void anEditOfAPlaceTheServerDoesNotKnowLeavesThePageOpen() throws Exception {
        addPlace();
        // An id the backend never stored; the place added above serves only to leave a user signed
        // in.
        GeoInfo unknown = new GeoInfo();
        unknown.place.id = "no-such-place";
        unknown.place.name = "Ghost Diner";
        unknown.place.y = "25.0";
        unknown.place.x = "121.5";
        unknown.place.address = "0 Nowhere Lane";
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, unknown);

        rename(page, "Ghost Diner 2");
        // Forty rounds of 50 ms looper time plus 20 ms sleep give a reply 2 s of looper time and
        // 0.8 s of real time to arrive; no result code after that, with the page still found,
        // means the failed edit did not close it.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        assertNull(resultCode[0]);
        assertNotNull(find(activity.getSupportFragmentManager(), EditPoiPage.class));
    }

    @Test
    public void hoursSetOnTheHoursEditorComeBackToThePageWithoutTheMalformedDay() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);

        page.getHoursClickView().performClick();
        HoursEditor editor = waitFor(() -> find(activity.getSupportFragmentManager(), HoursEditor.class));
        android.widget.LinearLayout rows = editor.requireView().findViewById(R.id.hoursList);
        // rows: the title, then Sunday (key 0) .. Saturday (key 6), then the OK button
        ((EditText) ((android.view.ViewGroup) rows.getChildAt(2)).getChildAt(1)).setText("0930-1800");
        ((EditText) ((android.view.ViewGroup) rows.getChildAt(3)).getChildAt(1)).setText("9 to 5");
        // Child 2 is Monday (key 1) with a valid range and child 3 is Tuesday with text that is no
        // range; the expected 1#0930#1800 holds only Monday's key, opening and closing times, so
        // the malformed day is dropped.
        editor.requireView().findViewById(R.id.hoursDoneButton).performClick();
        waitFor(() -> find(activity.getSupportFragmentManager(), HoursEditor.class) == null ? Boolean.TRUE : null);

        com.talrato.placey.model.poi.BusinessHours hours = page.getBusinessHours();
        assertNotNull(hours);
        assertEquals("1#0930#1800", hours.toFormattedString());
        // Beyond the value, the page must also have rebuilt its hours display from what the editor
        // returned.
        assertTrue(page.getHoursContentLayout().getChildCount() > 0);
    }

    @Test
    public void aLocationConfirmedOnThePickerComesBackToThePage() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);
        com.talrato.placey.ui.poieditor.widget.PoiScreenshotView map = page.requireView().findViewById(R.id.poiScreenshotView);

        map.performClick();  // the location step
        PickLocationPage picker = waitFor(() -> find(activity.getSupportFragmentManager(), PickLocationPage.class));
        picker.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.actionBar2).getButton(5).performClick();  // Done

        waitFor(() -> find(activity.getSupportFragmentManager(), PickLocationPage.class) == null ? Boolean.TRUE : null);
        assertEquals(android.view.View.INVISIBLE, map.getMaskView().getVisibility());  // the picked location is taken
    }

    @Test
    public void thePickerShowsItsMapAndDoneReturnsThePointUnderThePin() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);
        com.talrato.placey.ui.poieditor.widget.PoiScreenshotView map = page.requireView().findViewById(R.id.poiScreenshotView);
        map.performClick();
        PickLocationPage picker = waitFor(() -> find(activity.getSupportFragmentManager(), PickLocationPage.class));
        // The picker embeds the real SupportMapFragment in map_container, checked before the fake
        // map is handed in.
        assertTrue(picker.getChildFragmentManager().findFragmentById(R.id.map_container) instanceof com.google.android.gms.maps.SupportMapFragment);

        com.talrato.placey.map.MapFake fake = new com.talrato.placey.map.MapFake();  // Google's map never loads here: the one it would hand over
        picker.onMapReady(fake.map);
        com.google.android.gms.maps.model.LatLng moved = new com.google.android.gms.maps.model.LatLng(25.04, 121.57);
        fake.camera = new com.google.android.gms.maps.model.CameraPosition(moved, 14.5f, 0f, 0f);  // the map dragged
        // onCameraIdle is called by hand, as the map would after a drag, so the picker takes the
        // fake camera's target 25.04,121.57 as the point under the pin, and Done must return
        // exactly that LatLng to the screenshot view.
        picker.onCameraIdle();
        picker.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.actionBar2).getButton(5).performClick();  // Done

        waitFor(() -> find(activity.getSupportFragmentManager(), PickLocationPage.class) == null ? Boolean.TRUE : null);
        assertEquals(moved, map.getLocation());
    }

    @Test
    public void aPickerOpenedWithoutALocationStartsItsMapAndDoneReturnsOk() throws Exception {
        GeoInfo place = addPlace();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        EditPoiPage page = open(activity, place);
        Integer[] picked = new Integer[1];
        // showForResult is called directly with a null location, skipping the screenshot view, to
        // cover a picker with nothing to centre on.
        PickLocationPage.Companion.showForResult(page, "Location", "", null, (requestCode, code, data) -> picked[0] = code);
        PickLocationPage picker = waitFor(() -> find(activity.getSupportFragmentManager(), PickLocationPage.class));

        picker.onMapReady(new com.talrato.placey.map.MapFake().map);  // no location to centre on
        picker.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.actionBar2).getButton(5).performClick();  // Done

        assertEquals(Integer.valueOf(Activity.RESULT_OK), waitFor(() -> picked[0]));
    }

    @Test
    public void theCategoriesOfKnownPlacesAreListedBySearch() throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid", "ann@example.test", "pw-ann-1")));
        // The JSON uses the lenient syntax org.json accepts, with unquoted keys and single-quoted
        // strings; the lorvilio_type key/value pair is the category the search should list.
        JSONObject poi = new JSONObject("{place_id:'p1',name:'Pier Cafe',y:'25.03',x:'121.56',lorvilio_type:{key:'cafe',value:'Cafe'}}");
        // The raw poi is sent straight to the backend's geo/add_poi route; its reply is not
        // checked.
        Backend.send("geo/add_poi", new JSONObject().put("poi", poi));  // a place of a known type
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The category search is launched from a plain host; only its list is examined and the
        // result code is never asserted.
        com.talrato.placey.ui.poieditor.category.CategorySearchPage.Companion.launch(host, 4712, (requestCode, code, data) -> resultCode[0] = code);

        com.talrato.placey.ui.poieditor.category.CategorySearchPage page = waitFor(() -> find(activity.getSupportFragmentManager(), com.talrato.placey.ui.poieditor.category.CategorySearchPage.class));
        androidx.recyclerview.widget.RecyclerView list = page.requireView().findViewById(R.id.categoryList);
        android.widget.TextView row = waitFor(() -> {
            // Measured and laid out on each poll so rows get bound; position 0 is the heading, so
            // position 1 is the first category, which must read Cafe from the type's value.
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(1);  // under the heading "C"
            return h == null ? null : (android.widget.TextView) h.itemView.findViewById(R.id.nameTextView);
        });
        assertEquals("Cafe", row.getText().toString());
    }
}
