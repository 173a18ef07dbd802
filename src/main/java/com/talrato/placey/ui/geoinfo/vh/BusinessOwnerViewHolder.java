/*
 * Fills a geo-info list row for a business owner: bind copies the GeoInfo's biz icon, uid and name
 * into the views, then shows the reclaim text or the message button depending on whether the biz
 * is a bot or the current user. The adapter's pendingPulseAnimation flag is shared by all holders,
 * and the first bind that finds it set plays a delayed scale pulse.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.color.ColorIcon;

public class BusinessOwnerViewHolder extends BindableViewHolder {

    @BindView(R.id.imageview_icon) ImageView iconImage;
    @BindView(R.id.biz_uid_textview) TextView bizUidText;
    @BindView(R.id.biz_color_icon) ColorIcon bizColorIcon;
    @BindView(R.id.biz_name_textview) TextView bizNameText;
    @BindView(R.id.biz_reclaim_textview) public TextView bizReclaimText;
    @BindView(R.id.button_action) public AppImageButton messageButton;

    public BusinessOwnerViewHolder(final GeoinfoAdapter adapter, ViewGroup parent, View itemView) {
        super(adapter, parent, itemView);

        // The tap is passed to the adapter listener's onBack, and nothing happens while no
        // listener is set.
        messageButton.setOnClickListener(v -> {
            if (adapter.listener != null) adapter.listener.onBack();
        });
    }

    // Shrink, overshoot, then settle back to the original size.
    public void playPulseAnimation() {
        // Timed from the call, the scale goes from 1 to 0.9 at 500 ms, from 0.9 to 1.05 at 600 ms
        // and from 1.05 to 1 at 900 ms, ending near 1700 ms. Each inner delay equals the end of
        // the step before, because startAnimation replaces the running animation.
        itemView.postDelayed(() -> {
            itemView.startAnimation(createScaleAnimation(1, 0.9f, 100));
            itemView.postDelayed(() -> itemView.startAnimation(createScaleAnimation(0.9f, 1.05f, 300)), 100);
            itemView.postDelayed(() -> itemView.startAnimation(createScaleAnimation(1.05f, 1f, 800)), 400);
        }, 500);
    }

    @Override
    public void bind(GeoinfoAdapter adapter, int i, GeoInfo geoInfo) {
        super.bind(adapter, i, geoInfo);

        UserUtils.loadHeadshot(getContext(), geoInfo.biz, iconImage);
        bizUidText.setText(geoInfo.biz.uid);
        bizNameText.setText(geoInfo.biz.name);
        bizColorIcon.setImageResourceId(R.drawable.biz_profile_icon_alpha);
        // Bots get a muted resource color, and everyone else gets the user default color.
        bizColorIcon.setColor(geoInfo.biz.isBot ? ContextCompat.getColor(getContext(), R.color.text_a40) : com.talrato.placey.model.user.User.DEFAULT_COLOR);
        bizColorIcon.setAutoReverse(false);
        // The tagged part of the string is wrapped in bold font-color markup, which Html.fromHtml
        // renders as styled text.
        bizReclaimText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.geoinfo_biz_reclaim, "<b><font color=\"#6A9EFF\">", "</font></b>")));
        // The reclaim text shows only for a bot that isn't the current user, and GONE removes its
        // space.
        bizReclaimText.setVisibility(geoInfo.biz.isMe() || !geoInfo.biz.isBot ? View.GONE : View.VISIBLE);
        // The button shows only for a non-bot other than the current user, and INVISIBLE keeps its
        // space.
        messageButton.setVisibility(geoInfo.biz.isMe() || geoInfo.biz.isBot ? View.INVISIBLE : View.VISIBLE);
        if (adapter.pendingPulseAnimation) {
            // The flag is cleared first so that later rebinds don't replay the pulse.
            adapter.pendingPulseAnimation = false;
            playPulseAnimation();
        }
    }

    public Animation createScaleAnimation(float fromScale, float toScale, long duration) {
        // The same factor is used on both axes, pivoting on the view's center.
        ScaleAnimation ca = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ca.setDuration(duration);
        return ca;
    }
}
