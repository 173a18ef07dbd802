package com.talrato.placey.ui.post.view.commentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.Reply;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;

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
import java.util.function.Supplier;

/** Commenting on a post: the comment bar of the post page opens the comments view, whose send button posts the text. */
@RunWith(RobolectricTestRunner.class)
public class NewCommentViewTest {

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** The layer the post page is opened from. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        UserConfig.setAccessToken(null);
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
        server.stop();
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 200 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    private static PostPage<?> findPostPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof PostPage && f.getView() != null) return (PostPage<?>) f;
            PostPage<?> nested = f.isAdded() ? findPostPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    @Test
    public void aCommentSentFromThePostPageIsStoredOnThePost() throws Exception {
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
        PostPage<?> page = waitFor(() -> {
            PostPage<?> p = findPostPage(activity.getSupportFragmentManager());
            return p != null && p.getCurrentPost() != null && id.equals(p.getCurrentPost().id) ? p : null;
        });

        page.requireView().findViewById(R.id.commentTextView).performClick();
        NewCommentView comments = waitFor(() -> (NewCommentView) page.getRootView().findViewById(R.id.comments_view));
        EditText input = waitFor(() -> (EditText) comments.findViewById(R.id.userInputView).findViewById(R.id.edittext));
        input.setText("what a view");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));  // past the click lock the comment tap took (600 ms)
        comments.findViewById(R.id.userInputView).findViewById(R.id.button_send).performClick();

        List<Reply> replies = waitFor(() -> {
            try {
                List<Reply> list = await(PostApi.listReplies(id, 0, 0, Pagination.<Long>create(20)));
                return list.isEmpty() ? null : list;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, replies.size());
        assertEquals("what a view", replies.get(0).comment.toString());
        assertEquals("bob.uid", replies.get(0).originator.uid);
        assertEquals("", input.getText().toString());
    }
}
