/*
 * Drives ChallengePostsPage against a local Backend. Posts are published through the backend's
 * post/publish call, and the page is opened for a challenge built from JSON. Each test then waits
 * on the page's two lists: a grid for several posts and a one-column list for a single post. Each
 * test starts from a new Backend and signs a user in before publishing, and teardown closes the
 * pages before stopping the backend. The last test rebuilds the host activity from a saved Bundle,
 * to check that the page restores its challenge by itself.
 */
package com.talrato.placey.ui.challenge;

import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.Challenge;
import com.talrato.placey.model.feed.Feed;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.challenge.adapter.ChallengePostAdapter;
import com.talrato.placey.ui.post.PostPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A challenge's posts page (ChallengePostsPage.open) shows the challenge's posts in a grid, and a cell opens its post. */
@RunWith(RobolectricTestRunner.class)
public class ChallengePostsPageTest {

    /**
     * A new backend for each test, so posts published in one test never show in another test's
     * grid.
     */
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }

    @After public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes as whichever user signed in last and returns the id the backend assigns. Every
     * post is placed at the same point of interest, so only the challenge id tells the posts
     * apart.
     */
    private static String publish(String description, String challengeId) throws Exception {
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Pier").put("y", 25.03).put("x", 121.56);
        JSONObject post = new JSONObject().put("desc", description).put("challenge_id", challengeId).put("geo", new JSONObject().put("poi", poi));
        return Backend.send("post/publish", new JSONObject().put("post", post)).getString("post_id");
    }

    @Test
    public void theGridShowsTheChallengePostsAndACellOpensItsPost() throws Exception {
        Backend.signIn("ann", "ann.uid");
        String first = publish("dusk at the pier", "clg1");
        String second = publish("red sky", "clg1");
        // This post goes to clg2, so it must not show in clg1's grid; the id list checked below
        // has exactly two entries.
        publish("other challenge", "clg2");

        PageHost host = PageHost.main();
        ChallengePostsPage.open(host.host, new Challenge().fromJSONObject(new JSONObject().put("id", "clg1").put("title", "Sunsets")));
        ChallengePostsPage page = host.page(ChallengePostsPage.class);

        // waitFor polls until the lambda returns a non-null value, so the adapter is taken only
        // after the grid has become visible.
        ChallengePostAdapter grid = waitFor(() -> page.challengePostList.getVisibility() == View.VISIBLE
                ? (ChallengePostAdapter) page.challengePostList.getAdapter() : null);
        List<String> ids = new ArrayList<>();
        for (Feed feed : grid.getFeeds()) ids.add(feed.getId());
        assertEquals(Arrays.asList(second, first), ids);  // newest first
        assertEquals(View.GONE, page.challengeSinglePostList.getVisibility());

        // The grid is measured and laid out at 1080 by 4000 on every poll, so the RecyclerView
        // binds holders. The header is at position 0 and the posts come newest first, so position
        // 2 holds first, the older post, which the final assertion expects.
        View cell = waitFor(() -> {
            page.challengePostList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            page.challengePostList.layout(0, 0, 1080, 4000);
            RecyclerView.ViewHolder holder = page.challengePostList.findViewHolderForAdapterPosition(2);  // 0 is the header
            return holder == null ? null : holder.itemView.findViewById(R.id.base_layout);
        });
        cell.performClick();

        // Waits for a PostPage that has loaded a post, since the page can be found before its
        // current post is set.
        PostPage<?> post = waitFor(() -> {
            PostPage<?> p = find(host.activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        assertEquals(first, post.getCurrentPost().id);
    }

    @Test
    public void aSinglePostIsShownInTheOneColumnListInsteadOfTheGrid() throws Exception {
        Backend.signIn("ann", "ann.uid");
        // A single post in clg1 makes the page choose the one-column list over the grid.
        publish("only one", "clg1");

        PageHost host = PageHost.main();
        ChallengePostsPage.open(host.host, new Challenge().fromJSONObject(new JSONObject().put("id", "clg1").put("title", "Sunsets")));
        ChallengePostsPage page = host.page(ChallengePostsPage.class);

        PageHost.waitUntil(() -> page.challengePostList.getVisibility() == View.GONE);  // both lists show until the posts arrive
        assertEquals(View.VISIBLE, page.challengeSinglePostList.getVisibility());
        assertEquals(3, page.challengeSinglePostList.getAdapter().getItemCount());  // header, the post, the trailing slot
    }

    @Test
    public void thePageKeepsItsChallengeWhenTheScreenIsRebuiltFromSavedState() throws Exception {
        Backend.signIn("ann", "ann.uid");
        publish("only one", "clg1");
        PageHost.framesFollowTheClock();
        // The activity is built by hand here because the test needs its controller to save it and
        // rebuild it.
        ActivityController<PageHost.HostActivity> screen = Robolectric.buildActivity(PageHost.HostActivity.class).setup();
        PageHost.HostPage host = new PageHost.HostPage();
        // commitNow attaches the host page at once, so it is in place before
        // ChallengePostsPage.open uses it.
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        PageHost.idle(301);
        ChallengePostsPage.open(host, new Challenge().fromJSONObject(new JSONObject().put("id", "clg1").put("title", "Sunsets")));
        waitFor(() -> find(screen.get().getSupportFragmentManager(), ChallengePostsPage.class));

        Bundle saved = new Bundle();  // a rotation or a process restore: the screen is rebuilt from its saved state
        // The state is saved before the old activity is torn down. setup(saved) then recreates the
        // fragments from that Bundle, so the page found afterwards is a restored instance, not the
        // one opened above.
        screen.saveInstanceState(saved).pause().stop().destroy();
        ActivityController<PageHost.HostActivity> rebuilt = Robolectric.buildActivity(PageHost.HostActivity.class).setup(saved);
        try {
            ChallengePostsPage page = waitFor(() -> find(rebuilt.get().getSupportFragmentManager(), ChallengePostsPage.class));
            PageHost.waitUntil(() -> page.challengePostList.getVisibility() == View.GONE);
            assertEquals(3, page.challengeSinglePostList.getAdapter().getItemCount());  // header, the challenge's post, the trailing slot
        } finally {
            rebuilt.pause().stop().destroy();
        }
    }
}
