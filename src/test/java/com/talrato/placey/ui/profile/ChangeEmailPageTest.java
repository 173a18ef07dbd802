package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The account's email change (ChangeEmailPage, opened for a result as the account details page does): "done" saves it through the API. */
@RunWith(RobolectricTestRunner.class)
public class ChangeEmailPageTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The layer the page is opened from; keeps the result it gets back. */
    public static class HostPage extends LayerFragment {
        Bundle result;
        int resultCode;

        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            super.deliverResult(requestCode, resultCode, data);
            if (requestCode == ChangeEmailPage.REQUEST_CODE) {
                this.resultCode = resultCode;
                this.result = data != null ? data : new Bundle();
            }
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
        server.stop();
        com.talrato.placey.service.Backend.releaseLocks();  // the page-start throttle and click locks reopen for the next test
    }

    private static <T> T await(ApiCallback<T> call) throws InterruptedException {
        final Object[] out = new Object[1];
        final ResponseException[] failure = new ResponseException[1];
        final CountDownLatch done = new CountDownLatch(1);
        call.then(new ApiCallback<T>() {
            @Override public void onCompleted(T v) { out[0] = v; done.countDown(); }
            @Override public void onError(ResponseException e) { failure[0] = e; done.countDown(); }
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) throw new AssertionError("failed: " + failure[0].getEvent(), failure[0]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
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

    private static ChangeEmailPage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ChangeEmailPage && f.getView() != null) return (ChangeEmailPage) f;
            ChangeEmailPage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    private ChangeEmailPage open(HostActivity activity, HostPage host, String current) throws InterruptedException {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putString("data", current);
        host.startFragmentForResult(new ChangeEmailPage(), ChangeEmailPage.REQUEST_CODE, args, LayerFragment.FragmentConfig.Companion.getDefault());
        return waitFor(() -> findPage(activity.getSupportFragmentManager()));
    }

    private static void typeAndPressDone(ChangeEmailPage page, String text) {
        ((EditText) page.requireView().findViewById(R.id.editText)).setText(text);
        HapticActionBar actionBar = page.requireView().findViewById(R.id.actionBar);
        actionBar.getButton(5).performClick();
    }

    @Test
    public void doneSavesTheNewEmailLowercasedAndReturnsIt() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "cat", "N cat", "cat.uid", "cat@example.test", "pw-cat")));
        UserPrefs prefs = UserPrefs.getInstance(context);
        prefs.setEmailVerifyCount(3);
        long before = System.currentTimeMillis();

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        ChangeEmailPage page = open(activity, host, "cat@example.test");
        typeAndPressDone(page, "Cat.New@Example.test");

        Bundle result = waitFor(() -> host.result);
        assertEquals(android.app.Activity.RESULT_OK, host.resultCode);
        assertEquals("cat.new@example.test", result.getString("data"));
        assertEquals("cat.new@example.test", UserConfig.getProfile().getPrivateInfo().getEmail());
        // a new address starts its own verification cycle, due in 30 days
        assertEquals(0, prefs.getEmailVerifyCount());
        assertTrue(prefs.getEmailVerifyTime() >= before + 29L * 24 * 3600 * 1000);
    }

    @Test
    public void anInvalidEmailIsMarkedOnTheFieldAndNothingIsSaved() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "dan", "N dan", "dan.uid", "dan@example.test", "pw-dan")));
        String saved = UserConfig.getProfile().getPrivateInfo().getEmail();

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        ChangeEmailPage page = open(activity, host, "dan@example.test");
        typeAndPressDone(page, "not-an-email");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        EditText field = page.requireView().findViewById(R.id.editText);
        assertEquals(context.getString(R.string.email_not_valid), String.valueOf(field.getError()));
        assertNull(host.result);
        assertEquals(saved, UserConfig.getProfile().getPrivateInfo().getEmail());
    }
}
