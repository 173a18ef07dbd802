/*
 * Each test starts a fresh Backend, signs a user up through signUp, which leaves that user signed
 * in, and changes the account's sign-in methods through AccountApi or ProfileApi. It then signs in
 * again with socialSignIn and compares the user id that UserConfig reports. The tests share no
 * state beyond the backend, which tearDown stops after each one.
 */
package com.talrato.placey.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;

import com.talrato.app.util.StringUtils;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.ProfileApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Facebook and Google accounts signing in again after a sign-up, a link from the settings and a first
 * password from the set-up dialog, with the calls that AccountUserIdPage, SocialAccountBinder and
 * SaveClickListener make, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    private Backend backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { backend.stop(); }

    /** Signs in as LoginView does for a social account (its id and obfuscated id); the signed-in user's id. */
    private String socialSignIn(String type, String id) throws Exception {
        assertNull(await(AccountApi.login(context, type, id, StringUtils.obfuscate(id), "", false)));
        return UserConfig.getUserId();
    }

    private String signUp(String type, String id, String uid) throws Exception {
        // For "fm_id" the password comes from "pw-" plus the id, so "rae" uses "pw-rae". For a
        // social type it comes from the id itself, so a later socialSignIn with the same id sends
        // the same password.
        String password = type.equals("fm_id") ? StringUtils.obfuscate("pw-" + id) : StringUtils.obfuscate(id);
        assertNull(await(AccountApi.signUp(context, type, id, "N " + uid, uid, uid + "@example.test", password)));
        return UserConfig.getUserId();
    }

    @Test
    public void aFacebookSignUpLinkedAtItsStartSignsInAgain() throws Exception {
        String user = signUp("fb_id", "fb-808", "fay");
        assertTrue(await(ProfileApi.linkFacebook("fb-808")));  // AccountUserIdPage, once signed in
        assertEquals(user, socialSignIn("fb_id", "fb-808"));
    }

    @Test
    public void aGoogleAccountLinkedFromTheSettingsSignsInAsThatUser() throws Exception {
        String rae = signUp("fm_id", "rae", "rae");
        assertTrue(await(AccountApi.bindAccount("gp_id", "g-5150", true)).getBoolean("success"));
        assertTrue(await(AccountApi.bindAccount("gp_id", "g-5150", false)).getBoolean("success"));
        assertEquals(rae, socialSignIn("gp_id", "g-5150"));
    }

    @Test
    public void anIdThatSignsInToAnotherAccountIsRefusedAndStillSignsInToIt() throws Exception {
        String uma = signUp("gp_id", "g-9", "uma");
        // Signing vic up leaves vic signed in, so the binds below try to give uma's Google id to
        // vic's account.
        signUp("fm_id", "vic", "vic");
        assertFalse(await(AccountApi.bindAccount("gp_id", "g-9", true)).getBoolean("success"));  // the binder's warning
        assertFalse(await(AccountApi.bindAccount("gp_id", "g-9", false)).getBoolean("success"));
        assertEquals(uma, socialSignIn("gp_id", "g-9"));
    }

    @Test
    public void aFirstPasswordFromTheSetUpDialogAddsTheIdSignInAndKeepsTheGoogleOne() throws Exception {
        String wen = signUp("gp_id", "g-31", "wen_g");
        // Sent while the Google sign-up is still signed in, so the password is set on that
        // account.
        assertTrue(await(AccountApi.updatePassword(StringUtils.obfuscate("lantern5"))));  // SaveClickListener
        assertEquals(wen, socialSignIn("gp_id", "g-31"));
        // The uid given at sign-up now signs in as an "fm_id" account with the new password.
        assertNull(await(AccountApi.login(context, "fm_id", "wen_g", StringUtils.obfuscate("lantern5"), "", false)));
        assertEquals(wen, UserConfig.getUserId());
        ServiceRegistry.getInstance(context).getAccountManager().loadUserProfile(null);
        // The lambda yields null rather than false until the reloaded profile carries the sign-up
        // email; only then is the password flag read.
        PageHost.waitFor(() -> "wen_g@example.test".equals(UserConfig.getProfile().getPrivateInfo().getEmail()) ? true : null);
        assertTrue(UserConfig.getProfile().getPrivateInfo().getPasswordModified());
    }
}
