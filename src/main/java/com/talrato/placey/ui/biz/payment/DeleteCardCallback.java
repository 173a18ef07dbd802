package com.talrato.placey.ui.biz.payment;

import androidx.annotation.Nullable;

import com.talrato.app.function.Callback;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.ui.biz.BizPageDialogs;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.callback.BooleanCallback;

/**
 * The answer to deleting a saved card from PaymentMethodsPage: a deleted card leaves the list and
 * then action runs; a failed call shows the failure dialog.
 */
class DeleteCardCallback extends BooleanCallback {
    private final PaymentMethodsPage page;
    private final CreditCard2 card;
    @Nullable private final Callback action;

    DeleteCardCallback(PaymentMethodsPage page, CreditCard2 card, @Nullable Callback action) {
        this.page = page;
        this.card = card;
        this.action = action;
    }

    @Override
    public void onSuccess(boolean deleted) {
        LoadingIndicator.hide();
        if (!deleted) return;
        page.runOnMainThread(() -> {
            page.adapter.removeItem(card);
            if (action != null) action.call();
        });
    }

    @Override
    public void onError(ResponseException e) {
        super.onError(e);
        page.showDialog(BizPageDialogs.failedDialog(page.getContext()));
    }
}
