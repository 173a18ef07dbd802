/*
 * Shows a frame-sequence animation in an image view, loaded either from a raw resource named in
 * the layout or from a drawable the caller supplies. The loop behavior, loop count and
 * reset-last-swap flag are kept in fields, so every FrameSequenceDrawable passed through
 * setImageDrawable receives them, and the setters also push changes onto the current drawable.
 * Playback starts when the view is attached and stops when it is detached. Replacing the drawable
 * stops and destroys the previous FrameSequenceDrawable.
 */
package android.support.rastermill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.talrato.placey.R;

import java.io.InputStream;

public class FrameSequenceImageView extends AppCompatImageView {

    /**
     * Static and mutable, so switching it turns debug logging on or off for every instance at
     * once.
     */
    public static boolean DEBUG = false;

    /**
     * Zero means the layout gave no raw resource, and onFinishInflate then loads nothing.
     */
    private int mRawResId;
    private int mLoopBehavior = FrameSequenceDrawable.LOOP_INF;
    /**
     * Defaults to 1 while the behavior defaults to LOOP_INF; both the attribute and setLoopCount
     * switch to LOOP_FINITE only for counts above zero.
     */
    private int mLoopCount = 1;
    private boolean mResetLastSwap = true;

    public FrameSequenceImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameSequenceImageView);

            if (a.hasValue(R.styleable.FrameSequenceImageView_raw)) {
                mRawResId = a.getResourceId(R.styleable.FrameSequenceImageView_raw, 0);
            }

            if (a.hasValue(R.styleable.FrameSequenceImageView_loopBehavior)) {
                mLoopBehavior = a.getInt(R.styleable.FrameSequenceImageView_loopBehavior, FrameSequenceDrawable.LOOP_INF);
            }

            if (a.hasValue(R.styleable.FrameSequenceImageView_loopCount)) {
                // This read runs after the loopBehavior read, so a positive count overrides an
                // explicit loopBehavior attribute; a count of 0 or less is stored but leaves the
                // behavior unchanged.
                mLoopCount = a.getInt(R.styleable.FrameSequenceImageView_loopCount, -1);
                if (mLoopCount > 0) {
                    // a positive loop count switches to finite looping
                    mLoopBehavior = FrameSequenceDrawable.LOOP_FINITE;
                }
            }

            a.recycle();
        }

    }

    public FrameSequenceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameSequenceImageView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getDrawable() != null) {
            if (DEBUG) {
                Log.d("FrameSequenceImageView", "onAttachedToWindow [" + Integer.toHexString(this.hashCode()) + "] " + Integer.toHexString(getDrawable().hashCode()));
            }
        }

        // Runs after super has attached the view, and does nothing unless the current drawable is
        // a FrameSequenceDrawable that has not been destroyed.
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (DEBUG) {
            Log.d("FrameSequenceImageView", "onDetachedFromWindow [" + Integer.toHexString(this.hashCode()) + "] " + (getDrawable() != null ? Integer.toHexString(getDrawable().hashCode()) : -1));
        }

        stopAnimation();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The resource is loaded here, after inflation, rather than in the constructor; in a
        // layout preview, edit mode skips the decode.
        if (mRawResId != 0) {
            if (! isInEditMode()) {
                setAnimationResource(mRawResId);
            }
        }
    }

    public void resetLastSwap(boolean reset) {
        mResetLastSwap = reset;
        if (getDrawable() instanceof FrameSequenceDrawable) {
            ((FrameSequenceDrawable) getDrawable()).resetLastSwap(reset);
        }
    }

    public void setAnimationResource(int rawId) {
        if (DEBUG) {
            Log.d("FrameSequenceImageView", "setAnimationResource [" + Integer.toHexString(this.hashCode()) + "] " + rawId);
        }

        if (rawId != 0) {
            // try-with-resources closes the raw stream once decoding returns. If opening or
            // decoding throws, the stack trace is printed and the current drawable stays in place.
            try (InputStream in = getResources().openRawResource(rawId)) {
                setImageDrawable(new FrameSequenceDrawable(FrameSequence.decodeStream(in)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // reset animation
            setImageDrawable(null);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The identity check keeps a re-set of the same drawable from destroying it, so only a
        // different drawable releases the old FrameSequenceDrawable; isDestroyed stops it from
        // being destroyed twice.
        if (drawable != getDrawable() && getDrawable() instanceof FrameSequenceDrawable) {
            FrameSequenceDrawable curr = (FrameSequenceDrawable) getDrawable();
            if (!curr.isDestroyed()) {
                curr.stop();
                curr.destroy();
            }

            if (DEBUG) {
                Log.d("FrameSequenceImageView", "setImageDrawable [" + Integer.toHexString(this.hashCode()) + "] current drawable " + curr + " released");
            }
        }

        if (drawable instanceof FrameSequenceDrawable) {
            FrameSequenceDrawable d = (FrameSequenceDrawable) drawable;
            // Copies the stored settings onto the new drawable before the superclass gets it, so
            // layout attributes and earlier setter calls also apply to drawables set later.
            d.setLoopBehavior(mLoopBehavior);
            d.setLoopCount(mLoopCount);
            d.resetLastSwap(mResetLastSwap);

            if (DEBUG) {
                Log.d("FrameSequenceImageView", "setImageDrawable [" + Integer.toHexString(this.hashCode()) + "] new drawable: " + d + ", behavior: " + mLoopBehavior + ", attached: " + ViewCompat.isAttachedToWindow(this) + ", resetLastSwap: " + mResetLastSwap);
            }
        }

        super.setImageDrawable(drawable);
    }

    public void setLoopBehavior(int behavior) {
        if (DEBUG) {
            Log.d("FrameSequenceImageView", "setLoopBehavior: " + behavior);
        }

        // Stored even when there is no drawable, so the next drawable set through setImageDrawable
        // picks it up.
        mLoopBehavior = behavior;

        if (getDrawable() instanceof FrameSequenceDrawable && !((FrameSequenceDrawable) getDrawable()).isDestroyed()) {
            ((FrameSequenceDrawable) getDrawable()).setLoopBehavior(mLoopBehavior);
        }
    }

    public void setLoopCount(int count) {
        if (DEBUG) {
            Log.d("FrameSequenceImageView", "setLoopCount: " + count);
        }

        mLoopCount = count;
        // Matches the constructor: setLoopCount(3) also switches the stored behavior to
        // LOOP_FINITE, while setLoopCount(0) changes only the count.
        if (mLoopCount > 0) {
            mLoopBehavior = FrameSequenceDrawable.LOOP_FINITE;
        }

        if (getDrawable() instanceof FrameSequenceDrawable && !((FrameSequenceDrawable) getDrawable()).isDestroyed()) {
            ((FrameSequenceDrawable) getDrawable()).setLoopCount(mLoopCount);
            ((FrameSequenceDrawable) getDrawable()).setLoopBehavior(mLoopBehavior);
        }
    }

    /**
     * The view does not store the listener, so it reaches only the current drawable; a drawable
     * set later needs it registered again.
     */
    public void setOnFinishedListener(FrameSequenceDrawable.OnFinishedListener listener) {
        if (getDrawable() instanceof FrameSequenceDrawable && !((FrameSequenceDrawable) getDrawable()).isDestroyed()) {
            ((FrameSequenceDrawable) getDrawable()).setOnFinishedListener(listener);
        }
    }

    public void startAnimation() {
        if (DEBUG) {
            Log.d("FrameSequenceImageView", "startAnimation: " + getDrawable());
        }

        if (getDrawable() instanceof FrameSequenceDrawable && !((FrameSequenceDrawable) getDrawable()).isDestroyed()) {
            ((FrameSequenceDrawable) getDrawable()).start();
        }
    }

    public void stopAnimation() {
        if (DEBUG) {
            Log.d("FrameSequenceImageView", "stopAnimation: " + getDrawable());
        }

        if (getDrawable() instanceof FrameSequenceDrawable && !((FrameSequenceDrawable) getDrawable()).isDestroyed()) {
            ((FrameSequenceDrawable) getDrawable()).stop();
        }
    }

}
