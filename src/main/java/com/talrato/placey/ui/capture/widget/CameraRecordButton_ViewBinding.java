/*
 * Binds `CameraRecordButton`'s progress bar, background and indicator views from its inflated
 * layout, and sets them back to null on `unbind`. The background and indicator are found as plain
 * views with no class check. A second `unbind` throws.
 */
package com.talrato.placey.ui.capture.widget;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CameraRecordButton_ViewBinding implements Unbinder {

    private CameraRecordButton target;

    public CameraRecordButton_ViewBinding(CameraRecordButton target, View source) {
        this.target = target;

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
        // `findRequiredView` checks only that the id exists. Any view class fits these `View`
        // fields.
        target.bg = Utils.findRequiredView(source, R.id.bg, "field 'bg'");
        target.indicator = Utils.findRequiredView(source, R.id.indicator, "field 'indicator'");
    }

    @Override
    public void unbind() {
        CameraRecordButton target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.progressBar = null;
        target.bg = null;
        target.indicator = null;
    }
}
