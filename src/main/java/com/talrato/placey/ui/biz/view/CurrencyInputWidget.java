/*
 * Lets the user enter an amount next to a currency label. After XML inflation it inflates its own
 * layout into itself and binds three child views. Every text change is parsed and sent through
 * `applyAmount`, which runs all registered validators and notifies the listener. An empty field is
 * stored as -1 and reported to the listener as 0. An input filter limits entry to digits with at
 * most two decimals, and losing focus pads the text to two decimals.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class CurrencyInputWidget extends LinearLayout {

	private static final String TAG = CurrencyInputWidget.class.getSimpleName();

	public static final int ERROR_COLOR = Color.parseColor("#EF3E35");

	@BindView(R.id.textview_currency) TextView currencyTextView;
	@BindView(R.id.edittext_amount)   EditText amountEditText;

	@BindView(R.id.textview_error) TextView errorTextView;

	/**
	 * Validators run in the order they were added. The base `isValid` requires amount >= min and
	 * amount > 0.
	 */
	final List<AmountValidator> validators = Lists.newArrayList();

	AmountChangeListener amountChangeListener;

	String currency;

	double min;

	// -1 means no amount entered
	double amount = -1;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout is inflated with this widget as its root, so its children become this
		// widget's children. It must run before `bind` looks them up.
		final View ROOT = inflate(getContext(), getLayoutResource(), this);
		ButterKnife.bind(this, ROOT);

		// pad the amount to two decimals when focus is lost
		amountEditText.setOnFocusChangeListener((v, has_focus) -> {
			if (!has_focus) {
				StringBuilder text = new StringBuilder(amountEditText.getText());
				if (text.length() > 0) {
					int point = text.indexOf(".");
					if (point == -1) {
						amountEditText.setText(text.append(".00").toString());
					}
					else {
						// Counts the missing decimals, e.g. "12.5": point=2, length=4, so
						// 2-(4-2-1)=1 and the text becomes "12.50". "12." gets two zeros.
						int diff = 2 - (text.length() - point - 1);
						if (diff > 0) {
							for (int i = 0; i < diff; i++) text.append("0");
							amountEditText.setText(text.toString());
						}
					}
				}

				DisplayUtils.hideKeyboard(v);
			}
		});

		amountEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each `setText` lands here too, including the padding on focus loss and
				// `setAmount`.
				if (!TextUtils.isEmpty(s)) applyAmount(parseAmount(s.toString()));
				else clear();
			}
			@Override public void afterTextChanged(Editable editable) {}
		});

		// Enter clears focus, which fires the focus listener above and so pads the text.
		amountEditText.setOnKeyListener((v, code, event) -> {
			if (code == KeyEvent.KEYCODE_ENTER) {
				v.clearFocus();
				DisplayUtils.hideKeyboard(v);
				return true;
			}
			return false;
		});

		// DigitsKeyListener(false, true) allows unsigned decimal numbers only.
		amountEditText.setFilters(new InputFilter[] { new DigitsKeyListener(false,true){
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				// Rebuilds what the text would be if this edit were accepted, so the checks below
				// see the result rather than the inserted part.
				StringBuilder buffer = new StringBuilder(dest);
				buffer.replace(dstart, dend, source.subSequence(start, end).toString());

				// a leading "." becomes "0.", a leading "0" is rejected
				switch (buffer.toString()) {
					case "." : return "0.";
					case "0" : return "";
				}

				// at most two digits after the decimal point
				int dotPos = buffer.indexOf(".");
				// E.g. "12.34" plus a typed "5" gives "12.345". The part after the point is 3
				// long, so the edit is rejected.
				if (dotPos > 0) {
					String rightDotStr = buffer.substring(dotPos + 1, buffer.length());
					if (rightDotStr.length() > 2) return "";
				}

				// Finally the characters themselves are checked against digits and the decimal
				// point.
				return super.filter(source, start, end, dest, dstart, dend);
			}
		}});

		setErrorEnabled(false);

		if (!isInEditMode()) {
			decorateColor(Color.parseColor("#6A9EFF"), ContextCompat.getColor(getContext(), R.color.text_a40));
		}
	}

	public CurrencyInputWidget(Context context) {
		this(context, null);
	}

	public CurrencyInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getLayoutResource() {
		return R.layout.currency_input_widget;
	}

	/**
	 * An empty field is validated as 0 here, so it fails the base rule.
	 */
	public boolean validate() {
		return validateAmount(amount, true);
	}

	public static abstract class AmountValidator {
		public abstract String getErrorMessage();
		public boolean isValid(final CurrencyInputWidget amountWidget, final double amount) {
			// E.g. min 5: 3 fails and 5 passes. 0 fails even when min is 0.
			return amount >= amountWidget.min && amount > 0;
		}
	}

	public void setCurrency(final String currencyCode) {
		this.currency = currencyCode;
		this.currencyTextView.setText(this.currency);
	}
	
	public void setAmount(final double amount) {
		// Locale.US keeps "." as the separator that the filter and `Double.parseDouble` expect.
		// E.g. 3.14159 becomes "3.14", which is then parsed through the text watcher.
		this.amountEditText.setText(String.format(Locale.US, "%.2f", amount));
	}

	public double getAmount() { return this.amount; }

	public void setOnAmountChangeListener(AmountChangeListener listener) {
		this.amountChangeListener = listener;
	}

	@Override
	public void setClickable(boolean clickable) {
		// Only the amount field is enabled or disabled; the layout's own clickable flag is left as
		// is.
		this.amountEditText.setEnabled(clickable);
	}

	public void setError(final CharSequence error) {
		this.errorTextView.setText(error);
		this.errorTextView.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
	}

	public void setErrorEnabled(final boolean enabled) {
		this.errorTextView.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setMin(final double min) {
		this.min = min;
		if (!TextUtils.isEmpty(this.amountEditText.getText())) {
			// With showError false an empty amount only clears the error. Otherwise the validators
			// run and show their messages as usual.
			validateAmount(this.amount, false);
		}
	}

	public double getMin() {
		return min;
	}

	public void applyAmount(final double amount) {
		// Skipping unchanged values means padding "12.5" to "12.50" does not notify the listener a
		// second time.
		if (this.amount != amount) {
			this.amount = amount;

			validateAmount(amount, true);

			if (null != amountChangeListener) {
				amountChangeListener.onAmountChanged(amount == -1 ? 0 : amount);
			}
		}
	}

	public void addValidator(final AmountValidator validator) {
		validators.add(validator);
	}

	/**
	 * `showError` only matters for an empty amount: false clears and returns false, true validates
	 * it as 0. With no validators this returns true and leaves the colors unchanged.
	 */
	public boolean validateAmount(final double amount, final boolean showError) {
		Logger.log(TAG, "validateAmount { amount: " + amount + ", fromUser: " + showError + " }");
		
		double ammt = amount;
		if (amount == -1) {
			if (!showError) {
				clear();
				return false;
			}
			ammt = 0;
		}

		boolean isAllValid = true;

		for (final AmountValidator validator : validators) {
			// Once any validator fails, `isAllValid` stays false. A later passing validator then
			// leaves the message in place, while a later failing one replaces it.
			final boolean isValid = validator.isValid(this, ammt);
			isAllValid &= isValid;

			// show error message except no error
			if (!isValid) setError(validator.getErrorMessage());
			else if (isAllValid) setError("");

			// The currency background turns red once any validator has failed. The amount border
			// follows only the current validator, so the last validator decides its final color.
			decorateColor(isAllValid ? Color.parseColor("#6A9EFF") : ERROR_COLOR, isValid ? ContextCompat.getColor(getContext(), R.color.text_a40) : ERROR_COLOR);
		}

		return isAllValid;
	}

	/**
	 * Always notifies 0, even if the field was already empty.
	 */
	public void clear() {
		this.setError("");
		decorateColor(Color.parseColor("#6A9EFF"), ContextCompat.getColor(getContext(), R.color.text_a40));
		this.amount = -1;
		if (null != amountChangeListener) {
			amountChangeListener.onAmountChanged(0);
		}
	}

	private double parseAmount(final String amount) {
		// Unparsable text gives 0, not the -1 used for an empty field.
		try { return Double.parseDouble(amount); }
		catch(Exception e) { e.printStackTrace(); return 0; }
	}

	public void decorateColor(final int leftBackground, final int amountStroke) {
		Logger.log(TAG, "decorateColor { currency: " + leftBackground + ", amount: " + amountStroke + " }");
		
		// `mutate` gives this view its own drawable state, so recoloring does not change other
		// views built from the same resource. Both backgrounds must be GradientDrawables, or the
		// cast throws.
		GradientDrawable currencyDrawable = (GradientDrawable) (currencyTextView.getBackground()).mutate();
		currencyDrawable.setColor(leftBackground);
		currencyTextView.setBackground(currencyDrawable);

		GradientDrawable amountDrawable = (GradientDrawable) (amountEditText.getBackground()).mutate();
		amountDrawable.setStroke(DisplayUtils.dpToPx(1f), amountStroke);
		amountEditText.setBackground(amountDrawable);
	}

	public interface AmountChangeListener {
		void onAmountChanged(final double amount);
	}
}
