/*
 * These tests drive the following feed under Robolectric against a Backend created for each test.
 * The helpers sign users up and publish posts through Backend, then log bob in through PageHost.
 * The page is opened as the news feed page with FollowingPage started over it, and the tests read
 * the feed adapter's sections, the laid-out lists and the post viewer that a tile opens. setUp
 * clears the AccountManager's prefetched feed and guest info, so a page asks the backend unless a
 * test sets them first. Lists are measured and laid out by hand before view holders are looked up,
 * and waitFor and waitUntil poll until a condition holds.
 */
package com.talrato.placey.ui.newsfeed;

import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talrato.placey.R;
import com.talrato.placey.model.feed.Feed;
import com.talrato.placey.model.newsfeed.FeedSection;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.AccountManager;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.FollowApi;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The following feed (FollowingPage, opened by the news feed page it belongs to) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FollowingPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The Companion values are held outside any test, so a guest info set by one test would
        // otherwise be shown by the next one's page instead of a fresh answer.
        AccountManager.Companion.setFeed(null);
        AccountManager.Companion.setGuestInfo(null);
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // The page host is closed before the backend stops.
        PageHost.close();
        backend.stop();
    }

    private static String publish(String description) throws Exception {
        // Posts go out as whoever signed in last; the post_id comes from the answer's JSON.
        return Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("desc", description))).getString("post_id");
    }

    /** Signs amy (two posts) and carol (one) up, then logs bob in through the app; bob follows amy when asked. */
    private static void threeUsers(boolean bobFollowsAmy) throws Exception {
        // Each publish belongs to the most recent signIn, so amy gets two posts and carol one;
        // amy's id is kept for the follow.
        String amy = Backend.signIn("amy", "amy.uid");
        publish("sunset at the pier");
        publish("morning swim");
        Backend.signIn("carol", "carol.uid");
        publish("carol's lunch");
        // Bob is logged in last and through the app, so the page is opened as bob.
        PageHost.logIn("bob", "bob.uid");
        if (bobFollowsAmy) {
            Backend.await(FollowApi.follow(amy));
            UserConfig.syncUser(null);  // the profile's counts, as the app refreshes them
            // The follow counts only once the synced profile reports one followed user.
            waitUntil(() -> UserConfig.getUserProfile().getCount().getFollowingCount() == 1);
        }
    }

    /** The news feed page, then the following page it opens over itself. */
    private static FollowingPage openFollowing(PageHost host) throws Exception {
        NewNewsFeedPage feed = new NewNewsFeedPage();
        host.host.startFragment(feed);
        host.page(NewNewsFeedPage.class);
        // host.page has already confirmed that the feed page is showing; the following page is
        // started from it with that page as its parent.
        feed.startFragment(new FollowingPage().setParentPage(feed));
        return host.page(FollowingPage.class);
    }

    private static List<String> types(FollowingPage page) {
        List<String> out = new ArrayList<>();
        // Each section becomes "type:count"; a lone suggestions title with count 0 gives
        // "suggestInfo:0".
        for (FeedSection s : page.getFeedAdapter().allItems()) out.add(s.getType() + ":" + s.getCount());
        return out;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 1080 by 4000 size and a layout pass give the list bound children, so
        // findViewHolderForAdapterPosition can return a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void theFeedShowsThePostsOfFollowedUsersOnly() throws Exception {
        threeUsers(true);
        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);

        waitUntil(() -> page.getFeedAdapter().getItemCount() == 1);
        FeedSection row = page.getFeedAdapter().allItems().get(0);
        assertEquals("user", row.getType());
        assertEquals("amy.uid", row.getFeeds().get(0).getOwner().uid);
        // Amy's two posts share one "user" row; carol is not followed, so she has no row.
        assertEquals(2, row.getFeeds().size());
        TextView description = PageHost.text(page.requireView(), "morning swim");  // newest first
        waitUntil(() -> page.requireView().findViewById(R.id.recyclerView).getVisibility() == View.VISIBLE);  // shown once the first batch is laid out
        // Carol's post text appears in no TextView of the page.
        assertNull(PageHost.findView(page.requireView(), TextView.class, t -> "carol's lunch".contentEquals(t.getText())));
        assertEquals("morning swim", description.getText().toString());
    }

    @Test
    public void aVideoOfARowOpensItsPostsInThePostViewer() throws Exception {
        threeUsers(true);
        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);
        waitUntil(() -> page.getFeedAdapter().getItemCount() == 1);

        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        RecyclerView strip = waitFor(() -> {
            // The list is laid out again on each poll; the row's own view with the same id is the
            // strip of videos.
            RecyclerView.ViewHolder row = laidOut(list).findViewHolderForAdapterPosition(0);
            return row == null ? null : (RecyclerView) row.itemView.findViewById(R.id.recyclerView);
        });
        strip.scrollToPosition(1);  // the strip shows one video at a time
        View second = waitFor(() -> {
            // After the scroll, the strip is laid out again so that position 1 has a holder to
            // click.
            RecyclerView.ViewHolder video = laidOut(strip).findViewHolderForAdapterPosition(1);
            return video == null ? null : video.itemView;
        });
        second.performClick();

        // Polls until the viewer is in the fragment manager and also has a current post.
        PostListPage<?> post = waitFor(() -> {
            PostListPage<?> p = find(host.activity.getSupportFragmentManager(), PostListPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        assertEquals("newsfeed_following", post.getViewSource());
        assertEquals(2, post.posts.size());
        // The second tile opens the older of amy's posts, since the feed shows the newest first:
        // "morning swim" at position 0, "sunset at the pier" at 1.
        assertEquals("sunset at the pier", post.getCurrentPost().description);
    }

    @Test
    public void aLikeInTheStripReachesTheReplacementAndTellsThePages() throws Exception {
        threeUsers(true);
        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);
        waitUntil(() -> page.getFeedAdapter().getItemCount() == 1);
        // This is the feed at strip position 0, whose like button is clicked below.
        Feed shown = page.getFeedAdapter().allItems().get(0).getFeeds().get(0);

        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        View like = waitFor(() -> {
            RecyclerView.ViewHolder row = laidOut(list).findViewHolderForAdapterPosition(0);
            RecyclerView strip = row == null ? null : row.itemView.findViewById(R.id.recyclerView);
            RecyclerView.ViewHolder video = strip == null ? null : laidOut(strip).findViewHolderForAdapterPosition(0);
            return video == null ? null : video.itemView.findViewById(R.id.likeButton);
        });
        // the like's answer tells the other pages (ev.FeedUpdated, "like")
        List<String> told = new java.util.ArrayList<>();
        // The receiver is registered before the click, so a broadcast sent while the like is
        // answered can't be missed.
        com.talrato.placey.base.LocalBroadcast.register(host.activity, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, android.content.Intent intent) {
                told.add(intent.getStringExtra("action"));
            }
        }, "ev.FeedUpdated");
        like.performClick();

        // The backend is polled until the post counts one favorite; the lambda can't throw the
        // checked InterruptedException, so it is rethrown as an AssertionError.
        waitUntil(() -> {
            try {
                return Backend.await(PostApi.fetchPost(shown.getId(), null)).count.favorites == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        waitUntil(() -> told.contains("like"));
    }

    @Test
    public void withoutFollowingTheFeedStartsWithTheSuggestionsTitleAndLoadsNoMore() throws Exception {
        threeUsers(false);
        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);

        waitUntil(() -> page.getFeedAdapter().getItemCount() == 1);
        // The title's count of 0 marks suggestions with no followed content before them; compare
        // the -1 case below.
        assertEquals(List.of("suggestInfo:0"), types(page));
        assertFalse(page.getHasFollowing());
        PageHost.text(page.requireView(), page.getString(R.string.news_feed_title_suggested));
    }

    @Test
    public void anEmptyFollowedPageTurnsToSuggestionsAfterThem() throws Exception {
        // bob follows amy, who has posted nothing: the followed page is empty, so suggestions are asked for
        String amy = Backend.signIn("amy", "amy.uid");
        // Amy is signed up but publishes nothing, so the followed feed has no posts.
        PageHost.logIn("bob", "bob.uid");
        Backend.await(FollowApi.follow(amy));
        UserConfig.syncUser(null);
        waitUntil(() -> UserConfig.getUserProfile().getCount().getFollowingCount() == 1);

        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);

        waitUntil(() -> page.getFeedAdapter().getItemCount() == 1);
        assertEquals(List.of("suggestInfo:-1"), types(page));  // -1: the title after followed content
        // The page still records that bob follows someone, even though the followed feed is empty.
        assertEquals(true, page.getHasFollowing());
    }

    @Test
    public void aPrefetchedAnswerIsShownWithTheFirstSectionOfEachEarlierDayMarked() throws Exception {
        threeUsers(true);
        // A day is 24 × 3600 × 1000 = 86,400,000 ms.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        ListMultimap<String, Object> answer = ArrayListMultimap.create();
        answer.put("pageToken", "");
        // The sections are dated today, yesterday, yesterday and three days ago; the expected
        // marks are false, true, false, true. The first section is not marked, the second starts a
        // new day, the third shares the second's day, and the fourth starts another.
        for (long at : new long[] {now, now - day, now - day, now - 3 * day}) {
            Feed feed = new Feed();
            feed.setId("f" + at);
            feed.setCreatedAt(at);
            // Each section holds one feed with id "f" plus its time, so the two yesterday sections
            // share an id.
            answer.put("feedInfo", new FeedSection("user", 1, new ArrayList<>(List.of(feed))));
        }
        // The page's answer is set here, before the page opens, so the page shows these four
        // sections.
        AccountManager.Companion.setGuestInfo(answer);

        PageHost host = PageHost.open();
        FollowingPage page = openFollowing(host);

        waitUntil(() -> page.getFeedAdapter().getItemCount() == 4);
        assertEquals(List.of(false, true, false, true), page.getDateChanges());
        assertEquals("f" + now, page.getFeedAdapter().allItems().get(0).getFeeds().get(0).getId());  // not amy's row: nothing was asked
    }
}
