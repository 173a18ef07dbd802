/*
 * Opens ChangeEmailPage for a result from a HostPage layer, passing the current address under
 * "data", then types into the field and presses action bar button 5 ("done"). A valid address
 * gives the host RESULT_OK with the lowercased address, and updates the local profile, the backend
 * account and the verification prefs. An invalid one sets the field's error, delivers no result
 * and leaves the backend address unchanged. setUp and tearDown start and stop one Backend for each
 * test.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.widget.haptic.HapticActionBar;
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

/** The account's email change (ChangeEmailPage, opened for a result as the account details page does): "done" saves it through the API. */
@RunWith(RobolectricTestRunner.class)
public class ChangeEmailPageTest {

    /** The layer the page is opened from; keeps the result it gets back. */
    public static class HostPage extends LayerFragment {
        /**
         * Stays null until a result for ChangeEmailPage.REQUEST_CODE arrives, so tests can poll it
         * with waitFor. A null bundle is replaced by an empty one, so a delivered result is never
         * null.
         */
        Bundle result;
        int resultCode;

        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            // super runs first so LayerFragment's own result handling still happens. Results for
            // other request codes are passed on but not recorded.
            super.deliverResult(requestCode, resultCode, data);
            if (requestCode == ChangeEmailPage.REQUEST_CODE) {
                this.resultCode = resultCode;
                this.result = data != null ? data : new Bundle();
            }
        }
    }

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Adds the host and idles until it is attached, then starts the page for a result with "data"
     * set to the current email. The page instance is found by polling the fragment manager.
     */
    private ChangeEmailPage open(HostActivity activity, HostPage host, String current) throws InterruptedException {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putString("data", current);
        host.startFragmentForResult(new ChangeEmailPage(), ChangeEmailPage.REQUEST_CODE, args, LayerFragment.FragmentConfig.Companion.getDefault());
        return waitFor(() -> find(activity.getSupportFragmentManager(), ChangeEmailPage.class));
    }

    private static void typeAndPressDone(ChangeEmailPage page, String text) {
        ((EditText) page.requireView().findViewById(R.id.editText)).setText(text);
        HapticActionBar actionBar = page.requireView().findViewById(R.id.actionBar);
        // Index 5 of the action bar is the button both tests press as "done".
        actionBar.getButton(5).performClick();
    }

    @Test
    public void doneSavesTheNewEmailLowercasedAndReturnsIt() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "cat", "N cat", "cat.uid", "cat@example.test", "pw-cat")));
        UserPrefs prefs = UserPrefs.getInstance(context);
        // The count is set to 3 so that the reset to 0 after saving can be seen. before marks the
        // time against which the new due time is checked.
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
        // the account's own email, as the account details page reads it
        assertEquals("cat.new@example.test", await(com.talrato.sdk.api.ProfileApi.getAccountDetail(UserConfig.getUserId())).getEmail());
        // a new address starts its own verification cycle, due in 30 days
        assertEquals(0, prefs.getEmailVerifyCount());
        // The lower bound is 29 days after before: 29 × 86,400,000 = 2,505,600,000 ms, leaving a
        // day's margin under the stated 30.
        assertTrue(prefs.getEmailVerifyTime() >= before + 29L * 24 * 3600 * 1000);
    }

    @Test
    public void anInvalidEmailIsMarkedOnTheFieldAndNothingIsSaved() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "dan", "N dan", "dan.uid", "dan@example.test", "pw-dan")));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        ChangeEmailPage page = open(activity, host, "dan@example.test");
        typeAndPressDone(page, "not-an-email");
        // Lets 500 ms of looper time pass so the validation outcome reaches the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        EditText field = page.requireView().findViewById(R.id.editText);
        assertEquals(context.getString(R.string.email_not_valid), String.valueOf(field.getError()));
        // No result was delivered, and the next line checks that the backend still holds the old
        // address.
        assertNull(host.result);
        assertEquals("dan@example.test", await(com.talrato.sdk.api.ProfileApi.getAccountDetail(UserConfig.getUserId())).getEmail());
    }
}
