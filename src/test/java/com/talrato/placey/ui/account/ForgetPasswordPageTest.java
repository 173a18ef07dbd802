/*
 * Opens ForgetPasswordPage for a result from a HostPage in HostActivity's contentFrame, the way
 * AccountLoginPage opens it, then types an address and clicks send. A registered address closes
 * the page and shows password_reset_link_sent. An unknown one shows no_account_found and leaves
 * the page open. A malformed one gets the incorrect error on the field with no dialog. Each test
 * runs against its own Backend, and the state is read from the fragment manager, the latest
 * AlertDialog and the e-mail field.
 */
package com.talrato.placey.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.sdk.api.AccountApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The forgotten-password page, opened for a result the way AccountLoginPage opens it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * HostActivity shows no Play services dialog, so unlike MainActivity nothing needs dismissing
     * first.
     */
    private ForgetPasswordPage open(HostActivity activity) throws InterruptedException {
        HostPage host = new HostPage();
        // The app's layer container (contentFrame), where pages opened from a page go.
        android.widget.FrameLayout layers = new android.widget.FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        // idle() runs only the tasks already due and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Opened for a result with the page's own request code and the default FragmentConfig.
        host.startFragmentForResult(new ForgetPasswordPage(), ForgetPasswordPage.requestCode, null,
                LayerFragment.FragmentConfig.Companion.getDefault());
        // find returns the page only once it has its view.
        return waitFor(() -> find(activity.getSupportFragmentManager(), ForgetPasswordPage.class));
    }

    private static void send(ForgetPasswordPage page, String email) {
        ((EditText) page.requireView().findViewById(R.id.emailEditText)).setText(email);
        page.requireView().findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void aRegisteredAddressGetsTheLinkAndThePageCloses() throws Exception {
        // The password is passed as given; only the e-mail matters to this page.
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid", "ann@example.test", "pw-ann")));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ForgetPasswordPage page = open(activity);

        // The address differs from the stored one only in case, so the lookup must ignore case for
        // the page to close.
        send(page, "ANN@example.test");

        // A null result from find means the page was removed; it is mapped to TRUE because waitFor
        // stops only on non-null.
        waitFor(() -> find(activity.getSupportFragmentManager(), ForgetPasswordPage.class) == null ? Boolean.TRUE : null);
        // The page is already gone, so the check is only that a dialog was created and what it
        // says, not that it is still showing.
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

        // Only a showing dialog counts, so the test waits for the answer to arrive.
        AlertDialog dialog = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals(activity.getString(R.string.no_account_found), shadowOf(dialog).getMessage().toString());
        // The page must still be in place after the refusal.
        assertNotNull(find(activity.getSupportFragmentManager(), ForgetPasswordPage.class));
    }

    @Test
    public void aMalformedAddressIsMarkedWithoutAsking() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ForgetPasswordPage page = open(activity);

        send(page, "not-an-address");
        // 500 ms of clock gives any request or dialog time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        EditText email = page.requireView().findViewById(R.id.emailEditText);
        assertEquals(activity.getString(R.string.incorrect), String.valueOf(email.getError()));
        // No dialog at all shows the address was rejected before any request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(find(activity.getSupportFragmentManager(), ForgetPasswordPage.class));
    }
}
