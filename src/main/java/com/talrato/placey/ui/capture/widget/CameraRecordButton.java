/*
 * Provides a circular record button that grows while recording and shows an indicator inside it.
 * Once the XML is inflated, it inflates its own layout of progress bar, background and indicator,
 * binds them, gives them rounded or oval outlines, and sends clicks to `OnActionListener`.
 * Background setters go to the inner background view instead of the frame. `setRecording` disables
 * clicks, tells `OnRecordStateListener`, and animates the button's width and height over 150 ms
 * between two dimension resources, showing or hiding the indicator as it goes.
 */
package com.talrato.placey.ui.capture.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.DisplayUtils;

public class CameraRecordButton extends FrameLayout {

    /**
     * Called on each click while the button is clickable. `setRecording(true)` turns clicks off.
     */
    public interface OnActionListener {
        void onAction();
    }

    /**
     * Receives every `setRecording` value, plus an initial false when the listener is set.
     */
    public interface OnRecordStateListener {
        void onRecordingStateChanged(CameraRecordButton button, boolean isRecording);
    }

    private OnActionListener onActionListener;
    private OnRecordStateListener onRecordStateListener;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.bg)
    View bg;
    @BindView(R.id.indicator)
    View indicator;

    /**
     * Holds the animation now running. Comparing against it lets a replaced animation skip its end
     * action.
     */
    private ValueAnimator sizeAnimator;

    public CameraRecordButton(Context context) {
        super(context);
    }

    public CameraRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLayoutResource() {
        return R.layout.camera_record_button;
    }

    private void onButtonClick(View view) {
        if (onActionListener != null) {
            onActionListener.onAction();
        }
    }

    private void setIndicatorVisibleNow(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The animation argument is not used; the background is simply made visible.
     */
    private void showBackground(Animation anim) {
        bg.setVisibility(View.VISIBLE);
    }

    /**
     * Width and height both take the animated value, so the button stays square and `bg`'s oval
     * outline stays a circle.
     */
    private void applyAnimatedSize(ValueAnimator animator) {
        float newSize = (float) animator.getAnimatedValue();
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = params.width = (int) newSize;
        setLayoutParams(params);
    }

    /**
     * The indicator is clipped to a rounded rectangle with 8 dp corners, and `bg` to an oval. Both
     * outlines are worked out from the view's current size each time.
     */
    public void setupOutlines() {
        indicator.setClipToOutline(true);
        indicator.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DisplayUtils.dpToPx(8.0F));
            }
        });

        bg.setClipToOutline(true);
        bg.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor, no children are inflated or bound, so the bound fields stay null.
        if (isInEditMode()) {
            return;
        }
        // Child views must be inflated into this frame before `ButterKnife.bind` can find them;
        // all the setters below depend on that.
        inflate(getContext(), getLayoutResource(), this);
        ButterKnife.bind(this);
        setupOutlines();
        setOnClickListener(v -> onButtonClick(v));
    }

    /**
     * Before inflation `bg` is still null, for example while the superclass constructor applies a
     * background. The drawable then goes to the frame itself.
     */
    @Override
    public void setBackground(Drawable background) {
        if (bg == null) {
            super.setBackground(background);
            return;
        }
        bg.setBackground(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Unlike `setBackground`, this and `setBackgroundResource` need `bg` to be bound already.
        bg.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int color) {
        bg.setBackgroundResource(color);
    }

    public void setIndicatorResource(int id) {
        indicator.setBackgroundResource(id);
    }

    /**
     * The indicator change is posted to run later on the view's thread, while `bg` fades in or
     * hides at once.
     */
    public void setIndicatorVisible(boolean visible) {
        post(() -> setIndicatorVisibleNow(visible));

        if (visible) {
            AnimationUtils2.fadeIn(bg, anim -> showBackground(anim), null);
        } else {
            bg.setVisibility(View.GONE);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }

    public void setOnRecordStateListener(OnRecordStateListener listener) {
        onRecordStateListener = listener;
        // The new listener is told straight away that the button is not recording, so it must not
        // be null.
        listener.onRecordingStateChanged(this, false);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressColor(int color) {
        // The progress drawable must be a `LayerDrawable` with at least two layers. Layer 1 is
        // tinted with `SRC_IN`.
        LayerDrawable layers = (LayerDrawable) progressBar.getProgressDrawable();
        layers.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(layers);
    }

    public void setProgressResource(int id) {
        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), id));
    }

    /**
     * Cancelling the old animator also triggers its end callback. Clearing `sizeAnimator` first
     * makes that callback see a stale animation, so it does not hide the indicator.
     */
    public void setRecording(boolean recording) {
        setClickable(!recording);

        if (onRecordStateListener != null) {
            onRecordStateListener.onRecordingStateChanged(this, recording);
        }
        if (sizeAnimator != null) {
            ValueAnimator previous = sizeAnimator;
            sizeAnimator = null;
            previous.cancel();
        }
        // Starting from the current width lets a quick toggle reverse smoothly from wherever the
        // last animation stopped.
        float start = getWidth();
        float end = recording ? DisplayUtils.getDimension(R.dimen.record_button_active_size)
                : DisplayUtils.getDimension(R.dimen.record_button_size);

        ValueAnimator animator = ValueAnimator.ofFloat(start, end).setDuration(150);
        animator.addUpdateListener(anim -> applyAnimatedSize(anim));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (recording) setIndicatorVisible(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The indicator is hidden only when a stop animation ends while it is still the
                // current one. A cancelled or replaced animation leaves it alone.
                if (!recording && animation == sizeAnimator) setIndicatorVisible(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        sizeAnimator = animator;
        animator.start();
    }
}
