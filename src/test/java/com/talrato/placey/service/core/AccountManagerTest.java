/*
 * Robolectric tests of the session that ServiceRegistry starts, run against a local Backend. A
 * test saves a token, and sometimes a user id, through UserConfig, registers a LocalBroadcast
 * receiver for "ev.ApiReady", and only then asks ServiceRegistry for its instance. It then waits
 * on the broadcast, on the loaded profile, or on the "polling_events" task. The registry is shut
 * down before and after each test, so every test builds its managers again from the token it set.
 */
package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.UserConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session: started from a saved token, the user's profile and status loaded. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // an earlier test's page may have made the registry (started without a token)
        // A new backend for each test; tearDown stops it.
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Shuts down the registry that this test made, so the next test starts from its own token.
        ServiceRegistry.shutdown();
        backend.stop();
    }

    @Test
    public void aSavedTokenStartsTheSessionAndLoadsTheProfile() throws Exception {
        // signIn returns the new user's id and leaves that user's token in UserConfig.
        String id = Backend.signIn("session", "ses.sion");
        // what a login leaves saved: the token and the user's id
        com.talrato.placey.model.user.User saved = new com.talrato.placey.model.user.User();
        saved.id = id;
        UserConfig.INSTANCE.setUser(saved);
        AtomicBoolean apiReady = new AtomicBoolean();
        // The receiver is registered before the registry is made, so the first ApiReady broadcast
        // cannot be missed.
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { apiReady.set(true); }
        }, "ev.ApiReady");

        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        Backend.waitFor(apiReady::get);
        // The saved user held only an id; a uid appearing shows the profile was fetched and
        // stored.
        Backend.waitFor(() -> "ses.sion".equals(UserConfig.INSTANCE.getUser().uid));
        assertEquals(id, UserConfig.INSTANCE.getUser().id);

        registry.getAccountManager().refreshUserStatus();
        Backend.waitFor(() -> true);
        assertFalse(registry.getAccountManager().isRecordLocked());
    }

    @Test
    public void anExpiredSessionLeavesTheStatusAsItWas() throws Exception {
        // The backend does not know this token, so each call the registry makes fails.
        UserConfig.INSTANCE.setAccessToken("expired-token");
        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        AccountManager account = registry.getAccountManager();
        Object before = account.getUserStatus();
        account.refreshUserStatus();
        // Gives the failing refresh time to finish before the status is compared.
        Thread.sleep(500);
        Backend.waitFor(() -> true);
        assertEquals(before, account.getUserStatus());
        assertTrue(account.getPendingEvents().isEmpty());
    }

    @Test
    public void aNewLoginAfterLogoutStartsTheSessionAndThePollersAgain() throws Exception {
        // Both accounts exist before the session starts; "first" signs in last, so its token is
        // the saved one.
        Backend.signIn("next", "next.one");
        Backend.signIn("first", "first.one");
        java.util.concurrent.atomic.AtomicInteger ready = new java.util.concurrent.atomic.AtomicInteger();
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { ready.incrementAndGet(); }
        }, "ev.ApiReady");
        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        // One broadcast for the session started with the token of "first".
        Backend.waitFor(() -> ready.get() == 1);

        registry.logout();
        // The second login goes through DeviceManager.login, the way the app logs in, and the test
        // waits for it to finish.
        Backend.await(com.talrato.sdk.DeviceManager.login(context, "fm_id", "next", "pw-next", "", false, null));
        // The count reaching 2 shows that a new ApiReady broadcast came after the logout.
        Backend.waitFor(() -> ready.get() == 2);
        Backend.waitFor(() -> registry.getScheduleService().getTask("polling_events").getRunning());
    }
}
