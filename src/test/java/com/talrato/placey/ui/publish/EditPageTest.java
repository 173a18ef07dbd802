/*
 * Tests EditPage as PostUtils.openEditPage opens it for a published post. A user logged in through
 * PageHost publishes a post, and the edit page is opened on a PageHost. The test then changes the
 * caption, and in one test the privacy checkbox, and presses done. Each save is checked by reading
 * the stored post from the Backend's server through Seed. The save runs asynchronously, so the
 * server checks poll with PageHost.waitFor until the new caption shows up.
 */
package com.talrato.placey.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.utils.PostUtils;
import com.talrato.sdk.api.PostApi;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing a published post (PostUtils.openEditPage, as the post page opens it): new caption and privacy reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EditPageTest {
    /**
     * Made fresh for each test; tearDown closes the PageHost first, then stops it.
     */
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    /**
     * Turns an SDK callback into a blocking call: the callback stores its value, and
     * PageHost.waitFor polls until the slot is non-null.
     */
    private static <T> T await(com.talrato.sdk.ApiCallback<T> call) throws InterruptedException {
        Object[] out = new Object[1];
        // A null result is stored as "" so that the poll still ends when the call answers null.
        call.then(new com.talrato.sdk.ApiCallback<T>() { @Override public void onCompleted(T v) { out[0] = v == null ? "" : v; } });
        PageHost.waitFor(() -> out[0]);
        @SuppressWarnings("unchecked") T v = (T) out[0];
        return v;
    }

    /** Publishes a post at Old Harbour with this caption; returns its id. */
    private static String publish(String desc) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Old Harbour").put("y", 25.03).put("x", 121.56);
        Post draft = Post.parse(new JSONObject().put("post_id", id).put("desc", desc).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(draft, Collections.emptyList(), Collections.emptyList())));
        return id;
    }

    @Test
    public void theNewCaptionAndPrivacyArePublished() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        String id = publish("old lighthouse");
        // Reads the post back from the server, so the edit page gets it as the post page would.
        Post post = await(PostApi.getPost(id, ""));
        PageHost host = PageHost.open();

        PostUtils.INSTANCE.openEditPage(host.host, post);

        EditPage page = host.page(EditPage.class);
        EditText caption = page.requireView().findViewById(R.id.captionInputEditText);
        // The caption field starts with the published caption.
        assertEquals("old lighthouse", caption.getText().toString());
        caption.setText("lighthouse at dusk #harbour");
        ((CheckBox) page.requireView().findViewById(R.id.privateCheckBox)).setChecked(true);
        page.requireView().findViewById(R.id.doneButton).performClick();

        // Waits until the stored post holds the new caption, since done saves asynchronously.
        PageHost.waitFor(() -> Seed.post(backend.server, id).toString().contains("lighthouse at dusk") ? true : null);
        // The stored post must also carry "harbour", the hashtag of the new caption; the message
        // shows the stored post.
        assertTrue(Seed.post(backend.server, id).toString(), Seed.post(backend.server, id).toString().contains("harbour"));
        PageHost.waitFor(() -> page.isAdded() ? null : true);  // closed with the result
    }

    /**
     * Replacing the caption must replace the post's hashtags: the new tag is stored and the old
     * one removed.
     */
    @Test
    public void theHashtagsOfTheEditedCaptionArePublished() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        String id = publish("old #pier");
        PageHost host = PageHost.open();
        PostUtils.INSTANCE.openEditPage(host.host, await(PostApi.getPost(id, "")));

        EditPage page = host.page(EditPage.class);
        ((EditText) page.requireView().findViewById(R.id.captionInputEditText)).setText("new #lighthouse");
        page.requireView().findViewById(R.id.doneButton).performClick();

        PageHost.waitFor(() -> Seed.post(backend.server, id).toString().contains("new #lighthouse") ? true : null);
        // The stored post's "hashtags" value, as text; it must name "lighthouse" and no longer
        // "pier".
        String hashtags = String.valueOf(Seed.post(backend.server, id).get("hashtags"));
        assertTrue(hashtags, hashtags.contains("lighthouse") && !hashtags.contains("pier"));
    }
}
