/*
 * Builds an IconButton from an attribute set, as XML inflation would. It then checks that the
 * icon, the text and the icon size reach its child views, and that a click reaches the listener.
 * onFinishInflate is called by hand because no inflater runs here, and the child lookups that
 * follow come after that call.
 */
package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.AttributeSet;
import android.widget.ImageView;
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

@RunWith(RobolectricTestRunner.class)
public class IconButtonTest {

    /**
     * Runs after each test and clears Backend's locks, so a click taken in one test cannot block a
     * click in the next.
     */
    @After
    public void releaseClickLock() {
        com.talrato.placey.service.Backend.releaseLocks();
    }

    @Test
    public void readsTextAndIconBindsItsViewsAndClicks() {
        // The icon size is given in px, so the expected width is exactly 20 whatever the screen
        // density.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ib_a_icon, "@drawable/circle_white")
                .addAttribute(R.attr.ib_b_text, "Save")
                .addAttribute(R.attr.ib_c_iconSize, "20px")
                .build();
        IconButton button = new IconButton(RuntimeEnvironment.getApplication(), attrs);
        button.onFinishInflate();
        List<String> clicks = new ArrayList<>();
        button.setOnClickListener(v -> clicks.add("click"));

        // R.id.textView and R.id.icon keep the numbers the class was first written with (public.xml).
        TextView text = button.findViewById(2131298094);
        ImageView icon = button.findViewById(2131297196);
        assertEquals("Save", text.getText().toString());
        // getCreatedFromResId checks which resource the drawable came from instead of comparing
        // pixels.
        assertEquals(R.drawable.circle_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(20, icon.getLayoutParams().width);

        // performClick goes through the view's own click handling, so the recorded entry shows the
        // listener is wired to the button itself.
        button.performClick();
        assertEquals(List.of("click"), clicks);
    }
}
