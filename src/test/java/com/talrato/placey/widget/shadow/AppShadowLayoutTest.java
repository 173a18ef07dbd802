package com.talrato.placey.widget.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShadowLayoutTest {

    private static AppShadowLayout layout(String useSecond, String first, String padding, String second) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.asl_a_useSecondShadow, useSecond)
                .addAttribute(R.attr.asl_b_firstShadowType, first)
                .addAttribute(R.attr.asl_c_withPadding, padding)
                .addAttribute(R.attr.asl_d_secondShadowType, second)
                .build();
        return new AppShadowLayout(RuntimeEnvironment.getApplication(), attrs);
    }

    @Test
    public void childrenGoToTheInnerLayerAndPaddingCoversTheWidestShadow() {
        // density 1: type "0" is radius 24 / y 12 -> 24 x 36; type "1" (radius 2) is smaller.
        AppShadowLayout shadow = layout("true", "0", "true", "1");
        assertEquals(24, shadow.getPaddingLeft());
        assertEquals(36, shadow.getPaddingTop());
        assertEquals(24, shadow.getPaddingRight());
        assertEquals(36, shadow.getPaddingBottom());

        View child = new View(RuntimeEnvironment.getApplication());
        shadow.addView(child);
        assertSame(shadow.getSecondShadow(), child.getParent());
        assertSame(shadow.getFirstShadow(), shadow.getSecondShadow().getParent());
        assertEquals(1, shadow.getChildCount());
    }

    @Test
    public void oneLayerWithoutPadding() {
        AppShadowLayout shadow = layout("false", "2", "false", "0");
        assertNull(shadow.getSecondShadow());
        assertEquals(0, shadow.getPaddingTop());
        View child = new View(RuntimeEnvironment.getApplication());
        shadow.addView(child, 0);
        assertSame(shadow.getFirstShadow(), child.getParent());
    }
}
