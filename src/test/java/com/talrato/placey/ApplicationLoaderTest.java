package com.talrato.placey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.sdk.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start (ApplicationLoader.onCreate) takes up the session an earlier run saved. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    @Test
    public void aSavedSessionIsTheSessionAgainAfterARestart() {
        ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
        // what UserConfig.save() left in the account prefs when the earlier run logged in
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("access_token", "token-of-ann").putString("user_id", "u-ann").putString("user_uid", "ann.uid")
                .putString("login_id", "ann").putString("account_type", "fm_id").apply();

        app.onCreate();  // the next start of the process

        assertTrue(UserConfig.hasAccessToken());
        assertEquals("u-ann", UserConfig.getUserId());
        assertEquals("ann", UserConfig.getLoginInfo().getId());
    }
}
