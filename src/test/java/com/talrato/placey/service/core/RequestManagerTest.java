package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.FollowRequestStatus;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.UserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/** The follow requests a private account receives: counted, and announced once per new request. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // the managers start afresh: an earlier test's registry may hold a fetch that never ended, which drops new ones
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        backend.stop();
    }

    private static FollowRequestStatus fetch(RequestManager requests) throws Exception {
        List<FollowRequestStatus> got = new ArrayList<>();
        Backend.waitFor(() -> {
            // a fetch already running (the account's own poll) drops the call: ask again
            if (got.isEmpty()) requests.fetchRequestStatus(status -> {
                got.add(status);
                return Unit.INSTANCE;
            });
            return !got.isEmpty();
        });
        return got.get(0);
    }

    @Test
    public void aNewRequestIsAnnouncedOnceAndCounted() throws Exception {
        String me = Backend.signIn("me", "me.one");
        String myToken = UserConfig.INSTANCE.getAccessToken();
        Backend.send("profile/update_user", new JSONObject().put("is_private", 1));
        Backend.signIn("ann", "ann.one");
        assertEquals(2, Backend.send("follow/follow", new JSONObject().put("user_id", me)).getInt("is_following")); // asked, not following
        UserConfig.INSTANCE.setAccessToken(myToken);

        AtomicInteger announced = new AtomicInteger();
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { announced.incrementAndGet(); }
        }, "ev.FollowRequestReceived");
        RequestManager requests = ServiceRegistry.getInstance(context).getRequestManager();

        assertEquals(1, fetch(requests).getCount());
        Backend.waitFor(() -> announced.get() == 1);
        assertEquals(1, fetch(requests).getCount());
        assertEquals(1, announced.get()); // nothing new: no second announcement
    }
}
