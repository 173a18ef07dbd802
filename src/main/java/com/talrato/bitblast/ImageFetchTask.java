/*
 * Resolves one request's image from the memory cache first, then from the local file, and
 * otherwise starts an ImageDownloadTask. Results reach the action on the UI thread. Subclasses fix
 * the result type T by supplying disk decoding in fetchFromDisk and the conversion of a cached
 * Drawable in getResultForDelivery. deliverLoaded and notifyFetchError are the two exits, and both
 * post to the UI executor.
 */
package com.talrato.bitblast;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;

import java.io.File;

import static com.talrato.bitblast.ImageLoader.DEBUG;
import static com.talrato.bitblast.ImageLoader.TAG;

public abstract class ImageFetchTask<T> extends CancellableTask {

    private static final String logTag = ImageFetchTask.class.getSimpleName();

    final ImageLoader loader;
    final Action<?, T> action;

    public ImageFetchTask(ImageLoader loader, Action<?, T> action) {
        this.loader = loader;
        this.action = action;
    }

    @Override
    public void run() {
        Drawable drawable = loader.getCachedDrawable(action.request);
        if (drawable != null) {
            deliverLoaded(action.request, new ImageResponse<>(action.request.to, getResultForDelivery(drawable), ImageLoader.LoadedFrom.MEMORY));
            return;
        }

        // A request with no local file (to == null) reads its source path into memory only.
        File imageFile = new File(action.request.to != null ? action.request.to : action.request.from);

        if (ImageLoader.DEBUG) ConsoleLog.w(TAG, logTag, "try to load from file: " + imageFile + ", " + imageFile.length());

        // A missing or zero-length file with a source URL goes to the network. Without a URL there
        // is nothing else to try.
        if (!imageFile.exists() || imageFile.length() == 0L) {
            if (!TextUtils.isEmpty(action.request.from)) {
                downloadFromNetwork(action.request);
                return;
            }

            if (DEBUG) ConsoleLog.w(TAG, logTag, "No file exists: " + action.request.to);
            notifyFetchError(this);
            return;
        }

        loadFromDisk(action.request, imageFile);
    }

    @Override
    public void onCancelled() {
    }

    void downloadFromNetwork(ImageRequest request) {
        if (DEBUG) ConsoleLog.d(TAG, logTag, "download from network: " + request.from);

        // Cancels earlier download and transform tasks on the same view before registering the new
        // download, so only the newest request for a view keeps running.
        loader.cancelRedundantRequest(request);

        ImageDownloadTask task = new ImageDownloadTask(loader, action);
        loader.prepareDownloadTask(task);
        task.executeInPipeline(loader.executors.forBackgroundTasks());
    }

    void loadFromDisk(ImageRequest request, File imageFile) {
        if (DEBUG) ConsoleLog.d(TAG, logTag, "fetch from disk: " + request.to);

        // The same per-view cancellation as downloadFromNetwork, applied before decoding from
        // disk.
        loader.cancelRedundantRequest(request);

        fetchFromDisk(request, imageFile, result -> {
            if (DEBUG) ConsoleLog.d(TAG, logTag, "fetch from disk : " + imageFile + ", " + result);
            // A null result from the subclass marks a decode failure and takes the error path.
            if (result == null)
                notifyFetchError(ImageFetchTask.this);
            else
                deliverLoaded(request, new ImageResponse<>(imageFile.getPath(), result, ImageLoader.LoadedFrom.DISK));
        });
    }

    abstract void fetchFromDisk(ImageRequest request, File file, Consumer<T> consumer);

    protected abstract T getResultForDelivery(Drawable drawable);

    protected void notifyFetchError(ImageFetchTask task) {
        if (DEBUG) ConsoleLog.d(logTag, logTag, "notify fetching error: " + task);
        loader.executors.forUi().post(task.action::perform);
    }

    protected void deliverLoaded(ImageRequest request, ImageResponse<T> response) {
        // Clears the view's download registration and marks the task done before the UI hand-off.
        if (request.viewAware != null) loader.downloadTasks.remove(request.viewAware);
        setDone(true);

        View view = request.getTargetView();
        loader.executors.forUi().post(() -> {
            // This check runs on the UI thread at delivery time, so a view rebound to a newer
            // request while this one was loading does not get a stale image.
            if (view == null || request == ViewAware.getTag(view)) {
                if (DEBUG) ConsoleLog.d(TAG, logTag, "deliver downloaded image { from: " + request.from + ", response: " + response + ", view: " + view + ", tag: " + ViewAware.getTag(view) + " }");

                ViewAware.setTag(view, null);
                action.complete(response.result, response.loadedFrom);
                // Results that implement Recycling are then kept in the request's named pool, if
                // it has one.
                loader.retainRecycling(request, response.result);
            }
        });
    }
}
