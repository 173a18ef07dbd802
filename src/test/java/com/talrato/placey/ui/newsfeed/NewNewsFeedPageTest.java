package com.talrato.placey.ui.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitUntil;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrato.placey.service.Backend;
import com.talrato.placey.model.newsfeed.FollowingFeedInfo;
import com.talrato.placey.model.newsfeed.NewsFeed;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.newsfeed.adapter.NewNewsFeedAdapter;
import com.talrato.sdk.ApiFactory;
import com.talrato.sdk.ApiRequest;
import com.talrato.sdk.RequestParams;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.ApiCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The news feed tab against the backend replacement: the following feed, refreshing it, and how pages of rows are applied. */
@RunWith(RobolectricTestRunner.class)
public class NewNewsFeedPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // a feed an earlier session preloaded (AccountManager keeps it for the process) would be shown instead of asked for
        com.talrato.placey.service.core.AccountManager.Companion.setFeed(null);
        backend = new Backend();
    }

    /** The activity of the open page: destroyed after the test, so its page's receivers don't outlive it. */
    private static org.robolectric.android.controller.ActivityController<HostActivity> opened;

    @After
    public void tearDown() {
        if (opened != null) opened.pause().stop().destroy();
        opened = null;
        backend.stop();
    }

    // ---- backend set-up through the API client

    private static JSONObject send(String path, JSONObject body) throws Exception {
        ApiRequest request = ApiFactory.newRequest("s1", path);
        RequestParams params = RequestParams.create();
        for (Iterator<String> k = body.keys(); k.hasNext(); ) {
            String key = k.next();
            params.put(key, body.get(key));
        }
        request.setParams(params);
        final JSONObject[] out = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.awaitJSONObjectResponse().then(new ApiCallback<JSONObject>() {
            @Override public void onCompleted(JSONObject v) { out[0] = v; done.countDown(); }
            @Override public void onError(ResponseException e) { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(path + " failed", out[0]);
        return out[0];
    }

    /** Signs up and logs in; later requests go out as this user. Returns the user id. */
    private static String logIn(String id, String uid) throws Exception {
        JSONObject account = new JSONObject().put("type", "fm_id").put("id", id).put("password", "pw-" + id);
        send("account/sign_up", new JSONObject(account.toString()).put("name", "N " + uid).put("uid", uid).put("email", id + "@example.test"));
        return switchTo(id);
    }

    /** Logs in again as an existing user. */
    private static String switchTo(String id) throws Exception {
        JSONObject account = new JSONObject().put("type", "fm_id").put("id", id).put("password", "pw-" + id);
        JSONObject login = send("account/login", account);
        ApiFactory.setAccessToken(login.getString("access_token"));
        return login.getJSONObject("user").getString("user_id");
    }

    private static void publish(String description) throws Exception {
        send("post/publish", new JSONObject().put("post", new JSONObject().put("description", description)));
    }

    // ---- page

    private static NewNewsFeedPage open() {
        opened = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = opened.get();
        NewNewsFeedPage page = new NewNewsFeedPage();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page, "feed").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Opens the page on the empty feed that the account manager prefetched at log-in, so the page asks the
     * backend for none: a first page answered later would replace the rows that a test applies.
     */
    private static NewNewsFeedPage openOnAnEmptyPrefetchedFeed() {
        com.talrato.placey.service.core.AccountManager.Companion.setFeed(new NewsFeed(new ArrayList<>(), "", false));
        return open();
    }

    private static FollowingFeedInfo row(String type) {
        FollowingFeedInfo info = new FollowingFeedInfo();
        info.setType(type);
        return info;
    }

    @Test
    public void theFollowingFeedShowsFollowedUsersPostsAndRefreshes() throws Exception {
        String bob = logIn("bob", "bob.uid");
        publish("first light");
        logIn("ann", "ann.uid");
        send("follow/follow", new JSONObject().put("user_id", bob));

        NewNewsFeedPage page = open();
        waitUntil(() -> page.getFeedInfos().size() == 1);

        FollowingFeedInfo info = page.getFeedInfos().get(0);
        assertEquals(FollowingFeedInfo.TYPE_USER, info.getType());
        assertEquals(1, info.getPostList().size());
        assertEquals("bob.uid", info.getPostList().get(0).owner.uid);
        assertEquals(1, page.feedAdapter.getItemCount());
        assertEquals(NewNewsFeedAdapter.ItemId.FEED_USER, page.feedAdapter.getItem(0));

        // bob posts again; pulling the feed down shows both posts in his row
        switchTo("bob");
        publish("second light");
        switchTo("ann");
        page.refreshFeedFromPage(true);
        waitUntil(() -> page.getFeedInfos().size() == 1 && page.getFeedInfos().get(0).getPostList().size() == 2);
        assertEquals(1, page.feedAdapter.getItemCount());
    }

    @Test
    public void aFirstPageReplacesTheRowsAndALoadMoreWithTheSameTokenEndsPaging() throws Exception {
        logIn("cid", "cid.uid");
        NewNewsFeedPage page = openOnAnEmptyPrefetchedFeed();

        NewsFeed first = new NewsFeed(new ArrayList<>(Arrays.asList(row("user"), row("place"))), "t1", false);
        new FeedQueryCallback(page, false, false, true).onCompleted(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.getFeedInfos().size());
        assertEquals("t1", page.getPageToken());
        assertEquals(NewNewsFeedAdapter.ItemId.FEED_PLACE, page.feedAdapter.getItem(1));

        // the same first page again replaces, it doesn't double the rows
        new FeedQueryCallback(page, false, false, true).onCompleted(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.getFeedInfos().size());

        // a load-more answered with the token already held clears it: no further page is asked for
        NewsFeed again = new NewsFeed(new ArrayList<>(Arrays.asList(row("user"))), "t1", false);
        new FeedQueryCallback(page, true, false, true).onCompleted(again);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", page.getPageToken());
    }

    @Test
    public void suggestedUsersGoAfterTheThirdRowOnceAndOnlyUnderAFollowingTitle() throws Exception {
        logIn("dan", "dan.uid");
        NewNewsFeedPage page = openOnAnEmptyPrefetchedFeed();

        List<FollowingFeedInfo> rows = Arrays.asList(row(FollowingFeedInfo.TYPE_TITLE_FOLLOWING), row("user"),
                row("user"), row("user"), row(FollowingFeedInfo.TYPE_TITLE_LAST));
        page.handleFeedSource(false, rows);
        assertEquals(5, page.getFeedInfos().size());

        new SuggestedCardsCallback(page).onCompleted(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, page.getFeedInfos().size());
        assertEquals(FollowingFeedInfo.TYPE_SUGGESTED_USERS, page.getFeedInfos().get(3).getType());
        assertEquals(NewNewsFeedAdapter.ItemId.FEED_SUGGESTED_USERS, page.feedAdapter.getItem(3));

        // a second answer finds the row already there and adds none
        new SuggestedCardsCallback(page).onCompleted(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, page.getFeedInfos().size());

        // a suggestion-only feed (nobody followed) gets no suggested-users row
        page.handleFeedSource(true, Arrays.asList(row(FollowingFeedInfo.TYPE_TITLE_FOLLOWING), row("user"),
                row("user"), row("user"), row(FollowingFeedInfo.TYPE_TITLE_LAST)));
        new SuggestedCardsCallback(page).onCompleted(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, page.getFeedInfos().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the device's fonts, which EmojiPicker asks for each emoji's glyph
    public void theCommentBarOffersEmojiThatGoIntoTheComment() throws Exception {
        logIn("dan", "dan.uid");
        NewNewsFeedPage page = open();
        TextView emoji = page.requireView().findViewById(com.talrato.placey.R.id.emoji1);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        emoji.performClick();
        EditText comment = page.requireView().findViewById(com.talrato.placey.R.id.commentInputEditText);
        assertEquals(emoji.getText().toString(), comment.getText().toString());
    }
}
