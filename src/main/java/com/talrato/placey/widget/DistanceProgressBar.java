/*
 * Shows a horizontal fill bar inside a rounded track, with a label centered on top and a moving
 * highlight while progress is partial. initViews builds the child views once, loadAttributes
 * styles the label and padding from XML, and onSizeChanged sets the corner radius and the
 * highlight's width from the bar's height. setProgress defers applyProgress to the view's queue,
 * and applyProgress sizes the fill from the bar's width. The text setters forward to the inner
 * label rather than to this layout.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.placey.widget.rounded.RoundedCornerHelper;
import com.talrato.placey.widget.rounded.RoundedCornerView;

public class DistanceProgressBar extends FreeLayout implements RoundedCornerView {
    public View progressView;
    public TextView textView;
    public ImageView shimmerView;
    /**
     * Zero means unset; onSizeChanged then replaces it with half the height on the first size
     * change, and that value is kept for later size changes, e.g. a 40 px tall bar gets a 20 px
     * radius.
     */
    private int cornerRadius;
    private float textSize;
    private ColorStateList textColor;
    private Drawable background;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int paddingStart;
    private int paddingEnd;
    private int typefaceStyle;

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }

    public DistanceProgressBar(Context context) {
        super(context);
        initViews();
    }

    public DistanceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        loadAttributes(context, attrs);
    }

    public DistanceProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads the RoundedTextView styleable set, so that view's XML attributes configure
            // this one; each field is overwritten only when its attribute is present.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedTextView);
            // corner radius
            if (a.hasValue(R.styleable.RoundedTextView_cornerRadius)) {
                cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedTextView_cornerRadius, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_textSize)) {
                this.textSize = a.getDimension(R.styleable.RoundedTextView_android_textSize, 0f);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_textColor)) {
                textColor = a.getColorStateList(R.styleable.RoundedTextView_android_textColor);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_background)) {
                background = a.getDrawable(R.styleable.RoundedTextView_android_background);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_textStyle)) {
                typefaceStyle = a.getInt(R.styleable.RoundedTextView_android_textStyle, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingLeft)) {
                paddingLeft = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingLeft, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingRight)) {
                paddingRight = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingRight, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingTop)) {
                paddingTop = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingTop, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingBottom)) {
                paddingBottom = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingBottom, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingStart)) {
                paddingStart = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingStart, 0);
            }
            if (a.hasValue(R.styleable.RoundedTextView_android_paddingEnd)) {
                paddingEnd = a.getDimensionPixelSize(R.styleable.RoundedTextView_android_paddingEnd, 0);
            }
            a.recycle();
        }

        if (this.background != null) {
            this.setBackgroundDrawable(this.background);
        }

        // Relative padding wins whenever a positive start or end value was given, and top and
        // bottom are used in both branches. Example: paddingStart 8px with paddingLeft 20px gives
        // 8px at the start, and the left value is ignored.
        if (paddingStart > 0 || paddingEnd > 0) {
            setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
        } else {
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        // These setters forward to textView, so colour, size and typeface style only the centered
        // label; the bar's own background is set above.
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (this.textColor != null) {
            this.setTextColor(this.textColor);
        } else {
            this.setTextColor(Color.WHITE);
        }
        this.setGravity(Gravity.CENTER);
        // A positive XML size is applied in pixels as read; otherwise 16 goes through
        // setTextSize(float), which TextView treats as scaled pixels.
        if(this.textSize > 0) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        } else {
            this.setTextSize(16);
        }
        // Replaces the typeface set earlier with the same family carrying the parsed textStyle,
        // which is 0 when the attribute is absent.
        this.setTypeface(Typeface.create(Typeface.create("sans-serif-medium", Typeface.NORMAL), typefaceStyle));
    }

    /**
     * Exactly 100 paints the fill red and stops the highlight, and exactly 0 hides both the fill
     * and the highlight. Any other value takes the partial branch with the blue fill. The width is
     * the bar width times progress over 100 in integer math, e.g. 600 px at 37 gives 222 px.
     */
    private void applyProgress(int progress) {
        progressView.setBackgroundColor(0xFF6A9EFF);
        if(progress == 100) {
           progressView.setBackgroundColor(0xFFEF3E35);
        }

        if(progress == 100) {
            progressView.setVisibility(VISIBLE);
            progressView.getLayoutParams().width = getWidth() * progress / 100;
            progressView.requestLayout();
            shimmerView.clearAnimation();
            shimmerView.setAnimation(null);
            shimmerView.setVisibility(GONE);
        } else {
            if(progress == 0) {
                progressView.setVisibility(GONE);
                progressView.getLayoutParams().width = 1;
                progressView.requestLayout();
                shimmerView.clearAnimation();
                shimmerView.setAnimation(null);
                shimmerView.setVisibility(GONE);
            } else {
                progressView.setVisibility(VISIBLE);
                progressView.getLayoutParams().width = getWidth() * progress / 100;
                progressView.requestLayout();
                // The animation is built only once the shimmer has a width, and later updates keep
                // the running one. It is rebuilt only after 0 or 100 clears it.
                if(shimmerView.getAnimation() == null && shimmerView.getWidth() > 0) {
                    // The sweep's end is measured in multiples of the highlight's own width.
                    // getWidth() / shimmerView.getWidth() is integer division, so a 600 px bar
                    // with a 128 px highlight gives 4 + 1.0 = 5.0. The highlight then moves from
                    // one width left of its start to five widths right over 2 seconds, restarting
                    // forever.
                    TranslateAnimation ta = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -1.0f,
                            Animation.RELATIVE_TO_SELF, getWidth() / shimmerView.getWidth() + 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    ta.setDuration(2000);
                    ta.setRepeatCount(Animation.INFINITE);
                    ta.setRepeatMode(Animation.RESTART);
                    shimmerView.setVisibility(VISIBLE);
                    shimmerView.setAnimation(ta);
                    shimmerView.getAnimation().start();
                }
            }
        }
    }

    public void setProgress(final int value) {
        // Posting moves the work onto the view's message queue, so the widths are read when the
        // message runs rather than at call time; each call queues its own update, and the updates
        // run in order.
        post(() -> applyProgress(value));
    }


    private void initViews() {
        Context context = getContext();

        FreeLayout track = new FreeLayout(context);
        addFreeView(track, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        track.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text_a20));

        progressView = new View(context);
        // ALIGN_PARENT_START anchors the fill at the start edge; its MATCH_PARENT width stands
        // until applyProgress sets a pixel width.
        track.addFreeViewWithRules(progressView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{ALIGN_PARENT_START});
        progressView.setBackgroundColor(0xFF6A9EFF);

        shimmerView = new ImageView(context);
        track.addFreeViewWithRules(shimmerView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, new int[]{CENTER_VERTICAL});
        shimmerView.setImageResource(R.drawable.light_gradient);

        View unfilledView = new View(context);
        // The unfilled part starts at the fill's end and is added after the highlight. Children
        // draw in the order they are added, so it draws over any part of the sweep that passes
        // beyond the filled width.
        track.addFreeViewRelative(unfilledView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, progressView, new int[]{END_OF});
        unfilledView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text_a20));

        textView = new TextView(context);
        // Added last so that the label draws above the fill, the highlight and the unfilled part.
        track.addFreeViewWithRules(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_IN_PARENT});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cornerRadius == 0) {
            cornerRadius = h / 2;
        }
        applyRoundedCorners(this, cornerRadius);
        // The highlight keeps a fixed 320:120 width-to-height ratio; a 48 px tall bar gives 48 *
        // 320 / 120 = 128 px.
        shimmerView.getLayoutParams().width = h * 320 / 120;
        shimmerView.requestLayout();
    }

    public void setText(int resid) {
        textView.setText(resid);
    }

    public void setTextColor(ColorStateList colors) {
        textView.setTextColor(colors);
    }

    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setTypeface(Typeface tf) {
        textView.setTypeface(tf);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int tp, float size) {
        textView.setTextSize(tp, size);
    }
}
