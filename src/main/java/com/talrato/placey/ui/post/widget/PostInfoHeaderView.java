/*
 * Header view whose title text comes either from the pihv_a_title XML attribute or from a string
 * resource. The constructor only reads the attribute into title. The child layout is inflated,
 * bound and given that title in onFinishInflate, so titleTextView is null until then.
 */
package com.talrato.placey.ui.post.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;

public class PostInfoHeaderView extends RelativeLayout {
    @BindView(R.id.textview_title)
    TextView titleTextView;

    String title;

    public PostInfoHeaderView(Context context) {
        this(context, null, 0);
    }

    public PostInfoHeaderView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PostInfoHeaderView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Views built in code pass no attributes, which leaves title null.
        if (attributeSet != null) {
            TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.PostInfoHeaderView);
            if (ta.hasValue(R.styleable.PostInfoHeaderView_pihv_a_title)) {
                title = ta.getString(R.styleable.PostInfoHeaderView_pihv_a_title);
            }
            // TypedArray instances are pooled, so recycle() must follow the last read.
            ta.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // inflate() returns this view once the layout is attached under it, so the binding targets
        // this header.
        ButterKnife.bind(inflate(getContext(), R.layout.post_info_header_view, this));

        if (title != null) {
            titleTextView.setText(title);
        }
    }

    /**
     * Needs the binding made in onFinishInflate, which the framework calls only for views inflated
     * from XML.
     */
    public void setTitle(int titleRes) {
        titleTextView.setText(titleRes);
    }
}
