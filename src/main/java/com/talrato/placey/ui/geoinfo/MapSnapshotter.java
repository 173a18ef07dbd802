package com.talrato.placey.ui.geoinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talrato.app.function.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Still map images of a given area's size centred on a place: a hidden lite-mode MapView is added
 * to the given parent, and once its map has loaded, its snapshot is handed back and the view removed.
 * With the cache enabled, images are kept by centre, zoom and size.
 */
public class MapSnapshotter {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(24);

    private final Rect area;
    private boolean cacheEnabled;
    private boolean rounded;
    private boolean active = true;
    private final List<MapView> pending = new ArrayList<>();

    public MapSnapshotter(Rect area, boolean cacheEnabled) {
        this.area = new Rect(area);
        this.cacheEnabled = cacheEnabled;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /** Rounds the image's corners (radius: a tenth of its shorter side). */
    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    /** While inactive, finished snapshots are cached but not handed back. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void snapshot(ViewGroup parent, LatLng center, float zoom, Consumer<Bitmap> callback) {
        int width = Math.max(1, area.width());
        int height = Math.max(1, area.height());
        String key = center.latitude + "," + center.longitude + "@" + zoom + ":" + width + "x" + height + (rounded ? "r" : "");
        if (cacheEnabled) {
            Bitmap cached = CACHE.get(key);
            if (cached != null) {
                if (active) callback.accept(cached);
                return;
            }
        }
        GoogleMapOptions options = new GoogleMapOptions().liteMode(true).camera(CameraPosition.fromLatLngZoom(center, zoom));
        MapView mapView = new MapView(parent.getContext(), options);
        mapView.setAlpha(0f);
        mapView.setX(area.left);
        mapView.setY(area.top);
        parent.addView(mapView, new ViewGroup.LayoutParams(width, height));
        pending.add(mapView);
        mapView.onCreate(null);
        mapView.getMapAsync(map -> map.setOnMapLoadedCallback(() -> map.snapshot(bitmap -> {
            remove(mapView);
            if (bitmap == null) return;
            Bitmap image = rounded ? roundCorners(bitmap) : bitmap;
            if (cacheEnabled) CACHE.put(key, image);
            if (active) callback.accept(image);
        })));
    }

    /** Drops the snapshots not finished yet. */
    public void release() {
        for (MapView view : new ArrayList<>(pending)) remove(view);
    }

    private void remove(MapView view) {
        pending.remove(view);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.onDestroy();
        view.setVisibility(View.GONE);
    }

    private static Bitmap roundCorners(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(source.getWidth(), source.getHeight()) / 10f;
        new Canvas(out).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return out;
    }
}
