/*
 * Robolectric tests of EventManager against a local Backend. setUp marks the notifications as
 * read, then has two other users like the user's post and a third follow the user, restores the
 * user's token and takes the EventManager from a fresh ServiceRegistry. refresh waits until the
 * manager holds two events, because the two likes are merged into one event. The tests check the
 * order and the users of those events, how reading changes the unread state, and that dismissing
 * the merged event removes both likes on the backend.
 */
package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.Event;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.UserConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/** The notifications list: the events the backend keeps for the user, merged, read and dismissed. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private Backend backend;
    private Context context;
    /**
     * Taken from the registry after the token is restored, so its calls run as the user who owns
     * the post.
     */
    private EventManager events;
    private String postId;

    @Before
    public void setUp() throws Exception {
        // an earlier test's page may have started the registry: its events and 3 s refresh throttle are another backend's
        ServiceRegistry.shutdown();
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // signIn returns the user's id, which the follow below targets.
        String me = Backend.signIn("me", "me.one");
        String myToken = UserConfig.INSTANCE.getAccessToken();
        // The post is published under the user's own token, which is then saved so it can be
        // restored after the others act.
        postId = Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("desc", "mine"))).getString("post_id");
        // the user last read the notifications now: what follows is unread
        UserPrefs.getInstance(context).edit().putLong("last_read_event", System.currentTimeMillis()).apply();
        // The pause makes the likes and the follow strictly newer than the read time just stored.
        Thread.sleep(5);

        // two users like the post, a third follows me
        for (String who : new String[] {"ann", "bob"}) {
            // Each sign-in switches the token in UserConfig, so the next send is made as that
            // user.
            Backend.signIn(who, who + ".one");
            Backend.send("post/add_favorite", new JSONObject().put("post_id", postId));
        }
        Backend.signIn("carl", "carl.one");
        Backend.send("follow/follow", new JSONObject().put("user_id", me));
        // Puts the user's token back, so the registry and any later Backend.send act as the post's
        // owner.
        UserConfig.INSTANCE.setAccessToken(myToken);
        events = ServiceRegistry.getInstance(context).getEventManager();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        backend.stop();
    }

    private List<Event> refresh() throws Exception {
        List<List<Event>> got = new ArrayList<>();
        // The callback is only recorded; the list that is returned comes from getEvents.
        events.refreshEvents(list -> {
            got.add(list);
            return Unit.INSTANCE;
        });
        // a poll started by the session itself may be the one that loads them
        Backend.waitFor(() -> !got.isEmpty() && events.getEvents().size() == 2);
        // A copy, so a later poll changing the manager's list cannot change the returned one.
        return new ArrayList<>(events.getEvents());
    }

    private static List<String> uids(Event e) {
        List<String> out = new ArrayList<>();
        for (User u : e.getUsers()) out.add(u.uid);
        return out;
    }

    @Test
    public void likesOfOnePostBecomeOneUnreadEventUntilTheNewestIsRead() throws Exception {
        List<Event> list = refresh();

        assertEquals(2, list.size());
        Event follow = list.get(0); // newest first
        Event like = list.get(1);
        assertEquals(Event.Category.SOMEONE_FOLLOW, follow.getCategory());
        assertEquals(Event.Category.POST_FAVORITE, like.getCategory());
        // Bob liked after Ann, so the users are listed newest first.
        assertEquals(List.of("bob.one", "ann.one"), uids(like));
        assertTrue(events.hasUnreadEvents());

        events.markAsRead(like);
        // The follow is newer than the like and still unread, so reading the like alone does not
        // clear the state.
        assertTrue(events.hasUnreadEvents());
        events.markAsRead(follow);
        assertFalse(events.hasUnreadEvents());
    }

    @Test
    public void dismissingAMergedEventDismissesEveryEventFoldedIntoIt() throws Exception {
        Event like = refresh().get(1);

        events.dismissEvent(like);

        // The merged event leaves the local list at once.
        assertEquals(1, events.getEvents().size());
        Backend.waitFor(() -> {
            try {
                // The backend held three events, two likes and one follow; only the follow
                // remaining shows that both likes were dismissed.
                return Backend.send("event/fetch_events", new JSONObject()).getJSONArray("event_list").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
