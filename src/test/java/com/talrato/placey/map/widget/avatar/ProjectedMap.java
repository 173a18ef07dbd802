/*
 * Builds a map page hosted in a Robolectric activity for the avatar tests, hands it a GoogleMap
 * whose delegate is a Java proxy, and writes avatar files for the view to load. The delegate
 * answers the projection, the camera position and the maximum zoom. Its projection goes through
 * screenPoint, which reads west and north at every call, so changing those fields shifts every
 * later projection. The constructor works in a fixed order: it installs the camera-update factory,
 * attaches the page with commitNow, and only then gives the page its map through onMapReady. The
 * static helpers write a GIF through ffmpeg or a PNG snapshot, or build a Marker that answers only
 * its position.
 */
package com.talrato.placey.map.widget.avatar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrato.placey.map.BaseMapPageTest;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

/**
 * A map page in a host activity, its map the maps library's own GoogleMap over a delegate (the
 * library can't draw under Robolectric) whose projection puts a place at
 * ((lng - west) * 10000, (north - lat) * 10000) px; moving west/north pans the camera.
 */
final class ProjectedMap {
    final HostActivity activity;
    final BaseMapPageTest.BackendMapPage page;
    final GoogleMap map;
    /**
     * Read at each projection and camera query, not copied, so a test can change these after
     * construction.
     */
    double west = 121.50;
    double north = 25.05;
    float zoom = 10f;

    /**
     * Every factory method returns an ObjectWrapper around its own method name. The delegate's
     * move calls fall to its default branch and return null, so the camera never moves, and only
     * west and north change what is projected.
     */
    ProjectedMap() {
        // the library's camera-update factory without Play services (the page moves to the user's location)
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(ICameraUpdateFactoryDelegate.class.getClassLoader(),
                new Class[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(method.getName())));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        page = new BaseMapPageTest.BackendMapPage();
        // commitNow attaches the page synchronously, so it is a live fragment before onMapReady
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "map").commitNow();
        IProjectionDelegate projection = (IProjectionDelegate) Proxy.newProxyInstance(IProjectionDelegate.class.getClassLoader(),
                new Class[]{IProjectionDelegate.class}, (proxy, method, args) -> {
                    // Only toScreenLocation is answered; any other projection call returns null.
                    if (method.getName().equals("toScreenLocation")) return ObjectWrapper.wrap(screenPoint((LatLng) args[0]));
                    return null;
                });
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getProjection": return projection;
                        // Built fresh on each call from north, west and zoom, with tilt and
                        // bearing 0.
                        case "getCameraPosition": return new CameraPosition(new LatLng(north, west), zoom, 0f, 0f);
                        case "getMaxZoomLevel": return 21f;
                        // Proxy routes hashCode and equals to this handler; without these cases,
                        // equals would fall to the default and return false even for the same map.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        // A proxy method with a primitive return type cannot return null, so
                        // boolean, int and float methods get false, 0 and 0f; every other return
                        // type, void included, gets null.
                        default: return method.getReturnType() == boolean.class ? (Object) false
                                : method.getReturnType() == int.class ? (Object) 0
                                : method.getReturnType() == float.class ? (Object) 0f : null;
                    }
                });
        map = new GoogleMap(delegate);
        page.onMapReady(map);
    }

    Point screenPoint(LatLng p) {
        // Rounds to the nearest pixel: (25.03, 121.515) gives ((121.515 - 121.50) x 10000, (25.05
        // - 25.03) x 10000) = (150, 200). Places west or north of the corner give negative
        // coordinates.
        return new Point((int) Math.round((p.longitude - west) * 10000), (int) Math.round((north - p.latitude) * 10000));
    }

    /** A layout over the whole map, as the pages lay their bubbles over it. */
    <T extends ViewGroup> T overlay(T layout) {
        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PageHost.idle(50);  // laid out over the window
        return layout;
    }

    /** An animated avatar file: a GIF of the given frames (the FrameSequence stand-in reads GIFs), 100 ms a frame. */
    static File animation(File f, int frames) throws Exception {
        return animation(f, frames, 16);
    }

    static File animation(File f, int frames, int size) throws Exception {
        f.getParentFile().mkdirs();
        // Runs ffmpeg's lavfi testsrc source at 10 frames a second, stops after the given frame
        // count and overwrites f as a GIF; ffmpeg must be on the PATH, and its errors reach the
        // test output through inheritIO.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + "x" + size + ":rate=10",
                "-frames:v", String.valueOf(frames), "-f", "gif", "-y", f.getPath()).inheritIO().start();
        // Blocks until ffmpeg exits; any non-zero exit fails the test.
        assertEquals(0, p.waitFor());
        return f;
    }

    /** A still avatar snapshot of size x size px. */
    static File snapshot(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A new size x size ARGB bitmap written over any existing file, so the decoded width
            // equals size.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static Marker marker(LatLng position) {
        // Lets a test make a Marker at a fixed position without a map; hashCode and equals work by
        // identity, and other calls get the same defaults as the map delegate.
        return new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class[]{zzt.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPosition": return position;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == int.class ? (Object) 0
                        : method.getReturnType() == float.class ? (Object) 0f : null;
            }
        }));
    }
}
