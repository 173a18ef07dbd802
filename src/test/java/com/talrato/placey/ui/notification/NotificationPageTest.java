/*
 * Exercises the notifications page against the in-process Backend, with a like as the event. A
 * helper publishes a post as one user, likes it as a second and signs the owner back in. openPage
 * waits out the event manager's fetch interval, hosts the page and returns it once attached.
 * rowNaming and waveRow lay out the list to pick a row by its message or by its view holder type.
 * The tests open the liked post from a row, delete a notification through its long-press dialog,
 * and watch the loading footer of an account with no events.
 */
package com.talrato.placey.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.Event;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.EventApi;
import com.talrato.sdk.api.LikeUsersApi;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/**
 * The notifications page opened the way the profile opens it (NotificationPage.show), on events the
 * backend replacement records when another user likes the signed-in user's post.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPageTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // The ServiceRegistry is a shared instance obtained per context, so it is reset here to
        // keep services from an earlier test from answering with their old state.
        ServiceRegistry.getInstance(context).reset();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann's post, liked by Bob; then Ann is signed in again. */
    private Post annPostLikedByBob() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        String id = await(PostApi.getId());
        // The post needs a place: its geo object carries a poi with an id, a name and y/x
        // coordinates.
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "harbour lights").put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));

        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        // The like is sent while the second user is signed in, which is what records an event for
        // the post's owner; isFavorite confirms the like took effect.
        assertTrue(await(LikeUsersApi.addFavorite(id, null, null)).isFavorite());
        // The owner signs in again so the page shows the owner's notifications, not the liker's.
        assertNull(await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false)));
        return post;
    }

    private NotificationPage openPage(HostActivity activity) throws InterruptedException {
        // The event manager fetches at most once every 3 s (signing in starts its poller) and
        // answers from its cache in between.
        Thread.sleep(3100);
        // The host is added synchronously and the looper idled so show runs from an attached host.
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationPage.Companion.show(host);
        return waitFor(() -> find(activity.getSupportFragmentManager(), NotificationPage.class));
    }

    /** The list row whose message names the user, laid out on demand. */
    private static View rowNaming(RecyclerView list, String uid) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.messageTextView);
            // Rows match when the message contains the uid, not when it equals it, because the
            // message holds more text than the uid; an empty uid matches any row with a message
            // view, which waveRow uses only to force a layout.
            if (message != null && message.getText().toString().contains(uid)) {
                View row = message;
                ViewParent parent = row.getParent();
                while (parent != list) {
                    row = (View) parent;
                    parent = row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    @Test
    public void aLikeShowsAsARowThatOpensTheLikedPost() throws Exception {
        Post post = annPostLikedByBob();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NotificationPage page = openPage(activity);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);

        // A tap on the row must open a PostPage; the poll also requires getCurrentPost to be set,
        // so the ids are compared only once the page holds a post.
        View row = waitFor(() -> rowNaming(list, "bob.uid"));
        row.performClick();

        PostPage<?> postPage = waitFor(() -> {
            PostPage<?> p = find(activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        assertEquals(post.id, postPage.getCurrentPost().id);
    }

    @Test
    public void aDeletedNotificationIsDismissedOnTheServer() throws Exception {
        annPostLikedByBob();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NotificationPage page = openPage(activity);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);

        View row = waitFor(() -> rowNaming(list, "bob.uid"));
        // The long press brings up a confirmation dialog; ShadowDialog returns the latest one
        // shown, its positive button confirms, and idling the looper runs the work that click
        // posts.
        row.performLongClick();
        AlertDialog dialog = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Waiting first for the row to leave the list and then fetching events until the server's
        // list is empty checks that the delete reached the backend, not only the adapter.
        waitFor(() -> rowNaming(list, "bob.uid") == null ? Boolean.TRUE : null);
        List<Event> left = waitFor(() -> {
            try {
                // One page is enough here because only one event was ever recorded.
                List<Event> events = await(EventApi.fetchEvents(Pagination.<Long>create(20)));
                return events.isEmpty() ? events : null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(left.isEmpty());
    }

    /** The loading footer's row, laid out (null: none). */
    private static View waveRow(RecyclerView list) {
        // Called with an empty uid purely for its measure-and-layout side effect; the returned row
        // is ignored.
        rowNaming(list, "");
        // The footer is told apart from event rows by its view holder class, the loading wave
        // holder of AppRecyclerView.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof com.talrato.placey.widget.AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) return list.getChildAt(i);
        return null;
    }

    @Test
    public void anEmptyBoardStopsItsLoadingFooterAgainAfterAPull() throws Exception {
        // A fresh account with nothing posted or liked, so the board has no events to show.
        assertNull(await(AccountApi.signUp(context, "fm_id", "cid", "N cid", "cid.uid", "cid@example.test", "pw-cid")));
        NotificationPage page = openPage(Robolectric.buildActivity(HostActivity.class).setup().get());
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = page.requireView().findViewById(R.id.swipeRefreshLayout);
        // Idle means the pull indicator has stopped and the footer row exists but is laid out at
        // zero height.
        com.talrato.placey.ui.PageHost.waitUntil(() -> !pull.isRefreshing() && waveRow(list) != null && waveRow(list).getHeight() == 0);

        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh runs the page's refresh code without faking a touch
        // gesture.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();  // as a pull past the threshold does
        // After a refresh that loads nothing, the footer must collapse back to zero height rather
        // than keep showing.
        com.talrato.placey.ui.PageHost.waitUntil(() -> !pull.isRefreshing() && waveRow(list) != null && waveRow(list).getHeight() == 0);
    }
}
