/*
 * Drives AccountLoginPage inside MainActivity against the Backend replacement. Most tests first
 * create an account through AccountApi and sign it out, then open the page in a hand-built
 * contentFrame layer under a HostPage. They type credentials, press login or Enter, and read the
 * outcome from UserConfig's access token, the page's field errors and the latest AlertDialog. The
 * cases cover the right and wrong password, Enter sending a single request, an unknown account,
 * and a short password rejected before any request.
 */
package com.talrato.placey.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.talrato.app.util.StringUtils;
import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Logging in with a user id and password on the account login page (opened as LandingPage opens it), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginPageTest {

    /**
     * A fresh Backend per test, stopped in tearDown.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann's account, created as the sign-up page creates it (the password goes out obfuscated); then signed out. */
    private static String signUpAnn() throws Exception {
        // await yields null when the sign-up succeeds. The new user's id is read before the token
        // is cleared, so the account stays known while the app is signed out.
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid",
                "ann@example.test", StringUtils.obfuscate("harbour-7"))));
        String id = UserConfig.getUser().id;
        UserConfig.setAccessToken(null);
        return id;
    }

    private AccountLoginPage open(MainActivity activity) throws InterruptedException {
        // The test device has no Play services: MainActivity's dialog about it is closed first.
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        if (playServices != null) playServices.dismiss();
        ShadowAlertDialog.reset();
        // The host layer opens pages the way a tab root does; pages started from it land in
        // contentFrame.
        HostPage host = new HostPage();
        // The app's layer container (contentFrame), where pages opened from a page go.
        android.widget.FrameLayout layers = new android.widget.FrameLayout(activity);
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        // commitNow attaches the host synchronously, so startFragment below runs on an added
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));  // past the 300 ms in which a second page start is refused
        host.startFragment(new AccountLoginPage(), null);
        // find only returns a page that already has its view, so requireView() is usable by the
        // caller.
        return waitFor(() -> find(activity.getSupportFragmentManager(), AccountLoginPage.class));
    }

    /**
     * Fills both fields and clicks without waiting; each caller waits for its own outcome.
     */
    private static void logIn(AccountLoginPage page, String account, String password) {
        ((EditText) page.requireView().findViewById(R.id.accountEditText)).setText(account);
        ((EditText) page.requireView().findViewById(R.id.passwordEditText)).setText(password);
        page.requireView().findViewById(R.id.loginButton).performClick();
    }

    /**
     * Only a dialog that is showing counts; if none appears within 10 s, waitFor fails with "timed
     * out".
     */
    private static AlertDialog shownDialog() throws InterruptedException {
        return waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
    }

    @Test
    public void theRightPasswordSignsTheUserIn() throws Exception {
        String annId = signUpAnn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountLoginPage page = open(activity);

        // The password has spaces around it and still signs in, so the page must trim the field
        // before sending it.
        logIn(page, "ann", "  harbour-7 ");

        // waitFor stops only on a non-null value, so false is mapped to null to keep polling.
        waitFor(() -> UserConfig.hasAccessToken() ? Boolean.TRUE : null);
        assertEquals(annId, UserConfig.getUser().id);
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndKeepsTheUserOut() throws Exception {
        signUpAnn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountLoginPage page = open(activity);

        // "harbour-8" differs from the stored "harbour-7", so the server refuses the login.
        logIn(page, "ann", "harbour-8");

        assertEquals(activity.getString(R.string.login_error), shadowOf(shownDialog()).getMessage().toString());
        assertFalse(UserConfig.hasAccessToken());
    }

    @Test
    public void enterInThePasswordFieldSignsInOnce() throws Exception {
        signUpAnn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountLoginPage page = open(activity);
        ((EditText) page.requireView().findViewById(R.id.accountEditText)).setText("ann");
        EditText password = page.requireView().findViewById(R.id.passwordEditText);
        password.setText("harbour-8");

        // A full key press, down then up, is sent, in case the field acts on either edge.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shownDialog();
        // The real-time sleep lets a second backend answer arrive; the idle then runs its
        // callbacks before counting.
        Thread.sleep(500);  // time for a second answer, if a second request went out
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one showing AlertDialog means a single request and a single error, not two.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
    }

    @Test
    public void anUnknownAccountIsReportedAsNotFound() throws Exception {
        // No account is signed up here, so "nobody" is unknown to the backend.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountLoginPage page = open(activity);

        logIn(page, "nobody", "harbour-7");

        assertEquals(activity.getString(R.string.no_account_found), shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void aPasswordUnderSixCharactersIsMarkedWithoutAsking() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountLoginPage page = open(activity);

        // " abc12 " is seven characters, but five once trimmed, so it falls under six and the page
        // must reject it locally.
        logIn(page, "ann", " abc12 ");
        // Gives any request or dialog 300 ms of clock in which to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        TextInputLayout layout = page.requireView().findViewById(R.id.passwordInputLayout);
        assertEquals(activity.getString(R.string.password_not_valid), String.valueOf(layout.getError()));
        // No dialog at all shows that the server was never asked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(UserConfig.hasAccessToken());
    }
}
