/*
 * Shows an in-app message banner with the sender's headshot, uid and text, then removes itself.
 * show adds at most one banner per container, tagged with a fixed id. Attaching the banner to the
 * window inflates and fills the content and starts the in-animation. A 3-second timer, the dismiss
 * button or a tap on the banner then runs dismissAnimated, which animates out and removes the view
 * from its parent.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.function.Callback;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.UserUtils;

public class InAppMessageNotification extends LinearLayout {

    private User user;
    private String text;
    @BindView(R.id.imageview_icon)
    ImageView iconImageView;
    @BindView(R.id.textview_name)
    TextView nameTextView;
    @BindView(R.id.textview_text)
    TextView textTextView;
    @BindView(R.id.button_dismiss)
    Button dismissButton;

    public InAppMessageNotification(Context context) {
        this(context, null);
    }

    public InAppMessageNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a visible banner animates out, so once removeSelf has set it GONE, the timer or a
     * second tap does nothing.
     */
    public void dismissAnimated() {
        if (getVisibility() == View.VISIBLE)
            AnimationUtils2.animateOut(this, null, this::onHideAnimationEnd);
    }

    public void removeSelf() {
        clearAnimation();
        setVisibility(GONE);
        // parent is null if the banner was already removed, for example by removeNotificationView;
        // then only the animation and visibility change.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.removeView(this);
    }

    private void onHideAnimationEnd(Animation a) {
        removeSelf();
    }

    private void onDismissClicked(View v) {
        dismissAnimated();
    }

    private void onShowAnimationStart(Animation a) {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching does not inflate a second copy of the content.
        if (getChildCount() > 0)
            return;
        // Children are inflated and bound on first attach, so user and text must be set first, and show
        // assigns them before addView. user.uid is read here, so user cannot be null.
        ButterKnife.bind(inflate(getContext(), R.layout.in_app_message_notification, this));
        DisplayUtils.applyLayoutDirection(this, true);
        UserUtils.loadHeadshot(getContext(), user, iconImageView);
        nameTextView.setText(user.uid);
        textTextView.setText(text);
        dismissButton.setOnClickListener(this::onDismissClicked);
        AnimationUtils2.animateIn(this, this::onShowAnimationStart, null);
        // 3000 ms after the first attach, the banner dismisses itself.
        postDelayed(this::dismissAnimated, 3000);
    }

    public static void removeNotificationView(ViewGroup container) {
        View v = container.findViewById(R.id.inapp_message_notif_view);
        if (v != null)
            container.removeView(v);
    }

    public static void show(ViewGroup container, User user, String text, Callback onClick) {
        // findViewById also searches nested views, so a banner anywhere under container blocks a
        // new one, and the new message is dropped.
        if (container.findViewById(R.id.inapp_message_notif_view) == null) {
            InAppMessageNotification notifView = new InAppMessageNotification(container.getContext());
            notifView.user = user;
            notifView.text = text;
            notifView.setId(R.id.inapp_message_notif_view);
            notifView.setOnClickListener(v -> {
                notifView.dismissAnimated();
                if (onClick != null)
                    onClick.call();
            });
            // Adding the banner to an attached container triggers onAttachedToWindow, which builds
            // the content and animates it in.
            container.addView(notifView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
