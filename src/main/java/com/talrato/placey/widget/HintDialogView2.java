/*
 * Builds a hint bubble: a gradient-backed container holding a bold, centred message in a white
 * rounded box and a small arrow view, and lets the caller choose where the arrow sits. Every
 * constructor runs setup, which creates the three child views and gives the message and the arrow
 * their look and size. One of the setTrianglePosition methods is then called to place the
 * container and the arrow. Each of those methods also sets the message's 36dp minimum height, 8dp
 * padding and 8dp top margin again, alongside its own placement rules.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HintDialogView2 extends FreeLayout {
    /**
     * Holds both the message and the arrow; the positioning methods place this container within
     * the view and the arrow within the container.
     */
    private FreeLayout container;
    private TextView messageView;
    private View triangleView;

    public HintDialogView2(Context context) {
        super(context);
        setup(context);
    }
    public HintDialogView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    public HintDialogView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    // The edge rules align to the parent's left / right edge
    public void setTrianglePosition(boolean up, int margin) {
        // up only picks the side. With true, the container and the arrow align to the right edge
        // in left-to-right layouts, or the left edge in right-to-left ones. With false, they go to
        // the opposite edge. margin is in dp and is measured from that edge.
        if (up) {
            setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT});
            setFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            messageView.setMinHeight(DisplayUtils.dpToPx(36));
            setPaddingInDp(messageView, 8, 8, 8, 8);
            setMarginInDp(messageView, 0, 8, 0, 0);
            setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT});
            setWidthInDp(triangleView, 16);
            setHeightInDp(triangleView, 8);
            // Here margin is the right margin. For example, margin 20 in a left-to-right layout
            // leaves the arrow 20dp in from the container's right edge. The 1dp top margin puts
            // the 8dp-tall arrow at 1dp to 9dp, so it overlaps the message's 8dp top margin by
            // 1dp.
            setMarginInDp(triangleView, 0, 1, margin, 0);
        }
        else {
            setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT});
            setFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            messageView.setMinHeight(DisplayUtils.dpToPx(36));
            setPaddingInDp(messageView, 8, 8, 8, 8);
            setMarginInDp(messageView, 0, 8, 0, 0);
            // `!isRtl ? LEFT : RIGHT` picks the same edge as the container rule above, so the
            // arrow stays on the container's side; margin becomes the left margin.
            setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{!DisplayUtils.isRtl() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT});
            setWidthInDp(triangleView, 16);
            setHeightInDp(triangleView, 8);
            setMarginInDp(triangleView, margin, 1, 0,0);
        }
    }

    /**
     * Places the arrow a pixel distance from the message's start edge rather than from a parent
     * edge; the container gets no alignment rule.
     */
    public void setTrianglePositionAbs(int absLeft) {
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageView.setMinHeight(DisplayUtils.dpToPx(36));
        setPaddingInDp(messageView, 8, 8, 8, 8);
        setMarginInDp(messageView, 0, 8, 0, 0);
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, messageView, new int[]{RelativeLayout.ALIGN_START});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        // 8dp is half of the arrow's 16dp width, so absLeft marks where the arrow's middle falls.
        // For example, absLeft of 100px at 2x density gives an 84px margin.
        setMarginInAbs(triangleView, absLeft - DisplayUtils.dpToPx(8), 1, 0,0);
    }

    /**
     * Mirror of setTrianglePositionAbs: the arrow aligns to the message's end edge, and absRight
     * minus half the arrow width becomes its right margin.
     */
    public void setTrianglePositionFromEndAbs(int absRight) {
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageView.setMinHeight(DisplayUtils.dpToPx(36));
        setPaddingInDp(messageView, 8, 8, 8, 8);
        setMarginInDp(messageView, 0, 8, 0, 0);
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, messageView, new int[]{RelativeLayout.ALIGN_END});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        setMarginInAbs(triangleView,0, 1, absRight - DisplayUtils.dpToPx(8),0);
    }

    /**
     * Centres the container, the message and the arrow horizontally; the arrow keeps its 1dp top
     * margin and gets no side margin.
     */
    public void setTrianglePositionInCenter() {
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
        setFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
        messageView.setMinHeight(DisplayUtils.dpToPx(36));
        setPaddingInDp(messageView, 8, 8, 8, 8);
        setMarginInDp(messageView, 0, 8, 0, 0);
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        setMarginInDp(triangleView, 0, 1, 0,0);
    }

    public void setup(Context context) {
        // 8dp above and below the whole bubble.
        setPaddingInDp(this, 0, 8, 0, 8);
        container = new FreeLayout(context);
        addFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            container.setBackgroundResource(R.drawable.gradient_top_down_round_bg);
            messageView = new TextView(context);
            // Message and arrow are children of the container, not of this view, so the
            // parent-edge rules in the positioning methods refer to the container's edges.
            container.addFreeView(messageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                messageView.setBackgroundResource(R.drawable.round_corner_white_bg_8);
                messageView.setTextColor(0xFF000000);
                messageView.setGravity(Gravity.CENTER);
                messageView.setTextSize(14);
                messageView.setTypeface(null, Typeface.BOLD);
                messageView.setMinHeight(DisplayUtils.dpToPx(36));
                setPaddingInDp(messageView, 8, 8, 8, 8);
                setMarginInDp(messageView, 0, 8, 0, 0);
            triangleView = new View(context);
            container.addFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // No method in this class changes this upward arrow drawable.
                triangleView.setBackgroundResource(R.drawable.arrow_up_white);
                setWidthInDp(triangleView, 16);
                setHeightInDp(triangleView, 8);
    }

}
