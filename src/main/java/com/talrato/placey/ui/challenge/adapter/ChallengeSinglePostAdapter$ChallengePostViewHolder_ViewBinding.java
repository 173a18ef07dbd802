/*
 * Attaches the seven view fields of ChallengeSinglePostAdapter.ChallengePostViewHolder to child
 * views of a post row, and later detaches them. The constructor looks up each id under source with
 * ButterKnife's Utils. The unbind method then clears the same fields so the holder no longer holds
 * the views.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ChallengeSinglePostAdapter$ChallengePostViewHolder_ViewBinding implements Unbinder {
    private ChallengeSinglePostAdapter.ChallengePostViewHolder target;

    public ChallengeSinglePostAdapter$ChallengePostViewHolder_ViewBinding(ChallengeSinglePostAdapter.ChallengePostViewHolder target, View source) {
        this.target = target;
        // contentView is a plain View, so it is fetched without a class check. Every other lookup
        // also checks the view against the field's type. The quoted field name goes into the error
        // raised when an id is missing.
        target.contentView = Utils.findRequiredView(source, R.id.content_view, "field 'contentView'");
        target.baseLayout = Utils.findRequiredViewAsType(source, R.id.base_layout, "field 'baseLayout'", FreeLayout.class);
        target.videoView = Utils.findRequiredViewAsType(source, R.id.post_video_view, "field 'videoView'", ScaleTypeVideoView.class);
        target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
        target.officialIcon = Utils.findRequiredViewAsType(source, R.id.official_icon, "field 'officialIcon'", ImageView.class);
        target.pinIcon = Utils.findRequiredViewAsType(source, R.id.pin_icon, "field 'pinIcon'", ImageView.class);
        target.poiNameText = Utils.findRequiredViewAsType(source, R.id.poi_name_text, "field 'poiNameText'", TextView.class);
    }

    @Override
    public void unbind() {
        // unbind works only once. Because this.target is cleared first, a second call finds null
        // and throws IllegalStateException.
        ChallengeSinglePostAdapter.ChallengePostViewHolder target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.contentView = null;
            target.baseLayout = null;
            target.videoView = null;
            target.thumbnail = null;
            target.officialIcon = null;
            target.pinIcon = null;
            target.poiNameText = null;
        }
    }
}
