/*
 * Shows the user's payment cards in a list whose row 0 is a hint and whose last row, while fewer
 * than ten cards are held, is an add-card row, and lets the user pick a primary card, edit,
 * validate or delete cards. Cards come from PaymentCardStore when it has a cache, otherwise from
 * CardApi.list. Once loaded, an adapter observer writes the real cards back to the store on every
 * insert, change or removal. Taps, long taps and context menu choices lead to CardApi calls whose
 * callbacks post adapter changes to the main thread. Results from the add/edit page arrive in
 * deliverResult, which inserts or replaces a card and may prompt to make it primary. onLoadData
 * relies on the adapter built in onFragmentCreated.
 */
package com.talrato.placey.ui.biz.payment;

import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.function.Callback;
import com.talrato.app.function.Consumer;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.biz.BizPageDialogs;
import com.talrato.placey.ui.biz.PaymentCardStore;
import com.talrato.placey.ui.biz.view.CreditCardPreview;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.SnackbarUtil;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.haptic.BaseHapticPage;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.CardApi;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.List;

public class PaymentMethodsPage extends BaseHapticPage {
    private static final String TAG = PaymentMethodsPage.class.getSimpleName();

    /**
     * Filled in by PaymentMethodsPage_ViewBinding from R.id.listView.
     */
    @BindView(R.id.listView) RecyclerView listView;

    /**
     * Created in onFragmentCreated holding only HINT_CARD, so real cards always start at position
     * 1.
     */
    CardAdapter adapter;
    /**
     * Set by onCardLongClick just before the context menu opens; both menu handlers dereference
     * it, so the menu must only open through a long tap.
     */
    private CreditCard2 selectedCard;

    /**
     * Mixes real cards with two marker objects and maps them to view types: 0 for a card, 1 for
     * the hint, 2 for the add row.
     */
    public static class CardAdapter extends AppRecyclerView.ObjectListAdapter<CreditCard2, AppRecyclerView.ItemViewHolder> {
        /**
         * The markers are single shared instances; getSelectableCards drops them by reference,
         * while getItemViewType matches them with equals.
         */
        public static final CreditCard2 HINT_CARD = new CreditCard2();
        public static final CreditCard2 ADD_CARD = new CreditCard2();

        public interface Listener {
            void onCardClick(CreditCard2 card);
            void onCardLongClick(CreditCard2 card);
            void onAddClick();
        }

        private Listener listener;

        static {
            CardAdapter.HINT_CARD.id = "hint";
            CardAdapter.ADD_CARD.id = "add";
        }

        public CardAdapter(Fragment fragment, List<CreditCard2> items) {
            super(fragment, items);
        }

        @Override
        public int getItemViewType(int position) {
            // Example: items [HINT, cardA, ADD] give types 1, 0, 2 at positions 0, 1, 2.
            CreditCard2 card = getItem(position);
            if (CardAdapter.HINT_CARD.equals(card))
                return 1;
            else if (CardAdapter.ADD_CARD.equals(card))
                return 2;
            else
                return 0;
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The hint row is built in code with 16dp padding converted to pixels, and it has no
            // click handling.
            if (viewType == 1) {
                int spacing = DisplayUtils.dpToPx(16.0F); // 16dp
                TextView textView = new TextView(getContext());
                textView.setText(R.string.select_payment_method_hint);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));
                textView.setTextSize(14);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setPaddingRelative(spacing, spacing, spacing, spacing);
                return new AppRecyclerView.ItemViewHolder(textView);
            } else if (viewType == 2) {
                AppRecyclerView.ItemViewHolder vh = new AddCardViewHolder(inflateView(parent, R.layout.add_payment_method_view));
                // The listener is dereferenced on click, so setListener must run before any click;
                // onFragmentCreated does this right after creating the adapter.
                vh.setOnItemClickListener((v, position) -> listener.onAddClick());
                return vh;
            }

            // Card rows look up the card at the clicked position at click time; the long-click
            // handler returns true so the event is consumed.
            AppRecyclerView.ItemViewHolder vh = new CardViewHolder(new CreditCardPreview(getContext()));
            vh.setOnItemClickListener((v, position) -> listener.onCardClick(getItem(position)));
            vh.setOnItemLongClickListener((v, position) -> {
                listener.onCardLongClick(getItem(position));
                return true;
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder viewHolder, int idx) {
            // Only card rows need binding, since the hint and add rows are fixed when created; the
            // selected state mirrors card.primary, so a primary change shows once
            // notifyItemChanged rebinds the row.
            if (viewHolder instanceof CardViewHolder) {
                CreditCard2 card = getItem(idx);
                CreditCardPreview cardView = (CreditCardPreview) ((CardViewHolder) viewHolder).itemView;
                cardView.setCreditCard(card);
                cardView.setSelected(card.primary);
            }
        }

        public void setListener(Listener listener) { this.listener = listener; }

        static class CardViewHolder extends AppRecyclerView.ItemViewHolder {
            public CardViewHolder(CreditCardPreview itemView) {
                super(itemView);
                // Every card row is full width and 64dp high.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(64.0F)));
            }
        }

        static class AddCardViewHolder extends AppRecyclerView.ItemViewHolder {
            public AddCardViewHolder(View itemView) {
                super(itemView);
                // The inflated root is cast to TextView and its layout params are edited without
                // checks, so add_payment_method_view must have a TextView root that already has
                // params.
                itemView.setBackgroundColor((int) 0xFFFFFFFF);
                TextView textView = (TextView) itemView;
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView.getResources().getDrawable(R.drawable.add_icon_blue), null, null, null);
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                lp.height = DisplayUtils.dpToPx(60.0F); // 60dp
                itemView.setLayoutParams(lp);
            }
        }
    }

    // keeps the stored card list in sync with the adapter contents
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // notifyItemChanged from primary or validity updates lands here too, so each of those
            // saves the full card list again.
            super.onItemRangeChanged(positionStart, itemCount, payload);
            Logger.d(TAG, "onItemRangeChanged: " + positionStart + ", " + itemCount + ", " + payload);
            PaymentCardStore.save(getSelectableCards());
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            Logger.d(TAG, "onItemRangeInserted: " + positionStart + ", " + itemCount);
            PaymentCardStore.save(getSelectableCards());
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
           super.onItemRangeRemoved(positionStart, itemCount);
            Logger.d(TAG, "onItemRangeRemoved: " + positionStart + ", " + itemCount);
            PaymentCardStore.save(getSelectableCards());
        }
    };

    /**
     * Example: adapter items [HINT, A, B, ADD] give [A, B]; the result keeps adapter order.
     */
    private List<CreditCard2> getSelectableCards() {
        return Stream.of(adapter.getItems())
            .filter(card -> CardAdapter.HINT_CARD != card && CardAdapter.ADD_CARD != card)
            .collect(Collectors.toList());
    }

    @Override
    public void onLoadData() {
        super.onLoadData();

        // Cache path: cards keep the primary flags they were saved with, and an empty cache opens
        // the add-card page instead of showing rows.
        if (PaymentCardStore.hasCache()) {
            setLoadCompleted(true);
            List<CreditCard2> list = PaymentCardStore.load();
            if (list.isEmpty())
                AddCreditCardPage.startAddCard((LayerFragment) getParentFragment());
            else
                adapter.insertItems(1, list);

            // Ten is the same limit as the CardApi.list(10) request; at ten cards no add row
            // appears.
            if (list.size() < 10)
                adapter.appendItem(CardAdapter.ADD_CARD);
        }
        else {
            LoadingIndicator.show(getContext());
            // Network path: the loading indicator stays up until the callback runs, and the
            // adapter is touched only inside runOnMainThread.
            CardApi.list(10).then(new ApiCallback<List<CreditCard2>>() {
                @Override
                public void onCompleted(List<CreditCard2> cards) {
                    setLoadCompleted(true);
                    runOnMainThread(() -> {
                        if (cards.isEmpty())
                            AddCreditCardPage.startAddCard((LayerFragment) getParentFragment());
                        else {
                            // The page treats the first card of the response as primary before
                            // inserting the list.
                            cards.get(0).primary = true;

                            adapter.insertItems(1, cards);
                        }

                        if (cards.size() < 10)
                            adapter.appendItem(CardAdapter.ADD_CARD);
                    });
                    LoadingIndicator.hide();
                }

                @Override
                public void onError(ResponseException e) {
                    super.onError(e);
                    setLoadCompleted(true);
                    LoadingIndicator.hide();
                    showDialog(BizPageDialogs.failedDialog(getContext())); // failed
                }
            });
        }

        // Registered only after the cache path has filled the adapter, so reloading from the cache
        // does not write the same list back; adapter changes made after this point, such as those
        // from the network callback once it runs, are saved.
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    /**
     * Linear scan returning the first card flagged primary, or null when none is.
     */
    public CreditCard2 getPrimaryCard() {
        for (CreditCard2 card : adapter.getItems()) {
            if (card.primary)
                return card;
        }
        return null;
    }

    /**
     * The group id is this page's hashCode, so menu items from other fragments in the same
     * activity are passed to super; item 0 is edit, item 1 is delete.
     */
    public final int contextMenuGroupId = this.hashCode();

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != contextMenuGroupId)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case 0:
                // Editing passes the card's current primary flag as the set-default choice.
                editCard(selectedCard, selectedCard.primary);
                return true;
            case 1:
                // Delete asks for confirmation first, then the callback shows a snackbar.
                deleteCard(selectedCard, true, () -> {
                    SnackbarUtil.make(getActivity(), R.string.deleted).show();
                });
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(contextMenuGroupId, 0, 0, R.string.edit);
        // Delete is offered for a non-primary card, or for the primary card only when the user
        // preference allows it.
        if (!selectedCard.primary || UserPrefs.getInstance(getContext()).canDeletePrimaryCard())
            menu.add(contextMenuGroupId, 1, 0, R.string.delete);
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new CardAdapter(this, Lists.newArrayList(CardAdapter.HINT_CARD));
        listView.setAdapter(adapter);

        adapter.setListener(new CardAdapter.Listener() {
            @Override
            public void onAddClick() {
                AddCreditCardPage.startAddCard((LayerFragment) getParentFragment());
            }

            @Override
            public void onCardClick(CreditCard2 card) {
                // an invalid card can only be edited or removed
                if (!card.valid) {
                    // An invalid primary card can only be edited, and the edit is marked as
                    // setting it as default.
                    if (card.primary)
                        showDialog(BizPageDialogs.invalidPrimaryCardDialog(getContext(), () -> editCard(card, true)));
                    else
                        showDialog(BizPageDialogs.invalidCardDialog(getContext(), (idx) -> {
                            // In the invalid-card dialog, choice 0 deletes the card after
                            // confirmation and any other choice edits it as the default.
                            if (idx == 0)
                                deleteCard(card, true, () -> SnackbarUtil.make(getActivity(), R.string.deleted).show());
                            else
                                editCard(card, true);
                        }));
                }
                else if (!card.primary)
                    setDefaultCardWithPrompt(card, true, null);
            }

            @Override
            public void onCardLongClick(CreditCard2 card) {
                // Stored first so that onCreateContextMenu and onContextItemSelected know which
                // card the menu is for.
                selectedCard = card;
                openContextMenu2(listView);
            }
        });
    }

    private void setDefaultCardWithPrompt(CreditCard2 card, boolean ask_primary, @Nullable Callback action) {
        CreditCard2 primaryCard = getPrimaryCard();
        // paymentIssues is captured now, before any dialog, from the service's payment state or
        // from a current primary card that is invalid.
        boolean paymentIssues = ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue()
                || (primaryCard != null && !primaryCard.valid);
        Logger.d(TAG, "setDefaultCard { card: " + card.id + ", show_ask_primary: " + ask_primary + ", payment_issues: " + paymentIssues + ", primary: " + primaryCard);
        // Declining still runs action, so an added card is inserted either way. After accepting,
        // action runs once the server answers.
        Consumer<Boolean> onAnswer = (answered) -> {
            if (answered) {
                // action is also passed as onFailed, so a false server answer still runs action,
                // for example inserting an added card, without making it primary; on an error
                // neither runs.
                setDefaultCardRemote(card, () -> {
                    if (action != null)
                        action.call();

                    // Only after a successful switch, and only when an issue was seen, does the
                    // page offer to validate; the result is reported in a follow-up dialog.
                    if (paymentIssues)
                        showDialog(BizPageDialogs.paymentIssueDialog(getContext(), () -> {
                            validateCard(card, (valid) -> {
                                if (valid)
                                    showDialog(BizPageDialogs.validatedDialog(getContext()));
                                else
                                    showDialog(BizPageDialogs.failedDialog(getContext())); // failed
                            });
                        }));
                }, action);
            }
            else {
                if (action != null)
                    action.call();
            }
        };
        // With ask_primary false there is no prompt, and the card is made primary as if the user
        // had agreed.
        if (ask_primary)
            showDialog(BizPageDialogs.setPrimaryDialog(getContext(), onAnswer));
        else
            onAnswer.accept(true);
    }

    @Override
    public void deliverResult(int requestCode, int resultCode, Bundle data) {
        super.deliverResult(requestCode, resultCode, data);
        if (requestCode == AddCreditCardPage.REQUEST_ADD_CARD) {
            // Any result other than RESULT_OK leaves the page when it sits in a LayerFragment.
            if (resultCode != Activity.RESULT_OK && getParentFragment() instanceof LayerFragment) {
                ((LayerFragment) getParentFragment()).onBackPressed();
                return;
            }
            // data must hold the wrapped card under "data"; a missing "action" reads as 0 and is
            // handled as an add.
            CreditCard2 card = Parcels.unwrap(data.getParcelable("data"));
            switch (data.getInt("action")) {
                case 0: { // add
                    // With 9 real cards the add row is removed before the tenth is added, so a
                    // full list has no add row; with 0 cards ask_primary is false and the first
                    // card becomes primary without a prompt.
                    int size = getSelectableCards().size(); // exclude hint/add cards
                    boolean ask_primary = size > 0;
                    if (size == 9) { // remove add card once the limit is reached
                        adapter.removeItem(CardAdapter.ADD_CARD);
                    }
                    setDefaultCardWithPrompt(card, ask_primary, () -> {
                        int count = adapter.getItemCount();
                        // Finds where to insert. Declined, [HINT, A(primary), B, ADD] gives idx 1,
                        // so the card goes to position 2; accepted, setDefaultCardRemote has
                        // already cleared A, so no row is primary, idx stays 0, and the new
                        // primary goes to position 1 at the top.
                        int idx = 0;
                        for (int i = 0; i < count; i++) {
                            CreditCard2 other = adapter.getItem(i);
                            if (other.primary) {
                                idx = i;
                                break;
                            }
                        }

                        Logger.d(TAG, "insert card at " + (idx + 1) + " with " + card);
                        adapter.insertItem(idx + 1, card);

                        PaymentCardStore.save(getSelectableCards());
                    });
                }
                break;
                case 1: { // edit
                    CreditCard2 oldCard = Parcels.unwrap(data.getParcelable("source"));
                    // The old card's position is taken before deletion; the replacement is then
                    // inserted at that same position after deleting without confirmation.
                    int pos = adapter.indexOfItem(oldCard);
                    deleteCard(oldCard, false, () -> {
                        adapter.insertItem(pos, card); // replace card
                        // The prompt appears only when the old card was not primary; if it was,
                        // the replacement becomes primary without asking.
                        setDefaultCardWithPrompt(card, oldCard.primary == false, null);
                    });
                }
                break;
            }
        }
    }

    private void setDefaultCardRemote(CreditCard2 card, Callback action) {
        // Without an onFailed callback, a false answer only hides the loading indicator.
        setDefaultCardRemote(card, action, null);
    }

    private void setDefaultCardRemote(CreditCard2 card, Callback action, @Nullable Callback onFailed) {
        Logger.d(TAG, "setDefaultCard: " + card.id);
        LoadingIndicator.show(getContext());
        // A false result or an error hides the loader and runs onFailed instead of action.
        CardApi.setDefault(card.id).then(new BooleanCallback() {
            @Override
            public void onSuccess(boolean success) {
                LoadingIndicator.hide();
                if (success) {
                    runOnMainThread(() -> {
                        // Clears the first primary row found, then flags card; each
                        // notifyItemChanged rebinds the row and triggers the store save in the
                        // observer.
                        int count = adapter.getItemCount();
                        for (int i = 0; i < count; i++) {
                            CreditCard2 other = adapter.getItem(i);
                            if (other.primary) {
                                Logger.d(TAG, "setDefaultCard: find last primary card " + other.id + " at position " + i);
                                other.primary = false;
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                        card.primary = true;
                        // card must already be in the adapter for its row to refresh; when it is
                        // not yet inserted, only its primary flag changes.
                        adapter.notifyItemChanged(adapter.indexOfItem(card));

                        if (action != null)
                            action.call();
                    });
                }
                else if (onFailed != null)
                    runOnMainThread(() -> onFailed.call());
            }

            @Override
            public void onError(ResponseException e) {
                // On an error only the failure dialog appears, and neither action nor onFailed
                // runs.
                super.onError(e);
                LoadingIndicator.hide();
                showDialog(BizPageDialogs.failedDialog(getContext())); // failed
            }
        });
    }

    private void validateCard(CreditCard2 card, Consumer<Boolean> callback) {
        LoadingIndicator.show(getContext());
        // CardApi.validate takes no card, and the result is applied to the given card.
        CardApi.validate().then(new BooleanCallback() {
            @Override
            public void onSuccess(boolean valid) {
                LoadingIndicator.hide();
                card.valid = valid;
                if (valid)
                    ServiceRegistry.getInstance(getContext()).paymentState.setPaymentIssue(false);

                runOnMainThread(() -> {
                    adapter.notifyItemChanged(adapter.indexOfItem(card));
                    if (callback != null)
                        callback.accept(valid);
                });
            }

            @Override
            public void onError(ResponseException e) {
                super.onError(e);
                LoadingIndicator.hide();
                // Errors report false through the callback and leave card.valid unchanged.
                runOnMainThread(() -> {
                    if (callback != null)
                        callback.accept(false);
                });
            }
        });
    }

    private void deleteCard(CreditCard2 card, boolean need_confirm, @Nullable Callback action) {
        Logger.d(TAG, "deleteCard: " + card.id + ", need_confirm: " + need_confirm);
        Callback delete = () -> {
            LoadingIndicator.show(getContext());
            // The server call and its follow-up, including running action, are left to
            // DeleteCardCallback, which receives the page, the card and action.
            CardApi.delete(card.id).then(new DeleteCardCallback(this, card, action));
        };
        // The edit flow passes need_confirm false, so the old card is removed with no dialog
        // before its replacement is inserted.
        if (need_confirm) {
            showDialog(BizPageDialogs.confirmDeleteDialog(getContext(), delete));
        }
        else {
            delete.call();
        }
    }

    private void editCard(CreditCard2 card, boolean set_defualt) {
        Logger.d(TAG, "editCard: " + card.id + ", set_default: " + set_defualt);
        // The parent fragment is cast to LayerFragment without a check, and set_defualt is passed
        // to the edit page unchanged.
        AddCreditCardPage.startEditCard((LayerFragment) getParentFragment(), card, set_defualt);
    }

    @Override
    public int getLayoutResId() {
        // This layout must contain R.id.listView for the view binding to succeed.
        return R.layout.payment_methods_page;
    }
}
