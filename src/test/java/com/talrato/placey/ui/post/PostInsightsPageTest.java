package com.talrato.placey.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.model.post.Post;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.EventApi2;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Supplier;

/** The insights page of a post (PostInsightsPage.open, as the notifications and the post page open it) shows the figures the server reports. */
@RunWith(RobolectricTestRunner.class)
public class PostInsightsPageTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The layer the page is opened from. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        UserConfig.setAccessToken(null);
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
        server.stop();
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 200 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    private static PostInsightsPage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof PostInsightsPage && f.getView() != null) return (PostInsightsPage) f;
            PostInsightsPage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    @Test
    public void theReachOfAPostViewedByAnotherUserIsShownWithNoPromotionShare() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post draft = Post.parse(new JSONObject().put("post_id", id).put("desc", "old lighthouse").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(draft, Collections.emptyList(), Collections.emptyList())));
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        await(EventApi2.log(null, "101", id, "p1", null, 0, null, null));
        assertNull(await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false)));
        Post post = await(PostApi.getPost(id, ""));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        PostInsightsPage.Companion.open(host, post);

        PostInsightsPage page = waitFor(() -> findPage(activity.getSupportFragmentManager()));
        TextView reach = waitFor(() -> {
            TextView t = page.requireView().findViewById(R.id.reachValue);
            return t != null && t.getText().length() > 0 ? t : null;
        });
        assertEquals("1", reach.getText().toString());
        TextView promotion = page.requireView().findViewById(R.id.promotionValue);
        // No profile visits came from promotion: the share falls back to 0 instead of dividing by zero.
        assertEquals(context.getString(R.string.insight_from_promotion, context.getString(R.string.num_percent, 0)),
                promotion.getText().toString());
    }
}
