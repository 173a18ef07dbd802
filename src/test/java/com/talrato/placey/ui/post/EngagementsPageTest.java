/*
 * Signs up the post's author, publishes a post at a place, signs up a second user who likes it,
 * logs back in as the author and launches the engagements page from a fragment hosted in a
 * Robolectric activity. The test passes once a text view containing the liker's uid shows up. The
 * Backend is built before each test and stopped after it, bracketing the API calls the test's
 * steps share. Two static helpers lay the page's view tree out at a fixed size and search it
 * depth-first for the text.
 */
package com.talrato.placey.ui.post;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.LikeUsersApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.ui.PageHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The engagements page of a post (EngagementsPage.launch, as the post page opens it from its like count) lists who liked it. */
@RunWith(RobolectricTestRunner.class)
public class EngagementsPageTest {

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

    /** A text view under root showing the text, after laying root out at phone size. */
    private static TextView textShowing(View root, String text) {
        // Exact 1080x1920 specs give each view a size before the search. A list that creates its
        // rows during layout has no children to search until this pass runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text);
    }

    /**
     * Visits a view before its children, and children in index order, so the first match in that
     * order is returned. It returns null when nothing matches, which is what the waitFor caller
     * returns until the text appears.
     */
    private static TextView find(View v, String text) {
        // Matches on a substring, so "bob.uid" also finds a view whose text only includes it, such
        // as "@bob.uid".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void theLikesTabListsWhoLikedThePost() throws Exception {
        // The test expects null from a successful signUp, and ann is the user who publishes the
        // post below.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post draft = Post.parse(new JSONObject().put("post_id", id).put("desc", "rooftop garden").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(draft, Collections.emptyList(), Collections.emptyList())));
        // From here the like below is expected to be bob's, which is why his uid is what the page
        // must list.
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        assertTrue(await(LikeUsersApi.addFavorite(id, null, null)).isFavorite());
        // Back as ann, the page is viewed by the post's owner.
        assertNull(await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false)));
        // The post is fetched from the server rather than reusing the draft, so it carries the
        // server's state after bob's like.
        Post post = await(PostApi.getPost(id, ""));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        // commitNow adds the host synchronously, so it is attached before the looper is idled and
        // the page is launched from it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        // Runs the work the activity and host posted to the main thread before anything is
        // launched on top of them.
        shadowOf(Looper.getMainLooper()).idle();
        EngagementsPage.Companion.launch(host, post, 0, null);

        // Polls until the launched page is present in the activity's fragment manager.
        EngagementsPage page = waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), EngagementsPage.class));
        // The page loads its list after it opens, so the test polls the laid-out view until bob's
        // uid is shown.
        waitFor(() -> textShowing(page.requireView(), "bob.uid"));
    }
}
