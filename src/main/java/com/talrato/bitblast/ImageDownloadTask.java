/*
 * Gets an image request's remote file onto local storage and then, if the view still wants it,
 * hands off to a BitmapFetchTask on the decode executor. run drives the chain. prepareDownload
 * either reuses the local file, fails when offline, or calls downloadToFile, which makes the HTTP
 * call on the current thread and writes the body from the loader's local-storage executor. Each
 * stage reports through a Consumer<Boolean>, and a false result or any thrown exception ends in
 * notifyDownloadError. Tasks coordinate through the loader's shared downloadTasks map, pause flag
 * and pause lock.
 */
package com.talrato.bitblast;

import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;
import com.talrato.app.util.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import static com.talrato.bitblast.ImageLoader.DEBUG;
import static com.talrato.bitblast.ImageLoader.TAG;

public class ImageDownloadTask extends CancellableTask {

    private static final String logTag = ImageDownloadTask.class.getSimpleName();
    final ImageLoader loader;
    final Action action;
    final ImageRequest request;

    public ImageDownloadTask(ImageLoader loader, Action action) {
        this.loader = loader;
        this.action = action;
        this.request = action.request;
    }

    @Override
    public void run() {
        if(DEBUG) ConsoleLog.d(TAG, logTag, "start downloading { from: " + action.request.from + ", to: " + action.request.to + ", is_cancelled: " + isCancelled() + " }");
        if(isCancelled()) return;

        // Downloads run at background priority so they compete less with the UI thread for CPU
        // time.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            File file = new File(request.to);
            // This consumer may be called on another thread: when downloadToFile runs, completion
            // arrives from the local-storage write executor after prepareDownload has already
            // returned.
            prepareDownload(request, file, completed -> {
                if (completed) {
                    if (DEBUG) ConsoleLog.d(TAG, logTag, "download completed. start to fetch image: " + action.request);
                    new BitmapFetchTask(loader, action).executeInPipeline(loader.executors.forDecode());
                }
                else {
                    notifyDownloadError();
                }
            });
        }
        catch (Exception e) {
            notifyDownloadError();
        }
    }

    protected void notifyDownloadError() {
        if (DEBUG) ConsoleLog.d(TAG, logTag, "notifyDownloadError : " + this);

        View view = request.getTargetView();
        // The error goes out only when the request has no view or still owns its view (the view's
        // tag is this request). A view rebound to a newer request is left to that request.
        if (view == null || request == ViewAware.getTag(view)) {
            if (DEBUG) ConsoleLog.d(TAG, logTag, "deliver error image { from: " + request.from + ", view: " + view + ", tag: " + ViewAware.getTag(view) + " }");
            // Clearing the tag marks the view as no longer waiting on this request.
            ViewAware.setTag(view, null);
            loader.executors.forUi().post(action::perform);
        }
    }

    @Override
    public void onCancelled() {
        if (DEBUG) ConsoleLog.d(TAG, logTag, "cancelled: " + request.from + ", " + request.to);
        // Removes whatever download task is registered for this request's view wrapper.
        if (request.viewAware != null) loader.downloadTasks.remove(request.viewAware);
    }

    protected void prepareDownload(ImageRequest request, File file, Consumer<Boolean> consumer) throws Exception {
        // isValidAfterPause may block here until the loader resumes. It returns true when the task
        // registered for the view downloads a different URL, so both cancellation and a reused
        // view end with false.
        if (isCancelled() || isValidAfterPause()) {
            if (DEBUG) ConsoleLog.d(TAG, logTag, "current download is interrupted { cancelled: " + isCancelled() + ", paused: " + isValidAfterPause() + " }");
            consumer.accept(false);
            return;
        }

        // When offline, an existing file is used whatever its age. Without a file, the task fails
        // by throwing rather than through the consumer.
        if (!loader.isNetworkConnected()) {
            if (file.exists())
                consumer.accept(isViewCurrent());
            else
                throw new ImageDownloadException(404, "File not found");
            return;
        }

        // Checked again because the pause wait above may have lasted long enough for the task to
        // be cancelled.
        if (isCancelled()) {
            consumer.accept(false);
            return;
        }

        // Without expiryCheck, any non-empty local file is used as is; with it, the file is
        // fetched again even when present. Example: a 0-byte file is downloaded again in both
        // cases.
        if (!request.expiryCheck && file.length() > 0L) {
            if (DEBUG) ConsoleLog.d(TAG, logTag, "skip downloading. Use existent file instead: " + file + ", " + file.length());
            consumer.accept(isViewCurrent());
            return;
        }

        if (DEBUG) ConsoleLog.d(TAG, logTag, "try downloading : " + request.from + ", " + request.to);

        try {
            downloadToFile(request.from, file, completed -> {
                if (completed) {
                    if (DEBUG) ConsoleLog.d(TAG, logTag, "downloaded complete : " + file);
                    consumer.accept(isViewCurrent());
                }
                else {
                    if (DEBUG) ConsoleLog.d(TAG, logTag, "task is cancelled before downloading completed.");
                    consumer.accept(false);
                }
            });
        } catch (ImageDownloadException e) {
            if (e.errorCode == 304) {
                if (DEBUG) ConsoleLog.w(TAG, logTag, "target file is not modified : " + file);
                consumer.accept(isViewCurrent());
            }
            throw e;
        } finally {
            // This runs as soon as downloadToFile returns, before the background write finishes
            // and whether or not it succeeds. From then on, scheduleAction skips the expiry check
            // for this URL.
            if (request.expiryCheckOnce) loader.checkedUrls.add(request.from);
        }
    }

    private boolean isViewCurrent() {
        return !isViewReused();
    }

    private boolean isValidAfterPause() {
        // A double-checked wait: the lock-free read avoids synchronizing when not paused, and the
        // recheck under pauseLock avoids waiting after resume has already notified. An interrupt
        // is reported as an interrupted download.
        AtomicBoolean pause = loader.getPause();
        if (pause.get()) {
            synchronized (loader.getPauseLock()) {
                if (pause.get()) {
                    try {
                        loader.getPauseLock().wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return true;
                    }
                }
            }
        }
        return !isViewCurrent();
    }

    /**
     * The view counts as reused when the task registered for it in downloadTasks downloads a
     * different URL. With no view, or when this task is the registered one, the result is false.
     */
    public boolean isViewReused() {
        ViewAware viewAware = request.viewAware;
        ImageDownloadTask currentDownloadTask = null;
        if (viewAware != null) currentDownloadTask = loader.downloadTasks.get(viewAware);
        return currentDownloadTask != null && !currentDownloadTask.request.from.equals(request.from);
    }

    /**
     * executeAction uses this to choose the network executor. A missing or empty target file needs
     * a download; a request with no target path never does.
     */
    public boolean needDownload() {
        if (TextUtils.isEmpty(request.to)) return false;

        File file = new File(request.to);
        return !file.exists() || file.length() == 0L;
    }

    /**
     * Returns the target file's modification time when the target is not a directory (0 if the
     * file is missing). With no target path, or a directory, it reads the "last_modified:<url>"
     * preference, defaulting to 0.
     */
    public long getLastModified() {
        long lastModified = 0;
        boolean isFile = false;
        if (request.to != null) {
            File file = new File(request.to);
            isFile = !file.isDirectory();
            if (file.exists()) lastModified = file.lastModified();
        }

        if (!isFile) lastModified = loader.prefs.getLong("last_modified:" + request.from, 0L);
        return lastModified;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("request", request)
                .toString();
    }

    private void downloadToFile(String url, File file, Consumer<Boolean> consumer) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // A synchronous call that blocks the calling thread until the response arrives; only
        // copying the body moves to another executor.
        Response response = loader.httpClient.newCall(request).execute();

        // A non-success status, such as 404 or 500, closes the body and reports false without
        // touching the target file.
        if (!response.isSuccessful()) {
            response.body().close();
            consumer.accept(false);
            return;
        }

        // The response body stays open until this task's finally block closes it, because copying
        // continues after the method returns.
        loader.executors.forLocalStorageWrite().execute(() -> {
            File tmpFile = null;
            try {
                tmpFile = File.createTempFile(StringUtils.random(), null);
                long expectedLength = response.body().contentLength();
                BufferedSink sink = Okio.buffer(Okio.sink(tmpFile));
                long downloadedLength;
                try {
                    downloadedLength = sink.writeAll(response.body().source());
                    sink.flush();
                } finally {
                    sink.close();
                }

                // contentLength is -1 when the server sends no length, so an unknown length is
                // accepted as complete. Example: the header says 2048 but 1500 bytes arrive, so
                // the result is false and the target is unchanged.
                if (downloadedLength == expectedLength || expectedLength <= 0L) {
                    // copy to target file
                    if (file.exists()) file.delete();
                    // The body is written to a temp file first, so a truncated transfer never
                    // reaches the target path.
                    Files.copy(tmpFile, file);
                    consumer.accept(true);
                }
                else {
                    consumer.accept(false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                consumer.accept(false);
            }
            finally {
                response.body().close();
                // The temp file is deleted on every path, including after a failed copy.
                if (tmpFile != null) tmpFile.delete();
            }
        });
    }
}
