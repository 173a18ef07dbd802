/*
 * Checks the messages that ChangeUidUtils.checkUidError returns for candidate usernames, with an
 * empty string meaning no error. Before each test, user "mia_22" is set in UserConfig with a
 * profile whose uid-modified flag is false. The results depend on the name's form, on whether it
 * equals the current uid while that flag is false, and on the words it contains.
 */
package com.talrato.placey.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talrato.placey.R;
import com.talrato.placey.model.user.Profile;
import com.talrato.placey.model.user.User;
import com.talrato.sdk.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a new username is checked against before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChangeUidUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Profile profile;

    @Before
    public void signIn() {
        User user = new User();
        user.id = "u-1";
        user.uid = "mia_22";
        UserConfig.INSTANCE.setUser(user);
        profile = new Profile();
        // Starting with the flag false makes keeping the current uid give the warning; one test
        // flips it to true.
        profile.getPrivateInfo().setUidModified(false);
        UserConfig.setProfile(profile);
    }

    @Test
    public void aFreeWellFormedNameHasNoError() {
        assertEquals("", ChangeUidUtils.checkUidError(context, "mia.travels"));
    }

    @Test
    public void malformedOrEmptyNamesAreInvalid() {
        String invalid = context.getString(R.string.invalid_username);
        // A space, a '#' and the empty string all get the same invalid_username message.
        assertEquals(invalid, ChangeUidUtils.checkUidError(context, "mia travels"));
        assertEquals(invalid, ChangeUidUtils.checkUidError(context, "mia#1"));
        assertEquals(invalid, ChangeUidUtils.checkUidError(context, ""));
    }

    @Test
    public void keepingTheGivenNameWarnsUntilItWasChangedOnce() {
        // "mia_22" equals the signed-in uid, so keeping it warns while the flag is false.
        assertEquals(context.getString(R.string.warning_create_custom_userid), ChangeUidUtils.checkUidError(context, "mia_22"));

        profile.getPrivateInfo().setUidModified(true);
        assertEquals("", ChangeUidUtils.checkUidError(context, "mia_22"));
    }

    @Test
    public void aNameHoldingAReservedWordIsRefused() {
        // The name is otherwise well formed, so the refusal comes from the word it holds, not from
        // its form.
        assertEquals(context.getString(R.string.illegal_word), ChangeUidUtils.checkUidError(context, "the_admin_team"));
    }
}
