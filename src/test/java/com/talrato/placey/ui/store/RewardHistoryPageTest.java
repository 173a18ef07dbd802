/*
 * Opens RewardHistoryPage inside a HostPage for a user signed in before each test and searches the
 * laid-out view for text. A new user gets the "No points history" empty state. A reward of 1200
 * points seeded on the server before the page opens appears in the description line as "1,200".
 * The reward must be seeded before open(), because the page's load is what the test waits on.
 */
package com.talrato.placey.ui.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The points history page shows the user's reward history from the server, or its empty state. */
@RunWith(RobolectricTestRunner.class)
public class RewardHistoryPageTest {

    private Backend backend;
    /**
     * The id returned by signIn, used to seed a reward for exactly this user.
     */
    private String user;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        user = Backend.signIn("history-user", "historyuser");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the string, or null
     * when none does, which keeps the wait going.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private RewardHistoryPage open() throws InterruptedException {
        PageHost.HostActivity activity = Robolectric.buildActivity(PageHost.HostActivity.class).setup().get();
        PageHost.HostPage host = new PageHost.HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        host.startFragment(new RewardHistoryPage());
        // The page is looked up in the activity's support fragment manager, where startFragment
        // put it.
        return PageHost.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), RewardHistoryPage.class));
    }

    @Test
    public void aNewUserSeesTheEmptyHistory() throws Exception {
        RewardHistoryPage page = open();
        PageHost.waitFor(() -> {
            // Layout runs on each attempt so the list's rows exist before they are searched.
            FeaturesPageTest.layOut(page.requireView());
            return find(page.requireView(), "No points history");
        });
    }

    @Test
    public void pointsAwardedAreShownInTheLineThatTellsOfThem() throws Exception {
        com.talrato.backend.Seed.reward(backend.server, user, "{type:'a',points:1200,created_at:1700000000000}");
        RewardHistoryPage page = open();
        TextView line = PageHost.waitFor(() -> {
            FeaturesPageTest.layOut(page.requireView());
            return (TextView) page.requireView().findViewById(com.talrato.placey.R.id.descriptionTextView);
        });
        // The line's own text is the failure message, so a mismatch shows what the page wrote.
        assertTrue(line.getText().toString(), line.getText().toString().contains("1,200"));
    }
}
