/*
 * Covers ProfilePageNew and the pages reached from it, each test against a fresh Backend. Users
 * and relations are made through the account API, Backend.send or PageHost.logIn. A page is opened
 * in a host, and the test polls until the view shows what the backend holds, then acts and checks
 * the view or the backend again. Two tests stop the backend's server mid-test to drive the failure
 * paths of the followed-by list and the profile save. The local await blocks on an ApiCallback,
 * and tap sends a raw touch pair instead of calling performClick.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrato.placey.R;
import com.talrato.placey.component.CustomEditText;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage;
import com.talrato.placey.ui.profile.showroom.SavedPostsPage;
import com.talrato.placey.ui.profile.showroom.UserPostListPage;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.model.post.Post;
import com.talrato.sdk.api.PostApi;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Another user's profile, opened by uid as a post's owner name opens it: the profile, its relation and
 * its videos come from the backend replacement through the joined load pieces (ProfileLoadCallback,
 * ShowProfileObserver, SortByInterestsObserver, ProfileQueryCallback), and the follow button
 * (FollowButtonCallback) follows the user on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageNewTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Chains a callback that stores the value and counts the latch down. An error also counts down
     * but leaves out[0] null, so a failed call returns null instead of throwing. Backend.waitFor
     * polls until the latch reaches zero.
     */
    private static <T> T await(ApiCallback<T> call) throws InterruptedException {
        final Object[] out = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        call.then(new ApiCallback<T>() {
            @Override public void onCompleted(T v) { out[0] = v; done.countDown(); }
            @Override public void onError(ResponseException e) { done.countDown(); }
        });
        Backend.waitFor(() -> done.getCount() == 0);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /**
     * A down touch at time t and an up touch 50 ms later, both at (5, 5) inside the view, with no
     * meta state.
     */
    private static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void anotherUsersProfileLoadsAndTheFollowButtonFollows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Bob signs up and logs in first, so the profile update is his and his id is read while he
        // is the current user. Ann logs in after him, so the page is viewed as Ann.
        await(AccountApi.signUp(context, "fm_id", "bob", "N bob", "bob.uid", "bob@example.test", "pw-bob"));
        await(AccountApi.login(context, "fm_id", "bob", "pw-bob", null, false));
        String bobId = UserConfig.getUser().id;
        Backend.send("profile/update_profile", new JSONObject().put("profile",
                new JSONObject().put("public_info", new JSONObject().put("about", "rooftop gardener"))));
        await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann"));
        await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false));
        UserConfig.INSTANCE.getLoginInfo().setLoginTermsOk(true);

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ProfilePageNew.openByUid(host, "bob.uid", "", "", "");

        ProfilePageNew[] page = new ProfilePageNew[1];
        // The found page is kept in a one-element array so that the polling lambda can assign it.
        Backend.waitFor(() -> (page[0] = find(activity.getSupportFragmentManager(), ProfilePageNew.class)) != null);
        // the profile came back from the backend and the load pieces set the page up
        Backend.waitFor(() -> bobId.equals(page[0].getUser().id));
        Backend.waitFor(() -> page[0].requireView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TextView about = page[0].requireView().findViewById(R.id.aboutMeTextView);
        Backend.waitFor(() -> "rooftop gardener".equals(about.getText().toString()));  // bound once the profile's pieces load
        TextView follow = page[0].requireView().findViewById(R.id.followText);
        assertNotNull(follow);
        Backend.waitFor(() -> follow.getVisibility() == View.VISIBLE);

        View root = page[0].requireView();
        // Width is exactly 1080 and height is unbounded, so the root takes its full content
        // height. The follow text then has a real size, and the touch at (5, 5) lands inside it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        tap(follow);
        Backend.waitFor(() -> {
            try {
                // Polls the server's relation to Bob until is_following is 1. Any exception is
                // rethrown unchecked and fails the test.
                JSONObject relation = Backend.send("profile/get_relation", new JSONObject().put("user_id", bobId));
                return relation != null && relation.optInt("is_following") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void theOwnProfileShowsHowManyOfItsPromptsAreDone() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        ProfilePageNew.openUser(h.host);
        ProfilePageNew page = h.page(ProfilePageNew.class);
        TextView done = page.requireView().findViewById(R.id.textNumberComplete);
        // Accepts any counts, for example "3 of 5 complete", as long as the text has this shape.
        PageHost.waitUntil(() -> done.getText().toString().matches("\\d+ of \\d+ complete"));
    }

    @Test
    public void theAccountMenuOpensItsEntries() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        ProfileMoreFunctionsPage.Companion.show(h.host, new java.util.ArrayList<>(), UserConfig.getUser());
        View menu = h.page(ProfileMoreFunctionsPage.class).requireView();
        assertEquals(h.activity.getString(R.string.my_account), ((HapticActionBar) menu.findViewById(R.id.actionBar)).getTitle());
        // All four rows are clicked on the same menu view. Each click is followed by h.page for
        // the page that row should open.
        menu.findViewById(R.id.settingView).performClick();
        h.page(ProfileSettingsPage.class);
        menu.findViewById(R.id.accountDetailsView).performClick();
        h.page(AccountDetailPage.class);
        menu.findViewById(R.id.editProfileView).performClick();
        h.page(EditProfilePage.class);
        menu.findViewById(R.id.savedCollectionsView).performClick();
        h.page(SavedPostsPage.class);
    }

    @Test
    public void theInsightsRowOpensTheInsightsPageInTheUsersLanguage() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        ProfileMoreFunctionsPage.Companion.show(h.host, new java.util.ArrayList<>(), UserConfig.getUser());
        h.page(ProfileMoreFunctionsPage.class).requireView().findViewById(R.id.insightView).performClick();
        // The started activity's "url" extra must end with "/" and the locale language, for
        // example "/en".
        String url = shadowOf(h.activity).getNextStartedActivity().getStringExtra("url");
        org.junit.Assert.assertTrue(url, url.endsWith("/" + com.talrato.app.util.LocalityUtils.getLocaleLanguage()));
    }

    @Test
    public void theFollowersPageOpensOnTheUsersFollowers() throws Exception {
        String bob = Backend.signIn("bob", "bob.uid");
        PageHost.logIn("ann", "ann.uid");
        // Ann is logged in when she follows Bob, so his followers page must list "N ann.uid".
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));
        PageHost h = PageHost.open();
        ProfileFollowersPage.Companion.openByUser(h.host, new User(bob, "N bob.uid", "bob.uid"));
        ProfileFollowersPage page = h.page(ProfileFollowersPage.class);
        assertEquals(page.getString(R.string.followers), ((HapticActionBar) page.requireView().findViewById(R.id.action_bar)).getTitle());
        PageHost.text(page.requireView(), "N ann.uid");
    }

    @Test
    public void theFollowersPageShowsTwoFollowersAtOnce() throws Exception {
        String bob = Backend.signIn("bob", "bob.uid");
        PageHost.logIn("cid", "cid.uid");
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));
        PageHost.logIn("ann", "ann.uid");
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));
        PageHost h = PageHost.open();
        ProfileFollowersPage.Companion.openByUser(h.host, new User(bob, "N bob.uid", "bob.uid"));
        View list = h.page(ProfileFollowersPage.class).requireView().findViewById(R.id.recyclerView);
        // For each name, the loop climbs from the text view to the list's direct child row. It
        // then waits until that row has a height and its bottom lies within the list, so both rows
        // are visible together.
        for (String name : new String[] {"N ann.uid", "N cid.uid"}) {
            View row = PageHost.text(list, name);
            while (row.getParent() != list) row = (View) row.getParent();
            View shown = row;
            PageHost.waitUntil(() -> shown.getHeight() > 0 && shown.getBottom() <= list.getHeight());
        }
    }

    @Test
    public void theFollowedByPageStopsItsSpinnerWhenItsListFailsToLoad() throws Exception {
        String cid = Backend.signIn("cid", "cid.uid");
        Backend.signIn("bob", "bob.uid");
        Backend.send("follow/follow", new JSONObject().put("user_id", cid));  // bob follows someone: his profile shows "followed by"
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        ProfilePageNew.openByUid(h.host, "bob.uid", "", "", "");
        ProfilePageNew profile = h.page(ProfilePageNew.class);
        TextView followedBy = profile.requireView().findViewById(R.id.followByLayout);
        PageHost.waitUntil(() -> followedBy.getText().toString().startsWith("Followed by cid.uid"));  // the followed-by line is set up

        // The server stops only after the followed-by line is set, so just the list request fails,
        // and the list's refresh spinner must still stop.
        backend.server.stop();  // the server is down for the followed-by list
        tap(followedBy);
        View list = h.page(ProfileFollowedByPage.class).requireView();
        PageHost.waitUntil(() -> !((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void editProfileAsksForANameAndSavesTheNewNameAndBio() throws Exception {
        String me = PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        h.host.startFragmentForResult(new EditProfilePage(), EditProfilePage.REQ_CAPTURE, new android.os.Bundle());
        View root = h.page(EditProfilePage.class).requireView();
        CustomEditText name = root.findViewById(R.id.profileNameEditText);
        // Emptying the name shows the nickname prompt in its error view before anything is saved.
        name.clearText();
        assertEquals(View.VISIBLE, name.getErrorTextView().getVisibility());
        assertEquals(h.activity.getString(R.string.nickname_prompt), name.getErrorTextView().getText().toString());
        name.setText("Ann Lee");
        ((CustomEditText) root.findViewById(R.id.bioEditText)).setText("rooftop gardener");
        ((HapticActionBar) root.findViewById(R.id.actionBar)).getButton(5).performClick();
        // The page leaving the fragment manager means the save finished. The profile is then read
        // back from the backend.
        PageHost.waitUntil(() -> PageHost.find(h.activity.getSupportFragmentManager(), EditProfilePage.class) == null);
        UserProfile saved = await(ProfileApi.getUserProfile(me));
        assertEquals("Ann Lee", saved.getUser().name);
        assertEquals("rooftop gardener", saved.getProfile().getPublicInfo().getAbout());
    }

    @Test
    public void editProfileSavesAndClosesWithAFreeNewUsername() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        h.host.startFragmentForResult(new EditProfilePage(), EditProfilePage.REQ_CAPTURE, new android.os.Bundle());
        EditProfilePage page = h.page(EditProfilePage.class);
        View root = page.requireView();
        ((CustomEditText) root.findViewById(R.id.userNameEditText)).setText("ann.new");
        // Reads EditProfilePage's private isValidProfileUid by reflection and waits for it to
        // become true before pressing done. The field name is a string here, so renaming that
        // field makes getDeclaredField throw.
        java.lang.reflect.Field checked = EditProfilePage.class.getDeclaredField("isValidProfileUid");
        checked.setAccessible(true);
        PageHost.waitUntil(() -> {  // the server's answer that the name is free
            try { return checked.getBoolean(page); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        ((HapticActionBar) root.findViewById(R.id.actionBar)).getButton(5).performClick();
        PageHost.waitUntil(() -> PageHost.find(h.activity.getSupportFragmentManager(), EditProfilePage.class) == null);  // saved
    }

    @Test
    public void aProfileSaveThatFailsKeepsTheSavedNameAndBio() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        // The bio as held before any edit, to compare after the failed save.
        String savedBio = UserConfig.getProfile().getPublicInfo().getAbout();
        PageHost h = PageHost.open();
        h.host.startFragmentForResult(new EditProfilePage(), EditProfilePage.REQ_CAPTURE, new android.os.Bundle());
        View root = h.page(EditProfilePage.class).requireView();
        ((CustomEditText) root.findViewById(R.id.profileNameEditText)).setText("Ann Lee");
        ((CustomEditText) root.findViewById(R.id.bioEditText)).setText("rooftop gardener");

        backend.server.stop();  // the server is down for the save
        ((HapticActionBar) root.findViewById(R.id.actionBar)).getButton(5).performClick();
        TextView error = ((CustomEditText) root.findViewById(R.id.userNameEditText)).getErrorTextView();
        // The failed save appears as user_id_already_exist on the username field's error view.
        PageHost.waitUntil(() -> h.activity.getString(R.string.user_id_already_exist).contentEquals(error.getText()));  // the failed save is shown

        // The locally held name and bio keep their saved values, not the typed ones.
        assertEquals("N ann.uid", UserConfig.getUser().name);
        assertEquals(savedBio, UserConfig.getProfile().getPublicInfo().getAbout());
    }

    @Test
    public void aProfileWithoutAnAboutOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Cid signs up with no about set, so the page must open with an empty about text.
        await(AccountApi.signUp(context, "fm_id", "cid", "N cid", "cid.uid", "cid@example.test", "pw-cid"));
        await(AccountApi.signUp(context, "fm_id", "ann", "N ann", "ann.uid", "ann@example.test", "pw-ann"));
        await(AccountApi.login(context, "fm_id", "ann", "pw-ann", null, false));
        com.talrato.placey.ui.PageHost h = com.talrato.placey.ui.PageHost.open();
        ProfilePageNew.openByUid(h.host, "cid.uid", "", "", "");

        ProfilePageNew page = h.page(ProfilePageNew.class);
        Backend.waitFor(() -> page.requireView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("", ((TextView) page.requireView().findViewById(R.id.aboutMeTextView)).getText().toString());
    }

    @Test
    public void theVideosListStillShowsTheProfilesCountAfterTheScreenIsRecreated() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        // Ann publishes one post, which is the count the videos list shows.
        Post post = Post.parse(new JSONObject().put("post_id", await(PostApi.getId())).put("desc", "old lighthouse"));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        HostPage host = new HostPage();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        PageHost.idle(301);
        ProfilePageNew.openUser(host);
        ProfilePageNew profile = PageHost.waitFor(() -> find(screen.get().getSupportFragmentManager(), ProfilePageNew.class));
        Backend.waitFor(() -> profile.requireView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        PageHost.idle(301);
        tap(profile.requireView().findViewById(R.id.videosView));
        PageHost.waitFor(() -> find(screen.get().getSupportFragmentManager(), UserPostListPage.class));
        PageHost.idle(301);

        screen.recreate();  // a rotation
        UserPostListPage list = PageHost.waitFor(() -> find(screen.get().getSupportFragmentManager(), UserPostListPage.class));
        // The subtitle "1 Talrato" shows the count 1 of the post published above, and it must
        // survive the recreation.
        assertEquals("1 Talrato", ((HapticActionBar) list.requireView().findViewById(R.id.action_bar)).getSubTitle());
        // Runs the recreated activity through pause, stop and destroy so the test ends with it
        // torn down.
        screen.pause().stop().destroy();
    }
}
