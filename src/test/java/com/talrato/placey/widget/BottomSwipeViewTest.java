package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.ui.PageHost.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The bottom sheet of the search, showroom and discover maps: it peeks when shown and settles open or back to the peek after a drag. */
@RunWith(RobolectricTestRunner.class)
public class BottomSwipeViewTest {

    public static class Page extends LayerFragment {
        @Override public int getLayoutResId() { return com.talrato.placey.R.layout.base_map_page; }
    }

    static class Sheet extends BottomSwipeView {
        Sheet(LayerFragment fragment) { super(fragment); }
        @Override protected View createContentView(Context context) { return new View(context); }
        @Override public int getPeekHeight() { return 100; }
        @Override public int getMinOffset() { return 50; }
    }

    private Sheet sheet;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "page").commitNow();
        sheet = new Sheet(page);
        sheet.setOnViewStateChangeListener((view, from, to) -> { changes.add(from + ">" + to); return kotlin.Unit.INSTANCE; });
        sheet.show();
        // the sheet is laid out over the page, then settles at the peek
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        collapsedY = sheet.getHeight() - 100;
    }

    private float collapsedY;

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, toY}, {MotionEvent.ACTION_UP, toY}}) {
            MotionEvent e = MotionEvent.obtain(t, t, (int) step[0], 10, step[1], 0);
            sheet.onTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void showPeeksThenADragSettlesOnTheNearerState() {
        assertTrue(sheet.getHeight() > 200);
        assertEquals(BottomSwipeView.STATE_COLLAPSED, sheet.getState());
        assertEquals(100, sheet.getCurrentHeight());
        assertEquals(List.of("0>1"), changes);

        float nearOpen = 50 + (collapsedY - 50) / 4;
        drag(collapsedY, nearOpen); // the top follows the finger, then settles at the open place (50)
        assertEquals(BottomSwipeView.STATE_EXPANDED, sheet.getState());
        assertEquals(50f, sheet.getTranslationY(), 0f);

        float nearPeek = collapsedY - (collapsedY - 50) / 4;
        drag(50, nearPeek);
        assertEquals(BottomSwipeView.STATE_COLLAPSED, sheet.getState());
        assertEquals(collapsedY, sheet.getTranslationY(), 0f);
        assertEquals(List.of("0>1", "1>3", "3>1"), changes);
    }

    @Test
    public void aDragStopsAtTheOpenPlaceAndNothingMovesWhenSwipeIsOff() {
        drag(collapsedY, -500); // far past the top: held at the open place
        assertEquals(50f, sheet.getTranslationY(), 0f);

        sheet.changeState(BottomSwipeView.STATE_COLLAPSED);
        sheet.setEnableSwipe(false);
        drag(collapsedY, 60);
        assertEquals(collapsedY, sheet.getTranslationY(), 0f);
        assertEquals(BottomSwipeView.STATE_COLLAPSED, sheet.getState());
    }
}
