/*
 * Adds a bid-strength indicator to a currency input field. validateAmount runs every registered
 * validator and shows the error of a failing one. It then ranks the amount against min, average
 * and strong thresholds, and setStatus turns that rank into a color and label. setIndicatorColor
 * applies the color both to the inherited decoration and to the status label's background.
 * setCriteria replaces the thresholds and, when the field already holds text, revalidates it as a
 * non-user change.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;

public class BidInputWidget extends CurrencyInputWidget {
	private static final String TAG = BidInputWidget.class.getSimpleName();

    @BindView(R.id.textview_status)
	TextView statusTextView;
	
	private double strongThreshold;
	private double averageThreshold;

	public BidInputWidget(Context context) {
		this(context, null);
	}

	public BidInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The message reads min and currency when it is requested, not when the validator is
		// built, so it always cites the values set by the latest setCriteria.
		addValidator(new AmountValidator() {
			@Override
			public String getErrorMessage() {
				return context.getString(R.string.error_insufficient_bid,
						CurrencyFormatter.format(currency, min));
			}
		});
	}

	@Override
	public void clear() {
		// Level 0 gives the neutral color and an empty label; the listener, if set, is told the
		// amount is 0.0.
		setStatus(0);
		setError("");
		if (amountChangeListener != null) amountChangeListener.onAmountChanged(0.0d);
	}
	
	public void setIndicatorColor(int color) {
		super.decorateColor(color, color);
		
		// mutate() gives this view its own drawable state, so recoloring does not also recolor
		// other views sharing the same background. The cast requires the layout's status
		// background to be a GradientDrawable.
		GradientDrawable shape = (GradientDrawable) statusTextView.getBackground().mutate();
		shape.setColor(color);
		statusTextView.setBackground(shape);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.bid_input_widget;
	}
	
	private void setStatus(int action) {
		Logger.debug(TAG, "setActionStatus: " + action);
		int color;
		String status = "";
		// -1 uses the error color with no label; 0 and any unlisted value use the neutral color
		// with no label; 1 is neutral with the weak label; 2 and 3 use their own colors and
		// labels.
		switch (action) {
		case -1: // error
			color = CurrencyInputWidget.ERROR_COLOR;
			break;
		case 0:
			color = ContextCompat.getColor(getContext(), R.color.text_a40);
			break;
		case 1:
			color = ContextCompat.getColor(getContext(), R.color.text_a40);
			status = getResources().getString(R.string.weak_bid);
			break;
		case 2:
			color = Color.parseColor("#f5a623");
			status = getResources().getString(R.string.average_bid);
			break;
		case 3:
			color = Color.parseColor("#a8d34e");
			status = getResources().getString(R.string.strong_bid);
			break;

		default:
			color = ContextCompat.getColor(getContext(), R.color.text_a40);
			break;
		}
		
		setIndicatorColor(color);
		statusTextView.setText(status);
	}
	
	@Override
	public boolean validateAmount(double amount, boolean fromInput) {
		Logger.debug(TAG, "validateAmount { amount: " + amount + ", fromUser: " + fromInput + " }");

		// An amount of -1 is a sentinel: from code it clears the widget and fails, while from user
		// input it is treated as 0, so validators still run and the status shows the error color.
		if (amount == -1) {
			if (!fromInput) {
				clear();
				return false;
			} else {
				amount = 0;
			}
		}
		
		boolean result = true;
		// result is the AND of all validators. A failing validator overwrites the error, so the
		// last failure's message stays shown. The error is cleared only while every validator so
		// far has passed, so a later pass cannot erase an earlier failure.
		for (AmountValidator v : validators) {
			boolean ok = v.isValid(this, amount);
			result &= ok;
			if (!ok) {
				setError(v.getErrorMessage());
			} else if (result) {
				setError("");
			}
		}
		
		// Strong is tested first. With min 10, average 20 and strong 50, an amount of 30 gives
		// level 2, 60 gives 3, 5 gives -1, and 0 always gives -1.
		if (amount == 0)
			setStatus(-1);
		else if (amount >= strongThreshold)
			setStatus(3);
		else if (amount >= averageThreshold)
			setStatus(2);
		else if (amount >= min)
			setStatus(1);
		else
			setStatus(-1);

		// The status shown above is chosen from the amount alone and does not depend on this
		// result.
		return result;
	}

	public double getAverage() {
		return averageThreshold;
	}

	@Override
	public double getMin() {
		return min;
	}
	
	public double getStrong() {
		return strongThreshold;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Skipped in the layout editor, where the color resources may be unavailable.
		if (!isInEditMode())
			setIndicatorColor(ContextCompat.getColor(getContext(), R.color.text_a40));
	}
	
	public void setCriteria(double min, double average, double strong) {
		Logger.debug(TAG, "setCriteria { min: " + min + ", average: " + average + ", strong: " + strong + " }");
		this.min = min;
		this.averageThreshold = average;
		this.strongThreshold = strong;
		
		// Passes false as fromInput so that a -1 amount clears the widget instead of showing an
		// error.
		if (!TextUtils.isEmpty(amountEditText.getText())) {
			this.validateAmount(amount, false);
		}
	}
}
