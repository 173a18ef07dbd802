/*
 * Shows an icon and a label inside a frame, styled by XML attributes. The attribute constructors
 * read the XML values into fields. onFinishInflate then inflates the icon_button layout into this
 * view, binds imageView and textView, and applies those values, so the fields wait until the
 * children exist. Clicks go through an internal listener that hands the caller's listener to
 * ClickLock.tryLock; setOnClickListener only records that listener. Rounded corners are applied
 * through RoundedCornerHelper when attributes are present.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.base.ClickLock;
import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.rounded.RoundedCornerHelper;
import com.talrato.placey.widget.rounded.RoundedCornerView;

/**
 * A button with an icon and a text label.
 */
public class IconButton extends FrameLayout implements RoundedCornerView {

    /**
     * Set only by the binding in onFinishInflate, so the setters below that use imageView or
     * textView need the view to have been inflated from XML first.
     */
    @BindView(R.id.icon)
    ImageView imageView;
    @BindView(R.id.textView)
    TextView textView;

    private Drawable icon, background;
    private OnClickListener clickListener;
    private String text;
    private ColorStateList textColor;
    private int textSize;
    private int textStyle;
    private int cornerRadius;
    private int iconSize;

    /**
     * Reads no attributes, so every field keeps its default.
     */
    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
            if (a.hasValue(R.styleable.IconButton_ib_a_icon)) {
                icon = a.getDrawable(R.styleable.IconButton_ib_a_icon);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            }
            if (a.hasValue(R.styleable.IconButton_android_background)) {
                background = a.getDrawable(R.styleable.IconButton_android_background);
            }
            if (a.hasValue(R.styleable.IconButton_ib_b_text)) {
                text = a.getString(R.styleable.IconButton_ib_b_text);
            }
            if (a.hasValue(R.styleable.IconButton_android_textColor)) {
                textColor = a.getColorStateList(R.styleable.IconButton_android_textColor);
            }
            // A field stays 0 when its attribute is absent. onFinishInflate applies textSize,
            // textStyle and iconSize only when they are above 0, so 0 keeps the layout's own
            // value.
            if (a.hasValue(R.styleable.IconButton_android_textSize)) {
                textSize = a.getDimensionPixelSize(R.styleable.IconButton_android_textSize, -1);
            }
            if (a.hasValue(R.styleable.IconButton_android_textStyle)) {
                // The normal style is 0, so it is never applied by the check in onFinishInflate.
                textStyle = a.getInt(R.styleable.IconButton_android_textStyle, 0);
            }
            if (a.hasValue(R.styleable.IconButton_ib_c_iconSize)) {
                iconSize = a.getDimensionPixelSize(R.styleable.IconButton_ib_c_iconSize, -1);
            }
            if (a.hasValue(R.styleable.IconButton_ib_d_cornerRadius)) {
                cornerRadius = a.getDimensionPixelSize(R.styleable.IconButton_ib_d_cornerRadius, 0);
            }
            a.recycle();
            // Called even when cornerRadius is 0, and only when attrs is non-null.
            applyRoundedCorners(this, cornerRadius);
        }
    }

    private void performClick(View v) {
        // Relies on clickListener being non-null; postClick checks it before handing this call on.
        clickListener.onClick(v);
    }

    private void postClick(View v) {
        if (clickListener != null) {
            // The caller's listener is not called directly: performClick is wrapped in a lambda
            // and passed to ClickLock.tryLock.
            ClickLock.tryLock(() -> performClick(v));
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // inflate with this as root attaches icon_button under this view and returns this, which
        // ButterKnife then searches for R.id.icon and R.id.textView.
        ButterKnife.bind(this, inflate(getContext(), R.layout.icon_button, this));

        // In the layout editor only the inflated children are shown; padding, attribute values and
        // click wiring are skipped.
        if (isInEditMode()) return;

        int paddingH = DisplayUtils.dpToPx(10);
        setPaddingRelative(paddingH, 0, paddingH, 0);
        setMinimumWidth(DisplayUtils.dpToPx(48));
        setMinimumHeight(DisplayUtils.dpToPx(36));
        // background is null when no android:background was given, and setBackground(null) leaves
        // the button with no background.
        setBackground(background);
        if (text != null)
            textView.setText(text);
        if (textColor != null)
            textView.setTextColor(textColor);
        if (textSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (textStyle > 0)
            textView.setTypeface(textView.getTypeface(), textStyle);
        if (icon != null) {
            imageView.setImageDrawable(icon);
        }
        if (iconSize > 0) {
            // The cast requires imageView's parent in icon_button to be a RelativeLayout; the icon
            // becomes a square of iconSize pixels.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            p.width = p.height = iconSize;
            imageView.setLayoutParams(p);
        }
        // super is used because this class's own setOnClickListener only stores the listener and
        // would never register postClick.
        super.setOnClickListener(v -> postClick(v));
    }

    public void setIcon(int resId) {
        imageView.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Passing the state down lets selector drawables and colour lists on the icon and label
        // follow the button's selected state.
        imageView.setSelected(selected);
        textView.setSelected(selected);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextAppearance(Context context, int resId) {
        textView.setTextAppearance(context, resId);
    }
    
    public void setTextColor(int color) { textView.setTextColor(color); }

    public void setTextColor(ColorStateList colors) { textView.setTextColor(colors); }

    public ColorStateList getTextColors() { return textView.getTextColors(); }

    public CharSequence getText() { return textView.getText(); }

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }
}
