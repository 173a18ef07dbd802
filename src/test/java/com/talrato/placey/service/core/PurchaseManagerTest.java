package com.talrato.placey.service.core;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Billing has no purchase to report here (unpaid), so no points are granted. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        backend.stop();
    }

    @Test
    public void withNoPaidPurchaseNoPointsAreGranted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn("buyer", "buy.er");
        AtomicBoolean granted = new AtomicBoolean();
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { granted.set(true); }
        }, "ev.InappPointsPurchased");

        ServiceRegistry registry = ServiceRegistry.getInstance(context);
        // the API being ready makes the manager connect to billing and replay pending purchases
        LocalBroadcast.send(context, new Intent("ev.ApiReady"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(granted.get());
    }
}
