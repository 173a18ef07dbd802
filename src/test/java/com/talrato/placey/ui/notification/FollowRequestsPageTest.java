/*
 * Drives the follow-requests page of a private account against the in-process Backend. A helper
 * makes a private account, has a second user send it a follow request and signs the owner back in.
 * Another helper hosts the page in a HostPage inside a Robolectric HostActivity, and rowOf lays
 * out the list to find the requester's row. Each test builds a fresh Backend in setUp and stops it
 * in tearDown. The tests click the row's confirm or delete button, then poll with waitFor on both
 * the server's follower list and the page's own views.
 */
package com.talrato.placey.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.FollowRequestStatus;
import com.talrato.placey.model.user.User;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.FollowApi;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.sdk.api.UserListApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The follow requests page of a private account (FollowRequestsPage.show, as the notifications page opens it): confirming a request makes the requester a follower. */
@RunWith(RobolectricTestRunner.class)
public class FollowRequestsPageTest {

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

    /** The row of the requester, laid out on demand. */
    private static View rowOf(RecyclerView list, String uid) {
        // RecyclerView creates child rows only during layout, and nothing draws in a Robolectric
        // test, so the list is measured and laid out at a fixed 1080x1920 before every search;
        // that is what makes this helper worth polling repeatedly.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.uidTextView);
            if (t != null && uid.equals(t.getText().toString())) {
                View row = t;
                ViewParent parent = row.getParent();
                // The uid text sits somewhere inside a row, so the loop climbs parents until it
                // reaches the direct child of the list, which is the row whose buttons the tests
                // click.
                while (parent != list) {
                    row = (View) parent;
                    parent = row.getParent();
                }
                return row;
            }
        }
        // Null rather than an exception when no bound row shows the uid, so callers can hand this
        // to waitFor and retry until the row is bound.
        return null;
    }

    /** Ann's account is private, Bob asks to follow her, and she is signed in again; returns her id. */
    private String annWithBobsRequest() throws Exception {
        assertNull(await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann")));
        User ann = UserConfig.getUser();
        // Saving isPrivateInt set to 1 makes the account private, so the follow sent below becomes
        // a pending request instead of an immediate follow.
        ann.isPrivateInt = 1;
        assertTrue(await(ProfileApi.updateUser(ann)));
        assertNull(await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob")));
        // Signing up the second user leaves that user signed in, so this follow is sent as the
        // requester; its result is not asserted.
        await(FollowApi.follow(ann.id));
        // The owner is signed back in because the page lists requests addressed to the signed-in
        // user.
        assertNull(await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false)));
        return ann.id;
    }

    /** The follow requests page, shown as the notifications page shows it. */
    private static FollowRequestsPage openPage(FollowRequestStatus status) throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        // commitNow adds the host synchronously, and idling the main looper lets it settle before
        // show adds the page from it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        FollowRequestsPage.Companion.show(host, status);
        // show does not hand back the page, so it is looked up in the fragment manager by polling
        // until it is attached.
        return waitFor(() -> find(activity.getSupportFragmentManager(), FollowRequestsPage.class));
    }

    @Test
    public void confirmingARequestMakesTheRequesterAFollower() throws Exception {
        String annId = annWithBobsRequest();
        // With no followers before any click, a follower found later can only come from the
        // confirm.
        assertTrue(await(UserListApi.getFollowers(annId, null)).getFirst().isEmpty());

        FollowRequestStatus status = new FollowRequestStatus();
        status.setCount(1);
        FollowRequestsPage page = openPage(status);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // Rows appear only after the page has loaded its requests, so rowOf is polled until the
        // requester's uid is bound.
        View row = waitFor(() -> rowOf(list, "bob.uid"));
        row.findViewById(R.id.confirmButton).performClick();

        // The confirm reaches the backend asynchronously, so the follower list is fetched again
        // until it is non-empty; an interrupt becomes an AssertionError because the lambda cannot
        // throw a checked exception.
        List<User> followers = waitFor(() -> {
            try {
                List<User> l = await(UserListApi.getFollowers(annId, null)).getFirst();
                return l.isEmpty() ? null : l;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("bob.uid", followers.get(0).uid);
        // After a confirm the row must show its follow button and hide confirm; polling on the
        // follow button waits for the adapter to rebind that row.
        View confirmed = waitFor(() -> {
            View r = rowOf(list, "bob.uid");
            return r != null && r.findViewById(R.id.followButton).getVisibility() == View.VISIBLE ? r : null;
        });
        assertEquals(View.GONE, confirmed.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void aDeletedRequestLeavesTheCountOfPendingOnesOneLess() throws Exception {
        annWithBobsRequest();
        FollowRequestStatus status = new FollowRequestStatus();
        status.setCount(1);
        FollowRequestsPage page = openPage(status);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // After the delete, the poll waits for the adapter to reach zero items, so the removal has
        // reached the list before the page is left.
        waitFor(() -> rowOf(list, "bob.uid")).findViewById(R.id.deleteButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0 ? true : null);
        // The count is read only after onBackPressed, the point the test treats as handing the
        // pending total back: starting from 1 with one request deleted, 0 is expected.
        page.onBackPressed();
        assertEquals(0, status.getCount());
    }
}
