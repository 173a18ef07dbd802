package com.talrato.bitblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // The picture is encoded once, before the server starts, so each request for red.png gets
        // the same PNG bytes, and the expected size is 40x30.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();

        // Port 0 lets the system choose a free port; the real port is read back from getAddress()
        // to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pictures/red.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/pictures/missing.png", exchange -> {
            // A length of -1 sends the 404 with no body, so the loader receives an error status
            // and no bytes to decode.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the loader so that a cached result from one test cannot satisfy a request in the
        // next.
        ImageLoader.destroy();
    }

    /** Runs the main looper until the callback reports, for at most 10 s. */
    private void await(boolean[] reported) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!reported[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout fails the test here, rather than leaving the later assertions to fail on unset
        // values.
        assertTrue("the loader never reported", reported[0]);
    }

    @Test
    public void downloadsPictureIntoImageViewAndCacheFile() throws Exception {
        File cacheFile = new File(context.getCacheDir(), "red.png");
        ImageView view = new ImageView(context);
        boolean[] reported = new boolean[1];
        boolean[] success = new boolean[1];

        // to(path) gives the file that the download is expected to be written to; the test checks
        // its length after success.
        ImageLoader.with(context).from(base + "/pictures/red.png").to(cacheFile.getPath())
                .placeholder(new ColorDrawable(Color.GRAY))
                .into(view, new Action.Callback() {
                    @Override public void onSuccess() { success[0] = true; reported[0] = true; }
                    @Override public void onError() { reported[0] = true; }
                });
        await(reported);

        assertTrue(success[0]);
        assertTrue(cacheFile.length() > 0);
        // A 40x30 bitmap shows that the decoded picture, not the gray placeholder, ended up in the
        // view.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void missingPictureShowsErrorDrawableAndKeepsNoFile() throws Exception {
        File cacheFile = new File(context.getCacheDir(), "missing.png");
        ImageView view = new ImageView(context);
        ColorDrawable error = new ColorDrawable(Color.BLACK);
        boolean[] reported = new boolean[1];
        boolean[] failed = new boolean[1];

        ImageLoader.with(context).from(base + "/pictures/missing.png").to(cacheFile.getPath())
                .placeholder(new ColorDrawable(Color.GRAY)).error(error)
                .into(view, new Action.Callback() {
                    @Override public void onSuccess() { reported[0] = true; }
                    @Override public void onError() { failed[0] = true; reported[0] = true; }
                });
        await(reported);

        // The 404 must reach onError, and onSuccess must not be called.
        assertTrue(failed[0]);
        // A failed download is expected to leave no partial file at the cache path.
        assertFalse(cacheFile.exists());
        // Compared by identity: the view must hold the exact error drawable that was passed in.
        assertEquals(error, view.getDrawable());
    }

    @Test
    public void resizeScalesTheDecodedPicture() throws Exception {
        File cacheFile = new File(context.getCacheDir(), "red-small.png");
        ImageView view = new ImageView(context);
        boolean[] reported = new boolean[1];

        // resize(20, 15) halves the 40x30 picture, so the shown bitmap must be exactly 20x15.
        ImageLoader.with(context).from(base + "/pictures/red.png").to(cacheFile.getPath()).resize(20, 15)
                .into(view, new Action.Callback() {
                    @Override public void onSuccess() { reported[0] = true; }
                    @Override public void onError() { reported[0] = true; }
                });
        await(reported);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(15, shown.getHeight());
    }

    /** preload(path) and the gallery ask with no local file: the picture at the path is read into memory. */
    @Test
    public void aRequestWithNoLocalFileLoadsItsSourceAndCallsBack() throws Exception {
        File picture = new File(context.getCacheDir(), "taken.png");
        try (OutputStream out = new java.io.FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        boolean[] reported = new boolean[1];
        Bitmap[] loaded = new Bitmap[1];

        // With no to(...) and a file path as the source, the picture comes straight from the local
        // file, and the Target receives the Bitmap itself.
        ImageLoader.with(context).from(picture.getPath()).into(new Target<Bitmap>() {
            @Override public void onLoaded(Bitmap b, ImageLoader.LoadedFrom from) { loaded[0] = b; reported[0] = true; }
            @Override public void onFailed(android.graphics.drawable.Drawable error) { reported[0] = true; }
            @Override public void onPrepareLoad(android.graphics.drawable.Drawable placeholder) { }
        });
        await(reported);

        assertEquals(40, loaded[0].getWidth());
    }

    @Test
    public void aPictureThatCannotBeReadReportsAFailure() throws Exception {
        File unreadable = new File(context.getCacheDir(), "unreadable.png");
        assertTrue(new File(unreadable, "entry").mkdirs()); // a folder: opening it for reading fails
        boolean[] failed = new boolean[1];

        ImageLoader.with(context).from(unreadable.getPath()).into(new Target<Bitmap>() {
            @Override public void onLoaded(Bitmap b, ImageLoader.LoadedFrom from) { }
            @Override public void onFailed(android.graphics.drawable.Drawable error) { failed[0] = true; }
            @Override public void onPrepareLoad(android.graphics.drawable.Drawable placeholder) { }
        });
        // Only onFailed sets the flag, so if the loader reported success instead, await times out
        // and the test fails.
        await(failed);
    }
}
