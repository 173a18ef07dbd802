/*
 * Shows one user as a fixed-height white row with a headshot, name and "@"-prefixed handle. The
 * constructor inflates the row layout into itself and binds its child views; setUser then fills
 * them from a User and hides the action button and business badge.
 */
package com.talrato.placey.ui.publish.widget;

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
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.UserIconView;
import com.talrato.placey.widget.color.BizColorIcon;

public class RecommendUserItem extends ConstraintLayout {

    @BindView(R.id.user_icon)
    UserIconView userIcon;

    @BindView(R.id.textview_name)
    TextView name;

    @BindView(R.id.textview_uid)
    TextView uid;

    @BindView(R.id.biz_color_icon)
    BizColorIcon bizColorIcon;

    @BindView(R.id.button_action)
    public AppImageButton action;

    @BindView(R.id.textview_requested)
    TextView requested;

    private User user;

    public RecommendUserItem(Context context) {
        super(context);
        // Inflating with this item as root attaches the layout's views to it, and binding must
        // come before any bound field below is touched.
        ButterKnife.bind(this, View.inflate(context, R.layout.user_action_view, this));
        setBackgroundColor(Color.WHITE);
        // The height is 72 dp converted to pixels, and the width fills the parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(72.0F)));
        requested.setVisibility(GONE);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // These are reset on every call, so an item given a new user never keeps them visible from
        // an earlier one.
        action.setVisibility(GONE);
        bizColorIcon.setVisibility(GONE);

        // The headshot is loaded only when the user has a non-empty id; otherwise the icon keeps
        // whatever it already showed.
        if (!TextUtils.isEmpty(user.id)) {
            UserUtils.loadHeadshot(getContext(), user, userIcon);
        }

        // A uid of "abc" shows as "@abc"; a null uid shows as "@null" through string
        // concatenation.
        uid.setText("@" + user.uid);
        name.setText(user.name);
        // The log runs later from the view's message queue, so the width is read after the new
        // text has had a chance to be laid out.
        post(() -> Logger.log("[setUser] uid.getWidth() -> " + uid.getWidth()));
    }
}
