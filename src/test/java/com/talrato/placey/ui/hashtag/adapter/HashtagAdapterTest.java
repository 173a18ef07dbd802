/*
 * Tests the hashtag grid adapter directly on a launched hashtag page. openAdapter builds its own
 * HashtagAdapter that starts with a single HEAD item, puts it in a new RecyclerView with a linear
 * layout manager, and adds that list to the page's root view. layout then measures and lays the
 * list out at a fixed size, because nothing else does under Robolectric. One test feeds the
 * adapter a row holding two real tagged posts and checks the head, the tiles and the click
 * listener. The other test feeds it successive HashtagInfo values and checks which of them the
 * head name keeps.
 */
package com.talrato.placey.ui.hashtag.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.idle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.HashtagInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.hashtag.HashtagPage;
import com.talrato.placey.ui.home.explore.ExploreData;
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.Geo;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The hashtag grid adapter on its hashtag page: a head row naming the tag, rows of the tag's posts, a tile click handing over its post. */
@RunWith(RobolectricTestRunner.class)
public class HashtagAdapterTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes a post at place p1 under a fresh id with the given tags, and fails the test unless
     * the backend reports success.
     */
    private String publish(String description, List<String> hashtags) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", description).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, hashtags, Collections.emptyList())));
        return id;
    }

    /**
     * list is a one-slot out parameter, so the caller receives both the adapter and the
     * RecyclerView that hosts it.
     */
    private HashtagAdapter openAdapter(PageHost host, RecyclerView[] list) throws Exception {
        HashtagPage.Companion.launch(host.host, "sunset", HashtagPage.Source.Search, null);
        HashtagPage page = host.page(HashtagPage.class);
        // The initial item list holds only HEAD, which is why getHeaderCount() is 1 before any
        // rows are added.
        HashtagAdapter adapter = new HashtagAdapter(page, new ArrayList<>(Collections.singletonList(HashtagAdapter.ItemId.HEAD)), "sunset", HashtagPage.Source.Search);
        list[0] = new RecyclerView(host.activity);
        list[0].setLayoutManager(new LinearLayoutManager(host.activity));
        list[0].setAdapter(adapter);
        ((ViewGroup) page.requireView()).addView(list[0], new ViewGroup.LayoutParams(1080, 1920));
        return adapter;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void theHeadNamesTheTagAndATileOfTheTagsPostsHandsOverItsPost() throws Exception {
        Backend.signIn("ann", "ann.uid");
        String first = publish("dusk at the pier", Collections.singletonList("sunset"));
        String second = publish("red sky", Arrays.asList("sunset", "sky"));
        publish("breakfast", Collections.singletonList("food"));
        // Asks the backend for up to 30 "sunset" posts. Only the two tagged posts qualify, because
        // the "food" post does not carry the tag.
        List<Post> posts = await(Geo.getHashtagPosts("sunset", Pagination.create(30)));
        assertEquals(2, posts.size());

        PageHost host = PageHost.main();
        RecyclerView[] list = new RecyclerView[1];
        HashtagAdapter adapter = openAdapter(host, list);
        // One row whose first argument is 1, followed by two posts and null. The test then expects
        // the row's child at index 2 to be INVISIBLE.
        adapter.addItems(Collections.singletonList(new ExploreData(1, posts.get(0), posts.get(1), null)));
        List<View> clicked = new ArrayList<>();
        // Each view handed to the listener is stored, so the test can count clicks and read the
        // post of the clicked tile.
        adapter.setOnItemClickListener(clicked::add);
        // Lays the list out once its row exists, so the head and the row have views to look up.
        layout(list[0]);

        assertEquals(1, adapter.getHeaderCount());
        assertEquals("#sunset", ((TextView) adapter.getHashtagNameView()).getText().toString());
        // The first view with id rl_content in the list is the row of posts.
        ViewGroup row = list[0].findViewById(R.id.rl_content);
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, row.getChildAt(2).getVisibility());  // an empty slot keeps its space

        row.getChildAt(1).performClick();
        assertEquals(1, clicked.size());
        // The tile at child index 1 hands over posts.get(1), the second post passed to
        // ExploreData.
        assertEquals(posts.get(1).id, ((DiscoverViewItem) clicked.get(0)).getPost().id);
        assertTrue(Arrays.asList(first, second).contains(((DiscoverViewItem) clicked.get(0)).getPost().id));
        // collectPosts returns both posts in the row and does not count the empty slot.
        assertEquals(2, adapter.collectPosts().size());
    }

    @Test
    public void theHeadTakesTheTagsInfoUntilOneWithAPostHasCome() throws Exception {
        PageHost host = PageHost.main();
        RecyclerView[] list = new RecyclerView[1];
        HashtagAdapter adapter = openAdapter(host, list);
        layout(list[0]);
        TextView name = (TextView) adapter.getHashtagNameView();

        // HashtagInfo with text but no post id: its text is shown, with a leading "#".
        HashtagInfo noPost = new HashtagInfo();
        noPost.text = "Sunset";
        adapter.setHashtagInfo(noPost);
        layout(list[0]);
        assertEquals("#Sunset", name.getText().toString());

        HashtagInfo withPost = new HashtagInfo();
        withPost.text = "sunsets";
        withPost.post.id = "post-1";
        // The first info with a post id replaces the name ("#sunsets").
        adapter.setHashtagInfo(withPost);
        layout(list[0]);
        assertEquals("#sunsets", name.getText().toString());

        HashtagInfo later = new HashtagInfo();
        later.text = "other";
        // Once an info with a post has come, a later info without a post leaves the name
        // unchanged.
        adapter.setHashtagInfo(later);
        layout(list[0]);
        assertEquals("#sunsets", name.getText().toString());
        // Runs any work still queued on the main looper before tearDown closes the host.
        idle(0);
    }
}
