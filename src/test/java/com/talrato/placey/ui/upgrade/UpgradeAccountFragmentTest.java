package com.talrato.placey.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.ui.common.BizBrowserActivity;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.placey.service.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Supplier;

/** The account upgrade (UpgradeAccountFragment, as the profile's upgrade card opens it): the upgrade goes to the signed-in business web pages. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAccountFragmentTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        UserConfig.setAccessToken(null);
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
        server.stop();
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 200 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    private static UpgradeAccountFragment findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof UpgradeAccountFragment && f.getView() != null) return (UpgradeAccountFragment) f;
            UpgradeAccountFragment nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    @Test
    public void upgradeOpensTheSignedInBusinessDashboard() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "eve", "N eve", "eve.uid", "eve@example.test", "pw-eve")));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putBoolean("openFromBigCard", true);
        host.startFragmentForResult(new UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, args,
                LayerFragment.FragmentConfig.Companion.getDefault());

        UpgradeAccountFragment page = waitFor(() -> findPage(activity.getSupportFragmentManager()));
        page.requireView().findViewById(R.id.upgradeButton).performClick();

        Intent started = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(BizBrowserActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("url");
        assertTrue(url, url.contains("/dashboard?") && url.contains("utm_medium=ProfileBigCard"));
        assertTrue(url, url.contains("&token="));
    }
}
