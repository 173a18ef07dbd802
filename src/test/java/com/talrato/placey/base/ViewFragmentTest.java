/*
 * Checks that a ViewFragment placed in a plain Activity's FrameLayout runs its create step and
 * onViewReady once on its first attach. Neither runs again when the same instance is removed and
 * added back. CountingPage counts both calls, and the main looper is idled after each attach so
 * posted work has run before the counts are read.
 */
package com.talrato.placey.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.talrato.placey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A view-built page (ViewFragment) is created once: on its first attach, not again on a reattach. */
@RunWith(RobolectricTestRunner.class)
public class ViewFragmentTest {

    /**
     * The count goes up after super.dispatchCreate, so only a create step that finished is
     * counted.
     */
    static class CountingPage extends ViewFragment {
        int creates;
        int readies;

        CountingPage(Context context) {
            super(context);
        }

        @Override
        public int getLayoutResource() {
            return R.layout.custom_edittext_view;
        }

        @Override
        public void dispatchCreate() {
            super.dispatchCreate();
            creates++;
        }

        @Override
        public void onViewReady(android.view.View view) {
            readies++;
        }
    }

    @Test
    public void aPageBuiltInCodeIsCreatedOnceAcrossReattaches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CountingPage page = new CountingPage(activity);

        root.addView(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.creates);
        assertEquals(1, page.readies);

        // Removing the instance and adding the same one back is the reattach; both counts have to
        // stay at 1.
        root.removeView(page);
        root.addView(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.creates);
        assertEquals(1, page.readies);
    }
}
