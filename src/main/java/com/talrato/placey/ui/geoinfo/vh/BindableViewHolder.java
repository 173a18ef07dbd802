package com.talrato.placey.ui.geoinfo.vh;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.widget.AppRecyclerView;

/**
 * Base of the place panel's rows: keeps the
 * adapter, reaches the hosting page, and is bound with the place's GeoInfo.
 */
public class BindableViewHolder extends AppRecyclerView.ItemViewHolder {

    protected final GeoinfoAdapter adapter;

    public BindableViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
        super(view);
        this.adapter = adapter;
    }

    public void bind(GeoinfoAdapter adapter, int position, GeoInfo geoInfo) {
    }

    public LayerFragment getFragment() {
        return adapter.getGeoinfoView().getParentFragment();
    }

    public Activity getActivity() {
        return adapter.getGeoinfoView().getActivity();
    }
}
