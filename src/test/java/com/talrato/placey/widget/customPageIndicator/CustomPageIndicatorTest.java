package com.talrato.placey.widget.customPageIndicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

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
        root.addView(dots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();  // laid out with no pages yet

        dots.attachRecyclerView(threePages(activity));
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
        dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // 16dp, three 8dp dots with 8dp between them, 16dp: the first dot is drawn after the padding
        assertEquals(DisplayUtils.dpToPx(16) * 2 + DisplayUtils.dpToPx(8) * 5, dots.getMeasuredWidth());
    }

    private static RecyclerView threePages(Context context) {
        RecyclerView pages = new RecyclerView(context);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }
            @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return 3; }
        });
        return pages;
    }
}
