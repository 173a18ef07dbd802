// Stand-in for rastermill's FrameSequenceDrawable (native frame swapping): shows the FrameSequence stand-in's
// frames one after another on the drawable's scheduler, looping as set.
package android.support.rastermill;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class FrameSequenceDrawable extends Drawable implements Animatable, Runnable {
    public static final int LOOP_FINITE = 1;
    public static final int LOOP_INF = 2;
    public static final int LOOP_DEFAULT = 3;

    public interface OnFinishedListener {
        void onFinished(FrameSequenceDrawable drawable);
    }

    private final FrameSequence sequence;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int loopBehavior = LOOP_DEFAULT;
    private int loopCount = 1;
    private boolean resetLastSwap = true;
    private OnFinishedListener listener;
    private int frame;
    private int loopsDone;
    private boolean running;
    private boolean destroyed;

    public FrameSequenceDrawable(FrameSequence sequence) {
        if (sequence == null) throw new IllegalArgumentException("sequence is null");
        this.sequence = sequence;
    }

    public void setLoopBehavior(int behavior) { loopBehavior = behavior; }

    public void setLoopCount(int count) { loopCount = count; }

    /** When set, a restart begins again from the first frame. */
    public void resetLastSwap(boolean reset) { resetLastSwap = reset; }

    public void setOnFinishedListener(OnFinishedListener l) { listener = l; }

    public int getCurrentFrame() { return frame; }

    public boolean isDestroyed() { return destroyed; }

    public void destroy() {
        stop();
        destroyed = true;
    }

    @Override
    public void start() {
        if (destroyed) throw new IllegalStateException("Cannot perform operation on recycled drawable");
        if (running) return;
        if (resetLastSwap) frame = 0;
        loopsDone = 0;
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + sequence.delays.get(frame));
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public void run() {
        if (!running) return;
        int next = frame + 1;
        if (next >= sequence.getFrameCount()) {
            loopsDone++;
            // LOOP_DEFAULT loops forever in this stub, whereas rastermill stops it after the loop
            // count stored in the image.
            if (loopBehavior == LOOP_FINITE && loopsDone >= loopCount) {
                running = false;
                invalidateSelf();
                if (listener != null) listener.onFinished(this);
                return;
            }
            next = 0;
        }
        frame = next;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + sequence.delays.get(frame));
    }

    @Override
    public void draw(Canvas canvas) {
        if (destroyed) return;
        canvas.drawBitmap(sequence.frames.get(frame), null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() { return sequence.getWidth(); }

    @Override
    public int getIntrinsicHeight() { return sequence.getHeight(); }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
