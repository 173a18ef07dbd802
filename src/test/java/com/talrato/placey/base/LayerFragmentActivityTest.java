/*
 * Tests the LayerFragment page stack inside PageHost's HostActivity. setUp adds a RootPage with
 * commitNow as the host page. Each test starts pages on it, with or without a request code, and
 * then checks the results handed back, back presses, the 300 ms start refusal, and an answer that
 * arrives during destroy. After each start or finish the main looper is idled, because the
 * fragment transactions and results being checked run as work posted to it.
 */
package com.talrato.placey.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page stack: a page opened from a host page, its result handed back, back pressed. */
@RunWith(RobolectricTestRunner.class)
public class LayerFragmentActivityTest {

    /** The root page: holds the stack and records the results handed back. */
    public static class RootPage extends LayerFragment {
        /**
         * These hold the arguments of the last deliverResult call; they stay 0 and null until a
         * page hands a result back.
         */
        int request;
        int result;
        Bundle data;

        public RootPage() {
            super(R.layout.welcome_dialog, true);
            // As host, it takes the pages started from it and from its child pages onto its own
            // child fragment manager; backClosesTheTopPageFirst counts two entries there after a
            // nested start.
            isHostFragment(true);
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            request = requestCode;
            result = resultCode;
            this.data = data;
            // The page records the result first and then passes it on to the base handling.
            super.deliverResult(requestCode, resultCode, data);
        }
    }

    public static class Page extends LayerFragment {
        public Page() {
            super(R.layout.welcome_dialog, true);
        }
    }

    /** A page whose load answers while it is being destroyed (after its posts are cleared, before it is detached). */
    public static class AnsweredOnDestroyPage extends Page {
        /**
         * It is written on the answer thread and read after join, so the main thread sees the
         * write.
         */
        boolean ran;

        @Override
        public void onDestroy() {
            super.onDestroy();
            // runWhenAdded is called from another thread after super.onDestroy. join holds
            // onDestroy until that call has returned, so the test can check that the block did not
            // run.
            Thread answer = new Thread(() -> runWhenAdded(() -> { ran = true; return kotlin.Unit.INSTANCE; }));
            answer.start();
            try {
                answer.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private HostActivity activity;
    private RootPage root;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Past the 300 ms in which a second page start is refused. */
    private static void waitOutThrottle() {
        // Going to 301 ms is one past the 300 ms window, so a start at t and another at t + 301 ms
        // are both accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        root = new RootPage();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, root, "root").commitNow();
        idle();
    }

    @Test
    public void aPageOpensOnTopAndHandsItsResultBack() {
        Page page = new Page();
        Bundle options = new Bundle();
        options.putString("q", "v");
        // The options bundle becomes the page's arguments, as the q = v check below shows, and 7
        // comes back as the request code.
        root.startFragmentForResult(page, 7, options, LayerFragment.FragmentConfig.Companion.getDefault());
        idle();

        assertTrue(page.isAdded());
        assertSame(page, activity.findLayerFragment());
        assertEquals("v", page.requireArguments().getString("q"));
        assertNotNull(root.getView().findViewById(R.id.contentFrame));

        Bundle data = new Bundle();
        data.putString("picked", "x");
        page.finishFragment(Activity.RESULT_OK, data);
        idle();

        assertEquals(7, root.request);
        assertEquals(Activity.RESULT_OK, root.result);
        assertEquals("x", root.data.getString("picked"));
        // Once the page has finished, the root's child back stack is empty and the root is the top
        // layer again.
        assertEquals(0, root.getChildFragmentManager().getBackStackEntryCount());
        assertSame(root, activity.findLayerFragment());
    }

    @Test
    public void aPageClosedWithoutAResultReportsNone() {
        Page page = new Page();
        root.startFragmentForResult(page, 9, null, LayerFragment.FragmentConfig.Companion.getDefault());
        idle();
        page.finish();
        idle();

        assertEquals(9, root.request);
        // finish() with no result reports Integer.MIN_VALUE, which differs from both RESULT_OK
        // (-1) and RESULT_CANCELED (0).
        assertEquals(Integer.MIN_VALUE, root.result);
    }

    @Test
    public void backClosesTheTopPageFirst() {
        Page first = new Page();
        Page second = new Page();
        root.startFragment(first);
        idle();
        // Without this wait, the second start would fall inside the 300 ms window and be refused.
        waitOutThrottle();
        first.startFragment(second);
        idle();
        assertEquals(2, root.getChildFragmentManager().getBackStackEntryCount());
        assertSame(second, activity.findLayerFragment());

        // It returns true when it closed a page, and it removes only the top one.
        assertTrue(root.onPerformBackPressed());
        idle();
        assertEquals(1, root.getChildFragmentManager().getBackStackEntryCount());
        assertSame(first, activity.findLayerFragment());
    }

    @Test
    public void anAnswerThatComesAsThePageIsDestroyedIsNotRunOnIt() {
        // Uses its own activity so that its whole lifecycle can be driven through to destroy
        // without touching the one from setUp.
        org.robolectric.android.controller.ActivityController<HostActivity> shown = Robolectric.buildActivity(HostActivity.class).setup();
        AnsweredOnDestroyPage page = new AnsweredOnDestroyPage();
        shown.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // destroy runs the page's onDestroy, which is where the late answer is given.
        shown.pause().stop().destroy();
        idle();
        assertTrue(!page.ran);
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
    }

    @Test
    public void aSecondStartWithin300msIsIgnored() {
        root.startFragment(new Page());
        // no idle in between: the page's enter animation advances Robolectric's clock past the 300 ms
        root.startFragment(new Page());
        idle();
        // A single entry shows that the second start was refused.
        assertEquals(1, root.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aVideoPageClosedAfterItsContainerWasClosedLeavesTheStackAsItIs() {
        Page container = new Page();
        root.startFragment(container);
        idle();
        container.finish();
        idle();

        // It is called on a container that has already finished, with a new Page that was never
        // added; the root must stay on top.
        com.talrato.placey.util.ViewAnimations.closeVideoPageFromCenter(container, new Page(), null);
        idle();
        assertSame(root, activity.findLayerFragment());
    }
}
