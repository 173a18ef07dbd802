/*
 * Overlay that asks the user to follow an account. When attached it inflates its layout into
 * itself, binds the child views, fills in the account's uid and headshot, and wires the follow and
 * skip buttons. Both buttons lead to dismiss, which removes the view from its parent and then
 * fires dismissCallback; the follow button dismisses only once UserUtils.followUser calls back.
 */
package com.talrato.placey.ui.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.function.Callback;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.IconButton;

public class PopInBizPromotionView extends FrameLayout {

    @BindView(R.id.textview_follow_biz) TextView followBizTextView;
    @BindView(R.id.imageview_icon) ImageView iconImageView;
    @BindView(R.id.textview_uid) TextView uidTextView;
    @BindView(R.id.button_follow) IconButton followButton;
    @BindView(R.id.textview_skip) TextView skipTextView;

    private User user;
    private Callback dismissCallback;

    public PopInBizPromotionView(Context context) {
        super(context);
    }

    public PopInBizPromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopInBizPromotionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Inflation and binding happen on attach rather than in the constructors, so the bound
        // fields stay null until then, and user must already be set because it is read right
        // below.
        ButterKnife.bind(this, FrameLayout.inflate(getContext(), R.layout.popin_biz_promotion_view, this));
        followBizTextView.setText(getResources().getString(R.string.popin_follow_biz, user.uid));
        UserUtils.loadHeadshot(getContext(), user, iconImageView);
        uidTextView.setText(user.uid);
        followButton.setOnClickListener(v->  {
            UserUtils.followUser(getContext(), user, ()->dismiss());
        });
        skipTextView.setOnClickListener(v-> dismiss());
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup)getParent();
        // With no parent nothing happens and dismissCallback is not fired, so a second dismiss
        // after removal has no effect.
        if (parent != null) {
            parent.removeView(this);
            if (dismissCallback != null) {
                dismissCallback.call();
            }
        }
    }
}
