/*
 * Vertical slider built in code. A 40 dp light icon sits on top; below it is a 40 by 260 dp track
 * holding a 2 dp white line and a 20 dp round thumb that starts 120 dp from the track's top.
 * Touches on the track move the thumb by changing its top margin and report its position as a
 * fraction, 0 at the top and 1 at the bottom. Down and move send onProgressChanged, and lifting
 * the finger sends onProgressFinished. setProgress places the thumb from a fraction and notifies
 * only when asked.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class VerticalBrightnessBar extends FreeLayout {
  private View thumb;
  private FreeLayout track;
  private BrightnessListener progressListener;

  public VerticalBrightnessBar(Context context) {
    super(context);
    setup(context);
  }

  public VerticalBrightnessBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public VerticalBrightnessBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(context);
  }

  /**
   * All three handled actions share one mapping: clamp the touch y to the thumb's travel range,
   * use it as the top margin, and divide it by that range. With a 520 px track and a 40 px thumb
   * the range is 480 px: y = 120 gives margin 120 and 0.25, y = -5 clamps to 0, and y = 600 clamps
   * to 480 and gives 1.0.
   */
  private void setupTouchListener() {
    track.setOnTouchListener(new OnTouchListener() {
      float touchY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          touchY = Math.min(Math.max(event.getY(), 0), track.getHeight() - thumb.getHeight());
          RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
          param.topMargin = (int) touchY;
          thumb.setLayoutParams(param);
          float percent = (touchY / (track.getHeight() - thumb.getHeight()));
          if (progressListener != null) {
            progressListener.onProgressChanged(percent);
          }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          touchY = Math.min(Math.max(event.getY(), 0), track.getHeight() - thumb.getHeight());
          RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
          param.topMargin = (int) touchY;
          thumb.setLayoutParams(param);
          float percent = (touchY / (track.getHeight() - thumb.getHeight()));
          if (progressListener != null) {
            progressListener.onProgressChanged(percent);
          }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          touchY = Math.min(Math.max(event.getY(), 0), track.getHeight() - thumb.getHeight());
          RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
          param.topMargin = (int) touchY;
          thumb.setLayoutParams(param);
          float percent = (touchY / (track.getHeight() - thumb.getHeight()));
          if (progressListener != null) {
            progressListener.onProgressFinished(percent);
          }
        }
        // Returning true for every event, including unhandled ones such as cancel, keeps the rest
        // of the gesture coming to this listener.
        return true;
      }
    });
  }

  private void setup(Context context) {
    FreeLayout view = new FreeLayout(context);
    // The inner container stacks the icon and, 10 dp below it, the track.
    addChild(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    ImageView iconLight = new ImageView(context);
    view.addChildWithRules(iconLight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
    setWidthInDp(iconLight, 40);
    setHeightInDp(iconLight, 40);

    iconLight.setImageResource(R.drawable.light_icon);

    track = new FreeLayout(context);
    view.addChildRelativeTo(track, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL}, iconLight, new int[]{RelativeLayout.BELOW});
    setWidthInDp(track, 40);
    setHeightInDp(track, 260);
    setMarginInDp(track, 0, 10, 0, 0);

    View line = new View(context);
    track.addChildWithRules(line, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
    line.setBackgroundColor(0xffffffff);
    setWidthInDp(line, 2);

    thumb = new View(context);
    track.addChildWithRules(thumb, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL});
    thumb.setBackgroundResource(R.drawable.circle_white);
    setWidthInDp(thumb, 20);
    setHeightInDp(thumb, 20);
    // A 120 dp margin on a 240 dp travel range (260 minus 20) puts the thumb at the middle, 0.5,
    // before any setProgress call.
    setMarginInDp(thumb, 0, 120, 0, 0);

    setupTouchListener();
  }

  public void setOnProgressChangedListener(BrightnessListener listener) {
    progressListener = listener;
  }

  public void setProgress(float percent) {
    setProgress(percent, false);
  }

  public void setProgress(float percent, boolean notifyListener) {
    // Inverse of the touch mapping: with a 480 px range, 0.25 gives a top margin of 120. Before
    // layout both heights are 0, so the thumb goes to the top whatever the fraction. The fraction
    // is not clamped here.
    float top = (track.getHeight() - thumb.getHeight()) * percent;
    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
    param.topMargin = (int) top;
    thumb.setLayoutParams(param);

    // Changes made in code notify only when asked, and never send onProgressFinished.
    if (notifyListener) {
      if (progressListener != null) {
        progressListener.onProgressChanged(percent);
      }
    }
  }

  public interface BrightnessListener {
    void onProgressFinished(float percent);

    void onProgressChanged(float percent);
  }
}
