/*
 * Speed-dial layout whose last child is the main floating action button and whose other children
 * are mini actions stacked above it when expanded. On attach, every non-last child is hidden and
 * wired to onChildClick, and the last child is wired to toggle unless a hint listener was set
 * first. expand and collapse flip the expanded flag, run animateChildren and notify the state
 * listener. A child click first clicks the main button, which normally collapses the menu, then
 * calls the fab listener.
 */
package com.talrato.placey.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.talrato.app.log.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingActionMenu extends RelativeLayout {

    private static final String logTag = FloatingActionMenu.class.getSimpleName();

    /**
     * Shared by every child animation, so all children slide with the same easing.
     */
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private FloatingActionButton fab;
    private View.OnClickListener fabClickListener;
    private View.OnClickListener hintClickListener;
    /**
     * Guards expand and collapse so a repeated call does nothing and the listener is not notified
     * twice.
     */
    private boolean expanded;
    private StateChangeListener stateChangeListener;

    public void setOnFabClickListener(OnClickListener fabClickListener) {
        this.fabClickListener = fabClickListener;
    }

    public void setOnHintClickListener(OnClickListener hintClickListener) {
        this.hintClickListener = hintClickListener;
    }

    public void setOnStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    public FloatingActionMenu(Context context) {
        super(context);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stacks the child views above the last view (the main FAB) or collapses them back onto it.
     * @param expand true to expand, false to collapse and hide the other children afterwards
     */
    private void animateChildren(boolean expand) {
        // i counts from the main button (i = 0, the last child) up the stack. With gap 32 and a
        // 100 px tall child, i = 2 moves that child to -264 when expanding.
        final int last = getChildCount();
        for (int i = 0; i < last; i++) {
            int idx = last - i - 1;
            boolean isTop = idx == last - 1;

            final View child = getChildAt(idx);
            final int shiftY = expand ? -(getGap() + child.getHeight()) * i : 0;

            ViewPropertyAnimator anim = child.animate().setDuration(300).setInterpolator(interpolator).translationY(shiftY);
            child.setVisibility(View.VISIBLE);

            // The main button never moves, since i = 0 gives zero shift; it is marked selected
            // while collapsed and unselected while expanded.
            if (isTop) {
                child.setSelected(!expand);
            }
            else {
                // Other children are made visible before sliding and are hidden only after the
                // collapse slide ends, so they stay on screen while moving back.
                if (!expand) {
                    anim.withEndAction(() -> child.setVisibility(View.INVISIBLE));
                }
            }
            anim.start();
        }
    }

    private void toggle(View view) {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void onChildClick(View view) {
        // Runs the main button's own listener first, normally toggle, which collapses the expanded
        // menu.
        fab.callOnClick();
        if (fabClickListener != null) {
            fabClickListener.onClick(view);
        }
    }

    public int getGap() {
        return 32;
    }

    public void collapse() {
        if (!expanded) return;


        expanded = false;
        animateChildren(false);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(fab, expanded);
        }
    }

    public void expand() {
        if (expanded) return;

        expanded = true;
        animateChildren(true);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(fab, expanded);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final int childCount = getChildCount();
        int total = 0;

        for (int i = 0; i < childCount; i++) {

            final View child = getChildAt(i);

            total += child.getHeight();
            Logger.log(logTag, "onAttachedToWindow: " + child.getMeasuredHeight());

            if (i == childCount - 1) {
                fab = (FloatingActionButton) child;
                // The hint listener is read only here, so setOnHintClickListener must be called
                // before attach to take effect; the cast throws if the last child is not a
                // FloatingActionButton.
                child.setOnClickListener((hintClickListener != null) ? hintClickListener : this::toggle);
            }
            else {
                // hidden until the menu is expanded
                child.setVisibility(View.INVISIBLE);
                child.setOnClickListener(this::onChildClick);
            }

        }
        Logger.log(logTag, "onAttachedToWindow: total:" + total);

    }

    public interface StateChangeListener {
        void onStateChanged(FloatingActionButton fab, boolean expanded);
    }
}
