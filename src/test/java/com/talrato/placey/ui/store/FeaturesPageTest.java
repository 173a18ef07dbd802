/*
 * Opens FeaturesPage inside a HostPage, waits until its RecyclerView holds five items, and binds
 * single rows by hand to read and click them. The Config runs AppNativeLib under
 * ShadowAppNativeLib. Before each test, setUp resets AvatarManagerTest's manager and signs in
 * "store-user"; tearDown resets the manager again and then stops the Backend. One test follows a
 * subscription through the confirm dialog to a refusal and then checks that the server holds no
 * subscription. The other shows that row 0's button opens AvatarWardrobePage.
 */
package com.talrato.placey.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.ShadowAppNativeLib;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.avatar.AvatarManagerTest;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.ui.avatar.AvatarWardrobePage;
import com.talrato.placey.widget.dialog.RoundedAppDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The store's features page lists the features paid with points; subscribing checks the points on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppNativeLib.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class FeaturesPageTest {

    private Backend backend;
    /**
     * Kept in a field so the tests can look pages up in this activity's fragment manager after
     * openFeatures returns.
     */
    private HostActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        AvatarManagerTest.resetManager();
        Backend.signIn("store-user", "storeuser");
    }

    @After
    public void tearDown() {
        AvatarManagerTest.resetManager();
        backend.stop();
    }

    /**
     * Measures and lays out the tree at a fixed 1080x1920 with EXACTLY specs, so views filled in
     * only during layout get a size and their content. RewardHistoryPageTest reuses it.
     */
    static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private RecyclerView openFeatures() throws Exception {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is found in the activity's support fragment manager, not in host's child
        // manager.
        host.startFragment(new FeaturesPage());
        FeaturesPage page = waitFor(() -> find(activity.getSupportFragmentManager(), FeaturesPage.class));
        return waitFor(() -> {
            RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
            layOut(page.requireView());
            // Returns null until the adapter exists and holds 5 items, so waitFor keeps trying;
            // the view is laid out again on each attempt.
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 5 ? list : null;
        });
    }

    /** A row as the list makes and binds it. */
    private static View row(RecyclerView list, int position) {
        // Creating and binding the holder directly lets any position be read, whether or not the
        // list laid it out on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void listsTheFeaturesAndRefusesASubscriptionWithoutEnoughPoints() throws Exception {
        RecyclerView list = openFeatures();
        View cover = row(list, 1);
        // Row 1 is the feature that costs 200 points, shown without a grouping separator.
        assertEquals("200", ((TextView) cover.findViewById(R.id.costTextView)).getText().toString());

        cover.findViewById(R.id.subscribeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown by the click is taken as an AlertDialog confirmation; its positive
        // button sends the subscription.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal appears only after the server answers, so the test waits until a
        // RoundedAppDialog is the latest dialog.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RoundedAppDialog);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // Asking the Backend directly confirms the refusal changed nothing on the server: the
        // subscription list is empty.
        assertEquals(0, Backend.send("points/get_user_rewards", new JSONObject()).getJSONArray("subscription_list").length());
    }

    @Test
    public void theAvatarFeatureOpensTheWardrobe() throws Exception {
        RecyclerView list = openFeatures();
        row(list, 0).findViewById(R.id.subscribeButton).performClick();
        assertNotNull(waitFor(() -> find(activity.getSupportFragmentManager(), AvatarWardrobePage.class)));
    }
}
