/*
 * Sets the picker's mListView to the required RecyclerView with id list when created, and sets it
 * back to null on unbind.
 */
package com.talrato.placey.ui.home.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class MapStoryPicker_ViewBinding implements Unbinder {
    private MapStoryPicker target;

    public MapStoryPicker_ViewBinding(MapStoryPicker target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        MapStoryPicker target = this.target;
        // Unbinding twice throws, because the target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
    }
}
