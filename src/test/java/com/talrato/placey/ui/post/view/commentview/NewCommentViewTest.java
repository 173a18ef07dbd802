/*
 * Runs the whole path of a first comment against a fresh Backend. Ann publishes a post and Bob
 * opens its page inside a host fragment. Bob taps the comment bar, which brings up NewCommentView,
 * then types and sends. The test then polls the backend's reply list and checks the text, the
 * author and that the input was cleared. setUp and tearDown start and stop one Backend for each
 * test.
 */
package com.talrato.placey.ui.post.view.commentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.Reply;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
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
import java.util.Collections;
import java.util.List;

/** Commenting on a post: the comment bar of the post page opens the comments view, whose send button posts the text. */
@RunWith(RobolectricTestRunner.class)
public class NewCommentViewTest {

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
    public void aCommentSentFromThePostPageIsStoredOnThePost() throws Exception {
        // Ann signs up and publishes first. Bob's signup follows, and the asserted originator
        // bob.uid shows that the comment is sent as him.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "morning market").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        UserConfig.getLoginInfo().setLoginTermsOk(true);  // else the first comment only asks for the terms

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        PostPage.openPostById(host, id);
        // Opening by id loads the post asynchronously, so this polls until a PostPage holds the
        // post with the published id.
        PostPage<?> page = waitFor(() -> {
            PostPage<?> p = find(activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null && id.equals(p.getCurrentPost().id) ? p : null;
        });

        page.requireView().findViewById(R.id.commentTextView).performClick();
        // The comments view and its input are looked up only after the tap and are polled for,
        // because the view appears only once the tap has been handled.
        NewCommentView comments = waitFor(() -> (NewCommentView) page.getRootView().findViewById(R.id.comments_view));
        EditText input = waitFor(() -> (EditText) comments.findViewById(R.id.userInputView).findViewById(R.id.edittext));
        input.setText("what a view");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));  // past the click lock the comment tap took (600 ms)
        comments.findViewById(R.id.userInputView).findViewById(R.id.button_send).performClick();

        // Polls the first page of 20 replies until it is non-empty. An interrupted wait fails the
        // test.
        List<Reply> replies = waitFor(() -> {
            try {
                List<Reply> list = await(PostApi.listReplies(id, 0, 0, Pagination.<Long>create(20)));
                return list.isEmpty() ? null : list;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Exactly one reply: the single tap on send posted once.
        assertEquals(1, replies.size());
        assertEquals("what a view", replies.get(0).comment.toString());
        assertEquals("bob.uid", replies.get(0).originator.uid);
        // The input is cleared after the send.
        assertEquals("", input.getText().toString());
    }
}
