/*
 * Builds the data through Backend.send: Bob publishes a post, and Cat adds it to showrooms, one
 * collect per showroom. Bob then logs in through PageHost, and CollectedByWhomPage opens for a
 * User built for him with its collection count set. One test taps Cat's row and expects her
 * profile. The other checks that 61 collects all reach the adapter, more than one page of 60.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.model.User;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Who collected the user's posts: the page lists the collectors the backend replacement holds for the
 * user's posts, and tapping a collector opens that collector's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectedByWhomPageTest {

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

    @Test
    public void listsWhoCollectedThePostsAndOpensTheirProfile() throws Exception {
        // signIn returns the user's id. The send calls after it act for the user signed in last,
        // so the post is Bob's and the showrooms are Cat's.
        String bobId = Backend.signIn("bob", "bob.uid");
        String post = Backend.send("post/publish", new JSONObject().put("post",
                new JSONObject().put("description", "harbour at dawn"))).getString("post_id");
        Backend.signIn("cat", "cat.uid");
        Backend.send("profile/update_profile", new JSONObject().put("profile",
                new JSONObject().put("public_info", new JSONObject().put("about", "collects harbours"))));
        String room = Backend.send("showroom/add_showroom", new JSONObject().put("name", "Harbours").put("type", "0"))
                .getString("collection_id");
        Backend.send("showroom/add_post_to_showroom", new JSONObject().put("collection_id", room).put("post_id", post));
        PageHost.logIn("bob", "bob.uid");
        UserConfig.INSTANCE.getLoginInfo().setLoginTermsOk(true);

        User bob = new User();
        bob.id = bobId;
        bob.uid = "bob.uid";
        // The count on the user matches the number of collects made: one here, 61 in the next
        // test.
        bob.profile.getBizCollection().setCount(1);
        PageHost host = PageHost.open();
        CollectedByWhomPage.Companion.open(host.host, bob);
        CollectedByWhomPage page = host.page(CollectedByWhomPage.class);

        // Cat's row is found by her display name "N cat.uid", and tapping it must open a profile
        // whose uid is cat.uid.
        TextView collector = PageHost.text(page.requireView().findViewById(R.id.recyclerView), "N cat.uid");
        collector.performClick();
        ProfilePageNew profile = host.page(ProfilePageNew.class);
        assertEquals("cat.uid", profile.getUser().uid);
    }

    @Test
    public void aFullPageOfCollectsFetchesTheNextOne() throws Exception {
        String bobId = Backend.signIn("bob", "bob.uid");
        String post = Backend.send("post/publish", new JSONObject().put("post",
                new JSONObject().put("description", "harbour at dusk"))).getString("post_id");
        Backend.signIn("cat", "cat.uid");
        for (int i = 0; i < 61; i++) {  // one collect per showroom: 61 is a full page of 60 and one more
            String room = Backend.send("showroom/add_showroom", new JSONObject().put("name", "Room " + i).put("type", "0"))
                    .getString("collection_id");
            Backend.send("showroom/add_post_to_showroom", new JSONObject().put("collection_id", room).put("post_id", post));
        }
        PageHost.logIn("bob", "bob.uid");

        User bob = new User();
        bob.id = bobId;
        // The count 61 tells the page how many collects to expect.
        bob.profile.getBizCollection().setCount(61);
        PageHost host = PageHost.open();
        CollectedByWhomPage.Companion.open(host.host, bob);
        CollectedByWhomPage page = host.page(CollectedByWhomPage.class);

        androidx.recyclerview.widget.RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // Reaching 61 rows needs a second fetch, because the first page holds 60.
        PageHost.waitUntil(() -> list.getAdapter().getItemCount() == 61);
    }
}
