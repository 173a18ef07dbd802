/*
 * Tests the home map's discover sheet, with bob usually publishing one tagged post before ann
 * looks. openSheet starts the map page from a PageHost, builds its tile provider, marks the page
 * active and shows the sheet over it. laidOut serves as a poll that yields the sheet's list only
 * once it holds a header and the wanted rows, and is laid out at a phone size. The tests cover the
 * filter bar and first row, a category filter, paging on scroll, opening a post cube from a tile,
 * the empty area, the top bar's elevation, and the refusal to show over an inactive page. The
 * sheet's singleton is cleared both before and after each test.
 */
package com.talrato.placey.ui.home.discover;

import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.findView;
import static com.talrato.placey.ui.PageHost.idle;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.TagPost;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.home.HomeMapPage;
import com.talrato.placey.ui.home.discover.adapter.DiscoverAdapter;
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.widget.BottomSwipeView;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * The home map's discover sheet (DiscoverBottomView.showSelf over the map page): the recommended
 * tags, places and users of the area in rows of tiles under a bar of category filters; scrolling
 * down loads the next page, a tile opens a post cube over the items.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverBottomViewTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Cleared before the test as well, so an instance left by an earlier class cannot satisfy
        // getInstance().
        DiscoverBottomView.setInstance(null);
        backend = new Backend();
    }

    @After
    public void tearDown() {
        DiscoverBottomView.setInstance(null);
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes one post at place p1 carrying the single tag and returns its id. The test fails
     * unless the backend reports success.
     */
    private static String publish(String tag) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "dusk at the pier").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.singletonList(tag), Collections.emptyList())));
        return id;
    }

    /** The map page started from the host, active, with the sheet shown over it (its first page asked for). */
    private static HomeMapPage openSheet(PageHost host) throws Exception {
        HomeMapPage page = new HomeMapPage();
        // The page is started through the host, not added directly, and host.page then returns it
        // once it is there.
        host.host.startFragment(page, null);
        host.page(HomeMapPage.class);
        page.getMapTileProvider();  // the map's area provider (which keeps the map's filter), as the ready map makes it
        // The sheet is shown only over an active page; anInactiveMapGetsNoSheet checks the
        // opposite case.
        page.setPageActive(true);
        DiscoverBottomView.Companion.showSelf(page, null);
        return page;
    }

    /** The sheet's list once it holds rows under its header, laid out on a phone-sized screen. */
    private static RecyclerView laidOut(int rows) {
        DiscoverBottomView sheet = DiscoverBottomView.getInstance();
        RecyclerView l = sheet == null ? null : sheet.getDiscoverList();
        // Returns null (so a waitFor keeps polling) until the adapter holds at least the header
        // plus the asked number of rows.
        if (l == null || l.getAdapter() == null || l.getAdapter().getItemCount() < 1 + rows) return null;
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1080, 1920);
        // A list that was laid out but has no child views is still treated as not ready.
        return l.getChildCount() > 0 ? l : null;
    }

    @Test
    public void theSheetListsTheAreasTagsPlacesAndUsersUnderItsFilterBar() throws Exception {
        // bob publishes and ann then signs in, so ann's sheet shows another user's post.
        Backend.signIn("bob", "bob.uid");
        String id = publish("sunset");
        Backend.signIn("ann", "ann.uid");

        openSheet(PageHost.main());
        RecyclerView list = waitFor(() -> laidOut(1));
        DiscoverBottomView sheet = DiscoverBottomView.getInstance();
        DiscoverAdapter adapter = sheet.getDiscoverAdapter();
        // the filter bar, then one row: bob's tagged post, its place and bob's post as a user story
        assertEquals(2, adapter.getItemCount());
        // The first child laid out is the filter bar, recognised by the FilterLabelView inside it.
        assertTrue(list.getChildAt(0) != null && findView(list.getChildAt(0), DiscoverBottomView.FilterLabelView.class, v -> true) != null);
        // The flattened items of the one row are its three tiles: the tag's post, the place and
        // the user story.
        List<Object> items = adapter.getFlattedItems(true);
        assertEquals(3, items.size());
        TagPost tag = null;
        GeoInfo place = null;
        for (Object item : items) {
            if (item instanceof TagPost) tag = (TagPost) item;
            if (item instanceof GeoInfo) place = (GeoInfo) item;
        }
        assertNotNull(tag);
        assertEquals("sunset", tag.tag);
        assertEquals(id, tag.post.id);
        assertNotNull(place);
        // The sheet starts collapsed.
        assertEquals(BottomSwipeView.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void aFilterLabelFiltersTheMapAndTheNextLoadAsksForThatCategory() throws Exception {
        Backend.signIn("bob", "bob.uid");
        publish("sunset");
        Backend.signIn("ann", "ann.uid");
        HomeMapPage page = openSheet(PageHost.main());
        RecyclerView list = waitFor(() -> laidOut(1));
        DiscoverBottomView sheet = DiscoverBottomView.getInstance();

        // Lets 301 ms of main-looper time pass before the tap.
        idle(301);
        // The drinks image sets the same filter, "drinks", on the map page and on the sheet.
        sheet.getDrinkImage().performClick();
        assertEquals("drinks", page.getCurrentFilter());
        assertEquals("drinks", sheet.getCategory());

        // the sheet loads again: the answer for the selected category is taken (the old rows are gone, the new ones shown)
        sheet.reload(null);
        idle(0);
        // Exactly two items (filter bar and one row) and no load in progress mean the old rows are
        // replaced by the answer, not appended to.
        waitUntil(() -> sheet.getDiscoverAdapter().getItemCount() == 2 && !sheet.getDiscoverAdapter().isLoading());
        assertEquals(3, sheet.getDiscoverAdapter().getFlattedItems(true).size());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageUnderTheRows() throws Exception {
        Backend.signIn("bob", "bob.uid");
        publish("sunset");
        Backend.signIn("ann", "ann.uid");
        openSheet(PageHost.main());
        RecyclerView list = waitFor(() -> laidOut(1));
        DiscoverBottomView sheet = DiscoverBottomView.getInstance();

        // A non-empty page token makes the next scroll ask for a second page.
        sheet.setPageToken("page-2");
        scrolledDown(list);
        waitUntil(() -> sheet.getDiscoverAdapter().getItemCount() == 3);
        // Two rows of three tiles each give six flattened items.
        assertEquals(6, sheet.getDiscoverAdapter().getFlattedItems(true).size());
        // the answer said there is no further page: another scroll asks for nothing
        assertEquals("", sheet.getPageToken());
        // A second scroll with the empty token must ask for nothing.
        scrolledDown(list);
        idle(500);
        // The idle, sleep, idle steps give a background fetch time to finish and its result time
        // to post back, so a late extra row would be caught.
        Thread.sleep(200);
        idle(500);
        assertEquals(3, sheet.getDiscoverAdapter().getItemCount());
    }

    @Test
    public void aTagTileOpensAPostCubeOverTheSheetsItems() throws Exception {
        Backend.signIn("bob", "bob.uid");
        publish("sunset");
        Backend.signIn("ann", "ann.uid");
        PageHost host = PageHost.main();
        openSheet(host);
        RecyclerView list = waitFor(() -> laidOut(1));
        List<Object> items = DiscoverBottomView.getInstance().getDiscoverAdapter().getFlattedItems(true);

        // Finds a tile that holds a tag post, so the tap opens the cube from a tag tile.
        DiscoverViewItem tile = findView(list, DiscoverViewItem.class, t -> t.getTagPost() != null);
        idle(301);
        tile.performClick();
        PostCubePresenter<?, ?> cube = waitFor(() -> find(host.activity.getSupportFragmentManager(), PostCubePresenter.class));
        assertEquals("discover_recommended", cube.requireArguments().getString("view_source"));
        // The cube opens at the clicked tile's index in the flattened list, so the swipe order
        // matches the sheet's tiles.
        assertEquals(items.indexOf(tile.getTagPost()), cube.requireArguments().getInt("default_page"));
    }

    @Test
    public void anAreaWithNothingToDiscoverShowsTheNoResultsView() throws Exception {
        Backend.signIn("ann", "ann.uid");
        openSheet(PageHost.main());
        DiscoverBottomView sheet = waitFor(DiscoverBottomView::getInstance);
        // With no posts published the sheet yields a no-results view. The test waits for it to
        // exist.
        View none = waitFor(() -> sheet.getNoResultsView());
        assertEquals(View.VISIBLE, none.getVisibility());
        // The no-results view sits directly inside contentLayout.
        assertTrue(sheet.findViewById(R.id.contentLayout) == none.getParent());
        // Only the filter bar remains in the adapter, with no rows.
        assertEquals(1, sheet.getDiscoverAdapter().getItemCount());
    }

    @Test
    public void theMapsTopBarLosesItsShadowOnlyWhileTheSheetIsOpen() throws Exception {
        Backend.signIn("ann", "ann.uid");
        HomeMapPage page = openSheet(PageHost.main());
        DiscoverBottomView sheet = waitFor(DiscoverBottomView::getInstance);
        // Waits for the sheet to settle collapsed before the elevation is read.
        waitUntil(() -> sheet.getState() == BottomSwipeView.STATE_COLLAPSED);
        View bar = page.getTopBarLayout();
        assertTrue(bar.getElevation() > 0f);
        sheet.changeState(BottomSwipeView.STATE_EXPANDED);
        // Expanding removes the bar's elevation entirely, and collapsing gives it back.
        assertEquals(0f, bar.getElevation(), 0f);
        sheet.changeState(BottomSwipeView.STATE_COLLAPSED);
        assertTrue(bar.getElevation() > 0f);
    }

    @Test
    public void anInactiveMapGetsNoSheet() throws Exception {
        Backend.signIn("ann", "ann.uid");
        PageHost host = PageHost.main();
        HomeMapPage page = new HomeMapPage();
        host.host.startFragment(page, null);
        host.page(HomeMapPage.class);
        page.setPageActive(false);
        DiscoverBottomView.Companion.showSelf(page, null);
        // showSelf over an inactive page creates no instance.
        assertEquals(null, DiscoverBottomView.getInstance());
    }

    /** The list's scroll listeners told of a scroll down (as a fling to the end does). */
    @SuppressWarnings("unchecked")
    private static void scrolledDown(RecyclerView list) throws Exception {
        // Reads RecyclerView's private mScrollListeners by reflection and calls onScrolled on each
        // listener with a 40 px downward delta, without moving the list.
        Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (RecyclerView.OnScrollListener l : (List<RecyclerView.OnScrollListener>) f.get(list)) l.onScrolled(list, 0, 40);
    }
}
