package com.talrato.placey.widget.haptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrato.placey.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The screens' action bar: attributes read, buttons addressed by tag, the red dot made once per button. */
@RunWith(RobolectricTestRunner.class)
public class HapticActionBarTest {

    private HapticActionBar inflate(AttributeSet attrs) {
        HapticActionBar bar = new HapticActionBar(RuntimeEnvironment.getApplication(), attrs);
        bar.onFinishInflate();
        return bar;
    }

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void buttonsAreAddressedByTagAndAnswerTheirClicks() {
        HapticActionBar bar = inflate(null);
        List<String> clicks = new ArrayList<>();
        bar.setButtonClickListener(2, v -> clicks.add("right1"));
        bar.setButtonClickListener(5, v -> clicks.add("text"));
        bar.setImageButton(2, true, R.drawable.circle_white, null);
        bar.setTextButton(true, "Done", R.color.label_l1);

        assertEquals(View.VISIBLE, bar.getButton(2).getVisibility());
        assertEquals("Done", ((TextView) bar.getButton(5)).getText().toString());
        tap(bar.getButton(2));
        bar.getButton(5).performClick();
        assertEquals(List.of("right1", "text"), clicks);

        // tag 5 is the text button, which takes no image; unknown tags give nothing
        bar.setImageButton(5, false, null, null);
        assertEquals(View.VISIBLE, bar.getButton(5).getVisibility());
        assertNull(bar.getButton(9));
    }

    @Test
    public void redDotIsMadeOnceAndOnlyWhenShown() {
        HapticActionBar bar = inflate(null);
        ViewGroup right = bar.findViewById(R.id.rightButtonLayout);
        int children = right.getChildCount();

        bar.setRedPointVisible(2, false); // hiding a dot never shown makes none
        assertEquals(children, right.getChildCount());

        bar.setRedPointVisible(2, true);
        bar.setRedPointVisible(2, true);
        assertEquals(children + 1, right.getChildCount());
        View dot = right.findViewWithTag("redPoint2");
        assertEquals(View.VISIBLE, dot.getVisibility());

        bar.setRedPointVisible(2, false);
        assertEquals(View.GONE, dot.getVisibility());
        // the warning mark is a separate view on the same button
        bar.setWarningVisible(2, true);
        assertEquals(children + 2, right.getChildCount());
    }

    /** A haptic button answers a touch released inside it (its click listener lives in its touch handler). */
    private static void tap(View button) {
        button.layout(0, 0, 48, 48);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
