/*
 * Robolectric tests of ScheduleService and of the "polling_events" task that the registry's
 * managers register with it, run against a local Backend. One test starts the registry without a
 * token, creates a follow, restores the token and sends "ev.ApiReady", after which the event
 * poller fetches the follow and stays running. The others register their own task, counting runs
 * with an AtomicInteger, and drive it through start, stop and remove. They also send the suspend
 * and resume broadcasts to check how pausing, starting and resuming depend on each other and on
 * the session. Broadcasts are delivered by idling the main looper before the task's state is
 * checked.
 */
package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.UserConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/** The scheduler and the pollers the managers register with it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // an earlier test class's registry listens on an event bus PageHost.newProcess may have dropped
        // A new backend for each test; tearDown stops it.
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        backend.stop();
    }

    @Test
    public void theEventPollerFetchesNewEventsOnceTheApiIsReady() throws Exception {
        // The follower's account is made first; the user's own token is saved after signing in as
        // the user.
        String follower = Backend.signIn("follower", "follower.one");
        String me = Backend.signIn("me", "me.one");
        String myToken = UserConfig.INSTANCE.getAccessToken();
        // the managers start before the session: the API-ready broadcast below is the first
        UserConfig.INSTANCE.setAccessToken(null);
        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        // With no token, the registry has fetched nothing, so there is nothing unread.
        assertFalse(registry.getEventManager().hasUnreadEvents());

        Thread.sleep(5);
        // The follower signs in again to make the follow, and the user's token is then put back
        // for the poller.
        Backend.signIn("follower", "follower.one");
        Backend.send("follow/follow", new JSONObject().put("user_id", me));
        UserConfig.INSTANCE.setAccessToken(myToken);

        // This broadcast is what starts the event poller, which then finds the follow.
        LocalBroadcast.send(context, new Intent("ev.ApiReady"));
        Backend.waitFor(() -> registry.getEventManager().hasUnreadEvents());
        assertTrue(registry.getScheduleService().getTask("polling_events").getRunning());
    }

    private static ScheduleService.ScheduledTask task(String id, AtomicInteger runs) {
        // Each run of the task body adds one to runs; the tests wait for an exact count of 1.
        return new ScheduleService.ScheduledTask(id, 60_000L, () -> {
            runs.incrementAndGet();
            return Unit.INSTANCE;
        });
    }

    @Test
    public void aStartedTaskRunsAtOnceAndStopsWhenStopped() throws Exception {
        ScheduleService scheduler = ServiceRegistry.getInstance(context).getScheduleService();
        AtomicInteger runs = new AtomicInteger();
        // A task has to be registered before it can be started by id.
        scheduler.registerTask(task("t", runs));
        scheduler.startTaskById("t");
        // The first run comes without waiting a period.
        Backend.waitFor(() -> runs.get() == 1);

        scheduler.stopTaskById("t");
        assertFalse(scheduler.getTask("t").getRunning());
        scheduler.removeTaskById("t");
        // Once removed, the id no longer finds a task.
        assertEquals(null, scheduler.getTask("t"));
    }

    @Test
    public void aPausedTaskIsNotStartedAgainOnlyResumed() throws Exception {
        ScheduleService scheduler = ServiceRegistry.getInstance(context).getScheduleService();
        AtomicInteger runs = new AtomicInteger();
        scheduler.registerTask(task("p", runs));
        scheduler.startTaskById("p");
        Backend.waitFor(() -> runs.get() == 1);

        LocalBroadcast.send(context, new Intent("ev.SuspendNetworkActivity"));
        // Idling the main looper delivers the broadcast before the task is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduleService.ScheduledTask t = scheduler.getTask("p");
        assertTrue(t.getPaused());

        scheduler.startTaskById("p");
        // Start leaves a paused task as it is; only a resume brings it back.
        assertFalse("a paused task is refused by start", t.getRunning());

        // without a session, the network coming back resumes nothing
        UserConfig.INSTANCE.setAccessToken(null);
        LocalBroadcast.send(context, new Intent("ev.ResumeNetworkActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(t.getPaused());

        // Signing in gives UserConfig a token again, so the second resume brings the task back.
        Backend.signIn("someone", "some.one");
        LocalBroadcast.send(context, new Intent("ev.ResumeNetworkActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed task is running and no longer paused.
        assertTrue(t.getRunning());
        assertFalse(t.getPaused());
    }
}
