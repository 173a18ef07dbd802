/*
 * Tests the collection editing pages, ShowroomPostsAddPage and ShowroomPostsSortPage, under
 * Robolectric against a Backend made in setUp and stopped in tearDown. Each test first builds its
 * data through the SDK: it signs a user up with AccountApi, publishes posts with PostApi and makes
 * a collection with ShowroomApi. It then opens the page from a root page of a new HostActivity
 * (openHost) and clicks its views. The outcome is checked two ways: by the
 * "ev.ShowroomPostChanged" local broadcast the page sends, and by reading the collection back from
 * the server. Two tests stop the server part-way to check that a failed load or save still ends
 * the spinner or loading indicator.
 */
package com.talrato.placey.ui.profile.showroom.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.service.Backend.await;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.sdk.api.ShowroomApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Adding videos to a collection (ShowroomPostsAddPage): the video picked in the grid goes into the collection, the others stay out. */
@RunWith(RobolectricTestRunner.class)
public class ShowroomPostsAddPageTest {

    /**
     * Activity that hosts the pages under test, in place of the app's own host.
     */
    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme goes on before super.onCreate so that the AppCompat views inflated later,
            // in this layout and in the pages' fragments, get an AppCompat theme.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // A layout with the app toolbar, as the app's own host has (the edit pages hang their hint on it).
            setContentView(R.layout.activity_biz_web);
        }
    }

    /**
     * Serves every SDK call made in a test; a test that stops backend.server makes the calls after
     * that point fail.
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
     * Publishes a post with this caption at a place named after placeId (publish("harbour", "p1")
     * gives a post at "Place p1") and returns its id. The id must come from PostApi.getId before
     * the draft is built, because the draft carries it as "post_id". The empty lists mean the post
     * is published with no media, and the test fails at once if publishing answers false.
     */
    private static String publish(String desc, String placeId) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", 25.03).put("x", 121.56);
        Post draft = Post.parse(new JSONObject().put("post_id", id).put("desc", desc).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(draft, Collections.emptyList(), Collections.emptyList())));
        return id;
    }

    /** The root page of a new host activity, from which the page under test is opened. */
    private static HostPage openHost() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        // commitNow adds the host synchronously, and idling the main looper runs the posted work,
        // so the host is attached and has a view before any page is started from it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Signs the user up with two videos, both put in one new collection. */
    private ShowroomInfo twoVideosInACollection(String name) throws Exception {
        // Signing up must answer null for the test to go on; the user signed up here is the one
        // UserConfig answers for from then on.
        assertNull(await(AccountApi.signUp(context, "fm_id", name, "N " + name, name + ".uid", name + "@example.test", "pw-" + name)));
        String harbour = publish("harbour", "p1");
        String market = publish("market", "p2");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        assertTrue(await(ShowroomApi.addPostToShowroom(srmId, harbour, "p1")));
        assertTrue(await(ShowroomApi.addPostToShowroom(srmId, market, "p2")));
        // getShowroom answers a list; its first entry is taken as this collection, read back after
        // both adds so the info already counts the two videos.
        return await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);
    }

    /** Opens the collection's sort page and drags its first video below the second. */
    private static ShowroomPostsSortPage firstVideoDraggedBelowTheSecond(HostPage host, ShowroomInfo info) throws Exception {
        // waitFor polls until its lambda answers non-null, so find is retried until the launched
        // page is in the fragment manager.
        ShowroomPostsSortPage.Companion.launch(host, UserConfig.getUser(), info);
        ShowroomPostsSortPage page = waitFor(() -> find(host.requireActivity().getSupportFragmentManager(), ShowroomPostsSortPage.class));
        // The adapter fills asynchronously; Boolean.TRUE or null fits waitFor's rule that null
        // means "not yet".
        waitFor(() -> page.getPostsAdapter().getItemCount() == 2 ? Boolean.TRUE : null);
        // Moving 0 to 1 puts the first video second, so after this call getPost(1) is the video
        // that was first; onItemMoveFinished then follows, as it does when the finger lifts.
        page.getPostsAdapter().onItemMove(0, 1);  // the drag's moves, then the finger lifts
        page.getPostsAdapter().onItemMoveFinished();
        return page;
    }

    /**
     * The collection starts empty, so the add grid lists both published videos and the test picks
     * only the market one.
     */
    @Test
    public void thePickedVideoIsAddedToTheCollection() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String harbour = publish("harbour", "p1");
        String market = publish("market", "p2");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);

        HostPage host = openHost();
        HostActivity activity = (HostActivity) host.requireActivity();
        // Collects every collection-change broadcast the page sends, so the test can wait for the
        // first one.
        List<Intent> changes = new ArrayList<>();
        LocalBroadcast.register(activity, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { changes.add(intent); }
        }, "ev.ShowroomPostChanged");

        ShowroomPostsAddPage.Companion.open(host, UserConfig.getUser(), info);
        ShowroomPostsAddPage page = waitFor(() -> find(activity.getSupportFragmentManager(), ShowroomPostsAddPage.class));
        RecyclerView grid = page.requireView().findViewById(R.id.showroomPostList);
        // Waits until the grid has its adapter and both videos, since the page loads them from the
        // server after it opens.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2 ? Boolean.TRUE : null);
        // A RecyclerView makes no row views until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition answers null and the click cannot happen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);

        // The grid's order is not assumed: the market video's row is found by id among the
        // adapter's posts, and index stays -1 if it is missing.
        int index = -1;
        List<Post> shown = page.getPostsAdapter().getPosts();
        for (int i = 0; i < shown.size(); i++) if (market.equals(shown.get(i).id)) index = i;
        assertTrue("the market video is listed", index >= 0);
        // Clicking the row's base_layout picks that video; textButton then confirms the addition.
        grid.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.base_layout).performClick();
        page.requireView().findViewById(R.id.textButton).performClick();

        Intent changed = waitFor(() -> changes.isEmpty() ? null : changes.get(0));
        assertEquals("ACTION_ADD", changed.getStringExtra("action"));
        assertEquals(srmId, changed.getStringExtra("srmId"));
        // Reads the first page of up to 30 posts of the collection from the server: it must hold
        // exactly the picked video and not the harbour one.
        List<Post> inCollection = await(ShowroomApi.getShowroomPosts(UserConfig.getUserId(), srmId, "0", Pagination.create(30)));
        assertEquals(1, inCollection.size());
        assertEquals(market, inCollection.get(0).id);
        assertTrue(!harbour.equals(inCollection.get(0).id));
    }

    /**
     * Both videos are already in the collection here; after the drag, the save must store the new
     * order on the server and close the sort page.
     */
    @Test
    public void theDraggedOrderIsSavedAndTheSortPageCloses() throws Exception {
        ShowroomInfo info = twoVideosInACollection("bea");
        String srmId = info.srmId;

        HostPage host = openHost();
        HostActivity activity = (HostActivity) host.requireActivity();
        List<Intent> changes = new ArrayList<>();
        LocalBroadcast.register(activity, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { changes.add(intent); }
        }, "ev.ShowroomPostChanged");

        ShowroomPostsSortPage page = firstVideoDraggedBelowTheSecond(host, info);
        // After the move, position 1 holds the video that was first, so the server's second post
        // must be this one.
        String first = page.getPostsAdapter().getPost(1).id;
        page.requireView().findViewById(R.id.textButton).performClick();

        Intent sorted = waitFor(() -> changes.isEmpty() ? null : changes.get(0));
        assertEquals("ACTION_SORT", sorted.getStringExtra("action"));
        List<Post> inCollection = await(ShowroomApi.getShowroomPosts(UserConfig.getUserId(), srmId, "0", Pagination.create(30)));
        assertEquals(first, inCollection.get(1).id);
        // The page has closed once find no longer sees it; waitFor needs the non-null TRUE to stop
        // polling.
        waitFor(() -> find(activity.getSupportFragmentManager(), ShowroomPostsSortPage.class) == null ? Boolean.TRUE : null);
    }

    /**
     * Two videos, none in the collection: the add grid's first page answers 2 of the 30 asked for,
     * and the test checks that a change broadcast reloads it.
     */
    @Test
    public void aRefreshAfterAShortPageListsTheVideosAgain() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "cid", "N cid", "cid.uid", "cid@example.test", "pw-cid")));
        publish("harbour", "p1");
        publish("market", "p2");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);

        HostPage host = openHost();
        HostActivity activity = (HostActivity) host.requireActivity();

        ShowroomPostsAddPage.Companion.open(host, UserConfig.getUser(), info);
        ShowroomPostsAddPage page = waitFor(() -> find(activity.getSupportFragmentManager(), ShowroomPostsAddPage.class));
        waitFor(() -> page.getPostsAdapter().getItemCount() == 2 ? Boolean.TRUE : null);

        // The first page (2 of 30) ended paging; a change broadcast empties the grid and loads it again.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("ev.ShowroomPostChanged"));
        // sendBroadcastSync delivers on this thread before it returns, so the grid is already
        // empty here, before the reload's answer arrives.
        assertEquals(0, page.getPostsAdapter().getItemCount());
        // The reload lists the same two videos again.
        waitFor(() -> page.getPostsAdapter().getItemCount() == 2 ? Boolean.TRUE : null);
    }

    /**
     * With the server stopped before the page opens, the first load of videos fails, and the page
     * must still stop its refresh spinner.
     */
    @Test
    public void aPageOfVideosThatFailsStopsTheSpinner() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "dan", "N dan", "dan.uid", "dan@example.test", "pw-dan")));
        publish("harbour", "p1");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);
        HostPage host = openHost();
        HostActivity activity = (HostActivity) host.requireActivity();

        backend.server.stop();  // the server is down for the videos
        ShowroomPostsAddPage.Companion.open(host, UserConfig.getUser(), info);
        ShowroomPostsAddPage page = waitFor(() -> find(activity.getSupportFragmentManager(), ShowroomPostsAddPage.class));
        // The SwipeRefreshLayout around the grid, whose refreshing state is the spinner the test
        // watches.
        SwipeRefreshLayout spinner = page.requireView().findViewById(R.id.showroomPostLayout);
        PageHost.idle(301);  // the page asks for its first page of videos
        // The spinner must go off even though the request failed, and the grid stays empty.
        PageHost.waitUntil(() -> !spinner.isRefreshing());
        assertEquals(0, page.getPostsAdapter().getItemCount());
    }

    /**
     * A save of the dragged order that fails must dismiss its loading indicator and leave the sort
     * page open.
     */
    @Test
    public void anOrderSaveThatFailsClosesTheLoadingIndicator() throws Exception {
        ShowroomInfo info = twoVideosInACollection("eve");
        ShowroomPostsSortPage page = firstVideoDraggedBelowTheSecond(openHost(), info);
        backend.server.stop();  // the server is down for the save
        page.requireView().findViewById(R.id.textButton).performClick();

        // getLatestDialog answers the most recent dialog shown under Robolectric, here the one the
        // save button opened.
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertNotNull("the loading indicator is shown", indicator);
        // The indicator is dismissed once the failed save answers.
        PageHost.waitUntil(() -> !indicator.isShowing());
        assertTrue(page.isAdded());  // the page stays open with its order, to save again
    }
}
