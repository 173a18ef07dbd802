/*
 * Confirmation overlay shown after publishing, whose content depends on two fields: popInEnabled
 * picks the image, the message and its top margin, and nearbyUsers decides whether a row of up to
 * three avatars with a yes/cancel choice appears. Everything is built in onAttachedToWindow, which
 * inflates the layout into this view and binds it. Done dismisses and then fires doneCallback;
 * cancel only dismisses.
 */
package com.talrato.placey.ui.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.function.Callback;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.CircleImageView;
import com.google.common.collect.Lists;

import java.util.List;

public class PublishSucceededView extends FrameLayout {

    @BindView(R.id.iv_popin) ImageView popInImageView;
    @BindView(R.id.tv_description) TextView descriptionTextView;
    @BindView(R.id.tv_bonus_rush) TextView bonusRushTextView;
    @BindView(R.id.nearby_framyers_view) ViewGroup nearbyFramyersView;
    @BindView(R.id.btn_done) Button doneButton;
    @BindView(R.id.tv_cancel) TextView cancelTextView;

    /**
     * Headshots are loaded from the first three entries of this list, in order; an empty list
     * switches the view to its single-button form.
     */
    private final List<User> nearbyUsers = Lists.newArrayList();

    private Callback doneCallback;
    private boolean popInEnabled;

    public PublishSucceededView(Context context) {
        super(context);
    }

    public PublishSucceededView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublishSucceededView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ButterKnife.bind(this, FrameLayout.inflate(getContext(), R.layout.publish_succeeded_view, this));
        popInImageView.setVisibility(popInEnabled ? View.VISIBLE : View.GONE);
        descriptionTextView.setText(popInEnabled ? R.string.popin_publish_congrats : R.string.publish_congrats);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) descriptionTextView.getLayoutParams();
        lp.topMargin = DisplayUtils.dpToPx(popInEnabled ? 52.0F : 24.0F);
        descriptionTextView.setLayoutParams(lp);

        // With no nearby users the cancel link is hidden too, which leaves the done button as the
        // only way to dismiss from this view.
        if (nearbyUsers.isEmpty()) {
            bonusRushTextView.setVisibility(View.GONE);
            nearbyFramyersView.setVisibility(View.GONE);
            cancelTextView.setVisibility(View.GONE);
            doneButton.setText(R.string.claim_place_tutorial_finish_button);
        } else {
            bonusRushTextView.setVisibility(View.VISIBLE);
            nearbyFramyersView.setVisibility(View.VISIBLE);
            // show up to three overlapping avatars
            int maxNearby = Math.min(3, nearbyUsers.size());
            int offset = 0;
            // Each avatar is 40dp wide and starts 28dp after the previous one, so neighbours
            // overlap by 12dp; three users give start margins of 0, 28 and 56dp.
            for (int i = 0; i < maxNearby; i++, offset += DisplayUtils.dpToPx(28.0F)) {
                CircleImageView icon = new CircleImageView(getContext());
                // The icon is added before its margin is set, so the cast below works on the
                // layout params the parent keeps for it.
                nearbyFramyersView.addView(icon, new ViewGroup.MarginLayoutParams(DisplayUtils.dpToPx(40.0F), DisplayUtils.dpToPx(40.0F)));
                ViewGroup.MarginLayoutParams icon_lp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
                icon_lp.setMarginStart(offset);
                icon.setLayoutParams(icon_lp);

                UserUtils.loadHeadshot(getContext(), nearbyUsers.get(i), icon);
            }
            doneButton.setText(R.string.yes);
        }

        doneButton.setOnClickListener(v-> {
            // dismiss runs before doneCallback, so the view has already been removed from its
            // parent when the callback fires.
            dismiss();
            if (doneCallback != null) {
                doneCallback.call();
            }
        });

        cancelTextView.setOnClickListener(v->dismiss());
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup)getParent();
        // Without a parent this does nothing, so repeated clicks after removal have no effect.
        if (parent != null)
            parent.removeView(this);
    }
}
