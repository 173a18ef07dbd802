package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talrato.backend.BackendServer;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A purchase billing reports is verified by the backend, which answers unpaid here: nothing is consumed and no points are granted. */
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
        ServiceRegistry.shutdown();  // the managers are made again on this test's application
        Backend.signIn("buyer", "buy.er");
        AtomicBoolean granted = new AtomicBoolean();
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { granted.set(true); }
        }, "ev.InappPointsPurchased");
        // the backend's own verify answer, noting the purchase tokens it is asked about
        Field f = BackendServer.class.getDeclaredField("endpoints");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, BackendServer.Endpoint> endpoints = (Map<String, BackendServer.Endpoint>) f.get(backend.server);
        BackendServer.Endpoint verify = endpoints.get("points/verify");
        List<String> asked = new CopyOnWriteArrayList<>();
        endpoints.put("points/verify", call -> { asked.add(call.str("purchase_token")); return verify.handle(call); });

        // the store reports a finished purchase, as billing does after a buy flow
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"points_100\",\"purchaseToken\":\"tok-1\"}", "sig");
        ServiceRegistry.getInstance(context).getPurchaseManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<>(List.of(purchase)));
        Backend.waitFor(() -> !asked.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("tok-1"), asked);
        assertFalse(granted.get());
        // still 1 (awaiting verification): not 2 (verified) nor 3 (consumed)
        assertEquals(1, context.getSharedPreferences("iap", Context.MODE_PRIVATE).getInt("tok-1", 0));
    }
}
