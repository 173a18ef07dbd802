/*
 * Fixed-height white row showing a user's headshot, name and uid, built in code by inflating
 * user_action_view into itself and binding its children with ButterKnife. setUser fills the row
 * from a User and keeps that user for getUser. The requested label starts hidden, and the public
 * action button is hidden again on every setUser, so callers that want either must show it
 * afterwards.
 */
package com.talrato.placey.ui.post;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.UserIconView;

public class RecommendUserItem extends ConstraintLayout {
    @BindView(R.id.views_user)
    UserIconView userIcon;

    @BindView(R.id.textview_name)
    TextView name;

    @BindView(R.id.textview_uid)
    TextView uid;

    @BindView(R.id.button_action)
    public AppImageButton action;

    @BindView(R.id.imageview_official)
    AppImageView imageOfficial;

    @BindView(R.id.textview_requested)
    TextView requested;

    private User user;

    public RecommendUserItem(Context context) {
        super(context);
        ButterKnife.bind(this, inflate(context, R.layout.user_action_view, this));
        setBackgroundColor(Color.WHITE);
        // Height is 72dp converted to pixels through DisplayUtils, and width fills the parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(72.0F)));
        requested.setVisibility(GONE);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;

        // Hidden on every call, so a row reused for another user never keeps the previous button
        // state.
        action.setVisibility(View.GONE);
        imageOfficial.setVisibility(user.isShowBizIcon() ? View.VISIBLE : View.GONE);

        // The headshot is loaded only for a non-empty id; otherwise userIcon keeps whatever it
        // showed before.
        if (!TextUtils.isEmpty(user.id)) {
            UserUtils.loadHeadshot(getContext(), user, userIcon);
        }

        uid.setText(user.uid);
        name.setText(user.name);

        // post() runs the width log later on the UI thread, after this call returns, so
        // uid.getWidth() can reflect a layout that happens in between.
        post(() -> logUidWidth());
    }

    private void logUidWidth() {
        Logger.debug("[setUser] uid.getWidth() -> " + uid.getWidth());
    }
}
