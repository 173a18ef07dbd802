/*
 * Draws a post's playback progress as a row of equal-width lines, one per segment the Post
 * reports: earlier segments are full white, the current one is split at its played fraction, and
 * later ones are at half alpha. setPost, setProgress and setCurrentPostRealDuration feed it,
 * onSizeChanged builds bounds and paints, and onDraw recomputes the segment width on each pass.
 * Nothing is drawn until timelineState leaves -1, and in single-timeline mode getSegmentCount also
 * changes visibility and post.duration.
 */
package com.talrato.placey.ui.post.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.util.DisplayUtils;

public class VideoProgressIndicator extends View {
    private static final String LOG_TAG = VideoProgressIndicator.class.getSimpleName();

    private Post post = null;
    private Rect bounds;
    private int progress;
    /**
     * Integer division of the bounds width by the segment count, so 301 px over 3 segments gives
     * 100 px each and leaves one pixel undrawn.
     */
    private int segmentWidth;
    private final Paint progressPaint = new Paint();
    private final Paint maskPaint = new Paint();
    private final Paint remainingPaint = new Paint();
    /**
     * Holds -1 until setId, setProgress or single-timeline getSegmentCount sets it to 0; while it
     * is -1, onDraw draws nothing and setCurrentPostRealDuration is ignored.
     */
    private int timelineState = -1;
    private int maxProgress = 100;
    private boolean drawMask = false;
    private int maskColor = 0;
    private boolean singleTimeline;
    private long realDuration = 0;

    public VideoProgressIndicator(Context context) {
        this(context, null, 0);
    }

    public VideoProgressIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Mirroring the view makes the bars fill from the right in RTL layouts without changing
        // the drawing code.
        if (DisplayUtils.isRtl()) {
            // for RTL layout
            this.setRotationY(180);
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VideoProgressIndicator);
        maskColor = ta.getColor(R.styleable.VideoProgressIndicator_vpi_a_maskColor, 0);
        ta.recycle();
    }

    private void updateBounds() {
        // Padding and layout margins are both subtracted from the measured size, so the layout
        // params must be MarginLayoutParams or the cast fails.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        bounds = new Rect( getPaddingStart() + params.getMarginStart(), getPaddingTop() + params.topMargin,
                getMeasuredWidth() - getPaddingEnd() - params.getMarginEnd(),getMeasuredHeight() - getPaddingBottom() - params.bottomMargin );
    }

    private void updateSegmentWidth() {
        if (post == null || timelineState == -1) {
            return;
        }
        if (bounds == null) {
            updateBounds();
        }
        int count = getSegmentCount();
        // With no segments the width becomes 0, which makes onDraw return before any division.
        if (count == 0) {
            segmentWidth = 0;
            return;
        }
        segmentWidth = bounds.width() / count;
    }

    private void updatePaints() {
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(DisplayUtils.dpToPx(1));

        remainingPaint.set(progressPaint);
        // Remaining segments use the same white 1 dp stroke at 127 of 255 alpha.
        remainingPaint.setAlpha(127);

        maskPaint.set(progressPaint);
        maskPaint.setColor(maskColor);
    }

    private int getItemIndex() {
        return post.getSegmentIndex(progress);
    }

    public int getSegmentCount() {
        if (post == null)
            return 0;

        // Single-timeline counting also marks the timeline as started. While post.duration is 0,
        // it shows the view only if a real duration is known and copies that duration, capped at
        // Integer.MAX_VALUE, into the post.
        if (singleTimeline) {
            timelineState = 0;
            if (post.duration == 0) {
                if (realDuration > 0) {
                    setVisibility( VISIBLE );
                } else {
                    setVisibility( INVISIBLE );
                }
                if (realDuration < Integer.MAX_VALUE) {
                    post.duration = (int) realDuration;
                } else {
                    post.duration = Integer.MAX_VALUE;
                }
            }
            return post.getSegmentCount();
        }

        // In multi-timeline mode, the post's own segment count is used.
        if (post != null) {
            return post.getSegmentCount();
        }

        return 0;
    }

    public synchronized void clearId(String newId) {
        Logger.verbose(LOG_TAG, "removeId[0x" + Integer.toHexString(hashCode()) + "] { id: " + newId + " }");

        progress = 0;
        realDuration = 0;

        updateSegmentWidth();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateSegmentWidth();

        if (segmentWidth == 0 || timelineState == -1 || maxProgress == 0 || post == null) {
            return;
        }

        if (singleTimeline) {
            long duration = 0;
            int correctProgress = 0;
            int segmentCount = getSegmentCount();
            int index = post.getSegmentIndex(progress);
            for (int i = 0; i < segmentCount; i++) {
                int x = bounds.left + i * segmentWidth;
                int xx = bounds.left + (i + 1) * segmentWidth;
                // The current segment fills by its progress past the segment start over the
                // segment duration, capped at that duration. With 100 px segments, start 5000,
                // duration 4000 and progress 7000, correctProgress is 2000 and m lands 50 px in.
                if (i == index) {
                    duration = post.getSegmentDuration(i);
                    correctProgress = progress - post.getSegmentStart(i);
                    // A zero segment duration falls back to maxProgress and the raw progress, so
                    // progress 30 with a max of 100 fills 30 percent.
                    if (duration == 0) {
                        duration = maxProgress;
                        correctProgress = progress;
                    }
                    int m = (xx - x) * Math.min(correctProgress, (int) duration) / (int) duration + x;
                    // Lines sit at the top padding rather than bounds.top, so the top margin does
                    // not move them.
                    canvas.drawLine(x, getPaddingTop(), m, getPaddingTop(), progressPaint);
                    canvas.drawLine(m, getPaddingTop(), xx, getPaddingTop(), remainingPaint);
                } else {
                    canvas.drawLine(x, getPaddingTop(), xx, getPaddingTop(),i < index ? progressPaint : remainingPaint);
                }
                if (drawMask) {
                    canvas.drawLine(x, getPaddingTop(), xx, getPaddingTop(), maskPaint);
                }
            }
            super.onDraw(canvas);
            return;
        }

        int itemIndex = 0;
        long duration = 0;
        int correctProgress = 0;
        int segmentCount = getSegmentCount();
        int index = getItemIndex();
        for (int i = 0; i < segmentCount; i++) {
            int x = bounds.left + i * segmentWidth;
            int xx = bounds.left + (i + 1) * segmentWidth;
            if (i == index) {
                itemIndex = post.getSegmentIndex(progress);
                duration = post.getSegmentDuration(itemIndex);
                correctProgress = progress - post.getSegmentStart(itemIndex);
                if (duration == 0) {
                    duration = maxProgress;
                    correctProgress = progress;
                }
                int m = (xx - x) * Math.min(correctProgress, (int) duration) / (int) duration + x;
                canvas.drawLine(x, getPaddingTop(), m, getPaddingTop(), progressPaint);
                canvas.drawLine(m, getPaddingTop(), xx, getPaddingTop(), remainingPaint);
            } else {
                canvas.drawLine(x, getPaddingTop(), xx, getPaddingTop(),i < index ? progressPaint : remainingPaint);
            }
            if (drawMask) {
                canvas.drawLine(x, getPaddingTop(), xx, getPaddingTop(), maskPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug(LOG_TAG, "onSizeChanged[0x" + Integer.toHexString(hashCode()) + "] " + w + "x" + h);
        // Bounds and paints are rebuilt on each size change, but the segment width and redraw
        // follow only when the post has segments.
        updateBounds();
        updatePaints();

        int n = getSegmentCount();
        if (n > 0) {
            updateSegmentWidth();
            invalidate();
        }
    }

    public void setCurrentPostRealDuration(long duration) {
        if (timelineState < 0) {
            return;
        }
        realDuration = duration;
        if (post != null) {
            // Durations of Integer.MAX_VALUE or more leave post.duration unchanged here, whereas
            // getSegmentCount clamps them.
            if (realDuration < Integer.MAX_VALUE) {
                post.duration = (int) realDuration;
            }
        }
        setVisibility( VISIBLE );
    }

    public void setDrawMask(boolean visible) {
        drawMask = visible;
    }

    public synchronized void setId(String id) {
        // The id is not stored. Only a call made while timelineState is not 0 resets progress and
        // realDuration, and later calls just post a redraw, which postInvalidate allows from any
        // thread.
        if (timelineState != 0) {
            timelineState = 0;
            progress = 0;
            realDuration = 0;
        }
        postInvalidate();
    }

    public void setMax(int max) {
        maxProgress = max;
    }

    public void setPost(Post p) {
        Post oldPost = this.post;
        this.post = p;
        realDuration = 0;
        // The width update is skipped before the first size change sets bounds, or when the same
        // post is set again; realDuration is cleared in every case.
        if (bounds == null || post == oldPost) {
            return;
        }
        updateSegmentWidth();
        invalidate();
    }

    public void setProgress(String id, int progress) {
        // setId runs first so that its reset of progress cannot overwrite the new value.
        setId(id);
        this.progress = progress;
        invalidate();
    }

    public void setSingleTimeline(boolean singleTimeline) {
        this.singleTimeline = singleTimeline;
    }
}
