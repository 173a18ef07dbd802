/*
 * Draws a semi-transparent dark overlay over the whole view except a circular or 16:9 rectangular
 * window (`maskRect`), then outlines that window in white. `onSizeChanged` computes `boundsRect`,
 * the largest window for the current shape, fills in any unset drag limits and resets the window
 * to that largest size. When enabled, the touch listener drags the window inside the limits and
 * feeds a `ScaleGestureDetector` whose listener resizes it around its centre. `dragEnabled`,
 * `baseWidth` and `baseHeight` are shared between the two: a pinch suspends dragging, and lifting
 * the finger re-enables it and records the current size as the base for the next pinch.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.talrato.app.log.Logger;
import com.talrato.placey.util.DisplayUtils;

public class MaskView extends View {
	/**
	 * Any value passed to `setShape` other than these two builds no paths and draws no outline.
	 */
	private static final int SHAPE_CIRCLE = 0x1001;
	private static final int SHAPE_SQUARE = 0x1002;

	private Path maskPath;
	private Path holePath;
	private Paint paint;
	private float margin;
	private float strokeWidth;
	private int shape = SHAPE_CIRCLE;
	private RectF boundsRect;
	private RectF maskRect;
	/**
	 * -1 means unset. `onSizeChanged` sets it from `boundsRect` only while unset, and each
	 * `ACTION_UP` sets it again, so a pinch's scale factor applies to the size the window had when
	 * the gesture began.
	 */
	private float baseWidth = -1;
	private float baseHeight = -1;
	private boolean moveable;
	private boolean scaleable;

	/**
	 * -1 marks a limit not yet set, so values given through `setBoundary` before layout are kept
	 * by `onSizeChanged`. `maxRight` alone is also recomputed whenever the width changes.
	 */
	private int minLeft = -1;
	private int maxRight = -1;
	private int minTop = -1;
	private int maxBottom = -1;
	/**
	 * Cleared by the scale listener and restored on `ACTION_UP`, so fingers lifting one by one
	 * after a pinch cannot make the window jump.
	 */
	private boolean dragEnabled = true;

	public MaskView(Context context) {
		super(context);
		initViews();
	}

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initTouchListener() {
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		setOnTouchListener(new OnTouchListener() {
			private float downX;
			private float downY;
			private float startLeft;
			private float startRight;
			private float startTop;
			private float startBottom;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning false leaves the event unconsumed when neither gesture is enabled.
				if (!moveable && !scaleable) {
					return false;
				}

				if (moveable && dragEnabled) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						downX = motionEvent.getX();
						downY = motionEvent.getY();
						startLeft = maskRect.left;
						startRight = maskRect.right;
						startTop = maskRect.top;
						startBottom = maskRect.bottom;
					} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
						// Offsets are taken from the `ACTION_DOWN` position and start rect rather
						// than accumulated, so rounding cannot drift. For example, with
						// `startLeft` 10, `dx` -20 and `minLeft` 2, `left` becomes 2 and `right`
						// becomes 2 plus the unchanged width.
						float dx = motionEvent.getX() - downX;
						maskRect.left = startLeft + dx;
						maskRect.right = startRight + dx;
						if (startLeft + dx < minLeft) {
							maskRect.right = minLeft + maskRect.width();
							maskRect.left = minLeft;
						} else if (startRight + dx > maxRight) {
							maskRect.left = maxRight - maskRect.width();
							maskRect.right = maxRight;
						}

						float dy = motionEvent.getY() - downY;
						maskRect.top = startTop + dy;
						maskRect.bottom = startBottom + dy;
						if (startTop + dy < minTop) {
							maskRect.bottom = minTop + maskRect.height();
							maskRect.top = minTop;
						} else if (startBottom + dy > maxBottom) {
							maskRect.top = maxBottom - maskRect.height();
							maskRect.bottom = maxBottom;
						}

						postInvalidate();
					}
				}
				// Runs even when dragging is off, so a pinch-only view still records its new base
				// size.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					dragEnabled = true;

					baseWidth = maskRect.width();
					baseHeight = maskRect.height();
				}
				if (scaleable) {
					scaleDetector.onTouchEvent(motionEvent);
				}
				return true;
			}
		});
	}

	private void initViews() {
		maskPath = new Path();
		holePath = new Path();
		paint = new Paint();
		setBackgroundColor(Color.TRANSPARENT);
		margin = DisplayUtils.dpToPx(5.0f);
		strokeWidth = DisplayUtils.dpToPx(4.0f);
		boundsRect = new RectF();
		maskRect = new RectF();

		initTouchListener();
	}

	public Rect getMaskRect() {
		return new Rect((int) maskRect.left, (int) maskRect.top, (int) maskRect.right, (int) maskRect.bottom);
	}

	public Rect getMaskRectExcludeBound() {
		// The vertical edges are measured from `minTop` and floored at 0. For example, with
		// `minTop` 100 and a window top of 150, the returned top is 50.
		return new Rect((int) maskRect.left, (int) Math.max(maskRect.top - minTop, 0f), (int) maskRect.right, (int) Math.max(maskRect.bottom - minTop, 0f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Nothing can be drawn before layout gives the view a size.
		if (width == 0 || height == 0) {
			return;
		}

		maskPath.reset();
		holePath.reset();

		// `maskPath` covers the region above the centre line: it traces the upper semicircle from
		// 0° to 180° in 1° steps (`y` decreases as sine grows), then runs round the top corners.
		// `holePath` does the same below the line with 180° to 360°.
		if (shape == SHAPE_CIRCLE) {
			float h = maskRect.centerX();
			float k = maskRect.centerY();
			float radius = maskRect.width() / 2 - margin;

			maskPath.moveTo(width - margin, maskRect.centerY());
			for (int i = 0; i <= 180; i++) {
				float x = (float) (Math.cos(i * Math.PI / 180.0) * radius) + h;
				float y = k - (float) (radius * Math.sin(i * Math.PI / 180.0));

				maskPath.lineTo(x, y);
			}
			maskPath.lineTo(0, maskRect.centerY());
			maskPath.lineTo(0, 0);
			maskPath.lineTo(width, 0);
			maskPath.lineTo(width, maskRect.centerY());
			maskPath.close();

			holePath.moveTo(margin, maskRect.centerY());
			for (int i = 180; i <= 360; i++) {
				float x = (float) (radius * Math.cos(i * Math.PI / 180.0)) + h;
				float y = k - (float) (radius * Math.sin(i * Math.PI / 180.0));

				holePath.lineTo(x, y);
			}
			holePath.lineTo(width, maskRect.centerY());
			holePath.lineTo(width, height);
			holePath.lineTo(0, height);
			holePath.lineTo(0, maskRect.centerY());
			holePath.close();
		} else if (shape == SHAPE_SQUARE) {
			// Both halves go into `maskPath` as two closed subpaths, each notched around half the
			// rectangle. `holePath` stays empty after its reset, so drawing it paints nothing.
			maskPath.moveTo(0, 0);
			maskPath.lineTo(width, 0);
			maskPath.lineTo(width, maskRect.centerY());
			maskPath.lineTo(maskRect.right, maskRect.centerY());
			maskPath.lineTo(maskRect.right, maskRect.top);
			maskPath.lineTo(maskRect.left, maskRect.top);
			maskPath.lineTo(maskRect.left, maskRect.centerY());
			maskPath.lineTo(0, maskRect.centerY());
			maskPath.close();

			maskPath.moveTo(0, maskRect.centerY());
			maskPath.lineTo(maskRect.left, maskRect.centerY());
			maskPath.lineTo(maskRect.left, maskRect.bottom);
			maskPath.lineTo(maskRect.right, maskRect.bottom);
			maskPath.lineTo(maskRect.right, maskRect.centerY());
			maskPath.lineTo(width, maskRect.centerY());
			maskPath.lineTo(width, height);
			maskPath.lineTo(0, height);
			maskPath.close();
		}

		paint.reset();
		paint.setStyle(Paint.Style.FILL);
		// ARGB colour whose alpha 0xAA is 170 of 255, giving partly see-through black.
		paint.setColor(0xAA000000);
		canvas.drawPath(maskPath, paint);
		canvas.drawPath(holePath, paint);

		float strokeWidth = DisplayUtils.dpToPx(4.0f);

		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.WHITE);
		if (shape == SHAPE_CIRCLE) {
			// Inset by the stroke width so the outline sits inside the window.
			float radius = maskRect.width() / 2 - strokeWidth;
			canvas.drawCircle(maskRect.centerX(), maskRect.centerY(), radius, paint);
		} else if (shape == SHAPE_SQUARE) {
			canvas.drawRect(maskRect, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (shape == SHAPE_CIRCLE) {
			// `w / 2` is integer division before widening, so a width of 101 gives a centre of 50.
			// The radius leaves room for the margin and half the stroke.
			float cX = w / 2;
			float cY = h / 2;
			float r = Math.min(w, h) / 2 - margin - strokeWidth / 2;

			boundsRect.set(cX - r, cY - r, cX + r, cY + r);
		} else if (shape == SHAPE_SQUARE) {
			float cX = w / 2;
			float cY = h / 2;
			float squareWidth = w;

			// Caps the width so a 16:9 rect fits the height. For example, with w=1080 and h=400,
			// the cap is 6400/9 = 711 (integer), so the height is 9*711/16 = 399.94.
			if (w > (h * 16) / 9) {
				squareWidth = (h * 16) / 9;
			}
			float squareHeight = 9.0f * squareWidth / 16.0f;
			boundsRect.set(cX - squareWidth / 2 + strokeWidth / 2, cY - squareHeight / 2 + strokeWidth / 2, cX + squareWidth / 2 - strokeWidth / 2, cY + squareHeight / 2 - strokeWidth / 2);
		}
		if (minLeft == -1) {
			minLeft = (int) (strokeWidth / 2);
		}
		if (maxRight == -1 || w != oldw) {
			maxRight = (int) (w - strokeWidth / 2);
		}
		if (minTop == -1) {
			minTop = 0;
		}
		if (maxBottom == -1) {
			maxBottom = h;
		}
		if (baseWidth == -1) {
			baseWidth = boundsRect.width();
		}
		if (baseHeight == -1) {
			baseHeight = boundsRect.height();
		}
		// Every size change resets the window to the full bounds, discarding any drag or pinch.
		maskRect.set(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom);
	}

	/**
	 * Limits used for both vertical dragging and vertical scaling; they also offset
	 * `getMaskRectExcludeBound`.
	 */
	public void setBoundary(int minTop, int maxBottom) {
		this.minTop = minTop;
		this.maxBottom = maxBottom;
	}

	public void setMoveable(boolean moveable) {
		this.moveable = moveable;
	}

	public void setScaleable(boolean scaleable) {
		this.scaleable = scaleable;
	}

	/**
	 * Only redraws; `boundsRect` for the new shape is computed at the next `onSizeChanged`.
	 */
	public void setShape(int shape) {
		this.shape = shape;
		postInvalidate();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			Logger.log("[onScale] scaleFactor: " + scaleFactor);

			// Clamped to between 30% and 100% of `boundsRect`. For example, with bounds 700 and
			// base 600, a factor of 1.5 gives 900 capped to 700, and a factor of 0.2 gives 120
			// raised to 210.
			float nextWidth = baseWidth * scaleFactor;
			float nextHeight = baseHeight * scaleFactor;

			nextWidth = Math.min(nextWidth, boundsRect.width());
			nextWidth = Math.max(nextWidth, boundsRect.width() * 0.3f);
			nextHeight = Math.min(nextHeight, boundsRect.height());
			nextHeight = Math.max(nextHeight, boundsRect.height() * 0.3f);

			// When the resized rect lies strictly inside all four limits, it is simply recentred
			// on the current centre.
			if (maskRect.centerX() - nextWidth / 2 > minLeft && maskRect.centerY() - nextHeight / 2 > minTop && maskRect.centerX() + nextWidth / 2 < maxRight && maskRect.centerY() + nextHeight / 2 < maxBottom) {

				maskRect.set(maskRect.centerX() - nextWidth / 2, maskRect.centerY() - nextHeight / 2, maskRect.centerX() + nextWidth / 2, maskRect.centerY() + nextHeight / 2);
				postInvalidate();
				dragEnabled = false;
				return super.onScale(detector);
			}

			// Clamp the scaled rect against whichever boundary it would cross
			if (maskRect.centerX() - nextWidth / 2 <= minLeft) {
				// These checks run in order, and each reads the centre left by the previous `set`,
				// so a rect crossing two limits is pushed off both in turn.
				maskRect.set(minLeft, maskRect.centerY() - nextHeight / 2, minLeft + nextWidth, maskRect.centerY() + nextHeight / 2);
			}
			if (maskRect.centerY() - nextHeight / 2 <= minTop) {
				maskRect.set(maskRect.centerX() - nextWidth / 2, minTop, maskRect.centerX() + nextWidth / 2, minTop + nextHeight);
			}
			if (maskRect.centerX() + nextWidth / 2 >= maxRight) {
				maskRect.set(maxRight - nextWidth, maskRect.centerY() - nextHeight / 2, maxRight, maskRect.centerY() + nextHeight / 2);
			}
			if (maskRect.centerY() + nextHeight / 2 >= maxBottom) {
				maskRect.set(maskRect.centerX() - nextWidth / 2, maxBottom - nextHeight, maskRect.centerX() + nextWidth / 2, maxBottom);
			}

			postInvalidate();
			// Any scale step, clamped or not, suspends dragging until `ACTION_UP`.
			dragEnabled = false;
			return super.onScale(detector);
		}
	}
}
