/*
 * Drives the search pages inside a fresh HostActivity, against a Backend that is created before
 * each test and stopped after it. The first two tests sign users in and attach a page with open.
 * They then start a search and wait until the page's adapter holds the expected groups and
 * children. The last test feeds saved results straight into a tag page and reads back its
 * recent-search list. Users and posts must exist on the Backend before the search starts, because
 * the assertions read what the adapter holds once results arrive.
 */
package com.talrato.placey.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitUntil;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talrato.app.core.store.ResultTracker;
import com.talrato.placey.model.HashtagInfo;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The search tabs against the backend replacement: finding people, and the recent searches they keep. */
@RunWith(RobolectricTestRunner.class)
public class SearchPagesTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A new Backend for each test keeps one test's sign-ins and posts out of the next.
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void logIn(String id, String uid) throws Exception {
        Backend.signIn(id, uid);
    }

    private static <T extends Fragment> T open(T page) {
        // Each call builds and sets up its own HostActivity, so pages from different tests never
        // share an activity.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page, "search").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void searchingPeopleListsOnlyTheMatchingUsers() throws Exception {
        logIn("bob", "bob.uid");
        // A second user, "ann", gives the search someone who does not match and must be left out.
        logIn("ann", "ann.uid");
        SearchFramyersPage page = open(new SearchFramyersPage());

        page.startSearch("bob", true);
        // Results arrive later, so the test waits on the adapter's shape: one group with exactly
        // one child means only bob matched.
        waitUntil(() -> page.getAdapter().getGroupCount() == 1 && page.getAdapter().getChildCount(0) == 1);

        UserStory story = (UserStory) page.getAdapter().getChild(0, 0);
        assertEquals("bob.uid", story.getUser().uid);
    }

    @Test
    public void searchingAllListsThePeopleAndThenTheHashtags() throws Exception {
        logIn("bob", "bob.uid");
        // The post carries the hashtag "bobtail", which contains the query "bob", so the
        // all-search has a hashtag to find besides the user.
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("desc", "cats")).put("hashtags", new JSONArray().put("bobtail")));
        SearchAllPage page = open(new SearchAllPage());

        page.startSearch("bob", true);
        // the hashtags arrive after the people, and join them
        waitUntil(() -> page.getAdapter().getGroupCount() == 1 && page.getAdapter().getChildCount(0) == 2);

        assertEquals("bob.uid", ((UserStory) page.getAdapter().getChild(0, 0)).getUser().uid);
        assertEquals("bobtail", ((HashtagInfo) page.getAdapter().getChild(0, 1)).text);
    }

    /**
     * Only text is set, since the recent-search checks compare entries by text, as texts() reads
     * them.
     */
    private static HashtagInfo tag(String text) {
        HashtagInfo info = new HashtagInfo();
        info.text = text;
        return info;
    }

    private static List<String> texts(List<HashtagInfo> infos) {
        List<String> out = new ArrayList<>();
        for (HashtagInfo info : infos) out.add(info.text);
        return out;
    }

    @Test
    public void recentHashtagsKeepTheTwoNewestAndARepeatMovesToTheFront() throws Exception {
        logIn("cid", "cid.uid");
        SearchPlaceTagsPage page = open(new SearchPlaceTagsPage());
        ResultTracker tracker = page.getResultTracker();

        // Three saves with room for two: after a, b and c the list is newest first and "a" has
        // dropped off, giving [c, b].
        page.onSaveResult(tracker, tag("a"));
        page.onSaveResult(tracker, tag("b"));
        page.onSaveResult(tracker, tag("c"));
        assertEquals(java.util.Arrays.asList("c", "b"), texts(page.getRecentSearches()));

        // Saving "b" again moves it to the front instead of adding a copy, so [c, b] becomes [b,
        // c].
        page.onSaveResult(tracker, tag("b"));
        assertEquals(java.util.Arrays.asList("b", "c"), texts(page.getRecentSearches()));

        // a removed entry leaves the rest in their order
        page.onResultDeleted(tag("b"));
        assertEquals(java.util.Collections.singletonList("c"), texts(page.getRecentSearches()));
    }
}
