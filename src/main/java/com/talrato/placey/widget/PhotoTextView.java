/*
 * Stacks an optional image above a padded text view. The image stays GONE, so only the text shows
 * until setImageResource makes it visible. The text setters pass their values straight to the
 * inner TextView.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.talrato.placey.widget.easyview.FreeLayout;

public class PhotoTextView extends FreeLayout {

    public ImageView photoView;
    public TextView textView;

    public PhotoTextView(Context context) {
        super(context);
        ImageView photoView = new ImageView(context);
        addChild(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.photoView = photoView;
        this.photoView.setVisibility(View.GONE);

        TextView textView = new TextView(context);
        // The text is laid out BELOW the photo view, which takes no space while it is GONE.
        addChildWithRules(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, photoView, new int[]{BELOW});
        // This gives the text 8 dp of padding on every side.
        setPaddingInDp(textView, 8, 8, 8, 8);
        this.textView = textView;
    }

    public void setMaxWidth(int maxWidth) {
        this.textView.setMaxWidth(maxWidth);
    }

    public void setMinHeight(int minHeight){
        this.textView.setMinHeight(minHeight);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
    }

    /**
     * The value goes to TextView.setTextSize(float), which reads it in sp.
     */
    public void setTextSize(int sp) {
        textView.setTextSize(sp);
    }

    public void setTypeface(Typeface tf, int style) {
        textView.setTypeface(tf, style);
    }

    /**
     * This switches to the photo-card layout. The image gets a fixed 312 x 208 dp size, and the
     * text is forced to the same 312 dp width and centred so it lines up under the image. Calling
     * it again only replaces the drawable, because the sizes stay the same.
     */
    public void setImageResource(@DrawableRes int resId) {
        photoView.setImageResource(resId);
        setWidthInDp(this.photoView, 312);
        setHeightInDp(this.photoView, 208);
        setWidthInDp(this.textView, 312);
        photoView.setVisibility(View.VISIBLE);
        textView.setGravity(Gravity.CENTER);
    }
}
