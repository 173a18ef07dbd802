package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.view.ViewGroup;

import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;

/**
 * The place panel's loading row (layout geoinfo_loading), shown until the place's detail arrives.
 */
public class LoadingViewHolder extends BindableViewHolder {
    public LoadingViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
        super(adapter, parent, view);
    }
}
