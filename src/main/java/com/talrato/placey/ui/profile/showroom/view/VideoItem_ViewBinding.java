/*
 * Connects VideoItem's view fields to the views of an inflated layout and disconnects them again.
 * The constructor looks up each required view by id and expected type and assigns it straight into
 * the target's fields, so every id must exist in the layout. unbind nulls the same fields and
 * drops the target reference, which makes each instance usable for a single bind and unbind.
 */
package com.talrato.placey.ui.profile.showroom.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.shadow.AppShadowLayout;

public class VideoItem_ViewBinding implements Unbinder {
    private VideoItem target;

    public VideoItem_ViewBinding(VideoItem target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception naming the field if the id is missing or has
        // the wrong type, so a layout mismatch shows up at bind time rather than as a later null.
        target.thumbnailImage = Utils.findRequiredViewAsType(source, R.id.thumbnail_image, "field 'thumbnailImage'", ImageView.class);
        target.poiNameText = Utils.findRequiredViewAsType(source, R.id.poi_name_text, "field 'poiNameText'", TextView.class);
        target.retryImage = Utils.findRequiredViewAsType(source, R.id.retry_image, "field 'retryImage'", ImageView.class);
        target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progressWheel'", ProgressWheel.class);
        target.campaignIcon = Utils.findRequiredViewAsType(source, R.id.campaignIcon, "field 'campaignIcon'", AppImageView.class);
        target.campaignView = Utils.findRequiredViewAsType(source, R.id.campaignView, "field 'campaignView'", AppShadowLayout.class);
        target.iconRepostLayout = Utils.findRequiredViewAsType(source, R.id.iconRepostLayout, "field 'iconRepostLayout'", AppShadowLayout.class);
        target.iconRepost = Utils.findRequiredViewAsType(source, R.id.iconRepost, "field 'iconRepost'", AppImageView.class);
        target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", ScaleTypeVideoView.class);
    }

    @Override
    public void unbind() {
        VideoItem target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.thumbnailImage = null;
        target.poiNameText = null;
        target.retryImage = null;
        target.progressWheel = null;
        target.campaignIcon = null;
        target.campaignView = null;
        target.iconRepostLayout = null;
        target.iconRepost = null;
        target.videoView = null;
    }
}
