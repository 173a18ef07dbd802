/*
 * Drives CommentsView end to end in Robolectric against a fresh Backend for each test.
 * openOverlayAndSendReply signs up two users, publishes a post as the first, opens it as the
 * second, mounts the overlay in the page's info container and sends a reply. It leaves postId,
 * comments, list and shown set for the tests and for firstRow. firstRow has to lay the
 * RecyclerView out so that row views exist before a like tap or a long press. storedReplies reads
 * the server's copy, so each test checks both what the adapter holds and what the backend stored.
 */
package com.talrato.placey.ui.post.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.Reply;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The older comments overlay of a post page: a reply sent from its input is stored tidied and listed; its like button likes it and its row menu deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CommentsViewTest {

    /**
     * One per test: created in setUp and stopped in tearDown, so no stored post or reply carries
     * over to the next test.
     */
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

    /**
     * Reads the first page of 20 replies and maps both null and an empty list to null, which
     * waitFor treats as "not yet" and keeps polling on. An interrupted wait becomes a test
     * failure.
     */
    private List<Reply> storedReplies(String postId) {
        try {
            List<Reply> list = await(PostApi.listReplies(postId, 0, 0, Pagination.<Long>create(20)));
            return list == null || list.isEmpty() ? null : list;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Filled by openOverlayAndSendReply and read afterwards by firstRow and the tests, so each
     * test must call openOverlayAndSendReply first.
     */
    private String postId;
    private CommentsView comments;
    private RecyclerView list;
    private Reply shown;

    /** Ann posts; Bob opens the post page, the overlay in its info container, and sends a reply from its input. */
    private void openOverlayAndSendReply(String text) throws Exception {
        // Ann signs up first, so the post published next is hers. Bob's signup after it makes him
        // the one who replies, as the originator later asserted as bob.uid shows.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        postId = id;
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "harbour at dusk").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        UserConfig.getLoginInfo().setLoginTermsOk(true);  // else the input and like only ask for the terms

        // The HostPage, added with commitNow and then idled on the main looper, is attached before
        // openPostById uses it as the page to open from.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        PostPage.openPostById(host, id);
        // The page loads its post asynchronously. This returns null until a PostPage is found
        // whose current post carries the published id.
        PostPage<?> page = waitFor(() -> {
            PostPage<?> p = find(activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null && id.equals(p.getCurrentPost().id) ? p : null;
        });

        // The overlay is hosted like every PostInfoView: in the page's info container, with the page as parent.
        comments = new CommentsView(activity);
        comments.setMPost(page.getCurrentPost());
        comments.setParentFragment(page);
        ViewGroup container = page.requireView().getRootView().findViewById(R.id.postinfo_view_container);
        container.setVisibility(View.VISIBLE);
        container.addView(comments);
        shadowOf(Looper.getMainLooper()).idle();

        // The input sits inside the overlay's userInputView and is polled for, because it may not
        // exist right after the idle.
        EditText input = waitFor(() -> (EditText) comments.findViewById(R.id.userInputView).findViewById(R.id.edittext));
        input.setText(text);
        // Moves the looper clock 601 ms, just past the 600 ms click lock, so the send tap is not
        // swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));
        comments.findViewById(R.id.userInputView).findViewById(R.id.button_send).performClick();
        // Waits on the server copy rather than the UI: storedReplies stays null until the backend
        // holds at least one reply.
        waitFor(() -> storedReplies(id));

        // The sent reply becomes the list's bottom row (index 0 of the reversed list).
        list = comments.findViewById(R.id.recyclerView);
        // Each poll first advances the looper 60 ms so the adapter can take the refreshed list. It
        // returns item 0 only once that item is a Reply, and null otherwise.
        shown = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            RecyclerView.Adapter<?> a = list.getAdapter();
            return a != null && a.getItemCount() > 0 && ((CommentsView.CommentAdapter) a).getItem(0) instanceof Reply
                    ? (Reply) ((CommentsView.CommentAdapter) a).getItem(0) : null;
        });
        // A successful send empties the input.
        assertEquals("", input.getText().toString());
    }

    /**
     * Measures and lays out the list at 1080 x 1920 so that it creates view holders; without this,
     * findViewHolderForAdapterPosition(0) stays null. The result is the row of adapter position 0,
     * the sent reply.
     */
    private View firstRow() throws InterruptedException {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = waitFor(() -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
            return h == null ? null : h.itemView;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));  // past the click lock the send tap took
        return row;
    }

    @Test
    public void aReplySentFromTheOverlayIsListedAndCanBeLiked() throws Exception {
        // Worked case: "  lovely   light\n\n\nagain " is stored as "lovely light\nagain". The
        // leading and trailing spaces go, the three spaces become one, and the three newlines
        // become one.
        openOverlayAndSendReply("  lovely   light\n\n\nagain ");  // sent with runs of spaces and blank lines dropped

        List<Reply> stored = storedReplies(postId);
        assertEquals(1, stored.size());
        assertEquals("lovely light\nagain", stored.get(0).comment.toString());
        assertEquals("bob.uid", stored.get(0).originator.uid);
        assertEquals("lovely light\nagain", shown.comment.toString());

        firstRow().findViewById(R.id.likeButton).performClick();
        // The shown Reply is marked liked at once. The stored copy is then polled until its
        // like.status is also 1.
        assertEquals(1, shown.like.status);
        Reply liked = waitFor(() -> {
            List<Reply> l = storedReplies(postId);
            return l != null && l.get(0).like.status == 1 ? l.get(0) : null;
        });
        assertEquals(1, liked.like.status);
    }

    @Test
    public void theAuthorDeletesHisReplyFromItsRowMenu() throws Exception {
        openOverlayAndSendReply("too soon");

        // performLongClick returns true only if a listener handled the press. The row menu it
        // opens is then fetched as the latest dialog.
        assertTrue(firstRow().performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until the adapter is empty; afterwards storedReplies must return null, which means
        // the backend holds no reply.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            return list.getAdapter().getItemCount() == 0 ? Boolean.TRUE : null;
        });
        assertNull(storedReplies(postId));
    }
}
