/*
 * Connects a HeaderViewHolder to its item view. The constructor finds each bound view by id in
 * source and stores it in the matching holder field, and unbind nulls those same thirty fields.
 * Each lookup passes a description naming the field, so a failed lookup reports which field it
 * was. HeaderViewHolder's constructor and bind use these fields, so the wiring must be done before
 * either runs, and nothing here is usable after unbind.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.color.BizColorIcon;

public class HeaderViewHolder_ViewBinding implements Unbinder {

    /**
     * Non-null from construction until the first unbind; unbind uses it to detect a repeated call.
     */
    private HeaderViewHolder target;

    /**
     * Every lookup is required: a missing id, or a view of a different class than requested,
     * throws an exception naming the field. The layout must therefore contain all of these views.
     */
    public HeaderViewHolder_ViewBinding(HeaderViewHolder target, View source) {
        this.target = target;

        target.imageMore  = Utils.findRequiredViewAsType(source, R.id.image_more, "field 'imageMore'", ImageView.class);
        target.collect = Utils.findRequiredViewAsType(source, R.id.imageview_collect, "field 'collect'", ImageView.class);

        target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
        target.textVideosCount = Utils.findRequiredViewAsType(source, R.id.text_videos_count, "field 'textVideosCount'", TextView.class);
        // viewDivider, divider and insightsDivider are plain View fields, so they use the untyped
        // lookup with no class check.
        target.viewDivider = Utils.findRequiredView(source, R.id.view_divider , "field 'viewDivider'");
        target.textFollowersCount = Utils.findRequiredViewAsType(source, R.id.text_followers_count , "field 'textFollowersCount'", TextView.class);
        target.viewInfoCount = Utils.findRequiredViewAsType(source, R.id.view_info_count, "field 'viewInfoCount'", LinearLayout.class);
        target.checkInFriends = Utils.findRequiredViewAsType(source, R.id.textview_checkin_friends, "field 'checkInFriends'", TextView.class);

        target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
        target.bizProfileIconImage  = Utils.findRequiredViewAsType(source, R.id.biz_profile_icon_image, "field 'bizProfileIconImage'", ImageView.class);
        target.claimLayout = Utils.findRequiredViewAsType(source, R.id.claim_layout, "field 'claimLayout'", RelativeLayout.class);
        target.viewInsightIcon = Utils.findRequiredViewAsType(source, R.id.view_insight_icon, "field 'viewInsightIcon'", RelativeLayout.class);
        target.imageInsightArrow = Utils.findRequiredViewAsType(source, R.id.image_insight_arrow, "field 'imageInsightArrow'", ImageView.class);
        // viewInsight and imageMore are public fields; bindBizInfo toggles viewInsight together
        // with insightsDivider.
        target.viewInsight = Utils.findRequiredViewAsType(source, R.id.view_insight, "field 'viewInsight'", RelativeLayout.class);

        target.iconImage = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'iconImage'", CircleImageView.class);
        target.bizUidText = Utils.findRequiredViewAsType(source, R.id.biz_uid_textview, "field 'bizUidText'", TextView.class);
        target.bizColorIcon = Utils.findRequiredViewAsType(source, R.id.biz_color_icon, "field 'bizColorIcon'", BizColorIcon.class);
        target.ownerText = Utils.findRequiredViewAsType(source, R.id.ownerText, "field 'ownerText'", TextView.class);
        target.bizNameText = Utils.findRequiredViewAsType(source, R.id.biz_name_textview, "field 'bizNameText'", TextView.class);
        target.bizReclaimText = Utils.findRequiredViewAsType(source, R.id.biz_reclaim_textview, "field 'bizReclaimText'", TextView.class);
        target.userCellName = Utils.findRequiredViewAsType(source, R.id.user_cell_name, "field 'userCellName'", LinearLayout.class);
        target.messageButton = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'messageButton'", AppImageView.class);
        target.bizInfoLayout = Utils.findRequiredViewAsType(source, R.id.biz_info_layout, "field 'bizInfoLayout'", LinearLayout.class);
        target.insightsDivider = Utils.findRequiredView(source, R.id.insights_divider , "field 'insightsDivider'");
        target.bizLayout = Utils.findRequiredViewAsType(source, R.id.biz_layout, "field 'bizLayout'", RelativeLayout.class);

        // bind shows or hides this overlay from geoinfoView.loadState.
        target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", FrameLayout.class);

        target.noThumbnailLayout = Utils.findRequiredViewAsType(source, R.id.layout_no_thumbnail, "field 'noThumbnailLayout'", RelativeLayout.class);
        target.thumbnailLayout = Utils.findRequiredViewAsType(source, R.id.layout_with_thumbnail, "field 'thumbnailLayout'", RelativeLayout.class);
        // bind fills this view after a 500 ms delay, and setCollageImage checks it for null
        // because unbind may already have cleared it.
        target.collageImageView = Utils.findRequiredViewAsType(source, R.id.thumbnail_image, "field 'collageImageView'", ImageView.class);
        target.addVideosButton = Utils.findRequiredViewAsType(source, R.id.addVideosButton, "field 'addVideosButton'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Copying to a local and nulling the field first makes a second unbind throw instead of
        // clearing again.
        HeaderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Each field set in the constructor is nulled here, so the holder no longer refers to
        // these views. Delayed callbacks that read them afterwards see null.
        target.imageMore  = null;
        target.collect = null;

        target.name = null;
        target.textVideosCount = null;
        target.viewDivider = null;
        target.textFollowersCount = null;
        target.viewInfoCount = null;
        target.checkInFriends = null;

        target.divider = null;
        target.bizProfileIconImage  = null;
        target.claimLayout = null;
        target.viewInsightIcon = null;
        target.imageInsightArrow = null;
        target.viewInsight = null;

        target.iconImage = null;
        target.bizUidText = null;
        target.bizColorIcon = null;
        target.ownerText = null;
        target.bizNameText = null;
        target.bizReclaimText = null;
        target.userCellName = null;
        target.messageButton = null;
        target.bizInfoLayout = null;
        target.insightsDivider = null;
        target.bizLayout = null;

        target.loading = null;
        target.noThumbnailLayout = null;
        target.thumbnailLayout = null;
        target.collageImageView = null;
        target.addVideosButton = null;
    }
}
