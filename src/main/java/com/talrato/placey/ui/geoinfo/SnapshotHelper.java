package com.talrato.placey.ui.geoinfo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.app.function.Consumer;
import com.talrato.placey.model.post.Post;

import java.util.List;

/**
 * The place panel's screenshot of its posts: a still map image (MapSnapshotter) of the parent's
 * width, half as tall, centred on the first post's position; handed back once ready.
 */
public class SnapshotHelper {
    private MapSnapshotter snapshotter;

    public void takeSnapshots(Context context, List<Post> posts, ViewGroup parent, Consumer<Bitmap> callback) {
        if (posts == null || posts.isEmpty()) return;
        LatLng center = posts.get(0).geo.getPosition();
        int width = Math.max(1, parent.getWidth());
        release();
        snapshotter = new MapSnapshotter(new Rect(0, 0, width, Math.max(1, width / 2)), true);
        snapshotter.snapshot(parent, center, 14.5f, callback);
    }

    public void release() {
        if (snapshotter != null) snapshotter.release();
        snapshotter = null;
    }
}
