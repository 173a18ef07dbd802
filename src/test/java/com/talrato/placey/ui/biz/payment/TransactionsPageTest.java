/*
 * Checks that the business transactions page lists an unpaid campaign charge in the row after the
 * billing summary. setUp starts a Backend, signs in a business profile through BizPages with USD,
 * and sets the campaign currency to USD with a raw backend call. The test adds a card, creates a
 * campaign and sets what it owes, all with Backend.send. It then opens TransactionsPage, waits for
 * its adapter to hold two rows, and checks both the adapter items and the bound charge row.
 */
package com.talrato.placey.ui.biz.payment;

import static com.talrato.placey.ui.biz.BizPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.biz.payment.PaymentItem;
import com.talrato.placey.model.biz.payment.Transaction;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.biz.BizPages;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The business account's transactions: what its campaigns were charged, as the server lists it. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsPageTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // The profile and the campaign currency are both USD, so every amount below is compared
        // with CurrencyFormatter.format("USD", ...).
        BizPages.useProfile(Backend.signIn("biz-di", "di.biz"), "USD");
        Backend.send("campaign/set_currency", new JSONObject().put("currency", "USD"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aCampaignsUnpaidChargeIsListedUnderTheBillingSummary() throws Exception {
        Backend.send("card/create_card", new JSONObject().put("token", "tok_visa"));
        // The reply carries the new campaign's id, which the update below needs.
        JSONObject made = Backend.send("campaign/create", new JSONObject().put("campaign",
                new JSONObject().put("type", "v").put("name", "Harbour nights")));
        // the service bills the campaign 12.50; no charge can go through from loopback
        Backend.send("campaign/update", new JSONObject().put("campaign", new JSONObject().put("id", made.getString("id")).put("owed", 1250)));

        BizPages pages = new BizPages();
        pages.host.startFragment(new TransactionsPage());
        TransactionsPage page = pages.page(TransactionsPage.class);
        RecyclerView list = page.requireView().findViewById(R.id.list);
        TransactionsPage.TransactionAdapter adapter = BizPages.adapterOf(list, TransactionsPage.TransactionAdapter.class);
        // Exactly two rows are expected: the billing summary at position 0 and the one charge at
        // position 1.
        waitFor(() -> adapter.getItemCount() == 2);

        TransactionsPage.BillingSummary summary = (TransactionsPage.BillingSummary) adapter.getItem(0);
        // The summary's threshold must format as 50.0 USD.
        assertEquals(CurrencyFormatter.format("USD", 50.0), summary.threshold.toString());
        Transaction charge = (Transaction) adapter.getItem(1);
        // owed was set to 1250 and the charge shows 12.5, so owed is counted in hundredths: 1250 /
        // 100 = 12.50.
        assertEquals(CurrencyFormatter.format("USD", 12.5), charge.amount.toString());
        assertFalse("an unpaid charge shows red", charge.dark);
        PaymentItem item = charge.items.get(0);
        assertEquals("Harbour nights", item.campaign.name);
        // The charge's first payment item names the campaign made above and carries status 2.
        assertEquals(2, item.status);

        // Scrolls first so that position 1 is bound; the holder lookup returns null until it is.
        list.scrollToPosition(1);
        RecyclerView.ViewHolder row = waitFor(() -> list.findViewHolderForAdapterPosition(1));
        TextView id = row.itemView.findViewById(R.id.textview_id);
        // The id view may carry text before the id, so only the ending is compared.
        assertTrue(id.getText().toString().endsWith(charge.id));
        TextView itemError = row.itemView.findViewById(R.id.textview_error);
        // The bound row shows its error line for this unpaid charge.
        assertEquals(android.view.View.VISIBLE, itemError.getVisibility());
    }
}
