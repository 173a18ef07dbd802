package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.component.CustomEditText;
import com.talrato.placey.model.user.AccountDetail;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.ProfileApi;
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

/** The account verification page, opened through its own open call, saving to the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPageTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The layer the page is opened from; it keeps the result. */
    public static class HostPage extends LayerFragment {
        Bundle result;

        public HostPage() {
            super(R.layout.login_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            super.deliverResult(requestCode, resultCode, data);
            if (requestCode == VerifyPage.requestCode) result = data;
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

    private static VerifyPage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof VerifyPage && f.getView() != null) return (VerifyPage) f;
            VerifyPage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    private static CustomEditText field(VerifyPage page, int id) {
        return page.requireView().findViewById(id);
    }

    private void signUp(String name, String email) throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", name, name, name + ".uid", email, "pw-" + name + "-1")));
    }

    /** Opens the page for the signed-in user and fills the form; save is left to the test. */
    private VerifyPage openAndFill(HostActivity activity, HostPage host, String uid, String email) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        VerifyPage.open(host);
        VerifyPage page = waitFor(() -> findPage(activity.getSupportFragmentManager()));
        waitFor(() -> page.getAccountDetail());
        field(page, R.id.userNameEditText).setText(uid);
        field(page, R.id.passwordEditText).setText("secret-77");
        field(page, R.id.confirmPasswordEditText).setText("secret-77");
        field(page, R.id.emailEditText).setText(email);
        waitFor(() -> page.getUsernameValid() ? Boolean.TRUE : null);
        return page;
    }

    @Test
    public void savingStoresTheAccountAndAsksToVerifyTheNewAddress() throws Exception {
        signUp("ann", "ann@example.test");
        String annId = UserConfig.INSTANCE.getUser().id;
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        VerifyPage page = openAndFill(activity, host, "ann.shop", "shop@example.test");

        page.requireView().findViewById(R.id.saveButton).performClick();

        waitFor(() -> findPage(activity.getSupportFragmentManager()) == null ? Boolean.TRUE : null);
        Bundle result = waitFor(() -> host.result);
        assertTrue(result.getBoolean("needVerifyEmail"));
        AccountDetail detail = await(ProfileApi.getAccountDetail(annId));
        assertEquals("shop@example.test", detail.getEmail());
        assertEquals("ann.shop", await(com.talrato.sdk.DeviceManager.fetchProfile("ann.shop")).getUser().uid);
    }

    @Test
    public void anAddressAnotherAccountHoldsIsRefusedAndThePageStays() throws Exception {
        signUp("bob", "bob@example.test");
        assertTrue(await(ProfileApi.updateAccountDetail(null, null, null, null, null, null, null, "taken@example.test")));
        signUp("cat", "cat@example.test");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        VerifyPage page = openAndFill(activity, host, "cat.uid", "taken@example.test");

        page.requireView().findViewById(R.id.saveButton).performClick();

        waitFor(() -> field(page, R.id.emailEditText).getErrorTextView().getText().length() > 0 ? Boolean.TRUE : null);
        assertEquals(activity.getString(R.string.email_already_registered),
                field(page, R.id.emailEditText).getErrorTextView().getText().toString());
        assertNotNull(findPage(activity.getSupportFragmentManager()));
        assertNull(host.result);
    }
}
