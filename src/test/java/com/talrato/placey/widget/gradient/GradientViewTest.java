/*
 * Builds a GradientView from an empty attribute set, lays it out at 100 by 120 pixels and draws it
 * into a real bitmap; the test passes as long as nothing throws. Native graphics mode makes
 * Robolectric run real drawing code rather than stubs.
 */
package com.talrato.placey.widget.gradient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientViewTest {

    /** The post page's two gradients are inflated without the type attribute. */
    @Test
    public void viewWithoutTypeAttributeDraws() {
        GradientView view = new GradientView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 120);
        // The bitmap is the same size as the layout, so the whole view is drawn onto it.
        view.draw(new Canvas(Bitmap.createBitmap(100, 120, Bitmap.Config.ARGB_8888)));
    }
}
