/*
 * Makes the standard horizontal ViewPager page vertically. Touch axes are swapped before the pager
 * sees them, and a page transformer cancels the horizontal slide and moves pages vertically
 * instead.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talrato.app.log.Logger;

public class VerticalViewPager extends ViewPager {
  public VerticalViewPager(Context context) {
    super(context);
    initPager();
  }

  public VerticalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPager();
  }

  private void initPager() {
    setPageTransformer(true, new VerticalPageTransformer());
    setOverScrollMode(View.OVER_SCROLL_NEVER);
  }

  /**
   * Maps each axis onto the other, scaled to the view size, and changes the event in place. On a
   * 1080 by 1920 view, (540, 480) becomes (270, 960), so an upward drag reads to the pager as a
   * leftward one.
   */
  private MotionEvent swapAxes(MotionEvent event) {
    float width = getWidth();
    float height = getHeight();
    event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
    return event;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    Logger.debug("VerticalViewPager", "onInterceptTouchEvent: " + event.getX() + "x" + event.getY());
    float x = event.getX();
    float y = event.getY();

    swapAxes(event);
    boolean intercepted = super.onInterceptTouchEvent(event);
    Logger.debug("VerticalViewPager", "onInterceptTouchEvent(1): " + event.getX() + "x" + event.getY());

    // return touch coordinates to original reference frame for any child views
    event.setLocation(x, y);

    Logger.debug("VerticalViewPager", "onInterceptTouchEvent(2): " + event.getX() + "x" + event.getY());
    return intercepted;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    swapAxes(ev);
    return super.onTouchEvent(ev);
  }

  private class VerticalPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
      // Pages more than one step away are hidden.
      if (position < -1) {
        page.setAlpha(0);
      } else if (position <= 1) {
        page.setAlpha(1);

        // At position 0.5 the page gets a translationX of minus half its width, undoing the
        // pager's own horizontal offset, and a translationY of half its height.
        page.setTranslationX(page.getWidth() * -position);

        float yPosition = position * page.getHeight();
        page.setTranslationY(yPosition);
      } else {
        page.setAlpha(0);
      }
    }
  }
}
