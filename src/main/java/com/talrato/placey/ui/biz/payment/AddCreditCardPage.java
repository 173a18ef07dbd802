/*
 * Lets the user enter or edit a credit card, optionally by scanning it with card.io. The card is
 * then tokenized with Stripe and the token id is passed to CardApi.createCard. Callers open the
 * page through startAddCard or startEditCard, and both use REQUEST_ADD_CARD. On success the page
 * finishes with RESULT_OK, returning its own arguments plus the created card under "data". Text
 * watchers enable the save button only while the widget reports a complete card, and switch the
 * scan icon between scan and clear modes.
 */
package com.talrato.placey.ui.biz.payment;

import com.talrato.app.util.RequestCode;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.talrato.placey.AppNativeLib;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.ui.biz.BizPageDialogs;
import com.talrato.placey.ui.biz.view.CreditCardWidget;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.KeyboardUtil;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.CardApi;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.parceler.Parcels;

public class AddCreditCardPage extends LayerFragment {

  public static final int REQUEST_ADD_CARD = RequestCode.generate();
  /**
   * Used only for the card.io activity launched from this page; callers receive their result under
   * REQUEST_ADD_CARD.
   */
  public static final int REQUEST_SCAN_CARD = RequestCode.generate();

  @BindView(R.id.card_widget) CreditCardWidget cardWidget;
  @BindView(R.id.button_save) Button saveButton;
  @BindView(R.id.button_container) View buttonContainer;

  /**
   * Shared by the number, expiry and CVC fields, so any edit re-checks completeness and toggles
   * save.
   */
  private final TextWatcher cardTextWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      saveButton.setEnabled(cardWidget.isComplete());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
  };

  /**
   * Edit mode uses action 1. The card is wrapped with Parceler under "source" and the default flag
   * goes under "set_default"; both return to the caller inside the result bundle.
   */
  public static void startEditCard(LayerFragment from, CreditCard2 source, boolean defaultCheck) {
    final Bundle args = new Bundle();
    args.putInt("action", 1);
    args.putParcelable("source", Parcels.wrap(source));
    args.putBoolean("set_default", defaultCheck);
    from.startFragmentForResult(new AddCreditCardPage(), REQUEST_ADD_CARD, args);
  }

  /**
   * Action 0 selects the add title in onInvalidateToolbar.
   */
  public static void startAddCard(LayerFragment from) {
    Bundle args = new Bundle();
    args.putInt("action", 0);
    from.startFragmentForResult(new AddCreditCardPage(), REQUEST_ADD_CARD, args);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.add_credit_card_page;
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a scan request that carries a card.io result fills the number; a cancelled scan with
    // null data leaves the field unchanged.
    if (requestCode == REQUEST_SCAN_CARD && data != null && data.hasExtra("io.card.payment.scanResult")) {
      CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
      cardWidget.setCardNumber(scanResult.cardNumber);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // While the page is visible, the window resizes for the keyboard and opens with it hidden;
    // onStop resets the mode to ADJUST_NOTHING.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  public void onStop() {
    super.onStop();
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
  }

  @OnClick(R.id.button_save)
  void onSaveClick() {
    // Both early returns happen before the indicator is shown, so no hide call is needed on these
    // paths.
    if (!cardWidget.validate()) return;

    final CardParams card = cardWidget.getCard();
    if (null == card) return;

    // show indicator
    LoadingIndicator.show(getContext());

    // do tokenization
    new Stripe(getContext(), AppNativeLib.getTestPublishableKey()).createCardToken(card, null, null, new ApiResultCallback<Token>() {
      @Override
      public void onSuccess(Token token) {
        createCardWithToken(token.getId());
      }

      @Override
      public void onError(Exception error) {
        error.printStackTrace();

        // hide indicator
        LoadingIndicator.hide();
        showDialog(BizPageDialogs.createErrorDialog(getContext()));
      }

      private void createCardWithToken(String token) {
        CardApi.createCard(token).then(new ApiCallback<CreditCard2>() {
          @Override // create success
          public void onCompleted(CreditCard2 card) {
            // hide indicator
            LoadingIndicator.hide();

            // The result reuses the launch arguments, so "action", and in edit mode "source" and
            // "set_default", reach the caller alongside "data".
            Bundle args = getArguments();
            args.putParcelable("data", Parcels.wrap(card));
            finishFragment(Activity.RESULT_OK, args);
          }

          @Override // create error
          public void onError(ResponseException e) {
            super.onError(e);

            // hide indicator
            LoadingIndicator.hide();
            showDialog(BizPageDialogs.createErrorDialog(getContext()));
          }
        });
      }
    });
  }

  @Override
  public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);

    cardWidget.setCardNumberTextWatcher(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // change button state and icon dynamically
        ImageView scanButton = (ImageView) findViewCached(R.id.iv_scan_card);
        if (s.length() == 0) {
          scanButton.setTag("scan");
          scanButton.setImageResource(R.drawable.credit_card_screen_icon);
        } else {
          scanButton.setTag(null);
          scanButton.setImageResource(R.drawable.register_cancel_white);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
    });

    cardWidget.setCardNumberTextWatcher(cardTextWatcher);
    cardWidget.setExpiryDateTextWatcher(cardTextWatcher);
    cardWidget.setCvcNumberTextWatcher(cardTextWatcher);
    // One listener serves all assistance icons; the two help icons hide the keyboard before
    // opening an info dialog.
    cardWidget.setOnAssistanceClickListener((v) -> {
      switch (v.getId()) {
        case R.id.iv_question_cvv:

          DisplayUtils.hideKeyboard(view);
          showDialog(BizPageDialogs.createInfoDialog(getContext(), R.drawable.cvv_icon, R.string.card_security_code, R.string.card_security_code_desc));
          break;

        case R.id.iv_question_expiry:

          DisplayUtils.hideKeyboard(view);
          showDialog(BizPageDialogs.createInfoDialog(getContext(), R.drawable.expiration_date_icon, R.string.card_expiration_date, R.string.card_expiration_date_desc));
          break;

        case R.id.iv_scan_card:
          // Tag "scan" (empty number) launches card.io with its logo, confirmation and manual
          // entry suppressed and the app theme kept; otherwise the click clears the number.
          if ("scan".equals(v.getTag())) {
            // start scan card
            Intent scan = new Intent(getActivity(), CardIOActivity.class)
                .putExtra("io.card.payment.hideLogo", true)
                .putExtra("io.card.payment.suppressConfirmation", true)
                .putExtra("io.card.payment.suppressManual", true)
                .putExtra("io.card.payment.keepApplicationTheme", true);
            startActivityForResult(scan, AddCreditCardPage.REQUEST_SCAN_CARD);
          } else {
            // clear card number
            cardWidget.setCardNumber("");
          }
          break;

        default:
          break;
      }
    });

    // Starts disabled until a watcher sees a complete card.
    saveButton.setEnabled(false);
    // The observer receives the view's lifecycle events, not the fragment's.
    getViewLifecycleOwner().getLifecycle().addObserver(new KeyboardUtil(getActivity(), buttonContainer));
  }

  @Override
  public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);
    // Action 0 gives the add title; any other value, such as 1 from startEditCard, gives the edit
    // title.
    toolbar.setTitle(getArguments().getInt("action") == 0 ? R.string.add_credit_card : R.string.edit_credit_card);
  }
}
