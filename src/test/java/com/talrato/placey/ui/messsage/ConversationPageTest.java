package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.widget.VariantRequestsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void aDeletedConversationLeavesTheList() throws Exception {
        ConversationPage list = annsListWithBobsMessage();

        deleteTheRow(list);

        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        PageHost.waitFor(() -> ((ConversationAdapter) rows.getAdapter()).isItemListEmpty() ? true : null);
    }

    @Test
    public void aConversationWhoseDeleteFailsStaysInTheList() throws Exception {
        ConversationPage list = annsListWithBobsMessage();

        backend.server.stop();  // the server is down for the delete
        deleteTheRow(list);

        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        assertFalse("the conversation left the list", ((ConversationAdapter) rows.getAdapter()).isItemListEmpty());
    }

    /** Bob has written to ann; her conversation list is open with that one row. */
    private static ConversationPage annsListWithBobsMessage() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        Backend.signIn("bob", "bob.uid");
        Backend.send("message/send_message", new JSONObject().put("user_id", ann).put("text", "hi ann"));
        PageHost host = PageHost.open();
        Backend.await(ServiceRegistry.getInstance(host.activity).getMessageManager().fetchConversations());  // as the feed does before the list opens
        ConversationPage.Companion.open(host.host);
        ConversationPage list = host.page(ConversationPage.class);
        PageHost.text(list.requireView(), "hi ann");
        PageHost.idle(100);  // the rows are laid out again without the empty requests header
        return list;
    }

    /** Long-presses the row, confirms the delete and waits until the request has answered. */
    private static void deleteTheRow(ConversationPage list) throws Exception {
        row(PageHost.text(list.requireView(), "hi ann")).performLongClick();
        AlertDialog confirm = (AlertDialog) PageHost.waitFor(ShadowDialog::getLatestDialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog loading = PageHost.waitFor(() -> ShadowDialog.getLatestDialog() != confirm ? ShadowDialog.getLatestDialog() : null);
        PageHost.waitUntil(() -> !loading.isShowing());
    }
}
