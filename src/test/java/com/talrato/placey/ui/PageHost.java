package com.talrato.placey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen tests' host: a root layer in an activity, from which a page is opened its own way. */
public final class PageHost {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** A root page, as the app's tab roots are: it holds the pages it starts. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);
        }
    }

    public final FragmentActivity activity;
    public final HostPage host;
    private static org.robolectric.android.controller.ActivityController<?> shown;

    private PageHost(FragmentActivity activity, int container) {
        this.activity = activity;
        host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(container, host, "host").commitNow();
        idle(301);  // past the 300 ms in which a second page start is refused
    }

    /** A plain layer activity. */
    public static PageHost open() {
        framesFollowTheClock();
        shown = Robolectric.buildActivity(HostActivity.class).setup();
        return new PageHost((FragmentActivity) shown.get(), android.R.id.content);
    }

    /** The app's MainActivity, with the app's layer container (contentFrame). */
    public static PageHost main() {
        framesFollowTheClock();
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = (MainActivity) shown.get();
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();  // no Play services on the test device
        if (playServices != null) playServices.dismiss();
        ShadowAlertDialog.reset();
        FrameLayout root = new FrameLayout(activity);  // the app's layer container (contentFrame)
        FrameLayout layers = new FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        root.addView(layers);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(root);
        return new PageHost(activity, R.id.contentFrame);
    }

    /** Closes the shown activity (its views stop drawing), for a test's tear-down before the locks are released. */
    public static void close() {
        try {
            if (shown != null) shown.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // already gone
        }
        shown = null;
        idle(0);
    }

    /**
     * Starts the in-app event bus afresh, as a new process would: it is a static singleton that outlives
     * Robolectric's per-test reset, so views of earlier tests that were never detached still hear its
     * events. Call it before the test registers receivers of its own.
     */
    public static void newProcess() {
        try {
            java.lang.reflect.Field bus = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Frames are drawn as the test moves the clock, not by moving it: a page's endless animation
     * (a loading spinner) would otherwise push the clock on at every frame and idling never ends.
     */
    public static void framesFollowTheClock() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The shown page of this type, once it has its view. */
    public <T extends Fragment> T page(Class<T> type) throws InterruptedException {
        T page = waitFor(() -> find(activity.getSupportFragmentManager(), type));
        idle(301);  // a page started now locks further starts for 300 ms
        return page;
    }

    /** A screen the test can recreate, with the page the opening starts shown on it, then recreated (a rotation). */
    public static ActivityController<HostActivity> recreatedAfterOpening(
            Class<? extends Fragment> type, Consumer<HostPage> opening) throws InterruptedException {
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        HostPage root = new HostPage();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, root, "host").commitNow();
        idle(301);
        opening.accept(root);
        waitFor(() -> find(screen.get().getSupportFragmentManager(), type));
        idle(301);

        screen.recreate();  // a rotation
        return screen;
    }

    /** The shown fragment of this type (searched through the nested layers), once it has its view. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T nested = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    /** Runs the main looper until the value is there (10 s at most). */
    public static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        long end = System.currentTimeMillis() + 10_000;
        while (value == null && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (10 s at most). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first view under root that passes the test. */
    public static <V extends View> V findView(View root, Class<V> type, Predicate<V> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                V v = findView(g.getChildAt(i), type, test);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The TextView showing this text, once it is laid out under root. */
    public static android.widget.TextView text(View root, String text) throws InterruptedException {
        return waitFor(() -> findView(root, android.widget.TextView.class, t -> text.contentEquals(t.getText())));
    }

    /** A user signed up on the replacement, then logged in through the app's own login (its session and login info). */
    public static String logIn(String id, String uid) throws Exception {
        String userId = com.talrato.placey.service.Backend.signIn(id, uid);
        Object[] done = new Object[1];
        com.talrato.sdk.api.AccountApi.login(org.robolectric.RuntimeEnvironment.getApplication(), "fm_id", id, "pw-" + id, "", false)
                .then(new com.talrato.sdk.ApiCallback<com.talrato.sdk.ApiError>() {
                    @Override public void onCompleted(com.talrato.sdk.ApiError e) { done[0] = e == null ? "ok" : e; }
                });
        assertEquals("ok", waitFor(() -> done[0]));
        return userId;
    }
}
