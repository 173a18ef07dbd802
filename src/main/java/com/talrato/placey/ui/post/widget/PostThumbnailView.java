/*
 * Thumbnail view whose size is locked to a portrait ratio of about 1.41, driven by whichever side
 * its layout params set to MATCH_PARENT. Every constructor and onFinishInflate call inflateLayout,
 * and the initialized flag limits it to one run. That run inflates post_thumbnail, binds imageView
 * and badge, and applies fit type 0. setPost hands the post's display resources and id to
 * FeedUtils to load the image into imageView.
 */
package com.talrato.placey.ui.post.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.util.FeedUtils;

public class PostThumbnailView extends RelativeLayout {
    @BindView(R.id.imageview)
    public ImageView imageView;

    @BindView(R.id.badge)
    public ImageView badge;

    /**
     * Set once the layout is inflated, so later calls of inflateLayout from other entry points do
     * nothing.
     */
    private boolean initialized;
    public PostThumbnailView(Context context) {
        super(context);
        inflateLayout();
    }

    public PostThumbnailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    public PostThumbnailView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        inflateLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflateLayout();
    }

    private void inflateLayout() {
        if (!initialized) {
            LayoutInflater.from(getContext()).inflate(R.layout.post_thumbnail, this);

            ButterKnife.bind(this);

            // The default fit is by width, giving MATCH_PARENT width and WRAP_CONTENT height.
            setFitType(0);

            initialized = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The branches reuse the spec variables to hold plain pixel sizes, which the final super
        // call wraps as EXACTLY specs.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
                // A width of 1000px gives a height of (int)(1000*1.41f) = 1410.
                heightMeasureSpec = (int) (widthMeasureSpec * 1.41f);
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
                // A height of 1000px gives a width of (int)(1000*0.71f) = 710, close to the
                // inverse of 1.41.
                widthMeasureSpec = (int) (heightMeasureSpec * 0.71f);
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
    }

    public void setBadgeImageResource(int imageResId) {
        badge.setImageResource(imageResId);
    }

    public void setBadgeVisible(boolean visible) {
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // 0 fits the width, 1 fits the height
    public void setFitType(int fitType) {
        // Any value other than 0 or 1 sets both sides to WRAP_CONTENT. onMeasure checks width
        // first, so these values decide which side drives the ratio.
        int w = fitType == 0 ? ViewGroup.LayoutParams.MATCH_PARENT :  ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = fitType == 1 ? ViewGroup.LayoutParams.MATCH_PARENT :  ViewGroup.LayoutParams.WRAP_CONTENT;
        // Existing params are changed in place and set again, which requests a new layout; without
        // any, fresh ViewGroup.LayoutParams are created.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = w;
            lp.height = h;
        } else {
            lp = new ViewGroup.LayoutParams(w, h);
        }
        setLayoutParams(lp);
    }

    public void setPost(Post post) {
        FeedUtils.loadThumbnailBitmap(getContext(), post.displayResources, post.id, imageView);
    }
}
