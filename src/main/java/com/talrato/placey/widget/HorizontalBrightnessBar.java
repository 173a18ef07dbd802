/*
 * Draws an icon followed by a 252dp track with a thin line and a round 20dp thumb, and turns
 * touches on the track into a thumb position and a 0..1 ratio. setup builds the views and then
 * attaches the touch handler. On down and move, the handler moves the thumb through its start
 * margin and reports onProgressChanged; on up, it reports onProgressFinished. setProgress goes the
 * other way: it places the thumb from a ratio and also reports onProgressChanged. The listener is
 * optional, and touches move the thumb with or without it.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HorizontalBrightnessBar extends FreeLayout {

    /**
     * onProgressChanged fires while the finger is down and from setProgress; onProgressFinished
     * fires when the finger lifts.
     */
    public interface OnProgressChangedListener {
        void onProgressFinished(float ratio);
        void onProgressChanged(float ratio);
    }

    private FreeLayout track;
    private View thumb;
    private OnProgressChangedListener progressListener;

    private void setupTouchListener() {
        track.setOnTouchListener(new View.OnTouchListener() {
            // Thumb offset in pixels; each event recomputes it from the touch x alone.
            private float position;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Subtracting half the 20dp thumb width centres the thumb under the finger,
                    // and the result is then clamped to 0..(track width - thumb width). For
                    // example, at 1x density the range is 0..232, and a touch at x=126 gives 116
                    // and a ratio of 116/232 = 0.5.
                    position = Math.min(Math.max(e.getX() - DisplayUtils.dpToPx(20) / 2, 0), track.getWidth() - thumb.getWidth());
                    RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                    thumbParams.setMarginStart((int) (position));
                    thumb.setLayoutParams(thumbParams);
                    float ratio = position / (track.getWidth() - thumb.getWidth());
                    if (progressListener != null)
                        progressListener.onProgressChanged(ratio);
                }else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    position = Math.min(Math.max(e.getX() - DisplayUtils.dpToPx(20) / 2, 0), track.getWidth() - thumb.getWidth());
                    RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                    thumbParams.setMarginStart((int) (position));
                    thumb.setLayoutParams(thumbParams);
                    float ratio = position / (track.getWidth() - thumb.getWidth());
                    if (progressListener != null)
                        progressListener.onProgressChanged(ratio);
                }else if (e.getAction() == MotionEvent.ACTION_UP) {
                    position = Math.min(Math.max(e.getX() - DisplayUtils.dpToPx(20) / 2, 0), track.getWidth() - thumb.getWidth());
                    RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                    thumbParams.setMarginStart((int) (position));
                    thumb.setLayoutParams(thumbParams);
                    float ratio = position / (track.getWidth() - thumb.getWidth());
                    // On lift the ratio goes to onProgressFinished only, not also to
                    // onProgressChanged.
                    if (progressListener != null)
                        progressListener.onProgressFinished(ratio);
                }
                // Returning true consumes ACTION_DOWN, which lets the track keep receiving the
                // MOVE and UP events of the same gesture.
                return true;
            }
        });
    }

    private void setup(Context context) {
        FreeLayout root = new FreeLayout(context);
        addFreeView(root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Forced left-to-right so the thumb's start margin is measured from the left and ratio 0
        // is the left end, even in right-to-left locales.
        root.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setPaddingInDp(root, 0, 0, 8, 0);
            ImageView icon = new ImageView(context);
            root.addFreeView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_VERTICAL});
            setWidthInDp(icon, 40);
            setHeightInDp(icon, 40);
            icon.setImageResource(R.drawable.light_icon);
            track = new FreeLayout(context);
            root.addFreeView(track, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_VERTICAL}, icon, new int[]{END_OF});
            setWidthInDp(track, 252);
            setHeightInDp(track, 40);
            setMarginInDp(track, 10, 0, 0,0);
                View line = new View(context);
                track.addFreeView(line, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_VERTICAL});
                line.setBackgroundColor(0xFFFFFFFF);
                setHeightInDp(line, 2);
                // The 10dp insets are half the thumb width, so the line runs from the thumb's
                // centre at ratio 0 to its centre at ratio 1.
                setMarginInDp(line, 10, 0, 10, 0);
                thumb = new View(context);
                track.addFreeView(thumb, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_VERTICAL});
                thumb.setBackgroundResource(R.drawable.circle_white);
                setWidthInDp(thumb, 20);
                setHeightInDp(thumb, 20);
                // 116dp is (252 - 20) / 2, so the thumb starts centred, matching a ratio of 0.5.
                setMarginInDp(thumb, 116, 0, 0,0);

        // Attached last because the handler reads the track and thumb sizes.
        setupTouchListener();
    }

    public HorizontalBrightnessBar(Context context) {
        super(context);
        setup(context);
    }

    public HorizontalBrightnessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public HorizontalBrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener l) {
        progressListener = l;
    }

    /**
     * This also notifies onProgressChanged, so a listener that calls setProgress from that
     * callback is called again. Before the first layout both widths are 0, and the margin comes
     * out as 0.
     */
    public void setProgress(float ratio) {
        // Expects a ratio in 0..1, the range the touch handler reports; with 232px of travel, 0.5
        // gives a 116px start margin.
        float position = (track.getWidth() - thumb.getWidth()) * ratio;
        RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        thumbParams.setMarginStart((int) (position));
        thumb.setLayoutParams(thumbParams);
        if (progressListener != null)
            progressListener.onProgressChanged(ratio);
    }
}
