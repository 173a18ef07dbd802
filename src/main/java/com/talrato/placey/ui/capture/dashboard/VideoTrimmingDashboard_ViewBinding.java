/*
 * Connects the dashboard's view fields to the views of an inflated layout, and later clears them.
 * The constructor looks up nine views by id in `source`, checks each one's class, and stores it in
 * the matching field of the target. `unbind` sets the same fields back to null and drops the
 * target, so it can run only once.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.color.MaskView;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.widget.videotrimmer.VideoTrimmer;

public class VideoTrimmingDashboard_ViewBinding implements Unbinder {

    private VideoTrimmingDashboard target;

    /**
     * `findRequiredViewAsType` fails at once if an id is missing from `source` or names a view of
     * another class, so layout and fields must stay in step.
     */
    public VideoTrimmingDashboard_ViewBinding(VideoTrimmingDashboard target, View source) {
        this.target = target;

        target.textureView = Utils.findRequiredViewAsType(source, R.id.texture_view, "field 'textureView'", TextureView.class);
        target.maskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'maskView'", MaskView.class);
        target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
        target.nextButton = Utils.findRequiredViewAsType(source, R.id.nextButton, "field 'nextButton'", TextView.class);
        target.videoTrimmer = Utils.findRequiredViewAsType(source, R.id.video_trimmer, "field 'videoTrimmer'", VideoTrimmer.class);
        target.rotateIcon = Utils.findRequiredViewAsType(source, R.id.rotateIcon, "field 'rotateIcon'", ImageView.class);
        target.slideLayout = Utils.findRequiredViewAsType(source, R.id.slideLayout, "field 'slideLayout'", RelativeLayout.class);
        target.slideHint = Utils.findRequiredViewAsType(source, R.id.slideHint, "field 'slideHint'", TextView.class);
        target.viewRotate = Utils.findRequiredViewAsType(source, R.id.viewRotate, "field 'viewRotate'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        VideoTrimmingDashboard target = this.target;
        // A second `unbind` finds the target already cleared and throws, instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // The reference is dropped before the fields are cleared, so any later call stops at the
        // check above.
        this.target = null;

        target.textureView = null;
        target.maskView = null;
        target.actionBar = null;
        target.nextButton = null;
        target.videoTrimmer = null;
        target.rotateIcon = null;
        target.slideLayout = null;
        target.slideHint = null;
        target.viewRotate = null;
    }
}
