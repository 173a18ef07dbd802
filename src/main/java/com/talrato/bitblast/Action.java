package com.talrato.bitblast;

/**
 * Provides the mechanisms to execute tasks and notify error and results downstream.
 */
public abstract class Action<T, R> {

    public interface Callback {
        void onSuccess();

        void onError();
    }

    public abstract T getTarget();

    final ImageRequest request;
    final ImageLoader loader;

    public Action(ImageLoader loader, ImageRequest request) {
        this.loader = loader;
        this.request = request;
    }

    abstract void perform();

    /**
     * Delivers the result along with where it was loaded from.
     */
    protected abstract void complete(R result, ImageLoader.LoadedFrom from);

}
