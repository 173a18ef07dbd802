/*
 * A process-wide image loader that holds the executors, HTTP client, memory cache and per-view
 * task registries shared by the request, fetch and download tasks. with or getCache creates the
 * single instance lazily from the application context; the other static methods do nothing until
 * it exists. Requests built by ImageRequestCreator reach scheduleAction, which either fetches at
 * once or runs a download task first. downloadTasks and transformTasks are keyed by the view
 * wrapper, so a new request for a view can cancel the older one. pause and resume gate downloads
 * through the shared flag and lock.
 */
package com.talrato.bitblast;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.base.HttpManager;
import com.talrato.app.stream.Stream;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

public class ImageLoader {

    public static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Checked before each debug log call in these classes. It is static and mutable, so logging
     * can be switched on at runtime.
     */
    public static boolean DEBUG = false;

    public enum LoadedFrom {
        MEMORY, DISK
    }

    final ExecutorSupplier executors;
    final OkHttpClient httpClient;
    /**
     * Keyed by the request's local path (to), not its URL.
     */
    final DrawableCache memoryCache = new DrawableCache(0.2f);
    /**
     * URLs whose expiry has been checked once; scheduleAction sends requests for them straight to
     * fetching.
     */
    final List<String> checkedUrls = Lists.newArrayList();
    /**
     * Holds at most one task per view wrapper: a new put replaces the old entry, and
     * cancelRedundantRequest removes and cancels it. These are concurrent maps because tasks on
     * several executors read and remove entries.
     */
    final Map<ViewAware, ImageDownloadTask> downloadTasks = Maps.newConcurrentMap();
    final Map<ViewAware, BitmapTransformTask> transformTasks = Maps.newConcurrentMap();
    /**
     * Named pools, created on demand by obtainRecyclingPool and removed by releaseRecyclingPool.
     */
    private final Map<String, RecyclingPool> recyclingPools = Maps.newHashMap();
    private final AtomicBoolean paused = new AtomicBoolean();
    private final Object pauseLock = new Object();
    private static ImageLoader instance;
    protected final Context context;
    protected final SharedPreferences prefs;

    private ImageLoader(Context context) {
        this.context = context;
        executors = new ExecutorSupplier(new Handler(Looper.getMainLooper()), Runtime.getRuntime().availableProcessors());
        httpClient = HttpManager.createOkHttpClient();
        // A private preferences file, read by ImageDownloadTask.getLastModified and wiped by
        // purge.
        prefs = context.getSharedPreferences("ImageLoader", Context.MODE_PRIVATE);
    }

    private void fetchWithoutExpiryCheck(Action action) {
        if (DEBUG) ConsoleLog.d(TAG, "executeWithoutExpiryCheck: " + action.request);
        new BitmapFetchTask(this, action).executeInPipeline(executors.forLightweightBackgroundTasks());
    }

    /**
     * Cancels every registered download and transform task; the entries stay in the maps and the
     * loader remains usable.
     */
    public static void cancel() {
        if (instance != null) {
            Stream.of(instance.downloadTasks.values()).forEach(task -> task.cancel(true));
            Stream.of(instance.transformTasks.values()).forEach(task -> task.cancel(true));
        }
    }

    public static void compactCache() {
        if (instance != null) instance.memoryCache.compact();
    }

    /**
     * Clears cached drawables and pools but keeps the instance, so later calls to with reuse the
     * same executors and HTTP client.
     */
    public static void destroy() {
        if (instance != null) instance.memoryCache.clear();
        if (instance != null) instance.recyclingPools.clear();
    }

    /**
     * The same lazy creation as with. Storing the application context keeps the singleton from
     * holding an Activity alive.
     */
    public static DrawableCache getCache(Context context) {
        if (instance == null) {
            //noinspection ConstantConditions
            synchronized (ImageLoader.class) {
                if (instance == null) instance = new ImageLoader(context.getApplicationContext());
            }
        }
        return instance.memoryCache;
    }

    public static void purge() {
        if (instance != null && instance.prefs != null) instance.prefs.edit().clear().commit();
    }

    public static void releaseRecyclingPool(String pool) {
        if (DEBUG) ConsoleLog.d(TAG, "releaseRecyclingPool:" + pool);
        if (instance == null || TextUtils.isEmpty(pool)) return;

        // Removal runs 2000 ms later on the UI thread, after UI work already posted there. The
        // pool leaves the map, so a later request with the same name gets a fresh pool.
        instance.executors.forUi().postDelayed(() -> {
            RecyclingPool recyclingPool = instance.recyclingPools.remove(pool);
            if (recyclingPool != null) {
                ConsoleLog.d(TAG, " ... try to release " + recyclingPool.size() + " items.");
                recyclingPool.clear();
            } // clear
        }, 2000L);
    }

    public static ImageRequestCreator with(Context context) {
        if (instance == null) {
            //noinspection ConstantConditions
            synchronized (ImageLoader.class) {
                if (instance == null) instance = new ImageLoader(context.getApplicationContext());
            }
        }
        return new ImageRequestCreator(instance);
    }

    public AtomicBoolean getPause() {
        return paused;
    }

    public Object getPauseLock() {
        return pauseLock;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Only sets the flag; prepareDownload in ImageDownloadTask checks it and waits on pauseLock.
     */
    public void pause() {
        paused.set(true);
    }

    public void resume() {
        paused.set(false);
        // The flag is cleared before notifyAll, so woken waiters, and threads about to wait, see
        // it as false.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    private RecyclingPool obtainRecyclingPool(String pool) {
        if (DEBUG) ConsoleLog.d(TAG, "obtainRecyclingPool:" + pool);
        // A null or empty name means no pooling, and retainRecycling then keeps nothing.
        if (TextUtils.isEmpty(pool)) return null;
        if (!recyclingPools.containsKey(pool)) recyclingPools.put(pool, new RecyclingPool());
        return recyclingPools.get(pool);
    }

    void scheduleAction(Action action) {
        executors.forLightweightBackgroundTasks().submit(() -> {
            ImageRequest request = action.request;
            // Requests without expiryCheck, or whose URL has already been checked, go straight to
            // BitmapFetchTask. The others run a download task first, which may refresh the file.
            if (!request.expiryCheck || checkedUrls.contains(request.from))
                fetchWithoutExpiryCheck(action);
            else
                executeAction(action);
        });
    }

    /**
     * Only requests bound to a view are deduplicated. Target requests have no view wrapper and
     * never cancel each other.
     */
    void cancelRedundantRequest(ImageRequest request) {
        if (request.viewAware != null) {
            ImageDownloadTask downloadTask = downloadTasks.remove(request.viewAware);
            if (downloadTask != null) { // already in download task
                if (DEBUG) ConsoleLog.d(TAG, "cancelRedundantRequest (download): " + request.viewAware + " > " + request.from);
                downloadTask.cancel(true);
            }

            CancellableTask transformTask = transformTasks.remove(request.viewAware);
            if (transformTask != null) {
                if (DEBUG) ConsoleLog.d(TAG, "cancelRedundantRequest (transform): " + request.viewAware + " > " + request.from);
                transformTask.cancel(true);
            }
        }
    }

    private void executeAction(Action action) {
        if (DEBUG) ConsoleLog.d(TAG, "execute: " + action.request);

        cancelRedundantRequest(action.request);
        ImageDownloadTask downloadTask = new ImageDownloadTask(this, action);
        prepareDownloadTask(downloadTask);
        // The executor is chosen by needDownload: a missing or empty local file uses the
        // background executor, and otherwise the task starts on the decode executor.
        downloadTask.executeInPipeline(downloadTask.needDownload() ? executors.forBackgroundTasks() : executors.forDecode());
    }

    void prepareDownloadTask(ImageDownloadTask downloadTask) {
        // remember download task
        if (downloadTask.request.viewAware != null) {
            if (DEBUG) ConsoleLog.d(TAG, "prepareDownloadTask: " + downloadTask.request.viewAware + " > " + downloadTask.request.from);
            downloadTasks.put(downloadTask.request.viewAware, downloadTask);
        }
    }

    void prepareTransformTask(BitmapTransformTask task) {
        if (task.request.viewAware != null) {
            if (DEBUG) ConsoleLog.d(TAG, "prepareTransformTask: " + task.request.viewAware + " > " + task.request.from);
            transformTasks.put(task.request.viewAware, task);
        }
    }

    Drawable getCachedDrawable(ImageRequest request) {
        Drawable drawable = memoryCache.get(request.to);

        if (DEBUG) ConsoleLog.d(TAG, TAG, "getBitmapDrawableFromCache: " + request.to + ", " + drawable);

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A recycled bitmap can no longer be drawn, so its entry is evicted and the request is
            // treated as a cache miss.
            if (bitmap.isRecycled()) {
                memoryCache.invalidate(request.to);
                drawable = null;
            }
        }

        return drawable;
    }

    RecyclingBitmapDrawable createRecyclingDrawable(ImageRequest request, Bitmap bitmap) {
        RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(Resources.getSystem(), bitmap);
        // skipMemoryCache only skips storing; getCachedDrawable still looks such requests up by
        // path.
        if (!request.skipMemoryCache) memoryCache.put(request.to, drawable);
        return drawable;
    }

    void retainRecycling(ImageRequest request, Object result) {
        RecyclingPool recyclingPool = obtainRecyclingPool(request.pool);
        if (DEBUG) ConsoleLog.d(TAG, "retainRecycling:" + request.pool + ":" + recyclingPool + ":" + result);
        // Results that do not implement Recycling, and requests without a pool name, are not
        // retained.
        if (recyclingPool != null && result instanceof Recycling) recyclingPool.put(request.to, (Recycling) result);
    }
}
