package com.talrato.bitblast;

import android.graphics.Bitmap;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;
import com.google.common.base.Function;

/**
 * Transforms {@code bitmap} according to the {@code request} settings and
 * passes it to {@code consumer}.
 */
public class BitmapTransformTask extends CancellableTask {

    private static final String logTag = "BitmapTransformTask";

    final ImageLoader loader;
    final ImageRequest request;
    final Bitmap bitmap;
    final Consumer<Bitmap> consumer;

    public BitmapTransformTask(ImageLoader loader, ImageRequest request, Bitmap bitmap, Consumer<Bitmap> consumer) {
        this.loader = loader;
        this.request = request;
        this.bitmap = bitmap;
        this.consumer = consumer;
    }

    /**
     * Notifies subscribers that the task has been completed and results
     * are available.
     */
    protected void notifyTransformCompleted(Bitmap result) {
        // A null result, meaning a transformation returned null, is not cached but is still passed
        // to the consumer.
        if (result != null) {
            loader.createRecyclingDrawable(request, result);
        }
        ViewAware viewAware = request.viewAware;
        if (viewAware != null) {
            // The task's transformTasks entry is removed both here and in onCancelled.
            loader.transformTasks.remove(viewAware);
        }

        setDone(true);

        consumer.accept(result);
    }

    @Override
    public void onCancelled() {
        if (ImageLoader.DEBUG) {
            ConsoleLog.d(ImageLoader.TAG, logTag, "cancelled: " + request.to);
        }
        ViewAware viewAware = request.viewAware;
        if (viewAware != null) {
            loader.transformTasks.remove(viewAware);
        }
    }

    @Override
    public void run() {
        // A task cancelled before it starts calls neither the consumer nor the error hook.
        if (isCancelled()) {
            return;
        }

        try {
            Bitmap current = bitmap;
            // Transformations run in list order, each taking the previous output, and stop at the
            // first null.
            for (Function<Bitmap, Bitmap> transformation : request.transformations) {
                current = transformation.apply(current);
                if (current == null)
                    break;
            }
            notifyTransformCompleted(current);
        } catch (Exception e) {
            // An exception passes null to the consumer, as a transformation returning null does.
            notifyTransformError(this);
            notifyTransformCompleted(null);
        }
    }

    /**
     * Notifies subscribers that an error has occurred.
     */
    protected void notifyTransformError(BitmapTransformTask sender) {

    }
}
