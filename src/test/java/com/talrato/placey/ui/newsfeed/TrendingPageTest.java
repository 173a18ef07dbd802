/*
 * These tests drive the news feed's trending tab under Robolectric against a Backend created for
 * each test. Bob publishes posts with a tag at one fixed place through PostApi. Ann then opens the
 * news feed page, with a TrendingPage attached to it and added as a child fragment into the feed's
 * own root view. The tests read the DiscoverAdapter's rows and flattened items, click a tag tile,
 * and refresh the tab with the server up, then down and up again. laidOut gives null until the
 * list has rows and laid-out children, so waitFor keeps polling it.
 */
package com.talrato.placey.ui.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.findView;
import static com.talrato.placey.ui.PageHost.idle;
import static com.talrato.placey.ui.PageHost.waitFor;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrato.placey.R;
import com.talrato.placey.model.TagPost;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.home.discover.adapter.DiscoverAdapter;
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The news feed's trending tab (a TrendingPage attached to and nested in the news feed page): the recommended tags, places and users in rows of tiles; a tile opens a post cube over them. */
@RunWith(RobolectricTestRunner.class)
public class TrendingPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Clears the account manager's prefetched feed before the Backend starts.
        com.talrato.placey.service.core.AccountManager.Companion.setFeed(null);
        backend = new Backend();
    }

    @After
    public void tearDown() {
        // The page host is closed before the backend stops.
        PageHost.close();
        backend.stop();
    }

    private static String publish(String tag) throws Exception {
        // The id is fetched first, so the parsed post and the returned value carry the same id.
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "dusk at the pier").put("geo", new JSONObject().put("poi", poi)));
        // The post carries the single given tag and no second list entries; publishing must report
        // success.
        assertTrue(await(PostApi.publishPost(post, Collections.singletonList(tag), Collections.emptyList())));
        return id;
    }

    /** The news feed page opened from the host, with the trending tab attached to it and nested in its view. */
    private static TrendingPage openTab(PageHost host) throws Exception {
        NewNewsFeedPage feed = new NewNewsFeedPage();
        host.host.startFragment(feed, null);
        host.page(NewNewsFeedPage.class);
        ViewGroup feedView = (ViewGroup) feed.requireView();
        // A generated id lets the child transaction below use the feed's root view as its
        // container.
        feedView.setId(View.generateViewId());
        TrendingPage trending = new TrendingPage().attachParent(feed);
        // commitNow adds the tab synchronously, so its view can be queried as soon as this
        // returns.
        feed.getChildFragmentManager().beginTransaction().add(feedView.getId(), trending).commitNow();
        return trending;
    }

    /** The tab's list once it holds rows, laid out on a phone-sized screen. */
    private static RecyclerView laidOut(TrendingPage trending) {
        View view = trending.getView();
        RecyclerView l = view == null ? null : view.findViewById(R.id.recyclerView);
        // Null when there is no view, no adapter or no rows yet, so waitFor keeps polling.
        if (l == null || l.getAdapter() == null || l.getAdapter().getItemCount() == 0) return null;
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1080, 1920);
        // Even with rows, null is returned until the layout pass has produced children.
        return l.getChildCount() > 0 ? l : null;
    }

    /** Bob posts a "sunset" tag, then Ann opens the tab and waits for its rows. */
    private static TrendingPage openAfterBobsSunset() throws Exception {
        Backend.signIn("bob", "bob.uid");
        publish("sunset");
        Backend.signIn("ann", "ann.uid");
        TrendingPage trending = openTab(PageHost.open());
        waitFor(() -> laidOut(trending));
        return trending;
    }

    @Test
    public void theTabShowsTheTrendingItemsAndATagTileOpensAPostCubeOnIt() throws Exception {
        Backend.signIn("bob", "bob.uid");
        String id = publish("sunset");
        Backend.signIn("ann", "ann.uid");

        PageHost host = PageHost.open();
        TrendingPage trending = openTab(host);
        RecyclerView list = waitFor(() -> laidOut(trending));
        DiscoverAdapter adapter = trending.getDiscoverAdapter();
        assertEquals(1, adapter.getItemCount());
        List<Object> items = adapter.getFlattedItems(true);
        TagPost tag = null;
        // The last TagPost in the flattened items is kept; its index there is compared with the
        // cube's default page.
        for (Object item : items) if (item instanceof TagPost) tag = (TagPost) item;
        assertNotNull(tag);
        assertEquals("sunset", tag.tag);
        assertEquals(id, tag.post.id);

        DiscoverViewItem tile = findView(list, DiscoverViewItem.class, t -> t.getTagPost() != null);
        idle(301);
        tile.performClick();
        PostCubePresenter<?, ?> cube = waitFor(() -> find(host.activity.getSupportFragmentManager(), PostCubePresenter.class));
        assertEquals("newsfeed_trending", cube.requireArguments().getString("view_source"));
        // The cube opens on the tag's position within getFlattedItems(true).
        assertEquals(items.indexOf(tag), cube.requireArguments().getInt("default_page"));
    }

    @Test
    public void aRefreshReplacesTheRowsWithTheNewTrendingItems() throws Exception {
        TrendingPage trending = openAfterBobsSunset();
        DiscoverAdapter adapter = trending.getDiscoverAdapter();
        assertEquals(1, adapter.getItemCount());
        // The count before the refresh, so the refresh can be checked by its growth of two.
        int before = adapter.getFlattedItems(true).size();

        Backend.signIn("bob", "bob.uid");
        publish("sky");
        Backend.signIn("ann", "ann.uid");
        trending.refresh();
        // one more tag and one more user post: the rows are laid anew (three a row), not added under the old ones
        PageHost.waitUntil(() -> adapter.getFlattedItems(true).size() == before + 2);
        // The expression rounds (before + 2) / 3 up; for example, 4 items before gives 6 after,
        // and (6 + 2) / 3 = 2 rows.
        assertEquals((before + 2 + 2) / 3, adapter.getItemCount());
        // With false, the flattened list counts three slots for every row, so two rows give six.
        assertEquals(3 * adapter.getItemCount(), adapter.getFlattedItems(false).size());
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinnerSoALaterRefreshLoadsTheList() throws Exception {
        TrendingPage trending = openAfterBobsSunset();
        DiscoverAdapter adapter = trending.getDiscoverAdapter();
        int before = adapter.getFlattedItems(true).size();
        Backend.signIn("bob", "bob.uid");
        publish("sky");
        Backend.signIn("ann", "ann.uid");
        SwipeRefreshLayout swipe = trending.requireView().findViewById(R.id.swipeRefreshLayout);

        backend.server.stop();  // the server is down for the refresh
        trending.refresh();
        // The failed refresh must still stop the spinner, or the refresh below would not reload
        // the list.
        PageHost.waitUntil(() -> !swipe.isRefreshing());

        backend.server.start();  // up again (the same store, on a new port)
        // The property is set to the restarted server's base URL before the second refresh, so its
        // requests can reach the new port.
        System.setProperty("talrato.api.url", backend.server.baseUrl());
        trending.refresh();
        // Success is the refreshed list growing by the same two items as in the refresh test.
        PageHost.waitUntil(() -> adapter.getFlattedItems(true).size() == before + 2);
    }
}
