/*
 * Registers a fake contacts provider, grants contact access, signs Ann in and opens the
 * find-friends page, then checks the page's tabs and the contact rows matched against users on the
 * server. Each test signs Bob in first so that he exists as a user before Ann opens the page.
 * setUp and tearDown both shut the service registry down and start or stop the backend, so no
 * manager or server state carries from one test to the next. Following Bob is confirmed by polling
 * the server's profile/get_users answer.
 */
package com.talrato.placey.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finding friends: the page the profile menu opens, its contacts tab matched against the users on the replacement. */
@RunWith(RobolectricTestRunner.class)
public class FindNewFriendPageTest {
    private Backend backend;

    /** The phone's contacts: Bob (by the email he signed up with) and Carol (a phone number only). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Returns the same three rows for any query, ignoring the URI, projection, selection and
         * sort order. Bob has two rows, one per data kind, and Carol has one.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1});
            c.addRow(new Object[] {"Bob", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.test"});
            c.addRow(new Object[] {"Bob", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0101"});
            c.addRow(new Object[] {"Carol", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0100"});
            return c;
        }

        /**
         * The write-side methods change nothing and report nothing changed; the tests use only
         * query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // the managers start afresh (an earlier test may leave the chat hidden)
        backend = new Backend();
        // Registering the provider under ContactsContract.AUTHORITY sends content-resolver queries
        // for contacts URIs to the fake above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Without this grant the page could not read the fake contacts at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        PageHost.close();
        // Shutting the registry down again keeps this test's managers out of the next test.
        ServiceRegistry.shutdown();
        backend.stop();
    }

    /** Ann, signed in and past the terms, opens the page. */
    private static FindNewFriendPage openAsAnn() throws Exception {
        PageHost.logIn("ann", "ann.one");
        UserConfig.getLoginInfo().setLoginTermsOk(true);  // agreed at sign-up
        PageHost page = PageHost.open();
        page.host.startFragment(new FindNewFriendPage());  // as the profile menu's find-friends row does
        return page.page(FindNewFriendPage.class);
    }

    @Test
    public void aContactWhoIsAUserIsFollowedFromTheContactsTab() throws Exception {
        // The value signIn returns is used below as Bob's user id in the get_users query.
        String bob = Backend.signIn("bob", "bob.one");
        FindNewFriendPage find = openAsAnn();
        TabLayout tabs = find.requireView().findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Contacts", tabs.getTabAt(0).getText().toString());
        assertEquals("Facebook", tabs.getTabAt(1).getText().toString());

        // Bob's row is the parent of the view showing this label; the action button is looked up
        // inside that row.
        View bobRow = (View) PageHost.text(find.requireView(), "N bob.one").getParent();
        PageHost.text(find.requireView(), "Carol");  // not a user: offered to invite
        ((ViewGroup) bobRow).findViewById(R.id.button_action).performClick();

        // The lambda can't throw the checked JSON and request exceptions, so they are rethrown as
        // AssertionError.
        Backend.waitFor(() -> {
            try {
                JSONArray users = Backend.send("profile/get_users", new JSONObject().put("user_ids", new JSONArray().put(bob)))
                        .getJSONArray("user_post_list");
                // Only Bob's id was asked for, so the answer's first entry is his.
                return users.getJSONObject(0).getJSONObject("user").getInt("is_following") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anOrdinaryUserFoundAmongTheContactsShowsNoOfficialBadge() throws Exception {
        Backend.signIn("bob", "bob.one");
        FindNewFriendPage find = openAsAnn();
        View bobRow = (View) PageHost.text(find.requireView(), "N bob.one").getParent();
        assertEquals(View.GONE, bobRow.findViewById(R.id.image_official).getVisibility());
    }
}
