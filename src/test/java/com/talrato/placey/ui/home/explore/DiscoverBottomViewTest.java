package com.talrato.placey.ui.home.explore;

import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.findView;
import static com.talrato.placey.ui.PageHost.idle;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.R;
import com.talrato.placey.model.Explore;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.home.HomeMapPage;
import com.talrato.placey.ui.home.explore.vh.DiscoverViewItem;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.util.RecyclerViewKit;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

/**
 * The older explore sheet (ui/home/explore/DiscoverBottomView). Nothing in the app makes it (its one
 * constructor is protected and gives it no page), so the test makes it in its package and hands it
 * the map page. With a next page pending, scrolling its list to the end loads the area's explores
 * (discover/get_explore) in rows of three and names the area on the map's top bar; a tile opens a
 * post cube over the listed explores.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverBottomViewTest {

    private Backend backend;
    /** Degrees the map has moved north since the test began. */
    private static double moved;
    /** The bottom padding the map was last given. */
    private static int bottomPadding;

    @Before
    public void setUp() throws Exception {
        moved = 0;
        backend = new Backend();
    }

    @After
    public void tearDown() {
        DiscoverBottomView.setInstance(null);
        PageHost.close();
        backend.stop();
    }

    @Test
    public void scrollingToTheEndListsTheAreasExploresAndATileOpensAPostCube() throws Exception {
        Backend.signIn("bob", "bob.uid");
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "dusk at the pier").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.singletonList("sunset"), Collections.emptyList())));
        Backend.signIn("ann", "ann.uid");

        PageHost host = PageHost.main();
        HomeMapPage page = new HomeMapPage();
        host.host.startFragment(page, null);
        host.page(HomeMapPage.class);
        page.getMapTileProvider();  // the map's area provider (which keeps the map's filter), as the ready map makes it
        page.onMapReady(map());

        DiscoverBottomView sheet = new DiscoverBottomView();
        sheet.setHomeMapPage(page);
        sheet.createContentView(sheet.getContext());
        RecyclerView list = sheet.getDiscoverList();
        // a row already shown (an empty one), and a next page to come
        sheet.getDiscoverAdapter().appendItem(new ExploreData(2, null, null, null));
        layOut(list);
        sheet.setDiscoverPageToken("page-2");
        scrolledDown(list);

        waitUntil(() -> sheet.getDiscoverAdapter().getItemCount() == 2);
        // bob's post and its place, in one row
        List<Object> items = sheet.getDiscoverAdapter().getItems(false);
        assertEquals(2, items.size());
        Explore user = null;
        for (Object item : items) if (((Explore) item).getType() == Explore.TYPE_USER) user = (Explore) item;
        assertNotNull(user);
        assertEquals(id, user.getUserPost().post.id);
        // the answer's empty token: no further page
        assertEquals("", sheet.getDiscoverPageToken());
        // no address for the area: "nearby" on the map's top bar
        assertEquals(page.getString(R.string.map_explore_nearby), page.getAreaText());

        layOut(list);
        Explore shown = user;
        DiscoverViewItem tile = findView(list, DiscoverViewItem.class, t -> t.getExplore() == shown);
        idle(301);
        tile.performClick();
        PostCubePresenter<?, ?> cube = waitFor(() -> find(host.activity.getSupportFragmentManager(), PostCubePresenter.class));
        assertEquals("discover_recommended", cube.requireArguments().getString("view_source"));
        assertEquals(items.indexOf(user), cube.requireArguments().getInt("default_page"));
    }

    @Test
    public void anAnswerForAnAreaTheMapHasLeftAddsNoRows() throws Exception {
        Backend.signIn("ann", "ann.uid");
        Backend.send("geo/add_poi", new JSONObject().put("poi", new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56)));
        DiscoverBottomView sheet = sheetOnTheMap();
        sheet.createContentView(sheet.getContext());
        RecyclerView list = sheet.getDiscoverList();
        sheet.getDiscoverAdapter().appendItem(new ExploreData(2, null, null, null));
        layOut(list);
        sheet.setDiscoverPageToken("page-2");
        scrolledDown(list);
        // the map moves on while the area's page is on its way
        moved = 1;

        waitUntil(() -> !RecyclerViewKit.isLoading(list));
        assertEquals(1, sheet.getDiscoverAdapter().getItemCount());
        assertEquals("page-2", sheet.getDiscoverPageToken());
    }

    @Test
    public void withACategoryChosenTheSheetsHeightPadsTheMap() throws Exception {
        Backend.signIn("ann", "ann.uid");
        DiscoverBottomView sheet = sheetOnTheMap();
        DiscoverBottomView.setInstance(sheet);
        sheet.createContentView(sheet.getContext());
        sheet.layout(0, 0, 1080, 1920);

        sheet.getFoodImage().performClick();
        assertEquals("food", sheet.getCategory());
        sheet.setTranslationY(720);  // 1200 px of the sheet showing
        bottomPadding = -1;
        sheet.getOnViewStateChangeListener().invoke(sheet, 0, 1);
        assertEquals(1200, bottomPadding);
    }

    /** A sheet on a started home map page whose map is ready. */
    private static DiscoverBottomView sheetOnTheMap() throws Exception {
        PageHost host = PageHost.main();
        HomeMapPage page = new HomeMapPage();
        host.host.startFragment(page, null);
        host.page(HomeMapPage.class);
        page.getMapTileProvider();
        page.onMapReady(map());
        DiscoverBottomView sheet = new DiscoverBottomView();
        sheet.setHomeMapPage(page);
        return sheet;
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The list's scroll listeners told of a scroll down (as a fling to the end does). */
    @SuppressWarnings("unchecked")
    private static void scrolledDown(RecyclerView list) throws Exception {
        Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (RecyclerView.OnScrollListener l : (List<RecyclerView.OnScrollListener>) f.get(list)) l.onScrolled(list, 0, 40);
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, answers);
    }

    private static Object plain(Class<?> returnType) {
        return returnType == boolean.class ? (Object) false : returnType == int.class ? (Object) 0 : returnType == float.class ? (Object) 0f : null;
    }

    /** The map: a screen point and a position map onto each other linearly around 25.03,121.56. */
    private static GoogleMap map() {
        CameraUpdateFactory.zza(answering(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(m.getName())));
        IProjectionDelegate projection = answering(IProjectionDelegate.class, (p, m, a) -> {
            if (m.getName().equals("fromScreenLocation")) {
                Point pt = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                return new LatLng(25.03 + moved - pt.y * 1e-5, 121.56 + pt.x * 1e-5);
            }
            return plain(m.getReturnType());
        });
        IUiSettingsDelegate ui = answering(IUiSettingsDelegate.class, (p, m, a) -> plain(m.getReturnType()));
        return new GoogleMap(answering(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getProjection": return projection;
                case "getUiSettings": return ui;
                case "getCameraPosition": return new CameraPosition(new LatLng(25.03, 121.56), 15f, 0f, 0f);
                case "setPadding": bottomPadding = (Integer) a[3]; return null;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "test map";
                default: return plain(m.getReturnType());
            }
        }));
    }
}
