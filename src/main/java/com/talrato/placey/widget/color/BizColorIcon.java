/*
 * Shows a badge only for users whose isShowBizIcon is true, using a background drawable that is
 * never mirrored in right-to-left layouts; for any other user the view is GONE.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.R;
import com.talrato.placey.model.user.User;

public class BizColorIcon extends ColorIcon {
    public BizColorIcon(Context context) {
        super(context);
    }

    public BizColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BizColorIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both shorter overloads fall through to the three-argument form, with dark false and the
     * default verified-profile drawable.
     */
    public void setUser(User user) {
        setUser(user, false);
    }

    public void setUser(User user, boolean dark) {
        setUser(user, R.drawable.icon_profile_verified_f_p1, dark);
    }

    public void setUser(User user, int bg, boolean dark) {
        if (user.isShowBizIcon()) {
            setVisibility(View.VISIBLE);
            setBackgroundResource(bg);
            setAutoReverse(false);
        }
        else {
            setVisibility(View.GONE);
        }
    }
}
