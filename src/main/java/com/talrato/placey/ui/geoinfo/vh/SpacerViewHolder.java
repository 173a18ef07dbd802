/*
 * Holds a row with no binding of its own, so the inherited empty bind leaves the row unchanged for
 * any GeoInfo.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.view.ViewGroup;

import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;

/**
 * The place panel's empty full-width spacer row.
 */
public class SpacerViewHolder extends BindableViewHolder {
    public SpacerViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
        super(adapter, parent, view);
    }
}
