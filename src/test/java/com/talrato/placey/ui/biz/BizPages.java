package com.talrato.placey.ui.biz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.sdk.UserConfig;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.Supplier;

/** The business pages' host in tests: an activity with the app's layer frame and a root page that opens the pages. */
public final class BizPages {

    /** The layer the pages are opened from. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.login_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    public final org.robolectric.android.controller.ActivityController<HostActivity> controller;
    public final HostActivity activity;
    public final HostPage host;

    public BizPages() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        host = new HostPage();
        FrameLayout layers = new FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        idle();
    }

    /** The signed-in business account's profile as the app holds it, with its campaign currency. */
    public static void useProfile(String userId, String currency) {
        UserProfile profile = new UserProfile();
        profile.getUser().id = userId;
        profile.getProfile().setCurrency(currency);
        UserConfig.setUserProfile(profile);
    }

    /** The shown page of that type (the newest), once it has its view. */
    public <T extends Fragment> T page(Class<T> type) throws InterruptedException {
        return waitFor(() -> find(activity.getSupportFragmentManager(), type));
    }

    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.isAdded()) found = type.cast(f);
            T nested = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (nested != null) found = nested;
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (its clock too, past the page-start throttle) until found gives a value. */
    public static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 300 && (value == null || Boolean.FALSE.equals(value)); i++) {
            idle();
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        if (Boolean.FALSE.equals(value)) throw new AssertionError("timed out");
        return value;
    }

    /** The list's own adapter (under the load-more footer the swipe layout wraps it in). */
    public static <T> T adapterOf(androidx.recyclerview.widget.RecyclerView list, Class<T> type) {
        Object adapter = list.getAdapter();
        if (adapter instanceof com.talrato.placey.widget.AppRecyclerView.FooterAdapter) {
            try {
                java.lang.reflect.Field f = com.talrato.placey.widget.AppRecyclerView.FooterAdapter.class.getDeclaredField("wrappedAdapter");
                f.setAccessible(true);
                adapter = f.get(adapter);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return type.cast(adapter);
    }
}
