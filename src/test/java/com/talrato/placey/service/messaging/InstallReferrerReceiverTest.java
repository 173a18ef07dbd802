package com.talrato.placey.service.messaging;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.talrato.backend.BackendServer;
import com.talrato.placey.service.Backend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install broadcast's referrer goes through UploadWorker to the server's install report. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The reports the server has received (the stand-in keeps them; no endpoint reads them back). */
    @SuppressWarnings("unchecked")
    private List<String> reports() throws Exception {
        Field storeField = BackendServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(backend.server);
        Field reports = store.getClass().getDeclaredField("reports");
        reports.setAccessible(true);
        synchronized (store) {
            return new ArrayList<>((List<String>) reports.get(store));
        }
    }

    @Test
    public void theReferrersSourceIsReportedByTheUploadWorker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as on a device, the app runs in its main process (WorkManager runs work only there)
        context.getApplicationInfo().processName = android.app.Application.getProcessName();
        // no Play Store on the test device: the broadcast's own "referrer" extra is read
        new InstallReferrerReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium=cpc&utm_source=newsletter"));
        Backend.waitFor(() -> {
            try {
                return !reports().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        if (version == null) version = "";
        assertEquals(List.of("install newsletter " + version + " 0"), reports());
    }

    @Test
    public void aReferrerWithoutSourceSendsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new InstallReferrerReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium=cpc"));
        Thread.sleep(500);
        Backend.waitFor(() -> true);
        assertEquals(List.of(), reports());
    }
}
