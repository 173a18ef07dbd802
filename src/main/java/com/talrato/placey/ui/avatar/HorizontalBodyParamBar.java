/*
 * Draws a horizontal slider inside a 40 dp tall track: a grey 2 dp line, a blue 2 dp progress line
 * and a 20 dp round thumb. Dragging or tapping moves the thumb's start margin and sets the
 * progress line's width to the same pixel offset, and down and move events report an integer
 * percentage to the listener. setProgress runs the same mapping in the other direction from a
 * percentage. The thumb starts at 116 dp in, matching the progress line's initial width.
 */
package com.talrato.placey.ui.avatar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HorizontalBodyParamBar extends FreeLayout {
        private FreeLayout track;
        private View thumb;
        private View progressView;
        /**
         * Optional; every notification checks it for null.
         */
        private OnProgressChangedListener progressListener;

        public interface OnProgressChangedListener {
            void onProgressChanged(int progress);
        }

        public HorizontalBodyParamBar(Context context) {
            super(context);
            setup(context);
        }

        public HorizontalBodyParamBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup(context);
        }

        public HorizontalBodyParamBar(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setup(context);
        }

        private void setup(Context context) {
            FreeLayout root = (FreeLayout) addFreeView(new FreeLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Forcing left-to-right makes the start margin always a left offset, so the touch x
            // coordinate maps directly onto it.
            root.setLayoutDirection(LAYOUT_DIRECTION_LTR);

            track = (FreeLayout) root.addFreeView(new FreeLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeightInDp(track, 40);

            View inactiveTrack = track.addFreeViewWithRules(new View(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL});
            inactiveTrack.setBackgroundColor(0xFF666666);
            setHeightInDp(inactiveTrack, 2);
            setMarginInDp(inactiveTrack, 10, 0, 10, 0);

            progressView = track.addFreeViewWithRules(new View(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL});
            progressView.setBackgroundColor(0xFF6A9EFF);
            setWidthInDp(progressView, 116);
            setHeightInDp(progressView, 2);
            setMarginInDp(progressView, 10, 0, 10, 0);

            thumb = track.addFreeViewWithRules(new View(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL});
            thumb.setBackgroundResource(R.drawable.circle_purple);
            setWidthInDp(thumb, 20);
            setHeightInDp(thumb, 20);
            setMarginInDp(thumb, 116, 0, 0, 0);

            setupTouchListener();
        }

        public void setOnProgressChangedListener(OnProgressChangedListener progressListener) {
            this.progressListener = progressListener;
        }

        public void setProgress(int progress) {
            // Maps 0-100 onto the travel range, track width minus thumb width; with a 300 px track
            // and 60 px thumb, 50 becomes 120 px. Values outside 0-100 are not clamped, and before
            // layout both widths are 0, giving 0.
            float progressWidth = ((track.getWidth() - thumb.getWidth()) * (progress / 100f));
            RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
            thumbLayoutParams.setMarginStart((int) progressWidth);
            thumb.setLayoutParams(thumbLayoutParams);
            // The width is changed in place; the thumb's setLayoutParams just above requests the
            // layout pass that applies it.
            progressView.getLayoutParams().width = (int) progressWidth;

            if(progressListener != null) progressListener.onProgressChanged(progress);
        }

        @SuppressLint("ClickableViewAccessibility")
        private void setupTouchListener() {
            track.setOnTouchListener(new OnTouchListener() {
                private float touchX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                  if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The touch is clamped to the travel range so the thumb never leaves the
                    // track; x = -15 becomes 0 and, on a 300/60 track, x = 280 becomes 240.
                    touchX = Math.min(Math.max(event.getX(), 0), track.getWidth() - thumb.getWidth());
                    RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                    thumbLayoutParams.setMarginStart((int) touchX);
                    thumb.setLayoutParams(thumbLayoutParams);

                    ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                    layoutParams.width = (int) touchX;

                        // Percentage of travel, truncated: 120 of 240 px gives 50, and 239 px
                        // gives 99.
                        int progress = (int) (touchX / (track.getWidth() - thumb.getWidth()) * 100);
                        if(progressListener != null) progressListener.onProgressChanged(progress);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        touchX = Math.min(Math.max(event.getX(), 0), track.getWidth() - thumb.getWidth());
                        RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                        thumbLayoutParams.setMarginStart((int) touchX);
                        thumb.setLayoutParams(thumbLayoutParams);

                        ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                        layoutParams.width = (int) touchX;

                        int progress = (int) (touchX / (float) (track.getWidth() - thumb.getWidth()) * 100);
                        if(progressListener != null) progressListener.onProgressChanged(progress);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchX = Math.min(Math.max(event.getX(), 0), track.getWidth() - thumb.getWidth());
                        RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                        thumbLayoutParams.setMarginStart((int) touchX);
                        thumb.setLayoutParams(thumbLayoutParams);

                        ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                        layoutParams.width = (int) touchX;
                    }
                    // Every event is consumed, so the track keeps receiving the move stream for
                    // the drag.
                    return true;
                }
            });
        }
    }
