/*
 * Exercises AppMessagingService, the Firebase messaging service, created through Robolectric. A
 * data message must post a notification. A new token must be kept in AppConfig and flagged as sent
 * only when a signed-in user lets it reach the backend. A last test checks how
 * InstallReferrerReceiver pulls utm_source out of a referrer query.
 */
package com.talrato.placey.service.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.talrato.placey.base.prefs.AppConfig;
import com.talrato.placey.service.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages become notifications; a new push token is sent to the server once. */
@RunWith(RobolectricTestRunner.class)
public class AppMessagingServiceTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // AppConfig keeps the token and its sent flag between tests, so it is cleared first.
        AppConfig.reset();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aPushMessageIsShownAsANotification() {
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
        // These keys are the data fields a push carries; the notification is built from them.
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("body", "Someone liked your post");
        bundle.putString("type", "post");
        bundle.putString("post_id", "p1");
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsUploadedAndMarkedSent() throws Exception {
        com.talrato.placey.model.user.User me = new com.talrato.placey.model.user.User();
        // A User holding an id from the backend counts as signed in; the test below uses one
        // without an id.
        me.id = Backend.signIn("pushed", "push.ed");
        com.talrato.sdk.UserConfig.INSTANCE.setUser(me);
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
        service.onNewToken("token-abc");

        AppConfig config = AppConfig.getInstance(context);
        assertEquals("token-abc", config.registrationId());
        // The token is uploaded asynchronously, so the flag is polled until the upload has been
        // confirmed.
        Backend.waitFor(config::isTokenUpdated);
    }

    @Test
    public void withoutASignedInUserTheTokenIsKeptButNotSent() throws Exception {
        com.talrato.sdk.UserConfig.INSTANCE.setUser(new com.talrato.placey.model.user.User());
        AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
        service.onNewToken("token-xyz");
        // Gives any upload time to start before the flag is read, so false shows nothing was sent
        // rather than not yet sent.
        Thread.sleep(300);
        Backend.waitFor(() -> true);
        AppConfig config = AppConfig.getInstance(context);
        assertEquals("token-xyz", config.registrationId());
        assertFalse(config.isTokenUpdated());
    }

    @Test
    public void theReferrerSourceIsReadFromTheQuery() {
        assertEquals("news", InstallReferrerReceiver.Companion.extractUtmSource("utm_medium=cpc&utm_source=news"));
        // A key with no "=" yields an empty string rather than an error; an empty query gives
        // empty too.
        assertEquals("", InstallReferrerReceiver.Companion.extractUtmSource("utm_medium=cpc&utm_source"));
        assertTrue(InstallReferrerReceiver.Companion.extractUtmSource("").isEmpty());
    }
}
