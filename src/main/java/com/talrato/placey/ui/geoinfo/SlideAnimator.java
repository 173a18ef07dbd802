package com.talrato.placey.ui.geoinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.talrato.app.function.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides a GeoinfoView's panel up and down: expanded (top at 0, the full detail list), collapsed or
 * minimized (top at collapsedTop, the mini card). Each slide runs its listeners. The state listener
 * hears the mini state when it is set while the panel shows the mini card, and again each time a
 * slide from the expanded panel back to the mini card ends (0 = minimized, 3 = collapsed); a slide
 * that stays on the mini card is not reported, so a listener that lays the card out again does not
 * start another round.
 */
public class SlideAnimator {
    private final View view;
    public boolean expanded;
    /** Whether the next slides animate (false: they jump). */
    public boolean animateOnShow = true;
    /** The panel's top while it shows the mini card. */
    public int collapsedTop;
    private final List<Animator.AnimatorListener> miniListeners = new ArrayList<>();
    private final List<Animator.AnimatorListener> expandListeners = new ArrayList<>();
    private final List<Animator.AnimatorListener> collapseListeners = new ArrayList<>();
    private Consumer<Integer> onStateChange;

    public SlideAnimator(View view) {
        this.view = view;
    }

    public void setOffset(int top) {
        collapsedTop = top;
        if (!expanded) view.setTranslationY(top);
    }

    public void setOnStateChange(Consumer<Integer> listener) {
        onStateChange = listener;
        if (listener != null && !expanded) listener.accept(0);
    }

    public void addMiniListener(Animator.AnimatorListener l) { miniListeners.add(l); }

    public void addExpandListener(Animator.AnimatorListener l) { expandListeners.add(l); }

    public void addCollapseListener(Animator.AnimatorListener l) { collapseListeners.add(l); }

    public void expand() {
        expanded = true;
        slide(0, expandListeners, -1);
    }

    public void collapse() {
        boolean wasExpanded = expanded;
        expanded = false;
        slide(collapsedTop, collapseListeners, wasExpanded ? 3 : -1);
    }

    public void minimize() {
        boolean wasExpanded = expanded;
        expanded = false;
        slide(collapsedTop, miniListeners, wasExpanded ? 0 : -1);
    }

    private void slide(float top, List<Animator.AnimatorListener> listeners, int state) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, top);
        animator.setDuration(animateOnShow ? 250 : 0);
        for (Animator.AnimatorListener l : listeners) animator.addListener(l);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (state >= 0 && onStateChange != null) onStateChange.accept(state);
            }
        });
        animator.start();
    }
}
