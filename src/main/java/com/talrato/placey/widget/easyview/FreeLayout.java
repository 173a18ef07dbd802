/*
 * Builds and positions RelativeLayout children from code. Every add and set overload funnels into
 * params(), which turns width and height through size() and then adds parent rules and anchor
 * rules through rules(). The add overloads pass those params to addView, so the view joins this
 * layout. The set overloads replace the layout params of a view that is already a child. The
 * margin, padding and size helpers turn dp into pixels through dp(), and toLayoutSize turns pixels
 * back into dp, all from the current display density.
 */
package com.talrato.placey.widget.easyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that builds its children in code: each add/set call gives the child its size
 * (MATCH_PARENT / WRAP_CONTENT, or a positive size in dp), its parent rules and its rules relative
 * to an anchor view, and returns the child.
 */
public class FreeLayout extends RelativeLayout {

    public FreeLayout(Context context) {
        super(context);
    }

    public FreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel, e.g. 10 dp at density
     * 2.75 is 27.5, which becomes 28 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** A size given to this layout: MATCH_PARENT/WRAP_CONTENT as they are, other values in dp. */
    private int size(int value) {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so any negative value is passed
        // through unchanged. Zero stays 0 px, and 48 at density 2 becomes 96 px.
        return value < 0 ? value : dp(value);
    }

    /** Pixels into this layout's unit (dp). */
    public int toLayoutSize(int px) {
        // Rounds the reverse conversion, so a round trip can drift: 10 dp at density 2.75 becomes
        // 28 px, and 28 px becomes 10.18, which rounds back to 10.
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    /**
     * Rules without a subject (such as alignment to the parent) are added first. Anchor rules are
     * added only when both the anchor and its rule array are non-null; otherwise that part is
     * skipped.
     */
    private static void rules(LayoutParams params, int[] rules, View anchor, int[] anchorRules) {
        if (rules != null) {
            for (int rule : rules) params.addRule(rule);
        }
        if (anchor != null && anchorRules != null) {
            // Relative rules point at the anchor by id, so an anchor without one gets a generated
            // id, which it keeps afterwards.
            if (anchor.getId() == View.NO_ID) anchor.setId(View.generateViewId());
            for (int rule : anchorRules) params.addRule(rule, anchor.getId());
        }
    }

    private LayoutParams params(int width, int height, int[] rules, View anchor, int[] anchorRules) {
        LayoutParams params = new LayoutParams(size(width), size(height));
        rules(params, rules, anchor, anchorRules);
        return params;
    }

    // ---- add: the view joins this layout

    public View addFreeView(View view, int width, int height) {
        return addFreeView(view, width, height, null, null, null);
    }

    public View addFreeView(View view, int width, int height, int[] rules) {
        return addFreeView(view, width, height, rules, null, null);
    }

    public View addFreeView(View view, int width, int height, int[] rules, View anchor, int[] anchorRules) {
        // addView throws when the view already has a parent, so use the set overloads for views
        // that are already placed.
        addView(view, params(width, height, rules, anchor, anchorRules));
        return view;
    }

    public View addFreeView(View view, int width, int height, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, null, anchor, anchorRules);
    }

    public View addFreeViewWithRules(View view, int width, int height, int[] rules) {
        return addFreeView(view, width, height, rules, null, null);
    }

    public View addFreeViewRelative(View view, int width, int height, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, null, anchor, anchorRules);
    }

    public View addFreeViewRelativeTo(View view, int width, int height, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, null, anchor, anchorRules);
    }

    public View addFreeViewWithRulesRelativeTo(View view, int width, int height, int[] rules, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, rules, anchor, anchorRules);
    }

    public View addFreeViewRelativeToBoth(View view, int width, int height, View anchor1, int[] rules1, View anchor2, int[] rules2) {
        // When rules1 and rules2 share a verb, the second anchor wins, because
        // RelativeLayout.LayoutParams keeps one subject per verb.
        LayoutParams params = params(width, height, null, anchor1, rules1);
        rules(params, null, anchor2, rules2);
        addView(view, params);
        return view;
    }

    /** Adds the view to another group (a child of this layout) with the given size. */
    public View addFreeViewTo(ViewGroup parent, View view, int width, int height) {
        // A RelativeLayout parent gets RelativeLayout params, and any other group gets
        // MarginLayoutParams. In both cases the size is in dp and no rules are added.
        ViewGroup.LayoutParams params = parent instanceof RelativeLayout
                ? new LayoutParams(size(width), size(height))
                : new ViewGroup.MarginLayoutParams(size(width), size(height));
        parent.addView(view, params);
        return view;
    }

    public View addChild(View view, int width, int height) {
        return addFreeView(view, width, height);
    }

    public View addChildView(View view, int width, int height) {
        return addFreeView(view, width, height);
    }

    public View addChildWithRules(View view, int width, int height, int[] rules) {
        return addFreeView(view, width, height, rules);
    }

    public View addChildWithRules(View view, int width, int height, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, null, anchor, anchorRules);
    }

    public View addChildRelativeTo(View view, int width, int height, int[] rules, View anchor, int[] anchorRules) {
        return addFreeView(view, width, height, rules, anchor, anchorRules);
    }

    public View addChildRelativeToBoth(View view, int width, int height, View anchor1, int[] rules1, View anchor2, int[] rules2) {
        return addFreeViewRelativeToBoth(view, width, height, anchor1, rules1, anchor2, rules2);
    }

    // ---- set: the view (already a child) gets new size and rules

    public View setFreeView(View view, int width, int height) {
        return setFreeView(view, width, height, null, null, null);
    }

    public View setFreeView(View view, int width, int height, int[] rules) {
        return setFreeView(view, width, height, rules, null, null);
    }

    public View setFreeView(View view, int width, int height, View anchor, int[] anchorRules) {
        return setFreeView(view, width, height, null, anchor, anchorRules);
    }

    public View setFreeView(View view, int width, int height, int[] rules, View anchor, int[] anchorRules) {
        // The new params are built from scratch, so any earlier rules and margins of the view are
        // dropped.
        view.setLayoutParams(params(width, height, rules, anchor, anchorRules));
        return view;
    }

    /** Places the view at (x, y) from the top start corner with the given size, all in dp. */
    public View setFreeView(View view, int x, int y, int width, int height) {
        LayoutParams params = params(width, height, null, null, null);
        // At density 2, x=16 and y=8 give a 32 px start margin and a 16 px top margin. With no
        // alignment rules, RelativeLayout places the view from its top-start corner.
        params.setMargins(dp(x), dp(y), 0, 0);
        // The start margin overrides the left margin, so in a right-to-left layout x is measured
        // from the right edge. The end margin is cleared to 0.
        params.setMarginStart(dp(x));
        params.setMarginEnd(0);
        view.setLayoutParams(params);
        return view;
    }

    /** This layout fills its parent both ways. */
    public void setFreeLayoutFF() {
        // Existing params are reused so their type (and any margins) is kept. Plain ViewGroup
        // params are created only when the layout has none yet.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    public void setWidthInDp(View view, float width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The value is always converted as dp, unlike size(), so MATCH_PARENT and WRAP_CONTENT are
        // not passed through here.
        params.width = dp(width);
        view.setLayoutParams(params);
    }

    public void setHeightInDp(View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = dp(height);
        view.setLayoutParams(params);
    }

    public void setMarginInDp(View view, float left, float top, float right, float bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params without margin support are left untouched, and no error is raised.
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).setMargins(dp(left), dp(top), dp(right), dp(bottom));
            ((MarginLayoutParams) params).setMarginStart(dp(left));
            ((MarginLayoutParams) params).setMarginEnd(dp(right));
            view.setLayoutParams(params);
        }
    }

    /** Margins in this layout's unit (dp). */
    public void setMargin(View view, float left, float top, float right, float bottom) {
        setMarginInDp(view, left, top, right, bottom);
    }

    /** Margins in pixels, left and right as given (not start/end). */
    public void setMarginInAbs(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public void setPaddingInDp(View view, float left, float top, float right, float bottom) {
        // These are relative paddings, so left becomes start and right becomes end; in a
        // right-to-left layout the left value pads the right side.
        view.setPaddingRelative(dp(left), dp(top), dp(right), dp(bottom));
    }
}
