/*
 * Shows a warning row (icon, title, description) that inserts itself into a given container while
 * a supplied condition is true and removes itself otherwise. Callers set content, condition and
 * container through the chained setters, then call refresh, which runs the check on the main
 * thread. Each attach is followed by a one-shot pass that sets the top margin.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.google.common.base.Supplier;

public class WarningView extends RelativeLayout {
    @BindView(R.id.imageview_icon)
    ImageView mIconImageView;
    @BindView(R.id.textview_title)
    TextView mTitleTextView;
    @BindView(R.id.textview_description)
    TextView mDescriptionTextView;

    /**
     * Evaluated on each refresh. It must be set, along with container, before refresh is first
     * called, because updateVisibility dereferences both.
     */
    private Supplier<Boolean> showCondition;
    /**
     * Optional. When null, the top margin defaults to 152dp.
     */
    private Supplier<Integer> marginSupplier;
    private ViewGroup container;

    /**
     * These resource ids are kept so that inflateAndBind can apply content that was set before the
     * views exist.
     */
    int iconResId;
    int titleResId;
    int descriptionResId;

    public WarningView(Context context) {
        super(context);
    }

    public WarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void detachFrom(ViewGroup viewGroup) {
        viewGroup.removeView(this);
    }

    private void inflateAndBind() {
        LayoutInflater.from(getContext()).inflate(R.layout.warning_message_view, this);
        // Populates the three @BindView fields. Until this runs they are null, which attachTo uses
        // as its not-yet-inflated test.
        ButterKnife.bind(this);
        mIconImageView.setImageResource(iconResId);
        // Zero means no resource was given, and setText(0) would throw, so the layout's own text
        // is left in place.
        if (titleResId != 0) {
            mTitleTextView.setText(titleResId);
        }
        if (descriptionResId != 0) {
            mDescriptionTextView.setText(descriptionResId);
        }
    }

    private void updateVisibility() {
        if (showCondition.get())
            attachTo(container);
        else
            detachFrom(container);
    }
    
    private void attachTo(ViewGroup parent) {
        if (parent instanceof LinearLayout) {
            throw new IllegalArgumentException("Container cannot be LinearLayout");
        }
        if (mIconImageView == null) { // inflate if not yet done
            inflateAndBind();
        }
        // Adding at index 0 puts the row first in child order. A repeated refresh while the
        // condition stays true skips the add but still queues a new margin pass.
        if (parent.indexOfChild(this) == -1) {
            parent.addView(this, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so the margin is computed once per attach rather than
                // on every later layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int margin = marginSupplier != null ? marginSupplier.get() : DisplayUtils.dpToPx(152.0F);
                // Clamps the margin so the row's bottom never passes the container's bottom. With
                // a 456px margin and a 200px row: a 1000px container gives offset 800, so 456 is
                // kept. A 500px container gives offset 300, so the margin becomes 300. A 150px
                // container gives offset -50, so the margin becomes 0.
                int offset = parent.getHeight() - getHeight();
                if (offset < margin) {
                    margin = Math.max(0, offset);
                }
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
                lp.topMargin = margin;
                WarningView.this.setLayoutParams(lp);
            }
        });
    }

    /**
     * Callable from any thread; off the main thread the update is posted to the main thread.
     */
    public void refresh() {
        Runnable refresh = () -> updateVisibility();
        if (DisplayUtils.isMainThread()) {
            refresh.run();
        } else {
            new Handler(Looper.getMainLooper()).post(refresh);
        }
    }

    /**
     * Stores the ids for a later inflation and applies them now if the views are already bound.
     * Returns this for chaining.
     */
    public WarningView setContent(int icon, int title, int description) {
        iconResId = icon;
        titleResId = title;
        descriptionResId = description;
        if (mIconImageView != null) {
            mIconImageView.setImageResource(icon);
        }
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
        if (mDescriptionTextView != null) {
            mDescriptionTextView.setText(description);
        }
        return this;
    }

    public WarningView setShowCondition(Supplier<Boolean> condition) {
        showCondition = condition;
        return this;
    }

    public WarningView setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public WarningView setMarginSupplier(Supplier<Integer> supplier) {
        marginSupplier = supplier;
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflateAndBind();
    }

    /**
     * These three setters write straight to the bound views. They need the layout to be inflated
     * first, either by XML inflation or by a first attach.
     */
    public void setDescription(int descriptionId) {
        mDescriptionTextView.setText(descriptionId);
    }

    public void setIcon(int iconResId) {
        mIconImageView.setImageResource(iconResId);
    }

    public void setTitle(int titleId) {
        mTitleTextView.setText(titleId);
    }
}
