/*
 * These tests drive the account verification page inside a Robolectric activity, each against a
 * Backend created in setUp and stopped in tearDown. Each test signs a user up and adds a HostPage
 * that opens the page. It then fills the form, presses save, and checks either the stored account
 * together with the Bundle handed back to the host, or the error shown under the email field.
 * openAndFill needs the host committed and the main looper idled before VerifyPage.open is called.
 * It returns only once the page holds the account detail and reports the username as valid.
 */
package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.os.Bundle;
import android.os.Looper;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.component.CustomEditText;
import com.talrato.placey.model.user.AccountDetail;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account verification page, opened through its own open call, saving to the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPageTest {

    /** The layer the page is opened from; it keeps the result. */
    public static class HostPage extends LayerFragment {
        /**
         * Stays null until a result with VerifyPage's request code arrives; the refused-address
         * test relies on it still being null after save.
         */
        Bundle result;

        public HostPage() {
            super(R.layout.login_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            super.deliverResult(requestCode, resultCode, data);
            // Every result still goes to the superclass, but only the verification page's answer
            // is kept, so results with other request codes never overwrite it.
            if (requestCode == VerifyPage.requestCode) result = data;
        }
    }

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // Pairs with the Backend created in setUp, so no test's Backend outlives it.
        backend.stop();
    }

    private static CustomEditText field(VerifyPage page, int id) {
        return page.requireView().findViewById(id);
    }

    private void signUp(String name, String email) throws Exception {
        // A null answer from await counts as a successful sign-up; the test then reads the current
        // user from UserConfig, so this user is taken as signed in. The other values are built
        // from the name: "ann" gives uid "ann.uid" and password "pw-ann-1".
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", name, name, name + ".uid", email, "pw-" + name + "-1")));
    }

    /** Opens the page for the signed-in user and fills the form; save is left to the test. */
    private VerifyPage openAndFill(HostActivity activity, HostPage host, String uid, String email) throws Exception {
        // commitNow attaches the host synchronously, and idling the main looper runs its posted
        // work, so VerifyPage.open gets a host that is already in place.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        VerifyPage.open(host);
        VerifyPage page = waitFor(() -> find(activity.getSupportFragmentManager(), VerifyPage.class));
        // The form is filled only after the page holds the account detail.
        waitFor(() -> page.getAccountDetail());
        field(page, R.id.userNameEditText).setText(uid);
        field(page, R.id.passwordEditText).setText("secret-77");
        // Both password fields get the same text, so the confirmation matches.
        field(page, R.id.confirmPasswordEditText).setText("secret-77");
        field(page, R.id.emailEditText).setText(email);
        // waitFor keeps polling while the lambda gives null, so false is mapped to null; save is
        // pressed only after the username check has passed.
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

        // Save is judged done once the page has left the fragment manager; only then is the host's
        // result read.
        waitFor(() -> find(activity.getSupportFragmentManager(), VerifyPage.class) == null ? Boolean.TRUE : null);
        Bundle result = waitFor(() -> host.result);
        assertTrue(result.getBoolean("needVerifyEmail"));
        AccountDetail detail = await(ProfileApi.getAccountDetail(annId));
        assertEquals("shop@example.test", detail.getEmail());
        // The new uid is checked by looking the profile up by "ann.shop" itself, which only
        // succeeds if the saved uid reached the backend.
        assertEquals("ann.shop", await(com.talrato.sdk.DeviceManager.fetchProfile("ann.shop")).getUser().uid);
    }

    @Test
    public void anAddressAnotherAccountHoldsIsRefusedAndThePageStays() throws Exception {
        signUp("bob", "bob@example.test");
        // While bob is signed in, only the last of the eight arguments is set, giving his account
        // the address that cat will type later.
        assertTrue(await(ProfileApi.updateAccountDetail(null, null, null, null, null, null, null, "taken@example.test")));
        signUp("cat", "cat@example.test");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        VerifyPage page = openAndFill(activity, host, "cat.uid", "taken@example.test");

        page.requireView().findViewById(R.id.saveButton).performClick();

        // Waits until the email field's error view shows any text, then compares it with the
        // expected message.
        waitFor(() -> field(page, R.id.emailEditText).getErrorTextView().getText().length() > 0 ? Boolean.TRUE : null);
        assertEquals(activity.getString(R.string.email_already_registered),
                field(page, R.id.emailEditText).getErrorTextView().getText().toString());
        // A refused save leaves the page open and hands the host nothing.
        assertNotNull(find(activity.getSupportFragmentManager(), VerifyPage.class));
        assertNull(host.result);
    }
}
