/*
 * Publishes one post as bea before each test, opens it by id in a post page hosted in a
 * Robolectric activity, and waits until its caption shows. Each test then sends the local
 * broadcasts other screens send: a modify carrying a new caption; a like followed by a delete; and
 * PostNotFound first for another post's id, then for this one. The tests check the shown caption
 * and current post, the page's posts list, a remove_poi broadcast, an alert dialog, and whether
 * the page closes. The main looper is idled after each send, so receivers have run before anything
 * is asserted.
 */
package com.talrato.placey.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An open post page follows the FeedUpdated events the app sends when its post is edited or deleted elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class PostPageBroadcastTest {
    private Backend backend;
    private Context context;
    /**
     * Assigned inside the waitFor lambda in setUp. A field can be assigned from a lambda where a
     * local variable cannot.
     */
    private PostPage<?> page;
    private PageHost.HostActivity activity;
    /**
     * The post as published. The tests compare it with page.posts and with what remove_poi
     * carries, by equality.
     */
    private Post post;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        Backend.signIn("bea", "bea.uid");
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        post = Post.parse(new JSONObject().put("post_id", id).put("desc", "harbour at dawn").put("duration", 12).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));

        activity = Robolectric.buildActivity(PageHost.HostActivity.class).setup().get();
        PageHost.HostPage host = new PageHost.HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        PostPage.openPostById(host, id);
        // Waits for three things in turn: the page is in the fragment manager (and stored in the
        // field), its current post has loaded, and the caption shows the published text.
        Backend.waitFor(() -> (page = PageHost.find(activity.getSupportFragmentManager(), PostPage.class)) != null && page.getCurrentPost() != null && caption().contains("harbour"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String caption() {
        TextView t = page.requireView().findViewById(R.id.descriptionTextView);
        // Returns "" while the caption view is missing, so the contains checks fail and polling
        // continues instead of throwing.
        return t == null ? "" : t.getText().toString();
    }

    /** As EditPage and PostUtils send it: action and the post under "data". */
    private void sendFeedUpdated(String action, Post p) {
        // The post is wrapped with Parcels, so it travels as a parcelable extra and is unwrapped
        // the same way by receivers.
        LocalBroadcast.send(context, new Intent("ev.FeedUpdated").putExtra("action", action).putExtra("data", Parcels.wrap(p)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCaptionEditedElsewhereShowsOnTheOpenPage() throws Exception {
        // Same id as the open post with a new caption, so the page treats this as an edit of the
        // post it shows.
        Post edited = Post.parse(new JSONObject().put("post_id", post.id).put("desc", "harbour at dusk, edited").put("duration", 12)
                .put("geo", new JSONObject().put("poi", new JSONObject().put("place_id", "p1").put("name", "Place p1"))));

        sendFeedUpdated("modify", edited);

        Backend.waitFor(() -> caption().contains("dusk, edited"));
        // The page's current post carries the new description, not only the text view.
        assertEquals("harbour at dusk, edited", page.getCurrentPost().description);
    }

    @Test
    public void aPostDeletedElsewhereLeavesThePageAndTellsTheMap() throws Exception {
        List<Post> removed = new ArrayList<>();
        // Records each post unwrapped from a remove_poi broadcast, so the test can check what was
        // sent and how often.
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { removed.add(Parcels.unwrap(intent.getParcelableExtra("data"))); }
        }, "remove_poi");

        sendFeedUpdated("like", post);  // likes are the like button's own business: the page stays
        assertTrue(page.posts.contains(post));
        assertTrue(removed.isEmpty());

        sendFeedUpdated("delete", post);

        // The delete takes the post out of the page's list.
        assertFalse(page.posts.contains(post));
        // Equality with a one-element list shows that remove_poi was sent exactly once, carrying
        // this post.
        assertEquals(Collections.singletonList(post), removed);
        // The page then closes.
        Backend.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), PostPage.class) == null);
    }

    @Test
    public void aPostFoundMissingClosesOnlyThePageShowingIt() throws Exception {
        // as the reply senders send it when the server no longer has the post
        LocalBroadcast.send(context, new Intent("ev.PostNotFound").putExtra("data", "some-other-post"));
        // Idles so that a receiver reacting to the foreign id would already have acted before the
        // two checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A PostNotFound for another post's id leaves this page open and shows no dialog.
        assertTrue(page.isAdded());

        LocalBroadcast.send(context, new Intent("ev.PostNotFound").putExtra("data", post.id));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For this post's id, the dialog shows the feed_not_found message, and the page then
        // closes.
        assertEquals(context.getString(R.string.feed_not_found), shadowOf(dialog).getMessage().toString());
        Backend.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), PostPage.class) == null);
    }
}
