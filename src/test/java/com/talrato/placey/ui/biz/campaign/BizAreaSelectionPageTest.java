/*
 * Runs the campaign form's area page without a real map. setUp gives CameraUpdateFactory a proxy
 * delegate, and quiet builds do-nothing proxies of the maps interfaces whose camera position is
 * read from the cameraTarget field at each call. The test opens the form through BizPages, opens
 * the area page from it, gives its map fragment a GoogleMap over such a proxy, feeds in a picked
 * place, moves cameraTarget and fires the idle callback, then confirms through the options menu,
 * leaves, and checks the campaign the form holds.
 */
package com.talrato.placey.ui.biz.campaign;

import static com.talrato.placey.ui.biz.BizPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.biz.BizPages;
import com.talrato.placey.ui.biz.ClaimedGeoinfoPickPage;
import com.talrato.placey.ui.biz.campaign.vc.BizAreaSelectionPage;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignCreatePage;
import com.talrato.placey.ui.biz.view.BusinessAreaMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

/** The campaign form's area: a claimed place picked, the map settled on a spot, confirmed, and the form holds it. */
@RunWith(RobolectricTestRunner.class)
public class BizAreaSelectionPageTest {
    private Backend backend;
    /** Where the map's camera rests (the spot the user dragged the map to). */
    private LatLng cameraTarget = new LatLng(25.0330, 121.5654);

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // The signed-in account's profile, with USD as its campaign currency.
        BizPages.useProfile(Backend.signIn("biz-bo", "bo.biz"), "USD");
        // Hands CameraUpdateFactory.zza a proxy delegate whose every method answers with its
        // method name wrapped in ObjectWrapper, so the page's camera updates get a value instead
        // of needing the maps runtime.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(ICameraUpdateFactoryDelegate.class.getClassLoader(),
                new Class[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(method.getName())));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A do-nothing stand-in of a maps interface (the map view needs Google Play services). */
    private Object quiet(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Read at each call, so reassigning cameraTarget later changes where the map reports
            // its camera, at zoom 15.
            if (method.getName().equals("getCameraPosition")) return new CameraPosition(cameraTarget, 15f, 0f, 0f);
            // equals and hashCode go by identity; left to the rules below, equals would answer
            // false even for the proxy itself and every hash would be 0.
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            // Other calls get a zero or false of the return type; a maps interface gets a fresh
            // quiet proxy, so chained calls keep working; anything else gets null.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r.isInterface() && r.getName().startsWith("com.google.android.gms.maps")) return quiet(r);
            return null;
        });
    }

    @Test
    public void aPickedPlaceAndTheSettledMapBecomeTheFormsArea() throws Exception {
        BizPages pages = new BizPages();
        pages.host.startFragment(new VisitCampaignCreatePage());
        VisitCampaignCreatePage form = pages.page(VisitCampaignCreatePage.class);
        form.requireView().findViewById(R.id.textview_select_area).performClick();

        BizAreaSelectionPage page = pages.page(BizAreaSelectionPage.class);
        // The map fragment is a child of the area page, not of the activity.
        BusinessAreaMapFragment map = (BusinessAreaMapFragment) page.getChildFragmentManager().findFragmentById(R.id.biz_area_fragment);
        // Called by hand, as no map loads here.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) quiet(IGoogleMapDelegate.class)));

        // the claimed place the place picker hands back
        GeoInfo cafe = new GeoInfo();
        cafe.place.id = "cafe-2";
        cafe.place.name = "Harbour Cafe";
        cafe.place.setPosition(new LatLng(25.0331, 121.5650));
        Bundle picked = new Bundle();
        picked.putParcelable("data", Parcels.wrap(cafe));
        // Delivered with the picker's request code and RESULT_OK, as the picker hands its choice
        // back.
        page.deliverResult(ClaimedGeoinfoPickPage.REQUEST_CODE_PICK, Activity.RESULT_OK, picked);
        // Picking shows a notice, kept so the later wait can tell the discard dialog from it.
        AlertDialog notice = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        notice.dismiss();

        // the user drags the map a little and it settles
        cameraTarget = new LatLng(25.03412345, 121.56543219);
        // The idle callback reads the new target, 25.03412345, 121.56543219, through
        // getCameraPosition.
        map.onCameraIdle();

        RoboMenu menu = new RoboMenu(page.requireContext());
        // The menu is built by hand; the confirm item is there only once the area has changed.
        page.onCreateOptionsMenu(menu, new MenuInflater(page.requireContext()));
        MenuItem confirm = menu.findItem(R.id.menu_confirm);
        assertNotNull("a changed area can be confirmed", confirm);
        page.onOptionsItemSelected(confirm);
        BizPages.idle();

        // leaving asks whether to drop the changes; the confirmed area goes back to the form
        page.onBackPressed();
        AlertDialog discard = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Skips the earlier notice and waits for a new dialog that is showing.
            return d != notice && d != null && d.isShowing() ? d : null;
        });
        assertEquals(page.getString(R.string.biz_discard_changes), shadowOf(discard).getMessage().toString());
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // waitFor keeps running while the lambda gives false, so this waits until the form holds
        // the picked place.
        waitFor(() -> "cafe-2".equals(form.campaign.place.id));
        // The form keeps six decimals of the settled target: 25.03412345 becomes 25.034123 and
        // 121.56543219 becomes 121.565432.
        assertEquals(25.034123, form.campaign.area.getLatitude(), 1e-9);
        assertEquals(121.565432, form.campaign.area.getLongitude(), 1e-9);
        // The radius is 1000 though nothing in the test sets one.
        assertEquals(1000, form.campaign.area.getRadius());
        assertNull("the area preview takes the picker's place", form.requireView().findViewById(R.id.biz_area));
    }
}
