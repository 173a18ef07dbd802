/*
 * Robolectric tests for NotFoundDialogAction on an area map page. The action shows a "not found"
 * dialog. Dismissing it removes the given point from the shared list and moves the bubble to the
 * point that followed it, or to no point if it was the last one. Dialogs are checked through
 * Robolectric's ShadowAlertDialog.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.R;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.map.widget.major.MajorVideoView;
import com.talrato.placey.map.widget.major.MajorVideoViewManager;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A bubble whose post is gone (NotFoundDialogAction): the page says so, and once that is dismissed the bubble moves on to the next point. */
@RunWith(RobolectricTestRunner.class)
public class NotFoundDialogActionTest {
    @After
    public void tearDown() {
        PageHost.close();
        Backend.releaseLocks();
    }

    /**
     * Points differ in id, name and latitude only, and all share one longitude.
     */
    private static PointOfInterest point(String id, double lat) {
        PointOfInterest p = new PointOfInterest();
        p.place.id = id;
        p.place.name = "Place " + id;
        p.place.setPosition(new LatLng(lat, 121.56));
        return p;
    }

    /**
     * Idles once so the dialog appears and checks its message. After dismissing, it idles again so
     * the dismissal's work runs. Resetting the shadow makes the next call find only the next
     * dialog, not this one.
     */
    private static AlertDialog dismissShown(BaseMapPage page) {
        PageHost.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.feed_not_found), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        PageHost.idle(0);
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void dismissingTheNotFoundDialogDropsThePointAndShowsTheNextUnlessItWasLast() throws Exception {
        MapFake fake = new MapFake();
        PageHost h = PageHost.open();
        BaseMapPageTest.AreaMapPage page = new BaseMapPageTest.AreaMapPage();
        h.host.startFragment(page);
        h.page(BaseMapPageTest.AreaMapPage.class);
        page.onMapReady(fake.map);
        fake.screen = page.getVisibleRect();
        MajorVideoViewManager manager = new MajorVideoViewManager(page, (ViewGroup) page.requireView());

        PointOfInterest a = point("a", 25.030), b = point("b", 25.031), c = point("c", 25.032);
        List<PointOfInterest> list = new ArrayList<>(List.of(a, b, c));
        MajorVideoView bubble = new MajorVideoView(manager);
        // b is the middle entry, so after the dismissal the list shrinks to a and c and the bubble
        // takes c, the point that came after b.
        new NotFoundDialogAction(page, list, b, bubble).call();
        dismissShown(page);
        assertEquals(List.of(a, c), list);
        assertSame(c, bubble.getPointOfInterest());

        // the last point: dropped, and nothing else is shown
        MajorVideoView last = new MajorVideoView(manager);
        // c is now the last entry of [a, c]. It is dropped, and the bubble is given no point.
        new NotFoundDialogAction(page, list, c, last).call();
        dismissShown(page);
        assertEquals(List.of(a), list);
        assertNull(last.getPointOfInterest());
    }
}
