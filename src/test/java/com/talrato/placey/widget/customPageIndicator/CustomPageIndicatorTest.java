/*
 * Checks how CustomPageIndicator sizes and draws its dots once a RecyclerView of pages is
 * attached, with one dot for each adapter item. One test attaches after the first layout and
 * expects the view to be laid out again at the new width. Another measures with an edge padding
 * attribute. A third draws eight pages with a custom dot size and records the circle radii.
 * Expected widths go through DisplayUtils.dpToPx so they hold at any density.
 */
package com.talrato.placey.widget.customPageIndicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dots under a feed card's pages (the news feed's suggestion, hashtag and ad cards attach their page lists). */
@RunWith(RobolectricTestRunner.class)
public class CustomPageIndicatorTest {

    @Test
    public void pagesAttachedAfterTheFirstLayoutResizeTheIndicatorToItsDots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        CustomPageIndicator dots = new CustomPageIndicator(activity);
        // WRAP_CONTENT lets the width follow the dots' measured size rather than the parent's.
        root.addView(dots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();  // laid out with no pages yet

        dots.attachRecyclerView(threePages(activity));
        // This second idle runs the layout requested after attaching; without it, getWidth would
        // still return the width from the empty first layout.
        shadowOf(Looper.getMainLooper()).idle();

        // three 8dp dots with 8dp between them
        assertEquals(DisplayUtils.dpToPx(8) * 5, dots.getWidth());
    }

    @Test
    public void aFixedEdgePaddingIsMeasuredOnBothSidesOfAFewDots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomPageIndicator dots = new CustomPageIndicator(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ppiEdgePadding, "16dp").build());
        dots.attachRecyclerView(threePages(activity));
        // UNSPECIFIED in both directions gives the indicator's own wanted size, with no parent
        // limit.
        dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // 16dp, three 8dp dots with 8dp between them, 16dp: the first dot is drawn after the padding
        assertEquals(DisplayUtils.dpToPx(16) * 2 + DisplayUtils.dpToPx(8) * 5, dots.getMeasuredWidth());
    }

    @Test
    public void aLayoutsDotSizeLeavesTheDotsOutOfTheFiveDotWindowUndrawn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomPageIndicator dots = new CustomPageIndicator(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ppiDotSize, "6dp").build());
        // Eight pages against a window of five dots.
        dots.attachRecyclerView(pages(activity, 8));
        List<Float> radii = new ArrayList<>();
        // Records the radius of every drawCircle call in call order and draws nothing, so each
        // page's dot can be checked by its index.
        Canvas canvas = new Canvas() {
            @Override public void drawCircle(float cx, float cy, float radius, @NonNull Paint paint) { radii.add(radius); }
        };

        // draw is called with no layout; subList(5, 8) below needs at least eight recorded
        // circles, one for each page in page order.
        dots.draw(canvas);

        // the first five pages are in the window; the last three are hidden
        assertEquals(Arrays.asList(0f, 0f, 0f), radii.subList(5, 8));
    }

    private static RecyclerView threePages(Context context) {
        return pages(context, 3);
    }

    /**
     * Each row is an empty View; only getItemCount matters to the indicator.
     */
    private static RecyclerView pages(Context context, int count) {
        RecyclerView pages = new RecyclerView(context);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }
            @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return count; }
        });
        return pages;
    }
}
