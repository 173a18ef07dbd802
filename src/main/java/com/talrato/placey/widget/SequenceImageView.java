/*
 * Stacks one full-size ImageView per resource in an inner layout and, when there are two or more,
 * shows them in turn. showFrame makes a frame visible, fades it in and posts a callback 3000 ms
 * later; advanceFrame then fades that frame out, hides it and shows the next index modulo the
 * count. setImageResource rebuilds the list and restarts the sequence, and the generation counter
 * stops callbacks from an earlier call from touching the new list.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Cycles through a sequence of images, fading each one in and out at a fixed interval.
 */
public class SequenceImageView extends FreeLayout {

    private FreeLayout container;
    private List<ImageView> imageViews = Lists.newArrayList();
    /**
     * Bumped by setImageResource so callbacks posted for an earlier sequence do nothing.
     */
    private int sequenceGeneration;

    public SequenceImageView(Context context) {
        super(context);
        FreeLayout layout = new FreeLayout(context);
        addFreeView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Images go into this child layout, so setImageResource clears only them and nothing else
        // added to this view.
        container = layout;
    }

    private void advanceFrame(int currentFrame, Animation animationOut) {
        imageViews.get(currentFrame).startAnimation(animationOut);
        imageViews.get(currentFrame).setVisibility(View.INVISIBLE);
        // Wraps around: with three images, frame 2 is followed by (2 + 1) % 3 = 0.
        showFrame((currentFrame + 1) % imageViews.size());
    }

    private void showFrame(int currentFrame) {
        Context context = getContext();
        Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        imageViews.get(currentFrame).setVisibility(View.VISIBLE);
        imageViews.get(currentFrame).startAnimation(animationIn);
        // Captured now and compared when the delayed callback runs; a later setImageResource has
        // bumped the field by then, so the old chain stops.
        int generation = sequenceGeneration;
        imageViews.get(currentFrame).postDelayed(() -> {
            if (generation == sequenceGeneration)
                advanceFrame(currentFrame, animationOut);
        }, 3000);
    }

    public void setImageResource(int... resIds) {
        Context context = getContext();
        // clears all
        ++sequenceGeneration;
        container.removeAllViews();
        imageViews.clear();
        // adds all
        for (int i = 0; i < resIds.length; ++i) {
            ImageView iv = new ImageView(context);
            container.addFreeView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            iv.setImageResource(resIds[i]);
            // Every image starts hidden, and showFrame or the single-image case below decides
            // which one appears; with no resources nothing is shown.
            iv.setVisibility(View.INVISIBLE);
            imageViews.add(iv);
        }
        // cycles through all the images
        if (imageViews.size() > 1)
            showFrame(0);
        else if (imageViews.size() > 0)
            imageViews.get(0).setVisibility(View.VISIBLE);
    }
}
