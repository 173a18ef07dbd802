/*
 * Robolectric tests drive ProfileSettingPage against a local Backend. setUp signs in bob first, so
 * "bob.uid" is already taken. It then logs in ann, stores an about text, phone and country code
 * for her on the server, and waits until the app's own profile load has reached UserConfig. Each
 * test opens the form through open(), which returns only once the form shows the server's about
 * text. The tests then edit fields and press back or click rows, and read the outcome from the
 * server through storedProfile or from UserConfig. tearDown resets the avatar manager, closes the
 * PageHost and stops the Backend, in that order.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.ShadowAppNativeLib;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.service.avatar.AvatarManagerTest;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.profile.privacy.PrivacySafetyPage;
import com.talrato.placey.ui.store.FeaturesPage;
import com.talrato.sdk.UserConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older all-in-one settings form (ProfileSettingPage): it shows the account as the server
 * holds it, saves the edited fields when the user goes back, changes the user id on the server,
 * and opens the pages of its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppNativeLib.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class ProfileSettingPageTest {

    /**
     * The local server every call in the test goes to; it is created fresh in setUp and stopped in
     * tearDown.
     */
    private Backend backend;
    /**
     * The id returned by PageHost.logIn for ann, used as the "user_id" key of every profile/query
     * below; the editable uid ("ann.uid") is read back separately from the "user" object.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        // Created before any signIn or send call, since those calls talk to it.
        backend = new Backend();
        // Reset both here and in tearDown, so avatar state from one test does not reach the next.
        AvatarManagerTest.resetManager();
        Backend.signIn("bob", "bob.uid");  // another account: its user id is taken
        // Ann logs in last, so she is the session's user that the form edits.
        userId = PageHost.logIn("ann", "ann.uid");
        // These three public_info values are what the form must show: open() waits on the about
        // text, and the first test checks the phone.
        Backend.send("profile/update_profile", new JSONObject().put("profile", new JSONObject()
                .put("public_info", new JSONObject().put("about", "harbour walks").put("phone", "912345678").put("country_code", "886"))));
        // the app's own profile load after a login, which the form starts from
        ServiceRegistry.getInstance(RuntimeEnvironment.getApplication()).getAccountManager().loadUserProfile(null);
        // Waiting on the country code, one of the fields just written, ensures the form later
        // starts from the updated profile rather than an older one.
        waitUntil(() -> "886".equals(UserConfig.getProfile().getPublicInfo().getCountryCode()));
    }

    @After
    public void tearDown() {
        AvatarManagerTest.resetManager();
        PageHost.close();
        backend.stop();
    }

    /**
     * Current text of the EditText with the given id in the page's view; it throws if that view is
     * not an EditText.
     */
    private static String text(ProfileSettingPage page, int id) {
        return ((EditText) page.requireView().findViewById(id)).getText().toString();
    }

    /** The page opened from a layer, once it shows the account the server sent. */
    private static ProfileSettingPage open(PageHost host) throws Exception {
        host.host.startFragment(new ProfileSettingPage());
        ProfileSettingPage page = host.page(ProfileSettingPage.class);
        // The about field holds "harbour walks" only once the server's profile has been filled in,
        // so callers never see an empty form.
        waitUntil(() -> "harbour walks".equals(text(page, R.id.input_about_me)));
        return page;
    }

    private static JSONObject storedProfile(String userId) throws Exception {
        // Reads the profile straight from the server, so assertions check what was saved, not what
        // the app holds locally.
        return Backend.send("profile/query", new JSONObject().put("user_id", userId)).getJSONObject("profile");
    }

    @Test
    public void goingBackSavesTheEditedFieldsThePhoneWithoutItsLeadingZero() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);
        assertEquals("912345678", text(page, R.id.input_phone));
        // Ann has no contact subscription, so the personal section is the one shown.
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.personal_account_layout).getVisibility());

        ((EditText) page.requireView().findViewById(R.id.input_about_me)).setText("ferry timetables");
        ((EditText) page.requireView().findViewById(R.id.input_phone)).setText("0 911 222 333");
        // Pressing back is what triggers the save; the test then waits for the form to leave the
        // fragment manager before querying.
        page.onBackPressed();

        waitUntil(() -> find(host.activity.getSupportFragmentManager(), ProfileSettingPage.class) == null);
        JSONObject publicInfo = storedProfile(userId).getJSONObject("public_info");
        assertEquals("ferry timetables", publicInfo.getString("about"));
        // "0 911 222 333" is stored as "911222333": spaces are dropped and so is the leading zero.
        assertEquals("911222333", publicInfo.getString("phone"));
    }

    @Test
    public void aTakenUserIdIsRefusedAndTheFormStaysOpen() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);

        EditText uid = page.requireView().findViewById(R.id.input_uid);
        // Focus is given as a user typing would; the free-id test shows that losing this focus is
        // what submits the uid.
        uid.requestFocus();
        uid.setText("bob.uid");
        // With a uid change pending, back submits the uid first; since the id is taken, the form
        // does not close.
        page.onBackPressed();

        // String.valueOf turns a null error into "null", so the wait keeps polling until the
        // taken-id message is set.
        waitUntil(() -> page.getString(R.string.user_id_taken).equals(String.valueOf(uid.getError())));
        assertEquals("ann.uid", UserConfig.getUser().uid);
        assertEquals("ann.uid", Backend.send("profile/query", new JSONObject().put("user_id", userId)).getJSONObject("user").getString("uid"));
        // The form is still in the fragment manager after the refused change.
        assertNotNull(find(host.activity.getSupportFragmentManager(), ProfileSettingPage.class));
    }

    @Test
    public void aSecondBackAfterATakenUserIdSavesTheOtherFieldsAndClosesTheForm() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);

        ((EditText) page.requireView().findViewById(R.id.input_about_me)).setText("ferry timetables");
        EditText uid = page.requireView().findViewById(R.id.input_uid);
        uid.requestFocus();
        uid.setText("bob.uid");
        page.onBackPressed();
        waitUntil(() -> page.getString(R.string.user_id_taken).equals(String.valueOf(uid.getError())));

        // The second back is not blocked by the earlier refusal: the other fields are saved and
        // the form closes, while the uid stays unchanged.
        page.onBackPressed();
        waitUntil(() -> find(host.activity.getSupportFragmentManager(), ProfileSettingPage.class) == null);
        assertEquals("ferry timetables", storedProfile(userId).getJSONObject("public_info").getString("about"));
        assertEquals("ann.uid", UserConfig.getUser().uid);
    }

    @Test
    public void aFreeUserIdIsSavedForTheSessionAndTheServer() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);

        EditText uid = page.requireView().findViewById(R.id.input_uid);
        uid.requestFocus();
        uid.setText("ann.harbour");
        // Clearing focus alone submits the id; no back press is involved.
        uid.clearFocus();

        // The session's uid changes only after the server accepts the id, so this wait also covers
        // the round trip.
        waitUntil(() -> "ann.harbour".equals(UserConfig.getUser().uid));
        assertEquals("ann.harbour", Backend.send("profile/query", new JSONObject().put("user_id", userId)).getJSONObject("user").getString("uid"));
    }

    @Test
    public void thePrivacyRowOpensPrivacyAndSafety() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);
        page.requireView().findViewById(R.id.privacy_safety).performClick();
        assertNotNull(host.page(PrivacySafetyPage.class));
    }

    @Test
    public void theTermsRowOpensTheAppsOwnPageInItsBrowser() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);
        page.requireView().findViewById(R.id.textview_tos).performClick();
        // The row starts an activity instead of a fragment, so it is read from the activity's
        // started-intent queue.
        android.content.Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(com.talrato.placey.ui.common.BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // The page's URL travels in the "url" extra of the intent.
        assertEquals(page.getString(R.string.url_user_tos), opened.getStringExtra("url"));
    }

    @Test
    public void thePasswordRowOpensTheChangePasswordPage() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);
        page.requireView().findViewById(R.id.change_password).performClick();
        assertNotNull(host.page(ChangePasswordPage.class));
    }

    /** After a contact subscription the store opens the form, where the public contact section replaces the personal one. */
    @Test
    public void aContactSubscriptionInTheStoreOpensTheFormWhoseContactSectionIsSaved() throws Exception {
        // Gives ann 100 points on the server before the store opens, for the subscription bought
        // below.
        Seed.points(backend.server, userId, 100);
        PageHost host = PageHost.open();
        host.host.startFragment(new FeaturesPage());
        FeaturesPage store = host.page(FeaturesPage.class);
        // The store loads its rows asynchronously; the test proceeds only once all 5 items are in
        // the adapter.
        RecyclerView list = waitFor(() -> {
            RecyclerView l = store.requireView().findViewById(R.id.recyclerView);
            return l.getAdapter() != null && l.getAdapter().getItemCount() == 5 ? l : null;
        });
        // The row at position 3 is created and bound by hand, so the test does not depend on the
        // list having laid it out.
        RecyclerView.ViewHolder contact = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(3));
        list.getAdapter().bindViewHolder(contact, 3);
        contact.itemView.findViewById(R.id.subscribeButton).performClick();
        // Idling the main looper lets the confirmation dialog appear before its positive button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog that follows the purchase is told apart from the confirmation by being shown,
        // having a negative button, and having a positive button labelled goto_settings.
        AlertDialog subscribed = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_NEGATIVE) != null
                    && store.getString(R.string.goto_settings).equals(d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()) ? d : null;
        });
        // This positive button is what opens the settings form.
        subscribed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ProfileSettingPage page = host.page(ProfileSettingPage.class);
        // The public phone "912345678" from setUp appears in the business phone field, not in the
        // personal one.
        waitUntil(() -> "912345678".equals(text(page, R.id.input_biz_phone)));
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.biz_account_layout).getVisibility());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.personal_account_layout).getVisibility());
        // The subscription is recorded in the local account state as well.
        assertTrue(UserConfig.getAccount().isContactSubscribed());

        // the contact section's fields are the ones saved; a business email that isn't one is saved empty
        ((EditText) page.requireView().findViewById(R.id.input_biz_email)).setText("ann at the harbour");
        ((EditText) page.requireView().findViewById(R.id.input_biz_phone)).setText("0933444555");
        // The save runs on back, and the test waits for the form to close before reading the
        // stored profile.
        page.onBackPressed();
        waitUntil(() -> find(host.activity.getSupportFragmentManager(), ProfileSettingPage.class) == null);
        JSONObject stored = storedProfile(userId);
        // "ann at the harbour" is not an email address, so an empty string is stored instead.
        assertEquals("", stored.getJSONObject("biz_info").getString("email"));
        // The business phone "0933444555" is stored as the public phone without its leading zero:
        // "933444555".
        assertEquals("933444555", stored.getJSONObject("public_info").getString("phone"));
    }

    @Test
    public void theFeedbackRowOpensTheFormWhoseBackButtonClosesIt() throws Exception {
        PageHost host = PageHost.open();
        ProfileSettingPage page = open(host);
        page.requireView().findViewById(R.id.textview_feedback).performClick();
        // The feedback row opens a dialog, not a page, so it is found as the latest dialog.
        Dialog form = ShadowDialog.getLatestDialog();
        View back = form.findViewById(R.id.backButton);
        waitUntil(() -> back.isShown() && back.getWidth() > 0);  // the form's close button, laid out
        // The tap is sent as a raw down/up touch pair at (1,1), inside the laid-out button, 50 ms
        // apart.
        long now = SystemClock.uptimeMillis();
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The dialog stops showing once the button reacts to the tap.
        waitUntil(() -> !form.isShowing());
    }
}
