package com.talrato.placey.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrato.backend.BackendServer;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ApiFactory;
import com.talrato.sdk.ApiRequest;
import com.talrato.sdk.RequestParams;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.UserConfig;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The backend replacement on loopback for the service tests, with users signed up on it. */
public final class Backend {
    public final BackendServer server;

    public Backend() throws Exception {
        System.setProperty("talrato.api.key", "test-transmission-key");
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, "test-transmission-key", "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
        UserConfig.INSTANCE.setAccessToken(null);
        // the preference singletons are made again on this test's application
        com.talrato.placey.base.prefs.UserPrefs.reset();
        com.talrato.placey.base.prefs.AppConfig.reset();
    }

    public void stop() {
        releaseLocks();
        forgetFileRoots();
        server.stop();
    }

    /** FileProvider keeps each authority's folders in a static cache, and every test has a data folder of its own. */
    private static void forgetFileRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the delayed main-looper messages that reopen the page-start throttle and the click locks
     * (EntranceLock): Robolectric clears the queue after each test, and a lock whose unlock is dropped
     * stays shut for every later test.
     */
    public static void releaseLocks() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** What reached the end of an API call's handler chain: its value or its failure. */
    public static final class Outcome<T> extends ApiCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        public T value;
        public ResponseException failure;

        @Override public void onCompleted(T v) { value = v; done.countDown(); }
        @Override public void onError(ResponseException e) { failure = e; done.countDown(); }

        /** Waits for the answer (10 s at most). */
        public Outcome<T> await() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Waits for an API call's value; a failure fails the test. */
    public static <T> T await(ApiCallback<T> call) throws InterruptedException {
        Outcome<T> out = new Outcome<>();
        call.then(out);
        if (out.await().failure != null) throw new AssertionError("failed: " + out.failure.getEvent(), out.failure);
        return out.value;
    }

    /** Waits for an API call's failure; a value fails the test. */
    public static ResponseException awaitError(ApiCallback<?> call) throws InterruptedException {
        Outcome<Object> out = new Outcome<>();
        call.then(out);
        assertNotNull("expected a failure, got " + out.await().value, out.failure);
        return out.failure;
    }

    /** Sends one request as the app does and waits for the JSON answer. */
    public static JSONObject send(String path, JSONObject body) throws Exception {
        ApiRequest request = ApiFactory.newRequest("s1", path);
        RequestParams params = RequestParams.create();
        for (Iterator<String> k = body.keys(); k.hasNext(); ) {
            String key = k.next();
            params.put(key, body.get(key));
        }
        request.setParams(params);
        CountDownLatch done = new CountDownLatch(1);
        JSONObject[] out = new JSONObject[1];
        request.awaitJSONObjectResponse().then(new ApiCallback<JSONObject>() {
            @Override public void onCompleted(JSONObject v) { out[0] = v; done.countDown(); }
            @Override public void onError(ResponseException e) { done.countDown(); }
        });
        waitFor(() -> done.getCount() == 0);
        return out[0];
    }

    /** Signs a user up and in; the app then uses its token. Returns the user id. */
    public static String signIn(String id, String uid) throws Exception {
        JSONObject account = new JSONObject().put("type", "fm_id").put("id", id).put("password", "pw-" + id);
        send("account/sign_up", new JSONObject(account.toString()).put("name", "N " + uid).put("uid", uid).put("email", id + "@example.test"));
        JSONObject login = send("account/login", account);
        UserConfig.INSTANCE.setAccessToken(login.getString("access_token"));
        return login.getJSONObject("user").getString("user_id");
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
