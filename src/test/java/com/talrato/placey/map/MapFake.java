package com.talrato.placey.map;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps library's own GoogleMap over delegates that play the map for the map-piece tests (the
 * library can't draw under Robolectric): the test sets the camera; the screen rect spans 0.1 degree
 * around the camera target; markers are kept by id and what is asked of them is recorded.
 */
public final class MapFake {
    public CameraPosition camera = new CameraPosition(new LatLng(25.03, 121.56), 10f, 0f, 0f);
    public Rect screen = new Rect(0, 0, 100, 100);
    /** The markers on the map now, by id. */
    final Map<String, MarkerOptions> shown = new LinkedHashMap<>();
    /** What was asked of the markers: "showInfoWindow m1", "remove m0"... */
    final List<String> markerCalls = new ArrayList<>();
    private final Map<String, zzt> delegates = new LinkedHashMap<>();
    public final GoogleMap map;
    private int nextId;

    public MapFake() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(m.getName())));
        IProjectionDelegate projection = proxy(IProjectionDelegate.class, (p, m, a) -> {
            LatLng t = camera.target;
            double k = 0.1 / Math.max(1, Math.max(screen.width(), screen.height()));
            if (m.getName().equals("fromScreenLocation")) {
                Point s = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                return new LatLng(t.latitude - (s.y - screen.centerY()) * k, t.longitude + (s.x - screen.centerX()) * k);
            }
            if (m.getName().equals("toScreenLocation")) {
                LatLng l = (LatLng) a[0];
                return ObjectWrapper.wrap(new Point((int) Math.round(screen.centerX() + (l.longitude - t.longitude) / k),
                        (int) Math.round(screen.centerY() - (l.latitude - t.latitude) / k)));
            }
            return defaultValue(p, m, a);
        });
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getCameraPosition": return camera;
                case "getProjection": return projection;
                case "addMarker": return marker("m" + nextId++, (MarkerOptions) a[0]);
                case "clear": shown.clear(); return null;
                default: return defaultValue(p, m, a);
            }
        }));
    }

    private zzt marker(String id, MarkerOptions options) {
        shown.put(id, options);
        zzt delegate = proxy(zzt.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getId": return id;
                case "getPosition": return options.getPosition();
                case "getTitle": return options.getTitle();
                case "remove": shown.remove(id); markerCalls.add("remove " + id); return null;
                case "showInfoWindow": markerCalls.add("showInfoWindow " + id); return null;
                case "setZIndex": markerCalls.add("setZIndex " + id); return null;
                case "zzj": return p == a[0];  // Marker.equals: the same marker
                default: return defaultValue(p, m, a);
            }
        });
        delegates.put(id, delegate);
        return delegate;
    }

    /** The library's Marker for the marker with this id, as the map hands it to a click listener. */
    public com.google.android.gms.maps.model.Marker marker(String id) {
        return new com.google.android.gms.maps.model.Marker(delegates.get(id));
    }

    /** The id of the marker shown with this title (null: none). */
    public String markerTitled(String title) {
        for (Map.Entry<String, MarkerOptions> e : shown.entrySet()) if (title.equals(e.getValue().getTitle())) return e.getKey();
        return null;
    }

    private interface Handler { Object call(Object proxy, java.lang.reflect.Method m, Object[] a) throws Throwable; }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler h) {
        InvocationHandler ih = h::call;
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, ih);
    }

    private static Object defaultValue(Object proxy, java.lang.reflect.Method m, Object[] a) {
        switch (m.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            case "toString": return "fake " + m.getDeclaringClass().getSimpleName();
        }
        Class<?> r = m.getReturnType();
        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
    }
}
