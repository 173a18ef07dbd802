/*
 * Tests of the post page running against Backend. They cover opening a post by id and liking it,
 * the repost tip shown on a touch, a failed repost restoring the repost state, saving from the
 * context menu to a chosen collection, reporting from the menu, and the pager used when a user's
 * feed is opened. Most tests sign a user up and publish through publish, open the page from a host
 * in a Robolectric activity (by hand or through PageHost.open), and poll with waitFor or waitUntil
 * for asynchronous results. tearDown closes what PageHost opened before stopping the backend.
 */
package com.talrato.placey.ui.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.UserGeo;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.PostApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.widget.PostViewPager;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.ui.profile.showroom.ShowroomPage;
import com.talrato.sdk.api.ShowroomApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The post page opened the way the app opens it (PostPage.openPostById) on a post of the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PostPageTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // PageHost is closed before the backend it talks to stops.
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes as the currently signed-in user at place p1, passing the single string "sunset" in
     * the first list. It returns the draft, whose id is the one getId issued.
     */
    private Post publish(String description) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", description).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.singletonList("sunset"), Collections.emptyList())));
        return post;
    }

    @Test
    public void aPostOpenedByIdShowsItsCaptionAndTakesALike() throws Exception {
        // The test expects null from a successful sign-up; ann both publishes and likes the post.
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        Post published = publish("first light over the bay");
        UserConfig.getLoginInfo().setLoginTermsOk(true);  // else the first like only asks for the terms

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        PostPage.openPostById(host, published.id);

        PostPage<?> page = waitFor(() -> find(activity.getSupportFragmentManager(), PostPage.class));
        TextView caption = waitFor(() -> {
            TextView t = page.requireView().findViewById(R.id.descriptionTextView);
            return t != null && t.getText().toString().contains("first light") ? t : null;
        });
        assertEquals(published.id, page.getCurrentPost().id);
        assertTrue(caption.getText().toString().contains("first light over the bay"));

        // A click on the like button is all the UI step there is; the result is checked on the
        // server, not in the view.
        page.requireView().findViewById(R.id.likeButton).performClick();

        // Polls the server until it reports the post as a favorite. Returning null rather than
        // FALSE keeps waitFor waiting. InterruptedException is wrapped because the lambda cannot
        // throw checked exceptions.
        waitFor(() -> {
            try {
                return await(PostApi.getPost(published.id, "")).isFavorite ? Boolean.TRUE : null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theRepostTipTheOpenPostUnfoldsCarriesItsText() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "bea", "N bea", "bea.uid", "bea@example.test", "pw-bea")));
        Post published = publish("tide pools");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        PostPage.openPostById(host, published.id);
        PostPage<?> page = waitFor(() -> find(activity.getSupportFragmentManager(), PostPage.class));

        // a touch on the post unfolds the tip board (to hide it)
        long now = SystemClock.uptimeMillis();
        // The touch listener is invoked directly with an ACTION_DOWN at (10, 10), with the down
        // time and event time both set to now.
        android.view.View post = page.requireView().findViewById(R.id.viewPost);
        shadowOf(post).getOnTouchListener().onTouch(post, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The tip layout is searched from the window's root view rather than from the page's own
        // view.
        TextView tip = page.requireView().getRootView().findViewById(R.id.repostTipLayout).findViewById(R.id.goTipText);
        assertEquals(page.getString(R.string.repost_tip), tip.getText().toString());
    }

    @Test
    public void aRepostFromTheShareDialogThatFailsPutsBackTheRepostStateAndCount() throws Exception {
        PostPage<?> page = ownPostOpened("dan", "dunes at dusk");
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        Post shown = page.getCurrentPost();
        // Taken before the share, for comparison once the failed repost is undone.
        int countBefore = shown.repost.count;
        // A one-element array, so the anonymous receiver can set the flag while the local stays
        // final.
        boolean[] failed = new boolean[1];
        // A PostNotFound broadcast is the signal this test waits on to know the repost has failed.
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { failed[0] = true; }
        }, "ev.PostNotFound");

        page.requireView().findViewById(R.id.shareLayout).performClick();
        Dialog shareDialog = waitFor(ShadowDialog::getLatestDialog);
        // Stopping the server after the dialog has opened makes only the repost request fail.
        backend.server.stop();  // the server is down for the repost
        shareDialog.findViewById(R.id.confirm_option).performClick();
        PageHost.waitUntil(() -> failed[0]);

        // Once the failure is handled, the count is back to its earlier value and the post is
        // neither marked as reposted by the user nor as a repost.
        assertEquals(countBefore, (int) shown.repost.count);
        assertEquals(Boolean.FALSE, shown.repost.isRepostedByMe);
        assertFalse(shown.repost.isRepost);
    }

    @Test
    public void saveFromTheMenuSavesThePostToTheChosenCollection() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        Post published = publish("harbour at noon");
        // The id of the collection the post must end up in, created by the signed-in user.
        String trips = await(ShowroomApi.addShowroom("Trips")).srmId;
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        // Opens a host page in an activity; h gives access to both.
        PageHost h = PageHost.open();
        PostPage.openPostById(h.host, published.id);
        // Waits until the page is present and has loaded its current post, so the menu acts on
        // this post.
        PostPage<?> page = waitFor(() -> {
            PostPage<?> p = find(h.activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        PageHost.idle(301);  // a page started now locks further starts for 300 ms

        // The menu item is built by hand with RoboMenu, so the page's menu handler runs without a
        // long press.
        page.onContextItemSelected(new org.robolectric.fakes.RoboMenu(context).add("PostPage".hashCode(), 16, 0, "Save"));
        // The collection picker that the Save item opens.
        ShowroomPage picker = h.page(ShowroomPage.class);
        RecyclerView list = picker.requireView().findViewById(R.id.showroom_listview);
        PageHost.waitUntil(() -> list.getAdapter().getItemCount() == 2);  // loaded: the add row, then the user's "Trips"
        list.scrollToPosition(1);  // a row fills the screen
        // The row is the parent of the text view showing "Trips".
        View row = (View) PageHost.text(list, "Trips").getParent();
        Thread.sleep(200);  // answers still on their way land (a reload would empty the list again)
        PageHost.idle(0);
        // A click on the row's base layout picks "Trips" as the collection.
        row.findViewById(R.id.showroominfo_base_layout).performClick();
        PageHost.waitUntil(() -> !picker.isAdded());  // the picker closes
        // Reads the collection's posts back from the server. The published post being first shows
        // the save reached it.
        List<Post> saved = await(ShowroomApi.getShowroomPosts(UserConfig.getUserId(), trips, "0", Pagination.create(60)));
        assertEquals(published.id, saved.get(0).id);
    }

    @Test
    public void reportingFromTheMenuShowsTheThanks() throws Exception {
        PageHost.newProcess();  // the menu's close reaches the page by the in-app event bus
        PostPage<?> page = ownPostOpened("cid", "storm at the pier");

        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(context);
        page.onContextItemSelected(menu.add("PostPage".hashCode(), 15, 0, "Report"));
        page.onContextMenuClosed(menu);  // the report dialog opens once the menu closes
        // the close event can wait behind a pending layout pass (the progress bar's redraw): frames run as the clock moves
        shadowOf(waitFor(ShadowAlertDialog::getLatestAlertDialog)).clickOnItem(0);  // "Spam"
        // The thanks is a toast; the test polls until one has been shown and compares its text.
        assertEquals(context.getString(R.string.report_successfully), waitFor(ShadowToast::getTextOfLatestToast));
    }

    /** Signs the user up, publishes a post and opens it by id, as a link does, until it shows. */
    private PostPage<?> ownPostOpened(String name, String desc) throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", name, "N " + name, name + ".uid", name + "@example.test", "pw-" + name)));
        Post published = publish(desc);
        PageHost h = PageHost.open();
        PostPage.openPostById(h.host, published.id);
        PostPage<?> page = waitFor(() -> {
            PostPage<?> p = find(h.activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        // The same 301 ms wait, so the menu actions the callers take can start a page.
        PageHost.idle(301);
        return page;
    }

    @Test
    public void theOpenPostsPagerTurnsPagesOnTheFixedDurationScroller() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "cy", "N cy", "cy.uid", "cy@example.test", "pw-cy")));
        Post published = publish("pier lights");
        PageHost h = PageHost.open();
        FeedUtils.openUserFeed(h.host, Collections.singletonList(published), new UserGeo());  // a user's bubble on the home map
        // The page that opens is found by its PostCubePresenter type, and the pager is read from
        // its view.
        PostCubePresenter<?, ?> cube = waitFor(() -> find(h.activity.getSupportFragmentManager(), PostCubePresenter.class));
        // mScroller is private in ViewPager, so it is read by reflection after setAccessible.
        java.lang.reflect.Field scroller = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(cube.requireView().findViewById(R.id.viewPager)) instanceof PostViewPager.FixedDurationScroller);
    }
}
