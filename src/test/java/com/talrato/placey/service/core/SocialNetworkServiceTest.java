/*
 * Drives one Google sign-in round trip under Robolectric. The agent from the registry launches the
 * sign-in activity for a result. The test then feeds the service's onActivityResult the cancelled,
 * successful and repeated answers that screen could return. It checks that the callback fires
 * exactly once, with the account from the successful answer. Registry and backend state are
 * process-wide, so both are released after each test.
 */
package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.talrato.placey.service.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in through the sign-in screen's stand-in: the screen's answer reaches the caller once. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkServiceTest {

    @After
    public void tearDown() {
        // The registry is a singleton reached through getInstance(context), so shutting it down
        // keeps the next test from inheriting this service and any sign-in callback still pending.
        ServiceRegistry.shutdown();
        Backend.releaseLocks();
    }

    @Test
    public void theSignInScreensAccountReachesTheCallerAfterACancelledTry() {
        Context context = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SocialNetworkService social = ServiceRegistry.getInstance(context).getSocialNetworkService();
        List<GoogleSignInResult> results = new ArrayList<>();

        // The agent holds this callback until an answer is delivered; results collects every
        // answer, so its size counts deliveries.
        social.getGoogleAgent(activity).signIn(results::add);
        // Robolectric records the launch instead of showing a screen; every answer below reuses
        // its request code so it is matched to this pending sign-in.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, asked.intent.getAction());

        // the user backs out of the screen: nothing is reported, the callback waits for the next answer
        social.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(results.isEmpty());

        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        social.onActivityResult(asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
        // One result here, not two, also shows that the cancelled answer earlier delivered
        // nothing.
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(account, results.get(0).getSignInAccount());

        // answered once: a repeated answer reaches no one
        social.onActivityResult(asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
        assertEquals(1, results.size());
    }
}
