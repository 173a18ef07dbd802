package com.talrato.placey.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talrato.app.core.store.ResultTracker;
import com.talrato.backend.BackendServer;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.model.HashtagInfo;
import com.talrato.placey.model.story.UserStory;
import com.talrato.sdk.ApiFactory;
import com.talrato.sdk.ApiRequest;
import com.talrato.sdk.RequestParams;
import com.talrato.placey.service.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The search tabs against the backend replacement: finding people, and the recent searches they keep. */
@RunWith(RobolectricTestRunner.class)
public class SearchPagesTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
        server.stop();
    }

    private static JSONObject send(String path, JSONObject body) throws Exception {
        ApiRequest request = ApiFactory.newRequest("s1", path);
        RequestParams params = RequestParams.create();
        for (Iterator<String> k = body.keys(); k.hasNext(); ) {
            String key = k.next();
            params.put(key, body.get(key));
        }
        request.setParams(params);
        return Backend.await(request.awaitJSONObjectResponse());
    }

    private static void logIn(String id, String uid) throws Exception {
        JSONObject account = new JSONObject().put("type", "fm_id").put("id", id).put("password", "pw-" + id);
        send("account/sign_up", new JSONObject(account.toString()).put("name", "N " + uid).put("uid", uid).put("email", id + "@example.test"));
        JSONObject login = send("account/login", account);
        ApiFactory.setAccessToken(login.getString("access_token"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static <T extends Fragment> T open(T page) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page, "search").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void searchingPeopleListsOnlyTheMatchingUsers() throws Exception {
        logIn("bob", "bob.uid");
        logIn("ann", "ann.uid");
        SearchFramyersPage page = open(new SearchFramyersPage());

        page.startSearch("bob", true);
        waitFor(() -> page.getAdapter().getGroupCount() == 1 && page.getAdapter().getChildCount(0) == 1);

        UserStory story = (UserStory) page.getAdapter().getChild(0, 0);
        assertEquals("bob.uid", story.getUser().uid);
    }

    private static HashtagInfo tag(String text) {
        HashtagInfo info = new HashtagInfo();
        info.text = text;
        return info;
    }

    private static List<String> texts(List<HashtagInfo> infos) {
        List<String> out = new ArrayList<>();
        for (HashtagInfo info : infos) out.add(info.text);
        return out;
    }

    @Test
    public void recentHashtagsKeepTheTwoNewestAndARepeatMovesToTheFront() throws Exception {
        logIn("cid", "cid.uid");
        SearchPlaceTagsPage page = open(new SearchPlaceTagsPage());
        ResultTracker tracker = page.getResultTracker();

        page.onSaveResult(tracker, tag("a"));
        page.onSaveResult(tracker, tag("b"));
        page.onSaveResult(tracker, tag("c"));
        assertEquals(java.util.Arrays.asList("c", "b"), texts(page.getRecentSearches()));

        page.onSaveResult(tracker, tag("b"));
        assertEquals(java.util.Arrays.asList("b", "c"), texts(page.getRecentSearches()));

        // a removed entry leaves the rest in their order
        page.onResultDeleted(tag("b"));
        assertEquals(java.util.Collections.singletonList("c"), texts(page.getRecentSearches()));
    }
}
