/*
 * Assigns the page's list view from its layout on construction and nulls it on unbind; the lookup
 * is required, so a layout without listViewGeoInfo throws.
 */
package com.talrato.placey.ui.biz;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppRecyclerView;

public class ClaimedGeoinfoPickPage_ViewBinding implements Unbinder {
    private ClaimedGeoinfoPickPage target;

    public ClaimedGeoinfoPickPage_ViewBinding(ClaimedGeoinfoPickPage target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.listViewGeoInfo, "field 'listView'", AppRecyclerView.class);
    }

    @Override
    public void unbind() {
        ClaimedGeoinfoPickPage target = this.target;
        // Clearing target first makes a second unbind throw instead of running twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
    }
}
