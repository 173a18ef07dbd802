/*
 * Wraps a View in a weak reference, and reads or writes the library's tag on a view under a fixed
 * resource-id key.
 */
package com.talrato.bitblast;

import android.view.View;

import com.google.common.base.Objects;
import com.talrato.placey.R;

import java.lang.ref.WeakReference;

public class ViewAware {
    private static final Integer tagKey = R.id.bitblast_tag_id;
    private final WeakReference<View> viewRef;

    public ViewAware(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public static Object getTag(View view) {
        if (view == null) return null;

        return (tagKey != null) ? view.getTag(tagKey) : view.getTag();
    }

    public static void setTag(View view, Object tag) {
        if (view == null) return;

        if (tagKey != null)
            view.setTag(tagKey, tag);
        else
            view.setTag(tag);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both are the same object or currently refer to the same view; two wrappers
        // whose views were both collected also compare equal.
        return super.equals(o) || (o instanceof ViewAware && Objects.equal(((ViewAware) o).viewRef.get(), viewRef.get()));
    }

    public int getId() {
        View view = viewRef.get();
        return view == null ? super.hashCode() : view.hashCode();
    }

    public View getView() {
        return viewRef.get();
    }

    @Override
    public int hashCode() {
        View view = viewRef.get();
        // Once the view is collected this falls back to the wrapper's identity hash, so the value
        // can change over the object's life.
        return view != null ? view.hashCode() : super.hashCode();
    }
}
