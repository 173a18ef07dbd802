/*
 * Each test reaches ChangePasswordPage by opening AccountDetailPage in a PageHost and tapping its
 * password row. It then fills the fields, presses OK and waits for a ConfirmDialog whose message
 * tells the outcome. Passwords are passed through the same StringUtils transform the login page
 * uses before signup, update and login, and the stored login password is compared in that form.
 * The three cases are a normal change, a Google account (signed up with "gp_id") setting its first
 * password, and an old password the server no longer holds. tearDown closes the PageHost before
 * stopping the Backend.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.talrato.placey.service.Backend.await;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrato.app.util.StringUtils;
import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.widget.dialog.ConfirmDialog;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The password change (ChangePasswordPage), opened from the account details page's password row, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordPageTest {

    private Backend backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    /** Signs up with "oldpass1" as the login page sends it and opens the page from the account details. */
    private View open(String id) throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", id, "N " + id, id + ".uid", id + "@example.test", StringUtils.obfuscate("oldpass1"))));
        return openFromAccountDetails();
    }

    private static View openFromAccountDetails() throws Exception {
        PageHost h = PageHost.open();
        h.host.startFragment(new AccountDetailPage());
        h.page(AccountDetailPage.class).requireView().findViewById(R.id.changePassword).performClick();
        return h.page(ChangePasswordPage.class).requireView();
    }

    /**
     * The current password is always "oldpass1", matching the signup in open. The new password is
     * typed twice, identically, so the confirmation field matches.
     */
    private static void submit(View page, String newPassword) {
        ((EditText) page.findViewById(R.id.currentPasswordEditText)).setText("oldpass1");
        ((EditText) page.findViewById(R.id.newPasswordEditText)).setText(newPassword);
        ((EditText) page.findViewById(R.id.newPasswordConfirmEditText)).setText(newPassword);
        page.findViewById(R.id.btnOk).performClick();
    }

    /** The shown ConfirmDialog with this message. */
    private Dialog dialogSaying(int message) throws InterruptedException {
        // Returns null, so waitFor keeps polling, until the latest dialog is a showing
        // ConfirmDialog whose confirm_message equals the given string resource. A dialog with
        // another message is never returned.
        return PageHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof ConfirmDialog && d.isShowing()
                    && context.getString(message).contentEquals(((TextView) d.findViewById(R.id.confirm_message)).getText()) ? d : null;
        });
    }

    @Test
    public void aGoodChangeIsConfirmedAndTheNewPasswordLogsIn() throws Exception {
        submit(open("cat"), "newpass2");
        dialogSaying(R.string.password_changed);
        // After the confirmation, the locally held login password is the new one.
        assertEquals(StringUtils.obfuscate("newpass2"), UserConfig.INSTANCE.getLoginInfo().getPassword());
        assertNull(await(AccountApi.login(context, "fm_id", "cat", StringUtils.obfuscate("newpass2"), "", false)));
    }

    @Test
    public void aGoogleAccountSetsAPasswordThatItsIdThenLogsInWith() throws Exception {
        assertNull(await(AccountApi.signUp(context, "gp_id", "g-77", "Ann Lee", "ann_lee", "ann@example.test", StringUtils.obfuscate("g-77"))));
        // the app's own profile load after a login, which decides the page's mode
        ServiceRegistry.getInstance(context).getAccountManager().loadUserProfile(null);
        PageHost.waitFor(() -> "ann@example.test".equals(UserConfig.getProfile().getPrivateInfo().getEmail()) ? true : null);
        View page = openFromAccountDetails();
        // In this mode the current-password field is hidden, so only passwordEditText and its
        // confirmation are filled.
        assertFalse(page.findViewById(R.id.currentPasswordEditText).isShown());
        ((EditText) page.findViewById(R.id.passwordEditText)).setText("annpass1");
        ((EditText) page.findViewById(R.id.passwordConfirmEditText)).setText("annpass1");
        page.findViewById(R.id.btnOk).performClick();
        dialogSaying(R.string.password_changed);
        // A password login with the uid ann_lee and the new password succeeds, so the account now
        // has a password of its own.
        assertNull(await(AccountApi.login(context, "fm_id", "ann_lee", StringUtils.obfuscate("annpass1"), "", false)));
    }

    @Test
    public void anOldPasswordTheServerNoLongerHoldsShowsTheErrorAndChangesNothing() throws Exception {
        View page = open("dan");
        // The server password changes first, so the "oldpass1" that submit sends is stale.
        await(AccountApi.updatePassword(StringUtils.obfuscate("elsewhere")));  // changed on another device: this one still holds the old one
        submit(page, "newpass2");
        dialogSaying(R.string.password_old_password);
        // The local password is unchanged, and the next line shows that the server still accepts
        // "elsewhere", so the failed change touched neither side.
        assertEquals(StringUtils.obfuscate("oldpass1"), UserConfig.INSTANCE.getLoginInfo().getPassword());
        assertNull(await(AccountApi.login(context, "fm_id", "dan", StringUtils.obfuscate("elsewhere"), "", false)));
    }
}
