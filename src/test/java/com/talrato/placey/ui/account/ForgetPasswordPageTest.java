package com.talrato.placey.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.Supplier;

/** The forgotten-password page, opened for a result the way AccountLoginPage opens it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordPageTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The layer the page is opened from. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.login_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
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

    private static ForgetPasswordPage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ForgetPasswordPage && f.getView() != null) return (ForgetPasswordPage) f;
            ForgetPasswordPage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    private ForgetPasswordPage open(HostActivity activity) throws InterruptedException {
        HostPage host = new HostPage();
        // The app's layer container (contentFrame), where pages opened from a page go.
        android.widget.FrameLayout layers = new android.widget.FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        host.startFragmentForResult(new ForgetPasswordPage(), ForgetPasswordPage.requestCode, null,
                LayerFragment.FragmentConfig.Companion.getDefault());
        return waitFor(() -> findPage(activity.getSupportFragmentManager()));
    }

    private static void send(ForgetPasswordPage page, String email) {
        ((EditText) page.requireView().findViewById(R.id.emailEditText)).setText(email);
        page.requireView().findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void aRegisteredAddressGetsTheLinkAndThePageCloses() throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid", "ann@example.test", "pw-ann")));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ForgetPasswordPage page = open(activity);

        send(page, "ANN@example.test");

        waitFor(() -> findPage(activity.getSupportFragmentManager()) == null ? Boolean.TRUE : null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.password_reset_link_sent),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anUnknownAddressIsRefusedAndThePageStays() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ForgetPasswordPage page = open(activity);

        send(page, "nobody@example.test");

        AlertDialog dialog = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals(activity.getString(R.string.no_account_found), shadowOf(dialog).getMessage().toString());
        assertNotNull(findPage(activity.getSupportFragmentManager()));
    }

    @Test
    public void aMalformedAddressIsMarkedWithoutAsking() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ForgetPasswordPage page = open(activity);

        send(page, "not-an-address");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        EditText email = page.requireView().findViewById(R.id.emailEditText);
        assertEquals(activity.getString(R.string.incorrect), String.valueOf(email.getError()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(findPage(activity.getSupportFragmentManager()));
    }
}
