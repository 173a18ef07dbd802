/*
 * Opens the landing page, the social login page and the user-id page of a new Google account
 * through PageHost, which adds a host layer and waits out the 300 ms start lock. The tests click
 * the page buttons and judge the result by UserConfig's token and user, by LoginView's static
 * instance, or by a field's error text. Each test runs its own Backend. tearDown closes the shown
 * activity before stopping the backend, so its views stop drawing first.
 */
package com.talrato.placey.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talrato.app.util.StringUtils;
import com.talrato.placey.R;
import com.talrato.placey.component.CustomEditText;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The landing page (guest start, log in) and the user-id page of a new social account, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    /**
     * PageHost.close comes first, so no view is still working when the backend goes away.
     */
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    @Test
    public void letsStartMakesAGuestAccountAndSignsItIn() throws Exception {
        PageHost host = PageHost.main();
        host.host.startFragment(new LandingPage());
        LandingPage page = host.page(LandingPage.class);

        page.requireView().findViewById(R.id.startButton).performClick();

        PageHost.waitFor(() -> UserConfig.hasAccessToken() ? true : null);
        // A guest account gets a generated uid; the test only relies on its "user" prefix.
        assertTrue(UserConfig.getUser().uid.startsWith("user"));
    }

    @Test
    public void logInOpensTheAccountLoginPage() throws Exception {
        PageHost host = PageHost.main();
        host.host.startFragment(new LandingPage());
        LandingPage page = host.page(LandingPage.class);
        // One more 301 ms after host.page, keeping the click clear of the start lock.
        PageHost.idle(301);

        page.requireView().findViewById(R.id.logInButton).performClick();

        assertTrue(host.page(AccountLoginPage.class).isVisible());
    }

    @Test
    public void loggingInOnTheLoginPageClosesItsLoginView() throws Exception {
        // The account is created straight through Backend.send with a sign_up request body, so no
        // app session exists when the login view opens.
        Backend.send("account/sign_up", new JSONObject().put("type", "fm_id").put("id", "ann").put("password", StringUtils.obfuscate("harbour-7"))
                .put("name", "Ann").put("uid", "ann.uid").put("email", "ann@example.test"));
        PageHost host = PageHost.main();
        host.host.startFragment(new LoginPage());
        host.page(LoginPage.class);
        // LoginView is reached through its static getInstance; waitFor polls until it is non-null.
        LoginView login = PageHost.waitFor(LoginView::getInstance);
        ((CustomEditText) login.findViewById(R.id.accountEditText)).setText("ann");
        ((CustomEditText) login.findViewById(R.id.passwordEditText)).setText("harbour-7");

        login.findViewById(R.id.loginButton).performClick();

        // Closing the login view clears getInstance, so a null instance marks a finished login.
        PageHost.waitFor(() -> LoginView.getInstance() == null ? true : null);
        assertTrue(UserConfig.hasAccessToken());
    }

    @Test
    public void aNewGoogleAccountTakesTheSuggestedIdRuleCheckedAndSignsUp() throws Exception {
        PageHost host = PageHost.open();
        // The arguments describe a first Google sign-in: type gp_id with the provider's id,
        // password, name and e-mail.
        Bundle args = new Bundle();
        args.putString("type", "gp_id");
        args.putString("id", "g-1234");
        args.putString("password", "pw-g-1234");
        args.putString("name", "Ann Lee");
        args.putString("email", "ann.lee@example.test");
        host.host.startFragment(new AccountUserIdPage(), args);
        AccountUserIdPage page = host.page(AccountUserIdPage.class);
        assertEquals("Ann Lee", ((TextView) page.requireView().findViewById(R.id.nameTextView)).getText().toString());
        EditText id = page.requireView().findViewById(R.id.userIdEditText);
        // The suggestion comes back from the server asynchronously, so the field is polled until
        // it shows "ann.lee".
        PageHost.waitFor(() -> "ann.lee".contentEquals(id.getText()) ? true : null);  // suggested by the server from the e-mail

        // The space makes the id fail the id rule (userid_not_valid). "support.ann" below passes
        // that rule but is refused as an illegal word. Neither click signs anyone in.
        id.setText("ann lee");
        page.requireView().findViewById(R.id.startButton).performClick();
        assertEquals(page.getString(R.string.userid_not_valid), String.valueOf(id.getError()));
        id.setText("support.ann");
        page.requireView().findViewById(R.id.startButton).performClick();
        assertEquals(page.getString(R.string.illegal_word), String.valueOf(id.getError()));
        assertTrue(!UserConfig.hasAccessToken());

        // The underscore form passes both checks and becomes the account's uid.
        id.setText("ann_lee");
        page.requireView().findViewById(R.id.startButton).performClick();

        PageHost.waitFor(() -> UserConfig.hasAccessToken() ? true : null);
        assertEquals("ann_lee", UserConfig.getUser().uid);
        // the profile that the sign-in fetches is stored now, not in the next test's app
        SharedPreferences account = page.requireContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        PageHost.waitFor(() -> account.getString("user_profile", "").contains("ann.lee@example.test") ? true : null);
    }
}
