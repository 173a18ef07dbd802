/*
 * Drives the saved payment cards page and the add-card page in Robolectric against a Backend that
 * is created before each test and stopped after it. The first test signs a user up, creates two
 * cards through CardApi, opens PaymentMethodsPage from a HostPage placed in contentFrame, taps the
 * second card's row and confirms the dialog. It then checks the change in the page's adapter and
 * in the server's card list. The second test fills the add-card form with a well-formed card,
 * expects the generic error dialog and checks that the server still holds no card. Each waitFor
 * lambda returns null while its condition does not hold.
 */
package com.talrato.placey.ui.biz.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.CardApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The saved payment cards page, opened as the claimed-place page opens it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsPageTest {

    /**
     * One Backend per test, created in setUp and stopped in tearDown.
     */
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
     * Reads the server's cards with CardApi.list(10) and returns the one whose id matches, or null
     * when none does. The assertions therefore see the server's state after the tap, not the
     * objects returned when the cards were created.
     */
    private static CreditCard2 serverCard(String id) throws InterruptedException {
        for (CreditCard2 card : await(CardApi.list(10))) if (card.id.equals(id)) return card;
        return null;
    }

    @Test
    public void tappingASecondCardAndConfirmingMakesItThePrimaryCard() throws Exception {
        // The test goes on only if sign-up returns null, as asserted here; the card calls below
        // follow it.
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "ann", "Ann", "ann.uid",
                "ann@example.test", "pw-ann-1")));
        // Two cards created in order: the asserts below show the first comes back primary and the
        // second not, which is the state the tap must change.
        CreditCard2 first = await(CardApi.createCard("tok_first"));
        CreditCard2 second = await(CardApi.createCard("tok_second"));
        assertTrue(first.primary);
        assertFalse(second.primary);

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        // The app's layer container (contentFrame), where pages opened from a page go.
        android.widget.FrameLayout layers = new android.widget.FrameLayout(activity);
        // The host is added to this id below, so the frame must carry it before the transaction
        // runs.
        layers.setId(R.id.contentFrame);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(layers);
        // commitNow attaches the host at once, and idling the main looper runs its queued work, so
        // the host is ready before startFragment is called on it.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // the cards as the ads builder lists and keeps them for the session before it opens this page
        com.talrato.placey.ui.biz.PaymentCardStore.save(java.util.Arrays.asList(first, second));
        host.startFragment(new PaymentMethodsPage());
        PaymentMethodsPage page = waitFor(() -> find(activity.getSupportFragmentManager(), PaymentMethodsPage.class));

        // the hint row, both cards, then the add row
        waitFor(() -> page.adapter != null && page.adapter.getItemCount() == 4 ? Boolean.TRUE : null);
        // Finds the second card among the adapter's items by id and turns it into an adapter
        // position. This position counts the hint row, so it is not the card's index in the saved
        // list.
        int secondRow = page.adapter.indexOfItem(page.adapter.getItems().stream()
                .filter(c -> second.id.equals(c.id)).findFirst().orElse(null));
        RecyclerView list = page.requireView().findViewById(R.id.listView);
        // findViewHolderForAdapterPosition gives null until the RecyclerView has bound that row,
        // so this waits for the bind before clicking.
        RecyclerView.ViewHolder holder = waitFor(() -> list.findViewHolderForAdapterPosition(secondRow));
        holder.itemView.performClick();

        AlertDialog prompt = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals(activity.getString(R.string.biz_set_primary_card), shadowOf(prompt).getMessage().toString());
        // The positive button confirms; the checks below need that confirmation to have reached
        // the page and the server.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The page's own row turns primary first, and only then is the server read.
        waitFor(() -> page.adapter.getItem(secondRow).primary ? Boolean.TRUE : null);
        // Both sides are checked: the second card is primary and the first is no longer primary.
        assertTrue(serverCard(second.id).primary);
        assertFalse(serverCard(first.id).primary);
    }

    @Test
    public void aWellFormedNewCardReachesThePaymentServiceWhoseRefusalIsShown() throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", "bea", "Bea", "bea.uid",
                "bea@example.test", "pw-bea-1")));
        // PageHost.open supplies the host to start the add-card page on and the activity used to
        // read strings.
        com.talrato.placey.ui.PageHost h = com.talrato.placey.ui.PageHost.open();
        AddCreditCardPage.startAddCard(h.host);
        android.view.View page = h.page(AddCreditCardPage.class).requireView();
        ((android.widget.EditText) page.findViewById(R.id.card_number)).setText("4242424242424242");
        ((android.widget.EditText) page.findViewById(R.id.card_expiry)).setText("12/40");
        ((android.widget.EditText) page.findViewById(R.id.card_cvc)).setText("123");
        // Saves a 16-digit number, an expiry of 12/40 and a three-digit CVC, so the form is filled
        // in well and the request is sent on.
        page.findViewById(R.id.button_save).performClick();

        AlertDialog error = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        // Per the test's name, the payment service refuses the card, and the page shows
        // error_generic as a dialog.
        assertEquals(h.activity.getString(R.string.error_generic), shadowOf(error).getMessage().toString());
        // The refusal leaves the account with no stored card.
        assertTrue(await(CardApi.list(10)).isEmpty());
    }
}
