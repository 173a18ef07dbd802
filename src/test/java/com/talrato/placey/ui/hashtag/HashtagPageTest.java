/*
 * An end-to-end test of the hashtag page against a fresh Backend. It signs up a user, publishes
 * three posts (two tagged "sunset", one tagged "food"), hosts a HostPage inside MainActivity and
 * launches the page for "sunset". It then polls until the page's grid has been laid out with
 * exactly the two tagged posts, taps a cell, and expects a PostPage showing one of those two
 * posts. The backend is created per test in setUp and stopped in tearDown.
 */
package com.talrato.placey.ui.hashtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The hashtag page (HashtagPage.launch, as search and the feed open it) shows the posts carrying the tag, and a cell opens its post. */
@RunWith(RobolectricTestRunner.class)
public class HashtagPageTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new backend for each test, so posts published in one test never reach another's grid.
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Takes a fresh post id from the backend, builds a post at place p1 around it, and publishes
     * it with the given hashtags and an empty second list. The assertion fails the test if the
     * backend does not report success, and the id is returned for later comparison.
     */
    private String publish(String description, List<String> hashtags) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", description).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, hashtags, Collections.emptyList())));
        return id;
    }

    @Test
    public void theGridShowsTheTaggedPostsAndACellOpensItsPost() throws Exception {
        // The test expects signUp to yield null for this new account before it publishes anything.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String first = publish("dusk at the pier", Collections.singletonList("sunset"));
        String second = publish("red sky", Arrays.asList("sunset", "sky"));
        // Tagged only "food", so this post must not appear in the "sunset" grid; the count of 2
        // checked below depends on this.
        publish("breakfast", Collections.singletonList("food"));

        // setup() runs the activity through its lifecycle up to resumed, so fragments can be
        // committed to it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostPage host = new HostPage();
        // commitNow adds the host synchronously, so it is attached before the page is launched
        // from it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        // Runs the work the commit posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        HashtagPage.Companion.launch(host, "sunset", HashtagPage.Source.Search, null);

        HashtagPage page = waitFor(() -> find(activity.getSupportFragmentManager(), HashtagPage.class));
        // Each poll measures and lays out the list at 1080x1920 by hand, because nothing lays it
        // out under Robolectric. The poll yields the list only when the adapter holds two items
        // and both have child views to click, and returns null until then.
        RecyclerView grid = waitFor(() -> {
            // The grid is looked up from the root view, as the first child of R.id.hashtag_view.
            View tagView = page.requireView().getRootView().findViewById(R.id.hashtag_view);
            if (!(tagView instanceof ViewGroup) || ((ViewGroup) tagView).getChildCount() == 0) return null;
            RecyclerView list = (RecyclerView) ((ViewGroup) tagView).getChildAt(0);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2 ? list : null;
        });

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));  // past the 300 ms in which a second page start is refused
        grid.getChildAt(0).performClick();
        // A PostPage in the fragment manager is not enough: the poll also waits until it has a
        // current post.
        PostPage<?> postPage = waitFor(() -> {
            PostPage<?> p = find(activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        // The test does not fix the grid's order, so the opened post may be either tagged one.
        assertTrue(new HashSet<>(Arrays.asList(first, second)).contains(postPage.getCurrentPost().id));
        // Opening a post leaves the grid's item count unchanged.
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}
