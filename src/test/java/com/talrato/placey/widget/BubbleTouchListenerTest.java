package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bubble press of the profile's tappable rows: a release inside is a click, unless the page scrolled or the touch was cancelled. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTouchListenerTest {
    private ScrollView page;
    private View row;
    private int clicks;

    @Before
    public void setUp() {
        page = new ScrollView(RuntimeEnvironment.getApplication());
        FrameLayout content = new FrameLayout(RuntimeEnvironment.getApplication());
        row = new View(RuntimeEnvironment.getApplication());
        content.addView(row, 100, 40);
        page.addView(content, 100, 1000);
        page.layout(0, 0, 100, 200);
        content.layout(0, 0, 100, 1000);
        row.layout(0, 0, 100, 40);
        row.setOnTouchListener(new BubbleTouchListener(page, () -> clicks++));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        row.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void releaseInsideIsAClick() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 12, 11);
        assertEquals(1, clicks);
    }

    @Test
    public void releaseOutsideOrCancelIsNot() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 150, 10);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_CANCEL, 10, 10);
        assertEquals(0, clicks);
    }

    @Test
    public void aTouchThatScrolledThePageIsNotAClick() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        page.scrollTo(0, 30);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, clicks);
        page.scrollTo(0, 30);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, clicks);
    }
}
