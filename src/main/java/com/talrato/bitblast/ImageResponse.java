/*
 * An immutable holder that pairs a loaded result with its path and whether it came from memory or
 * disk. ImageFetchTask builds one and passes its result and source to the action on delivery.
 */
package com.talrato.bitblast;

import com.google.common.base.MoreObjects;

public class ImageResponse<T> {
    final T result;
    final String path;
    final ImageLoader.LoadedFrom loadedFrom;

    ImageResponse(String path, T result, ImageLoader.LoadedFrom loadedFrom) {
        this.path = path;
        this.result = result;
        this.loadedFrom = loadedFrom;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ImageResponse.class)
                .add("path", path)
                .add("from", loadedFrom)
                .add("result", result)
                .toString();
    }
}
