/*
 * Produces a bitmap for an image request from a local file, first trying the loader's memory cache
 * under the request's target key. On a miss, the file is read on the local-storage read executor
 * and decoded, with optional power-of-two subsampling and exact scaling to the requested rect. The
 * bitmap is then either registered through createRecyclingDrawable and delivered, or handed to a
 * BitmapTransformTask on the decode executor when the request has transformations. The consumer
 * runs on the caller's thread for a cache hit or a null file, and on a read-executor thread after
 * a decode.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Loads bitmaps from local storage asynchronously based on the request configuration.
 */

public class BitmapFetchTask extends ImageFetchTask<Bitmap> {

    private static final String logTag2 = "BitmapFetchTask";

    public BitmapFetchTask(ImageLoader imageLoader, Action<?, Bitmap> action) {
        super(imageLoader, action);
    }

    @Override
    public void fetchFromDisk(ImageRequest request, File file, Consumer<Bitmap> consumer) {
        // A cached entry that is not a BitmapDrawable falls through to a fresh read from disk.
        Drawable cached = loader.memoryCache.get(request.to);
        if (cached instanceof BitmapDrawable) {
            consumer.accept(((BitmapDrawable) cached).getBitmap());
        } else {
            loadBitmap(file, request.resize, bitmap -> {
                if (ImageLoader.DEBUG)
                    ConsoleLog.d(ImageLoader.TAG, logTag2, "fetchFromDisk : " + file + ", " + bitmap);
                // Null arrives here for a null file, a failed decode or a read error in
                // loadBitmap.
                if (bitmap == null) {
                    consumer.accept(null);
                }
                else {
                    if (request.transformations.isEmpty()) {
                        loader.createRecyclingDrawable(request, bitmap);
                        consumer.accept(bitmap);
                    } else if (!isCancelled()) {
                        BitmapTransformTask task = new BitmapTransformTask(loader, request, bitmap, consumer);
                        loader.prepareTransformTask(task);
                        task.executeInPipeline(loader.executors.forDecode());
                    }
                }
            });
        }
    }

    public void loadBitmap(File file, Rect resize, Consumer<Bitmap> consumer) {
        if (file == null) {
            consumer.accept(null);
        } else {
            loader.executors.forLocalStorageRead().execute(() -> {
                // Okio opens the file, and the source is closed when the block exits; an
                // IOException from opening or reading delivers null.
                try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                    Bitmap b = decodeBitmap(source, resize);
                    if (b != null) {
                        consumer.accept(b);
                    } else {
                        if (ImageLoader.DEBUG)
                            ConsoleLog.e(ImageLoader.TAG, logTag2, "Failed decoding bitmap: " + file);
                        consumer.accept(null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    consumer.accept(null);
                }
            });
        }
    }

    @Override
    protected Bitmap getResultForDelivery(Drawable cached) {
        // A cached drawable of any other type yields null.
        return (cached instanceof BitmapDrawable) ? ((BitmapDrawable) cached).getBitmap() : null;
    }

    // Decodes a single bitmap (synchronously) that is scaled down to the desired
    // dimensions.
    private Bitmap decodeBitmap(BufferedSource source, Rect resize) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // RGB_565 stores two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;

        // The whole file is read into memory so the same bytes can be decoded twice, once for
        // bounds and once for pixels.
        byte[] b = source.readByteArray();
        if (resize != null) {
            // With inJustDecodeBounds set, decoding only fills outWidth and outHeight and returns
            // no bitmap, and calculateInSampleSize relies on those values.
            options.inJustDecodeBounds = true;
            decodeBytes(b, options);

            options.inSampleSize = calculateInSampleSize(options, resize.width(), resize.height());
            options.inJustDecodeBounds = false;
        }

        Bitmap decoded = null;
        try {
            decoded = decodeBytes(b, options);
            if (decoded != null && resize != null) { // scale to the exact size of the requested rect
                decoded = scaleToRect(decoded, resize);
            }
        } catch (OutOfMemoryError e) {
            // Retry once with dithering enabled
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            try {
                decoded = decodeBytes(b, options);
                if (decoded != null && resize != null) {
                    decoded = scaleToRect(decoded, resize);
                }
            } catch (OutOfMemoryError ooe) {
            }
        }

        return decoded;
    }

    private Bitmap decodeBytes(byte[] b, BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(b, 0, b.length, options);
    }

    private Bitmap scaleToRect(Bitmap decoded, Rect resize) {
        // If the decoded size already matches the rect, the same bitmap is returned without a
        // copy; the true argument turns on filtering while scaling.
        if (decoded.getWidth() != resize.width() || decoded.getHeight() != resize.height()) {
            decoded = Bitmap.createScaledBitmap(decoded, resize.width(), resize.height(), true);
        }
        return decoded;
    }

    // The largest power of 2 that keeps the decoded size at least reqWidth x reqHeight.
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: a 1000x800 image requested at 200x200 passes at 2 (500x400) and at 4 (250x200),
        // then fails at 8 (125x100), so 4 is returned; scaleToRect later brings the 250x200 result
        // to 200x200.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
