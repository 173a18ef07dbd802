/*
 * The widget builds its own children in code and stacks them vertically: number, scan button,
 * expiry, its help button, CVC, its help button. Callers reach the fields only through the
 * setters, watchers and one shared click listener. isComplete checks only the shape of the text.
 * validate adds the checksum and expiry checks and marks the failing field. getCard rereads the
 * fields without validating, so callers run validate first.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.stripe.android.model.CardParams;
import com.talrato.placey.R;

import java.util.Calendar;

/**
 * The card form of AddCreditCardPage: card number (with the scan/clear button), expiry date as
 * MM/YY and security code, each with its help button. getCard() gives the card for Stripe's
 * tokenization once validate() passes.
 */
public class CreditCardWidget extends LinearLayout {
  private final EditText numberEditText;
  private final EditText expiryEditText;
  private final EditText cvcEditText;
  private final ImageView scanButton;
  private final ImageView expiryHelpButton;
  private final ImageView cvcHelpButton;

  public CreditCardWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    // Each view gets an id, so the shared click listener can tell the buttons apart.
    numberEditText = field(context, R.id.card_number, InputType.TYPE_CLASS_NUMBER);
    scanButton = button(context, R.id.iv_scan_card, R.drawable.credit_card_screen_icon);
    scanButton.setTag("scan");
    expiryEditText = field(context, R.id.card_expiry, InputType.TYPE_CLASS_DATETIME);
    expiryHelpButton = button(context, R.id.iv_question_expiry, R.drawable.question_btn);
    cvcEditText = field(context, R.id.card_cvc, InputType.TYPE_CLASS_NUMBER);
    cvcHelpButton = button(context, R.id.iv_question_cvv, R.drawable.question_btn);
  }

  private EditText field(Context context, int id, int inputType) {
    EditText editText = new EditText(context);
    editText.setId(id);
    editText.setInputType(inputType);
    addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return editText;
  }

  private ImageView button(Context context, int id, int icon) {
    ImageView button = new ImageView(context);
    button.setId(id);
    button.setImageResource(icon);
    addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    return button;
  }

  public void setCardNumber(String number) {
    numberEditText.setText(number);
  }

  public void setCardNumberTextWatcher(TextWatcher watcher) {
    numberEditText.addTextChangedListener(watcher);
  }

  public void setExpiryDateTextWatcher(TextWatcher watcher) {
    expiryEditText.addTextChangedListener(watcher);
  }

  public void setCvcNumberTextWatcher(TextWatcher watcher) {
    cvcEditText.addTextChangedListener(watcher);
  }

  /** The scan/clear button and the two help buttons report their taps here. */
  public void setOnAssistanceClickListener(View.OnClickListener listener) {
    scanButton.setOnClickListener(listener);
    expiryHelpButton.setOnClickListener(listener);
    cvcHelpButton.setOnClickListener(listener);
  }

  private String number() {
    // Spaces and dashes are dropped, so "4242 4242-4242 4242" reads as 16 digits. Any other
    // character stays in and fails the digit checks.
    return numberEditText.getText().toString().replaceAll("[\\s-]", "");
  }

  /** Month and two-digit year of "MM/YY", or null. */
  private int[] expiry() {
    // The split must give exactly two parts. "12/25" gives month 12 and year 2025. "1225",
    // "12/2025" and "13/25" each give null.
    String[] parts = expiryEditText.getText().toString().trim().split("/");
    if (parts.length != 2) return null;
    try {
      int month = Integer.parseInt(parts[0].trim());
      int year = Integer.parseInt(parts[1].trim());
      if (month < 1 || month > 12 || parts[1].trim().length() != 2) return null;
      // The year is returned in full, so validate can compare it with the calendar year.
      return new int[] {month, 2000 + year};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Every field filled in its full form: 12-19 digits, MM/YY, 3-4 digits. */
  public boolean isComplete() {
    String cvc = cvcEditText.getText().toString();
    // Unlike the number, the CVC is neither trimmed nor stripped, so any space in it fails.
    return number().matches("\\d{12,19}") && expiry() != null && cvc.matches("\\d{3,4}");
  }

  /** Complete, the number passes the Luhn check and the card has not expired; marks the bad field. */
  public boolean validate() {
    if (!isComplete()) return false;
    String number = number();
    int sum = 0;
    // Luhn sum from the rightmost digit: every second digit is doubled, and 9 is taken off any
    // result above 9. For 4242424242424242 the eight 2s add 16 and the eight doubled 4s add 64,
    // giving 80. That divides by 10, so the number passes.
    for (int i = 0; i < number.length(); i++) {
      int digit = number.charAt(number.length() - 1 - i) - '0';
      if (i % 2 == 1) {
        digit *= 2;
        if (digit > 9) digit -= 9;
      }
      sum += digit;
    }
    if (sum % 10 != 0) {
      numberEditText.setError(getContext().getString(R.string.incorrect));
      return false;
    }
    int[] expiry = expiry();
    Calendar now = Calendar.getInstance();
    // Both dates become month counts (year × 12 + month). One is added because Calendar counts
    // months from 0. A card expiring this month gives equal counts and still passes.
    int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    if (expiry[1] * 12 + expiry[0] < current) {
      expiryEditText.setError(getContext().getString(R.string.incorrect));
      return false;
    }
    return true;
  }

  public CardParams getCard() {
    int[] expiry = expiry();
    // Only an unreadable expiry gives null here. An incomplete number or one that fails the Luhn
    // check still comes back as a card.
    if (expiry == null) return null;
    return new CardParams(number(), expiry[0], expiry[1], cvcEditText.getText().toString());
  }
}
