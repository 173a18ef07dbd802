package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.widget.VariantRequestsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The direct-message list (ConversationPage.open): a stranger's message waits as a request; the
 * requests page (opened from the list's header) reads it and accepts it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationPageTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void aStrangersMessageIsReadAndAcceptedFromTheRequests() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        String bob = Backend.signIn("bob", "bob.uid");
        Backend.send("message/send_message", new JSONObject().put("user_id", ann).put("text", "hi ann"));
        Backend.signIn("ann", "ann.uid");
        PageHost host = PageHost.open();

        ConversationPage.Companion.open(host.host);

        ConversationPage list = host.page(ConversationPage.class);
        VariantRequestsView requests = PageHost.waitFor(() -> PageHost.findView(list.requireView(), VariantRequestsView.class, View::isAttachedToWindow));
        PageHost.text(requests, "1 ");  // the request status has come: the header shows its count
        requests.performClick();

        MessageRequestsPage page = host.page(MessageRequestsPage.class);
        View row = row(PageHost.text(page.requireView(), "hi ann"));
        assertEquals("bob.uid", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertNull(Seed.conversationState(backend.server, ann, bob));

        page.requireView().findViewById(R.id.textButton).performClick();  // Edit
        PageHost.idle(100);  // the rows are bound again in edit mode
        row(PageHost.text(page.requireView(), "hi ann")).performClick();
        page.requireView().findViewById(R.id.acceptButton).performClick();

        PageHost.waitFor(() -> "accepted".equals(Seed.conversationState(backend.server, ann, bob)) ? true : null);
        RecyclerView rows = page.requireView().findViewById(R.id.recyclerView);
        PageHost.waitFor(() -> rows.getAdapter().getItemCount() == 0 ? true : null);
    }
}
