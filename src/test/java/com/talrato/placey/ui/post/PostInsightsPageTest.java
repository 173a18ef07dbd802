/*
 * Three tests of the insights shown for a post. The first signs two users up, logs a view event as
 * the second and checks that the owner sees a reach of 1 and a 0 percent promotion share. The
 * second opens the page on a post carrying like and comment counts, recreates the activity and
 * checks that both counts still show. The third needs no UI: it parses hand-built insights JSON
 * whose promotion periods overlap and checks the single merged period string. The UI tests host
 * the page in a Robolectric activity and poll with waitFor or waitUntil, because the figures are
 * filled in asynchronously.
 */
package com.talrato.placey.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.model.insight.InsightsPostStruct;
import com.talrato.placey.model.post.Post;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.EventApi2;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Collections;

/** The insights page of a post (PostInsightsPage.open, as the notifications and the post page open it) shows the figures the server reports. */
@RunWith(RobolectricTestRunner.class)
public class PostInsightsPageTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theReachOfAPostViewedByAnotherUserIsShownWithNoPromotionShare() throws Exception {
        // The test expects null from a successful sign-up, and ann owns the post published below.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post draft = Post.parse(new JSONObject().put("post_id", id).put("desc", "old lighthouse").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(draft, Collections.emptyList(), Collections.emptyList())));
        // After this sign-up bob is the active user, so the event logged next counts as another
        // user's view.
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        // This one event from bob is what the reach of "1" asserted below counts.
        await(EventApi2.log(null, "101", id, "p1", null, 0, null, null));
        // Logging back in as ann shows the insights to the post's owner.
        assertNull(await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false)));
        Post post = await(PostApi.getPost(id, ""));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        // Drains the main looper, so work posted while adding the host has run before the page is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        PostInsightsPage.Companion.open(host, post);

        PostInsightsPage page = waitFor(() -> find(activity.getSupportFragmentManager(), PostInsightsPage.class));
        // Waits until the reach field exists and is non-empty; an empty text means the server's
        // figures have not arrived yet.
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

    @Test
    public void thePostsInsightsStillLoadAfterTheScreenIsRecreated() throws Exception {
        // Signs ann in directly, without the sign-up calls the other test makes.
        PageHost.logIn("ann", "ann.uid");
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        // The counts are put on the post itself (3 favorites, 2 replies), so the page must show 3
        // likes and 2 comments even after recreation.
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "old lighthouse").put("geo", new JSONObject().put("poi", poi))
                .put("count", new JSONObject().put("favorites", 3).put("replies", 2)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        // The page is then looked up in screen.get(), the activity that the returned controller
        // holds, not in an activity created here.
        ActivityController<HostActivity> screen = PageHost.recreatedAfterOpening(PostInsightsPage.class, host -> PostInsightsPage.Companion.open(host, post));
        PostInsightsPage page = waitFor(() -> find(screen.get().getSupportFragmentManager(), PostInsightsPage.class));
        TextView likes = page.requireView().findViewById(R.id.likesCountTextView);
        // The likes view is looked up once and then polled, so the view that is eventually filled
        // with "3" must be this same instance.
        PageHost.waitUntil(() -> "3".contentEquals(likes.getText()));
        assertEquals("2", ((TextView) page.requireView().findViewById(R.id.commentCountTextView)).getText().toString());
        // Takes the recreated activity through its remaining lifecycle, so it does not outlive the
        // test.
        screen.pause().stop().destroy();
    }

    @Test
    public void overlappingPastPromotionsShowAsOnePeriodUpToTheLatestEnd() throws Exception {
        // Dates are parsed in the default time zone into epoch milliseconds, the form in which
        // start and end are put below.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        JSONObject info = new JSONObject();
        // Every figure named here gets a count of 0, so only the periods differ from an empty
        // report.
        for (String name : new String[] {"reach", "share", "profile_visit", "cmp_follower", "cmp_impression", "cmp_profile_promotion",
                "cmp_profile_visit", "cmp_promotion_impression", "cmp_reach", "cmp_reach_promotion", "cmp_unfollowing"})
            info.put(name, new JSONObject().put("count", 0));
        // The three periods are 01/01–01/10, 01/02–01/03 (inside the first) and 01/05–01/20
        // (overlapping the first). Merged, they give one period from the earliest start to the
        // latest end: 2020/01/01 - 2020/01/20.
        JSONArray period = new JSONArray()
                .put(new JSONObject().put("start", day.parse("2020/01/01").getTime()).put("end", day.parse("2020/01/10").getTime()))
                .put(new JSONObject().put("start", day.parse("2020/01/02").getTime()).put("end", day.parse("2020/01/03").getTime()))
                .put(new JSONObject().put("start", day.parse("2020/01/05").getTime()).put("end", day.parse("2020/01/20").getTime()));

        InsightsPostStruct insights = InsightsPostStruct.parse(new JSONObject().put("info", info).put("period", period));
        assertEquals("2020/01/01 - 2020/01/20", insights.pastPeriod);
    }
}
