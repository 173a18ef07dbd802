/*
 * Checks ChallengeGallery on its own inside a bare Robolectric Activity, with no Backend instance
 * built. One test gives it two challenges, lays it out and taps the card showing a title; the
 * other gives it one challenge, then an empty list, and lets its paging timer fire. The recursive
 * find helper looks for a TextView with exactly the given text anywhere in the gallery's view
 * tree.
 */
package com.talrato.placey.ui.notification.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrato.placey.model.Challenge;
import com.talrato.placey.service.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The challenge gallery pages through the challenges it is given, and a tap on one reports it. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeGalleryTest {

    @After
    public void tearDown() {
        // No Backend is constructed in these tests, so tearDown only releases the Backend's locks.
        Backend.releaseLocks();
    }

    private static TextView find(View v, String text) {
        // Depth-first, returning the first match; null when no view in the tree has exactly this
        // text, which the second test asserts.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void showsTheChallengesAndReportsATappedOne() throws Exception {
        Challenge first = new Challenge().fromJSONObject(new JSONObject().put("id", "c1").put("title", "Sunset dance").put("points", 10));
        Challenge second = new Challenge().fromJSONObject(new JSONObject().put("id", "c2").put("title", "Street food").put("points", 5));
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ChallengeGallery gallery = new ChallengeGallery(activity);
        activity.setContentView(gallery);
        Challenge[] tapped = new Challenge[1];
        gallery.setChallenges(Arrays.asList(first, second));
        gallery.setOnChallengeClickListener(c -> tapped[0] = c);
        // The gallery is measured and laid out at a fixed 1080x600 and the looper idled so its
        // cards exist before the title is searched.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 1080, 600);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        TextView card = find(gallery, "Sunset dance");
        // The click goes to the title's TextView, and assertSame requires the listener to receive
        // the very Challenge instance passed in.
        card.performClick();
        assertSame(first, tapped[0]);
        assertEquals("c1", tapped[0].getId());
    }

    @Test
    public void aGalleryEmptiedAfterItStartedPagingStaysUpWhenIdle() throws Exception {
        Challenge first = new Challenge().fromJSONObject(new JSONObject().put("id", "c1").put("title", "Sunset dance").put("points", 10));
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ChallengeGallery gallery = new ChallengeGallery(activity);
        activity.setContentView(gallery);
        gallery.setChallenges(Arrays.asList(first));
        // Swapping a non-empty list for an empty one is the case under test: paging that may
        // already have begun must now cope with no pages at all.
        gallery.setChallenges(Arrays.asList());
        Thread.sleep(4100);  // the 4 s without scrolling after which a tick moves to the next page
        // idleFor advances the looper clock by 2 s so scheduled ticks run; the test passes if they
        // throw nothing and the old card is gone.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(find(gallery, "Sunset dance"));
    }
}
