/*
 * Draws one dot for each page of a ViewPager's adapter and keeps the selected page's dot opaque
 * while the other dots fade. setViewPager attaches a page-change listener and calls rebuildDots,
 * which recreates the dots from the adapter count and then applies the current index through
 * setCurrentItem. When the user swipes, that listener reaches setCurrentItem after it tells the
 * optional OnPageSelectListener. Dot size, spacing and tint come from layout attributes or from
 * setColor. A pager with an adapter must be attached before setCurrentItem is called, or that call
 * throws.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

public class PageIndicator extends LinearLayout {

    private static final int DEFAULT_COLOR = Color.parseColor("#6A9EFF");
    private static final int DEFAULT_SIZE = DisplayUtils.dpToPx(8.0f);

    private int dotSize = DEFAULT_SIZE;
    private int dotColor = DEFAULT_COLOR;
    /**
     * This is set from dotSize before the constructor body runs, so spacing defaults to the
     * default dot size unless the layout sets it.
     */
    private int dotSpacing = dotSize;
    /**
     * The index is kept across rebuildDots so the selection survives a re-attach or a recolour.
     * rebuildDots clamps it when the page count shrinks.
     */
    private int currentItem;
    private ViewPager pager;
    private OnPageSelectListener listener;

    /**
     * Only onPageSelected does work. It passes the index to the listener first, then marks that dot
     * selected through setCurrentItem.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            if (listener != null) {
                listener.onPageSelect(position);
            }
            setCurrentItem(position);
        }
    };

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dots sit in one centred horizontal row.
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
            // Each attribute replaces its default only when the layout sets it.
            if (ta.hasValue(R.styleable.PageIndicator_pi_c_dotSize)) {
                dotSize = ta.getDimensionPixelSize(R.styleable.PageIndicator_pi_c_dotSize, DEFAULT_SIZE);
            }
            if (ta.hasValue(R.styleable.PageIndicator_pi_b_dotSpacing)) {
                dotSpacing = ta.getDimensionPixelSize(R.styleable.PageIndicator_pi_b_dotSpacing, DEFAULT_SIZE);
            }
            if (ta.hasValue(R.styleable.PageIndicator_pi_a_dotColor)) {
                dotColor = ta.getColor(R.styleable.PageIndicator_pi_a_dotColor, DEFAULT_COLOR);
            }
            ta.recycle();
        }
    }

    public void setOnPageSelectListener(OnPageSelectListener listener) {
        this.listener = listener;
    }

    /**
     * This moves the pager as well as the dots. An index outside the dot range leaves every dot at
     * 0.3 alpha.
     */
    public void setCurrentItem(int item) {
        if (pager == null) {
            throw new IllegalStateException("ViewPager must be instantiated first");
        }
        currentItem = item;
        pager.setCurrentItem(item);
        for (int i = 0, c = getChildCount(); i < c; i++) {
            getChildAt(i).setAlpha(i == item ? 1.0f : 0.3f);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setColor(int color) {
        dotColor = color;
        rebuildDots();
    }

    public void setViewPager(ViewPager pager, int currentItem) {
        setViewPager(pager);
        setCurrentItem(currentItem);
    }

    /**
     * The previous pager loses the listener before the adapter check runs.
     */
    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }

        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager doesn't have adapter ");
        }
        this.pager = pager;
        this.pager.addOnPageChangeListener(pageListener);
        rebuildDots();
    }

    /**
     * With no pager attached, the indicator is left with no children.
     */
    public void rebuildDots() {
        removeAllViews();
        if (pager == null) return;
        int numPages = pager.getAdapter().getCount();
        for (int i = 0; i < numPages; i++) {
            RelativeLayout dot = new RelativeLayout(getContext());
            // Each dot gets a square cell of dotSize + dotSpacing / 2 with the image centred in
            // it, so adjacent dots are about dotSpacing / 2 apart. Example: dotSize 24 and spacing
            // 24 give 36-pixel cells and a 12-pixel gap between the dots.
            addView(dot, new LayoutParams(dotSize + dotSpacing / 2, dotSize + dotSpacing / 2));

            ImageView image = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dotSize, dotSize);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setBackgroundResource(R.drawable.purple_dot_1);
            // The tint is applied only when the colour differs from the default, so otherwise the
            // drawable's own colours show.
            if (dotColor != DEFAULT_COLOR) {
                image.getBackground().setColorFilter(dotColor, PorterDuff.Mode.SRC_IN);
            }
            dot.addView(image, params);
        }
        // Example: 5 pages with currentItem 7 give 4, and an empty adapter gives 0.
        if (currentItem >= numPages) {
            currentItem = Math.max(numPages - 1, 0);
        }
        setCurrentItem(currentItem);
        requestLayout();
    }

    public interface OnPageSelectListener {
        void onPageSelect(int position);
    }
}
