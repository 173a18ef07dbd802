/*
 * A view holder with one bound field, the iv_arrow image. Both constructors pass straight to
 * BindableViewHolder; the no-argument one passes null for the adapter, the parent and the view.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;

public class ArrowViewHolder extends BindableViewHolder {

    @BindView(R.id.iv_arrow)
    ImageView arrow;

    protected ArrowViewHolder() {
        super(null, null, null);
    }

    public ArrowViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
        super(adapter, parent, view);
    }
}
