/*
 * Covers the periodic job that keeps location tracking alive. Moving LocationService from
 * foreground to background mode schedules job 1 every 20 minutes. Running
 * LocationMonitoringService against a freshly created service restarts background tracking, and a
 * simulated GPS fix then reaches the backend as the user's position. A second test drives
 * MainActivity through stop and start, checking that leaving schedules the job and returning
 * cancels it. The service is a singleton, and clearing it with Companion.setInstance(null) lets
 * getService build a new one.
 */
package com.talrato.placey.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.service.Backend;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 20-minute job: scheduled when tracking goes to the background; run, it tracks and reports the position. */
@RunWith(RobolectricTestRunner.class)
public class LocationMonitoringServiceTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // Stops any running instance before clearing it, so listeners and scheduled work from one
        // test do not carry into the next.
        LocationService service = LocationService.Companion.getInstance();
        if (service != null) service.stop();
        LocationService.Companion.setInstance(null);
        backend.stop();
    }

    /** The scheduler's parameters (the job reads none of them; the class has no public constructor). */
    private static JobParameters params() throws Exception {
        // allocateInstance creates the object without running any constructor, leaving every field
        // at its default (null or 0).
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (JobParameters) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, JobParameters.class);
    }

    @Test
    public void theJobResumesTrackingAndTheFixReachesTheServer() throws Exception {
        String me = Backend.signIn("walker", "walk.er");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears any kept position so only the fix simulated below can reach the server.
        UserPrefs.reset();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService.Companion.setInstance(null);

        // the app leaves the foreground: tracking slows down and the job is scheduled
        LocationService service = LocationService.getService(app);
        // The job is scheduled on the switch from FOREGROUND to BACKGROUND, so both calls are
        // needed in this order.
        service.start(LocationService.Mode.FOREGROUND);
        service.start(LocationService.Mode.BACKGROUND);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = shadowOf(jobs).getPendingJob(1);
        assertNotNull(job);
        assertTrue(job.isPeriodic());
        // 20 * 60 * 1000 = 1,200,000 ms, the 20-minute period.
        assertEquals(20 * 60 * 1000L, job.getIntervalMillis());

        // the process is gone; the scheduler runs the job in a new one
        service.stop();
        LocationService.Companion.setInstance(null);
        LocationMonitoringService job1 = Robolectric.buildService(LocationMonitoringService.class).create().get();
        // Under JobService rules, false means no work continues after the call, so the job is
        // finished when onStartJob returns; tracking carries on in the service it started.
        assertFalse(job1.onStartJob(params()));
        // Returns the instance the job started, now running in background mode.
        LocationService resumed = LocationService.getService(app);
        assertTrue(resumed.isStarted());
        assertFalse(resumed.isForeground());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.047);
        fix.setLongitude(121.517);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // The position reaches the server asynchronously, so the profile is polled until it
        // appears.
        Backend.waitFor(() -> position(me) != null);
        // The server keeps latitude under "y" and longitude under "x".
        assertEquals(25.047, position(me).getDouble("y"), 1e-9);
        assertEquals(121.517, position(me).getDouble("x"), 1e-9);
    }

    private static JSONObject position(String userId) {
        try {
            // Returns null while the profile has no position yet. Any failure becomes an
            // AssertionError, which can propagate out of the waitFor lambda.
            JSONObject profile = Backend.send("profile/query", new JSONObject().put("user_id", userId)).getJSONObject("profile");
            return profile.optJSONObject("position");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void leavingTheAppSchedulesTheJobAndComingBackCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.Companion.setInstance(null);
        // The app decides foreground or background from this process-wide count, so it is zeroed
        // before MainActivity becomes the only started activity.
        startedActivities(0);
        org.robolectric.android.controller.ActivityController<com.talrato.placey.MainActivity> main =
                Robolectric.buildActivity(com.talrato.placey.MainActivity.class).setup();
        // a page starts tracking
        LocationService service = LocationService.getService(app);
        service.start(LocationService.Mode.FOREGROUND);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Pausing and stopping the only started activity takes the app to the background, which
        // switches tracking and schedules the job.
        main.pause().stop();
        assertFalse(service.isForeground());
        assertNotNull(shadowOf(jobs).getPendingJob(1));

        main.start().resume();
        assertTrue(service.isForeground());
        // Coming back to the foreground cancels the pending job, so the scheduler no longer lists
        // id 1.
        assertEquals(null, shadowOf(jobs).getPendingJob(1));
    }

    /** The count of started activities is process-wide: earlier tests' activities were never stopped. */
    private static void startedActivities(int n) {
        try {
            Field f = com.talrato.placey.ApplicationLoader.class.getDeclaredField("startedActivities");
            f.setAccessible(true);
            // The field is static, so the instance argument is null.
            f.setInt(null, n);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
